/*
 * Shows a group's image files as a grid of square thumbnails, four per list row, loaded from the
 * server 20 per page. FileLoadTask fetches a page either for a visited group or for a folder path.
 * Its onPostExecute then replaces (page 1) or extends the shared files list and refreshes
 * FileThumbAdapter, which slices that list into rows. Pull-to-refresh loads page 1, the load-more
 * footer loads the next page, and loadTask lets only one load run at a time. Tapping a thumbnail
 * previews every loaded image, and a long press opens file actions whose delete removes the file
 * from the list.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.GroupFilePicListActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.UserProfile;
import com.smart.content.VisitFileGroupListContent.FileTypeContent;
import com.smart.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.FileOperateDialog;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class GroupFileListFragment2 extends BaseFragment
{
	private static final int COLUMN_COUNT = 4;

	private PullToRefreshListView listView = null;
	private RelativeLayout emptyHint;

	private FileThumbAdapter adapter;
	private LoadMoreFooter loadMoreController;
	
	/**
	 * Set by bindData; when visitGroup is non-null, FileLoadTask uses it instead of the path.
	 */
	private String folderPath = "";
	private VisitFileGroupContent visitGroup;
	private ArrayList<GroupFileContent> files = new ArrayList<GroupFileContent>();
	private FileLoadTask loadTask = null;
	/**
	 * Becomes true after the first successful load; until then setEditMode keeps calling
	 * addEmptyHintView.
	 */
	private boolean hasLoaded = false;
	
	private ArrayList<FileTypeContent> fileTypes = null;
	boolean canLoadMore = true;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object argument, int index, TabFragmentAdapter adapter)
	{
		super.bindFragment(activity, index, adapter);
		
		// A null argument fails the instanceof test and leaves visitGroup null; any other
		// non-String type throws ClassCastException.
		if ( argument instanceof String )
			this.folderPath = (String)argument;
		else
			this.visitGroup = (VisitFileGroupContent)argument;
	}
	
	@Override
	public void setEditMode(boolean edit)
	{
		// The list's addEmptyHintView is called only when leaving edit mode before any successful
		// load.
		if(!edit && canLoadMore) {
    		if ( this.files == null || !hasLoaded ) {
    			listView.addEmptyHintView();
    		}
    	}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout parameters from XML are not applied.
		View view = inflater.inflate(R.layout.page_group_file_list, null);
		
		this.listView = (PullToRefreshListView)view.findViewById(R.id.page_groups_chat_file_list);
		this.emptyHint = (RelativeLayout)view.findViewById(R.id.empty_hint);
		
		adapter = new FileThumbAdapter();
		listView.setAdapter(adapter);
		
		// The footer click loads the next page; pull-to-refresh below reloads from page 1.
		loadMoreController = new LoadMoreFooter(hostActivity, listView, new OnClickListener() {
			public void onClick(View v) {
				loadFiles(false);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			public void onRefresh() {
				loadFiles(true);
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs when this page is either the selected index or the current tab index, then resets
		// the selected mark.
		if ( this.hostActivity.getSelectedIndex() == this.position || this.hostActivity.getTabIndex() == this.position ) {
    		this.hostActivity.resetSelectedIndex();

    		this.setEditMode(false);
    	}
	}
	
	private void loadFiles(boolean isRefresh)
	{
		// A load in flight blocks new ones; FileLoadTask clears loadTask in onPostExecute.
		if ( loadTask != null )
			return;
		
		int pn = 1;
		// Next page from the count already held, at 20 per page: 40 files give page 3, and so do
		// 45.
		if ( !isRefresh )
			pn = this.files.size() / 20 + 1;
		
		this.loadTask = new FileLoadTask(pn);
		loadTask.executeOnExecutor(BaseRequest.executor);
	}
	
	public void addFileToTop(GroupFileContent file, String relativePath)
	{
		// Inserts only for an empty relativePath and only once the adapter exists; the file goes
		// to the front of the list.
		if ( adapter != null && relativePath.equals("") ) {
			if ( this.files == null )
				this.files = new ArrayList<GroupFileContent>();
			files.add(0, file);
			
			updateEmptyHint();
			adapter.notifyDataSetChanged();
		}
	}
	
	private void showFileActions(GroupFileContent content)
	{
		// On deletion the host, which must be a GroupFilePicListActivity, is flagged as changed,
		// and the file is removed from the list by equals.
		FileOperateDialog dialog = new FileOperateDialog(this.hostActivity, content, visitGroup,
				new FileOperateDialog.OnFileDeletedListener
				() {
					@Override
					public void onDeleted(boolean isFavorite,
							GroupFileContent rf) {
						((GroupFilePicListActivity)hostActivity).hasChanged = true;
						GroupFileListFragment2.this.files.remove(rf);
						adapter.notifyDataSetChanged();
						updateEmptyHint();
					}
				});
		dialog.show();
	}
	
	private void updateEmptyHint()
	{
		// A null or empty list shows the hint; INVISIBLE keeps its space in the layout.
		if ( this.files == null || this.files.isEmpty() )
			this.emptyHint.setVisibility(View.VISIBLE);
		else
			this.emptyHint.setVisibility(View.INVISIBLE);
	}
	
	private boolean hasFolderPath()
	{
		return !this.folderPath.startsWith("");
	}
	
	private String getFolderName()
	{
		String path = this.folderPath.replaceFirst("", "");
		return path;
	}
	
	/*
	 * 显示缩略图的适配器
	 */
	public class FileThumbAdapter extends KeyedBaseAdapter
	{
		public FileThumbAdapter() {
		}

		/**
		 * Rows are the ceiling of files / 4, so 9 files give 2 + 1 = 3 rows.
		 */
		public int getCount() {
			int count = 0;
			if ( files != null ) {
				count = files.size() / COLUMN_COUNT;
				if ( files.size() % COLUMN_COUNT > 0 )
					count += 1;
			}
			return count;
		}

		/**
		 * Returns a new list of up to four files for the row: row 2 covers indices 8..11, and with
		 * 9 files it holds only index 8. It is null only when files is null or position is
		 * negative.
		 */
		public Object getItem(int position) {
			ArrayList<GroupFileContent> group = null;
			if ( files != null && position >= 0 ) {
				group = new ArrayList<GroupFileContent>();
				
				int startPos = position * COLUMN_COUNT;
				int endPos = startPos + COLUMN_COUNT;
				for (int i = startPos; i < files.size() && i < endPos; i++)
					group.add(files.get(i));
			}
			return group;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ThumbHolder holder;
			
			// A recycled row reuses its holder from the tag; a new row looks up its four image
			// views and sizes them once.
			if ( convertView == null )
			{
				holder = new ThumbHolder();
				view = hostActivity.getLayoutInflater().inflate(R.layout.group_file_pic_listarray, null);
				holder.images = new ImageView[COLUMN_COUNT];
				holder.images[0] = (ImageView)view.findViewById(R.id.group_file_pic_img1);
				holder.images[1] = (ImageView)view.findViewById(R.id.group_file_pic_img2);
				holder.images[2] = (ImageView)view.findViewById(R.id.group_file_pic_img3);
				holder.images[3] = (ImageView)view.findViewById(R.id.group_file_pic_img4);
				
				setThumbSize(holder.images[0]);
				setThumbSize(holder.images[1]);
				setThumbSize(holder.images[2]);
				setThumbSize(holder.images[3]);
				view.setTag(holder);
			}
			else
				holder = (ThumbHolder)convertView.getTag();
			
			// Collects the URLs of every loaded file, not just this row, so the preview can page
			// through all of them. The start index is the first match of the tapped URL.
			final ArrayList<String> urls = new ArrayList<String>();
			for ( final GroupFileContent f : files )
				urls.add(f.getFile_url());
			
			final ImagePreviewDialog preview = new ImagePreviewDialog(hostActivity);
			
			@SuppressWarnings("unchecked")
			ArrayList<GroupFileContent> group = (ArrayList<GroupFileContent>)getItem(position);
			for (int i = 0; i < COLUMN_COUNT; i++)
			{
				// Cells beyond the row's files are made INVISIBLE, so the others keep their
				// positions.
				if ( i < group.size() )
				{
					final GroupFileContent file = group.get(i);
					holder.images[i].setVisibility(View.VISIBLE);
					// Clears a recycled image before the asynchronous load so the previous row's
					// picture does not show.
					holder.images[i].setImageBitmap(null);
					ImageLoader.getInstance().displayImage(CommonUtils.getThumbnailUrl(file.getFile_url()),
							holder.images[i], null, hostActivity.resourceHolder);
					
					// Listeners are set on every bind because recycled views would otherwise act
					// on a file from an earlier row.
					holder.images[i].setOnLongClickListener(new OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View v)	{
							showFileActions(file);
							return true;
						}
					});
					holder.images[i].setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) {
							preview.showUrls(urls, urls.indexOf(file.getFile_url()));
						}
					});
				}
				else
					holder.images[i].setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
		
		private void setThumbSize(ImageView image)
		{
			// Each thumbnail is a square a quarter of the width returned for the screen minus 40
			// dp; 1000 px gives 250 × 250 px.
			int paddingPx = CommonUtils.getScreenWidthMinusDp((Context)hostActivity, 40);
			int thumbWidth = (int)(paddingPx * 0.25f);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)image.getLayoutParams();
			lp.width = thumbWidth;
			lp.height = thumbWidth;
			image.setLayoutParams(lp);
		}
		
		public class ThumbHolder
		{
			ImageView[] images;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful move or upload, the list's addEmptyHintView is called.
		if ( requestCode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE && resultCode == Activity.RESULT_OK )
			listView.addEmptyHintView();
	}
	
	/*
	 * 异步加载文件
	 */
	public class FileLoadTask extends AsyncTask<Void, Void, Void>
	{
		private int pageNumber;
		private GroupFileListContent fileData;
		
		FileLoadTask(int pageNumber) {
			this.pageNumber = pageNumber;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			UserProfile user = UserSession.getCurrentUser();
			
			// A visited group takes precedence. Otherwise the boolean argument follows
			// hasFolderPath(), with folderPath or getFolderName() sent as the path.
			if ( visitGroup != null )
				fileData = ServerApi.getGroupImageFilesByFrom(user.getId(), user.getToken(), visitGroup.getId(), visitGroup.getFolder_special(), pageNumber);
			else if ( hasFolderPath() )
				fileData = ServerApi.getGroupImageFiles(user.getId(), user.getToken(), folderPath, true, pageNumber);
			else
				fileData = ServerApi.getGroupImageFiles(user.getId(), user.getToken(), getFolderName(), false, pageNumber);
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Only later pages show the footer's loading state; page 1 relies on the
			// pull-to-refresh indicator.
			if ( pageNumber > 1 )
				loadMoreController.showLoading();
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			
			// Cleared first so another load may start whatever the result.
			loadTask = null;
			
			if ( pageNumber == 1 )
				listView.finishRefresh();
			
			// On failure the list is left as it was, and a failed later page restores the
			// click-to-load footer so it can be retried.
			if ( CommonUtils.checkResponseSuccess(fileData, hostActivity, false) )
			{
				hasLoaded = true;
				
				if ( files == null )
					files = new ArrayList<GroupFileContent>();
				
				// Page 1 replaces the list; later pages append.
				if ( pageNumber == 1 ) {
					files.clear();
				}
				
				if ( fileData.getData() != null )
				{
					files.addAll(fileData.getData());
					// A full page of 20 shows the click-to-load footer and a shorter page hides
					// it; null data leaves the footer unchanged.
					if ( fileData.getData().size() == 20 )
						loadMoreController.showClickToLoad();
					else
						loadMoreController.hideFooter();
				}
				
				updateEmptyHint();
				adapter.notifyDataSetChanged();
			}
			else if ( pageNumber > 1 )
				loadMoreController.showClickToLoad();
		}
	}
}
