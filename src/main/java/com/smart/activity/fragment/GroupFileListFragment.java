/*
 * Shows the files of one group or one folder as a paged, pull-to-refresh list and opens an
 * operations dialog for a tapped file. bindData picks the source, either a group key string or a
 * folder object. Pulling down reloads page 1 and a tap on the footer loads the next page; both go
 * through loadFiles, which allows one LoadFilesTask at a time. The task queries the server in the
 * background, then on the main thread replaces or extends the shared files list and updates the
 * footer, the empty hint and the adapter. Deletions from the dialog and files passed to addFile
 * edit the same list in place.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.GroupFilePicListActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.smart.custom.FileOperateDialog;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class GroupFileListFragment extends BaseFragment {
	private PullToRefreshListView listView = null;
	private RelativeLayout emptyHint;
	/**
	 * Used only when no folder is bound, because the folder branch in LoadFilesTask is checked
	 * first.
	 */
	private String groupKey = "";
	private VisitFileGroupContent folder;
	/**
	 * Backing list for the adapter. It starts empty and is cleared only by a successful page-1
	 * load, so later pages append to it.
	 */
	private ArrayList<GroupFileContent> files = new ArrayList<GroupFileContent>();
	private FileListAdapter fileAdapter;
	/**
	 * Non-null while a load runs; loadFiles ignores requests until onPostExecute resets it.
	 */
	private LoadFilesTask loadTask = null;
	private LoadMoreFooter pagination;
	/**
	 * Becomes true after the first successful response and is never set back to false here.
	 */
	private boolean loaded = false;

	@Override
	public void bindData(GroupsBaseActivity activity, Object param, int index, TabFragmentAdapter parent) {
		bindFragment(activity, index, parent);
		// A String parameter is taken as the group key. Anything else, including null, is cast to
		// a folder, so any other type would throw a ClassCastException.
		if (param instanceof String) {
			groupKey = (String) param;
		} else {
			folder = (VisitFileGroupContent) param;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_group_file_list, null);
		listView = (PullToRefreshListView) view.findViewById(R.id.page_groups_chat_file_list);
		
		emptyHint = (RelativeLayout) view.findViewById(R.id.empty_hint);

		fileAdapter = new FileListAdapter();
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(fileAdapter);

		// Tapping the footer requests the next page rather than a reload.
		pagination = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFiles(false);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFiles(true);
			}
		});

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Acts only when this tab is the one the host marks as selected or current, then clears
		// the host's selection so a later resume does not repeat the step.
		if (hostActivity.getSelectedIndex() == position || hostActivity.getTabIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public void setEditMode(boolean mode) {
		if (!mode) {
			// Runs on every such call until a load has succeeded, since loaded is set only in
			// LoadFilesTask.onPostExecute.
			if (files == null || !loaded) {
				listView.addEmptyHintView();
			}
		}
	}
	
	public class FileListAdapter extends KeyedBaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions, including -1 from the click handler, return null instead of
			// throwing.
			return files != null && position > -1 && position < files.size() ? files.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileViewHolder holder;
			// Rows are recycled: child views are looked up once and kept in the holder stored in
			// the view's tag.
			if (convertView == null) {
				holder = new FileViewHolder();
				convertView = hostActivity.getLayoutInflater().inflate(R.layout.group_file_listarray, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.group_file_type_icon);
				holder.titleText = (TextView) convertView.findViewById(R.id.group_file_title);
				holder.descText = (TextView) convertView.findViewById(R.id.group_file_desc);
				convertView.setTag(holder);
			} else {
				holder = (FileViewHolder) convertView.getTag();
			}
			GroupFileContent file = (GroupFileContent) getItem(position);
			holder.titleText.setText(file.getTitle());
			int resid = AppConstants.getFileIcon(file.getFile_url());
			holder.icon.setImageResource(resid);
			// The file's stored nickname is the fallback. When the file has a user id and the chat
			// data knows that group user, that user's nickname replaces it, giving a line of the
			// nickname, a space, then the created value.
			String member = file.getNickname();
			if (!file.getUser_id().equals("")) {
				GroupUser user = ChatDataManager.getInstance().getGroupUser(file.getUser_id());
				if (user != null) {
					member = user.getNickname();
				}
			}
			String desc = member + " " + file.getCreated();
			holder.descText.setText(desc);
			return convertView;
		}
		
		public class FileViewHolder {
			ImageView icon;
			TextView titleText;
			TextView descText;
		}
		
		// 显示文件操作选项
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position is shifted down by one before lookup. The first row maps to -1,
			// which getItem turns into null, so it opens no dialog.
			GroupFileContent file = (GroupFileContent) getItem(position - 1);
			if (file != null) {
				showFileOptions(file);
			}
		}
	}

	private void showFileOptions(final GroupFileContent file) {
		// The deletion callback assumes the host is a GroupFilePicListActivity and flags it as
		// changed. The removed entry is matched against the list with equals.
		FileOperateDialog dialog = new FileOperateDialog(hostActivity, file, folder, new FileOperateDialog.OnFileDeletedListener() {
			@Override
			public void onDeleted(boolean success, GroupFileContent file) {
				((GroupFilePicListActivity)hostActivity).hasChanged = true;
				files.remove(file);
				fileAdapter.notifyDataSetChanged();
				updateEmptyView();
			}
		});
		dialog.show();
	}

	public void addFile(GroupFileContent file, String folderId) {
		// Ignored before onCreateView has created the adapter, and for any non-empty folder id.
		// Accepted files go to the top of the list.
		if (fileAdapter != null && folderId.equals("")) {
			if (files == null) {
				files = new ArrayList<GroupFileContent>();
			}
			files.add(0, file);
			updateEmptyView();
			fileAdapter.notifyDataSetChanged();
		}
	}

	private void updateEmptyView() {
		if (files == null || files.isEmpty()) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the hint's layout space while the list has items.
			emptyHint.setVisibility(View.INVISIBLE);
		}
	}

	private boolean hasGroupKey() {
		return !groupKey.startsWith("");
	}

	private String getGroupKey() {
		return groupKey.replaceFirst("", "");
	}

	private void loadFiles(boolean which) {
		// One load at a time: a second pull or footer tap during a load is dropped.
		if (loadTask == null) {
			int page = 1;
			if (!which) {
				// Assumes full pages of 20. With 40 files loaded the next request is page 3, and
				// with 45 files it is still page 3.
				page = (files.size() / 20) + 1;		//默认每页20条数据
			}
			loadTask = new LoadFilesTask(page);
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	public class LoadFilesTask extends AsyncTask<Void, Void, Void> {
		private int page;
		private GroupFileListContent result;
		
		LoadFilesTask(int page) {
			this.page = page;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = UserSession.getCurrentUser();
	    	// A bound folder takes precedence. Otherwise the group is queried with true or false
	    	// from hasGroupKey, sending getGroupKey() in the false case.
	    	if (folder != null) {
	    		result = ServerApi.getGroupFilesByFrom(user.getId(), user.getToken(), folder.getId(), folder.getFolder_special(), page);
	    	} else if (hasGroupKey()) {
	    		result = ServerApi.getGroupFiles(user.getId(), user.getToken(), groupKey, true, page);
	    	} else {
	    		result = ServerApi.getGroupFiles(user.getId(), user.getToken(), getGroupKey(), false, page);
	    	}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only later pages show the footer spinner; page 1 relies on the pull-to-refresh
			// indicator, which onPostExecute finishes.
			if (page > 1) {
				pagination.showLoading();
			}
		}

		@Override
		protected void onPostExecute(java.lang.Void result) {
			super.onPostExecute(result);
			// Cleared first so that loadFiles accepts the next request even when this response
			// failed.
			loadTask = null;
			if (this.page == 1) {
				listView.finishRefresh();
			}
			if (CommonUtils.checkResponseSuccess(this.result, hostActivity, false)) {
				loaded = true;
				if (files == null) {
					files = new ArrayList<GroupFileContent>();
				}
				// A successful page 1 replaces the list; later pages append to it.
				if (page == 1) {	// First loading
					files.clear();
				}
				// When the response carries no data, the footer is left as it was.
				if (this.result.getData() != null) {
					files.addAll(this.result.getData());
					// A full page of 20 means more can be loaded
					if (this.result.getData().size() == 20) {
						pagination.showClickToLoad();
					} else {
						pagination.hideFooter();
					}
				}
				updateEmptyView();
				fileAdapter.notifyDataSetChanged();
			} else {
				// A failed first page keeps the old list and footer; a failed later page hides the
				// footer.
				if (page > 1) {
					pagination.hideFooter();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful move or upload result, only the list's empty-hint view is added; the
		// files list is not reloaded here.
		if (requestCode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE && resultCode == Activity.RESULT_OK) {
			listView.addEmptyHintView();
		}
	}
}
