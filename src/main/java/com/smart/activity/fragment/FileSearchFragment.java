/*
 * Runs a search tab that fetches the current user's matching files from the server page by page.
 * search resets to page 1, cancels any pending FileSearchTask and starts a new one, and the
 * load-more footer starts the next page only when no task is running. Each task calls
 * ServerApi.searchFiles, then on the main thread replaces the shared files list (page 1) or
 * appends to it. The fragment's page counter moves on only when a full page of 20 items arrives.
 * Tapping a row opens FileOperateDialog, and a successful delete removes that file from the list.
 */
package com.smart.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.SearchActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.FileSearchContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.UserProfile;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.FileOperateDialog;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class FileSearchFragment extends SearchActivity.SearchPageBaseImpl {
	
	private LayoutInflater inflater = null;
	/**
	 * Null before a search completes; an empty list means the search found nothing and shows the
	 * hint.
	 */
	private ArrayList<GroupFileContent> files = null;
	private FileSearchAdapter adapter;
	private LoadingView loadingView;
	private RelativeLayout initRoot;
	private ListView listView;
	private LoadMoreFooter loadMoreHelper = null;
	private TextView resultHint;
	private String keyword;
	private FileSearchTask searchTask = null;
	/**
	 * Next page the load-more footer requests; reset to 1 by each new search.
	 */
	private int page = 1;
	
	@Override
	public void bindData(GroupsBaseActivity mActivity, Object callBack,
			int position, TabFragmentAdapter tabAdapter) {
		super.bindFragment(mActivity, position, tabAdapter);
		keyword = (String) (callBack);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (hostActivity.getSelectedIndex() == position) {
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void search(String k) {
		
		this.keyword = k;
		
		files = null;
		page = 1;
		// A new search hides the footer; it reappears only once a full first page arrives.
		loadMoreHelper.hideFooter();
		
		if (searchTask != null) {
			// The cancelled task gets no onPostExecute, so its response never reaches files.
			searchTask.cancel(true);
		}
		
		adapter.notifyDataSetChanged();
		
		// An empty keyword leaves files null and sends no request.
		if (!keyword.equals("")) {
			searchTask = new FileSearchTask(1);
			searchTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_search, container, false);
		bindViews(view);
		
		if (adapter == null) {
			adapter = new FileSearchAdapter();
		}
		
		listView.setAdapter(adapter);
		return view;
	}
	
	@Override
	public void onDestroyView () {
		
		super.onDestroyView();
	}
	
	@Override
	public void setEditMode(boolean editMode) {
		
		// Same rule as the contact tab: a changed keyword from restoreConnection() drops the old
		// files so the check below searches again.
		if (!editMode && !((SearchActivity) hostActivity).restoreConnection().equals(keyword)) {
			
		    files = null;
			
			keyword = ((SearchActivity) hostActivity).restoreConnection();
		}
		
		if (!editMode && files == null) {
			search(keyword);
		} else if (files != null) {
			updateEmptyHint();
		}
	}
	
	private void bindViews(View view) {
		
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		initRoot = (RelativeLayout) view.findViewById(R.id.page_search_init_root);
		listView = (ListView) view.findViewById(R.id.page_search_list);
		// add load more footer
		loadMoreHelper = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check stops a second request while one is pending; the page used is the
				// fragment's counter, advanced after the last full page.
				if (searchTask == null) {
					searchTask = new FileSearchTask(page);
					searchTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		resultHint = (TextView) view.findViewById(R.id.page_search_result_hint);
	}
	
	private void updateEmptyHint() {
		
		if (files != null && files.size() == 0) {
			resultHint.setVisibility(View.VISIBLE);
		} else {
			resultHint.setVisibility(View.INVISIBLE);
		}
	}
	
	public class FileSearchAdapter extends KeyedBaseAdapter {

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int pos) {
			return files.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			FileViewHolder fileViewHolder = null;
			
			if (convertView == null) {
				fileViewHolder = new FileViewHolder();
				convertView = hostActivity.getLayoutInflater().inflate(com.tornero.ai.R.layout.user_file_listarray, null);
				fileViewHolder.icon = (ImageView) convertView.findViewById(com.tornero.ai.R.id.group_file_type_icon);
				fileViewHolder.titleView = (TextView) convertView.findViewById(com.tornero.ai.R.id.group_file_title);
				fileViewHolder.descView = (TextView) convertView.findViewById(com.tornero.ai.R.id.group_file_desc);
				fileViewHolder.timeView = (TextView) convertView.findViewById(com.tornero.ai.R.id.group_file_time);
				convertView.setTag(fileViewHolder);
			} else {
				fileViewHolder = (FileViewHolder) convertView.getTag();
			}
			
			final GroupFileContent file = (GroupFileContent) getItem(pos);

			// Each bind sets a fresh click listener bound to this row's file, so recycled rows act
			// on the file they now show.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(file);
				}
			});
			
			fileViewHolder.titleView.setText(file.getTitle());
			int resId = AppConstants.getFileIcon(file.getFile_url());
			fileViewHolder.icon.setImageResource(resId);
			
			String desc;
			// An empty source-group name drops the group part, leaving only the uploader's
			// nickname with the upload wording.
			if (!file.getFrom_group_name().equals("")) {
				desc = file.getNickname()+"在"+file.getFrom_group_name()+"上传";
			} else {
				desc = file.getNickname()+"上传";
			}
			fileViewHolder.descView.setText(desc);
			fileViewHolder.timeView.setText(file.getCreated());
			
			return convertView;
		}
		
		private void confirmDelete(GroupFileContent groupFileContent) {
			
			FileOperateDialog dialog = new FileOperateDialog(hostActivity, groupFileContent, new FileOperateDialog.OnFileDeletedListener() {
				@Override
				public void onDeleted(boolean success, GroupFileContent groupFileContent) {
					// On success, removes the file from the shown list and redraws it.
					if (success) {
						// The dialog's callback hands back the file, which is removed from files
						// by equality.
						files.remove(groupFileContent);
						adapter.notifyDataSetChanged();
					}
				}
			});
			dialog.show();
		}
		
		public class FileViewHolder {
			
			// type icon
			ImageView icon;
			
			// title
			TextView titleView;
			
			// upload user & group info
			TextView descView;
			
			// upload time
			TextView timeView;
		}
	}
	
	public class FileSearchTask extends AsyncTask<Void, Void, Void> {

		private FileSearchContent response;
		/**
		 * The task keeps its own page, so later changes to the fragment's counter do not affect a
		 * running request.
		 */
		private int page;
		
		public FileSearchTask (int page) {
			this.page = page;
		}      
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserProfile user = UserSession.getCurrentUser();
			// With no current user, no request is made and response stays null when checked in
			// onPostExecute.
			if (user != null) {
				response = ServerApi.searchFiles(user.getId(),
						   user.getToken(), 
						   keyword,
						   page);
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			// The first page uses the full-screen loading view; later pages show a spinner in the
			// footer.
			if (page == 1) {
				loadingView.setVisibility(View.VISIBLE);
				initRoot.setVisibility(View.INVISIBLE);
			} else {
				loadMoreHelper.showLoading();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			searchTask = null;
			
			if (page == 1) {
				loadingView.setVisibility(View.INVISIBLE);
				initRoot.setVisibility(View.VISIBLE);
			} else {
				loadMoreHelper.hideFooter();
			}
			
			if (CommonUtils.checkResponseSuccess(response, hostActivity, false)) { //request ok
				
				// A first page replaces the list, while later pages append to it.
				if (page == 1) {
					files = new ArrayList<GroupFileContent>();
					files.clear();
				}
				
				ArrayList<GroupFileContent> ts = null;
				if (response.getData() != null && response.getData().getItems() != null) {
					ts = response.getData().getItems();
					files.addAll(ts);
				}
				// For example, page 1 returns 20 items, so the footer offers load more and the
				// counter becomes 2; page 2 returns 7, so the footer stays hidden and the counter
				// stays 2.
				if (ts != null && ts.size() == 20) {
					loadMoreHelper.showClickToLoad();
					FileSearchFragment.this.page = page + 1;
				}
			}
			
			
			// The hint and redraw run even when the response check fails.
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
	}
}
