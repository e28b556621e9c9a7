/*
 * Shows paged job search results for a keyword inside one tab of SearchActivity. bindData stores
 * the keyword. When the page leaves edit mode, setEditMode checks it against the host's
 * restoreConnection value and calls search, which resets state and starts a SearchTask for page 1
 * on BaseRequest.executor. The task fetches results from ServerApi in the background, then on the
 * UI thread replaces or extends the shared items list, advances page, updates the hint and footer,
 * and refreshes JobListAdapter. searchTask is non-null only while a request is in flight, so the
 * load-more click and search use it to keep at most one task running.
 */
package com.smart.activity.fragment;

import android.graphics.Paint;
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
import com.tornero.image.ImageLoader;
import com.smart.activity.SearchActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.JobSearchContent;
import com.smart.content.UserProfile;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class SearchResultFragment extends com.smart.activity.SearchActivity.SearchPageBaseImpl{
	
	private ListView listView;
	private JobListAdapter adapter;
	private LayoutInflater inflater = null;
	private LoadMoreFooter loadMoreHelper = null;
	private TextView resultHint;
	private LoadingView loadingView;
	private RelativeLayout initRoot;
	private static final int TYPE_TEXT = 0;
	private static final int TYPE_VOICE = 1;	
	private static final int TYPE_PICTURE = 2;
	private static final int TYPE_UNKNOWN = 3;
	/**
	 * Null means no search has finished for the current keyword, and setEditMode then searches
	 * again; an empty list means the search returned nothing and the hint is shown.
	 */
	private ArrayList<JobItemContent> items = null;
	private SearchTask searchTask = null;
	/**
	 * Next page number for the load-more footer; it advances only after a full page arrives.
	 */
	private int page = 1;
	private String keyword;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data,
			int position, TabFragmentAdapter adapter) {
		super.bindFragment(activity, position, adapter);
		this.keyword = (String) data;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the tab the host reports as selected resets that selection and leaves edit mode,
		// which may trigger a new search.
		if (hostActivity.getSelectedIndex() == position) {
			// 重新回到搜索界面，手动修改editMode
			hostActivity.resetSelectedIndex();
			this.setEditMode(false);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View root = inflater.inflate(R.layout.page_search, container, false);
		initViews(root);
		// The adapter reads the fragment's items field directly, so one instance can be reused
		// when the view is recreated.
		if (adapter == null) {
			adapter = new JobListAdapter();
		}
		listView.setAdapter(adapter);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void setEditMode(boolean b) {
		if (!b) {
			// 重新回到搜索页面，则需要重新搜索数据
			if (!((SearchActivity)(hostActivity)).restoreConnection().equals(keyword)) {
				items = null;
				keyword = ((SearchActivity)(hostActivity)).restoreConnection();
			}
		}
		if (b == false && items == null) {
			search(this.keyword);
		} else if (items != null){
			updateResultHint();
		}
	}
	
	private void initViews(View root) {
		loadingView = (LoadingView) root.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.INVISIBLE);
		initRoot = (RelativeLayout) root.findViewById(R.id.page_search_init_root);
		listView = (ListView) root.findViewById(R.id.page_search_list);
		// Clicking the footer requests the stored page, but only when no task is running, so
		// repeated clicks do not send duplicate requests.
		loadMoreHelper = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (searchTask == null) {
					searchTask = new SearchTask(page);
					searchTask.executeOnExecutor(BaseRequest.executor);
				}				
			}
		});
		resultHint = (TextView) root.findViewById(R.id.page_search_result_hint);
	}
	
	private void updateResultHint() {
		// Null items are treated as "not searched yet", so the no-result hint stays hidden until a
		// search returns an empty list.
		if (items != null && items.size() == 0) {
			resultHint.setVisibility(View.VISIBLE);
		} else {
			resultHint.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void search(String keyword) {
		this.keyword = keyword;
		items = null;
		page = 1;
		loadMoreHelper.hideFooter();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the loading overlay
		// it showed must be hidden here.
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		// An empty keyword only clears the list and sends no request.
		if (!this.keyword.equals("")) {
			searchTask = new SearchTask(1);
			searchTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	public class SearchTask extends AsyncTask<Void, Integer, Void> {
		private JobSearchContent result;
		private int pageNumber;
		
		public SearchTask(int i) {
			this.pageNumber = i;
		}

		protected Void doInBackground(Void... keyword) {
			UserProfile user = UserSession.getCurrentUser();
			// With no logged-in user, result stays null and the response check in onPostExecute
			// receives null.
			if (user != null) {
				result = ServerApi.searchTasks(user.getId(), user.getToken(), SearchResultFragment.this.keyword, pageNumber);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// The first page uses the full-screen loading view in place of the initial layout;
			// later pages only show the footer spinner.
			if (pageNumber == 1) {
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
			
			// Cleared first so the footer click can start the next page once this one is handled.
			searchTask = null;
			
			ArrayList<JobItemContent> addedItems = null;
			if (pageNumber == 1) {
				loadingView.setVisibility(View.INVISIBLE);
				initRoot.setVisibility(View.VISIBLE);
			} else {
				loadMoreHelper.hideFooter();
			}
			if (CommonUtils.checkResponseSuccess(this.result, hostActivity, false)) {
				// The first page starts a new list; later pages append to the existing one.
				if (pageNumber == 1) {
					SearchResultFragment.this.items = new ArrayList<JobItemContent>();
					SearchResultFragment.this.items.clear();
				}
				if (this.result.getData() != null && this.result.getData().getItems() != null) {
					addedItems = this.result.getData().getItems();
					SearchResultFragment.this.items.addAll(addedItems);
				}
				
				// a full page means more results may follow
				if (addedItems != null && addedItems.size() == 20) {
					// Example: 20 items returned for page 2 show the footer and set page to 3; 19
					// items leave the footer hidden and page unchanged, ending paging.
					loadMoreHelper.showClickToLoad();
					page = pageNumber + 1;
				}
			}
			updateResultHint();
			adapter.notifyDataSetChanged();
		}
	}
	
	public class JobListAdapter extends KeyedBaseAdapter {
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when no items are loaded.
			return items == null || items.isEmpty() ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View view = null;
			if (type == TYPE_TEXT) {
				view = getTextView(position, convertView);
			} else if (type == TYPE_VOICE) {
				view = getVoiceView(position, convertView);
			} else if (type == TYPE_PICTURE) {
				view = getPictureView(position, convertView);
			}
			return view;
		}
		
		@Override
		public int getItemViewType(int position) {
			JobItemContent item = (JobItemContent) getItem(position);
			if (!item.getContent().equals("")) {
				return TYPE_TEXT;
			} else {
				if (item.getResource() != null && !item.getResource().isEmpty()) {
					String url = item.getResource().get(0);
					if (CommonUtils.isAmrFile(url)) {
						return TYPE_VOICE;
					} else {
						return TYPE_PICTURE;
					}
				}
				return TYPE_TEXT;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the three types 0 to 2 that getItemViewType returns, since ListView only
			// recycles views between rows of the same type.
			return 3;
		}
		
		public View getTextView(int position, View convertView) {
			ViewHolder holder = null;
			View view;
			// ListView passes back a view of the same type, so the tag holds a ViewHolder with
			// this type's extra field filled.
			if (convertView == null) {
				holder = new ViewHolder();
				view = hostActivity.getLayoutInflater().inflate(R.layout.task_text_listarry, null);
				bindViews(holder, view);
				holder.contentText = (TextView) view.findViewById(R.id.task_content);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			final JobItemContent item = (JobItemContent) getItem(position);
			put(holder, item);
			bindItem(holder, item);
			holder.contentText.setText(item.getContent());
			// Strike-through is set or cleared in both branches because a recycled row may still
			// carry the previous item's flag.
			if (item.isJobComplete()) {
				int flags = holder.contentText.getPaintFlags();
				holder.contentText.getPaint().setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.contentText.setTextColor(0xFFAAAAAA);
			} else {
				holder.contentText.setTextColor(0xFF000000);
				int flags = holder.contentText.getPaintFlags();
				holder.contentText.getPaint().setFlags(flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			return view;
		}
		
		public View getVoiceView(int position, View convertView) {
			ViewHolder holder = null;
			View view;
			if (convertView == null) {
				holder = new ViewHolder();
				view = hostActivity.getLayoutInflater().inflate(R.layout.task_voice_listarray, null);
				bindViews(holder, view);
				holder.voiceIcon = (ImageView) view.findViewById(R.id.task_voice_icon);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			final JobItemContent item = (JobItemContent) getItem(position);
			put(holder, item);
			bindItem(holder, item);
			return view;
		}
		
		public View getPictureView(int position, View convertView) {
			ViewHolder holder = null;
			View view;
			if (convertView == null) {
				holder = new ViewHolder();
				view = hostActivity.getLayoutInflater().inflate(R.layout.task_pic_listarray, null);
				bindViews(holder, view);
				holder.picIcon = (ImageView) view.findViewById(R.id.task_pic);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			final JobItemContent item = (JobItemContent) getItem(position);
			put(holder, item);
			bindItem(holder, item);
			// Only reached for items whose first resource is a non-AMR URL, so the list is known
			// to be non-empty here.
			String url = item.getResource().get(0);
			ImageLoader.getInstance().displayImage(url, holder.picIcon, DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
			return view;
		}
		
		private void bindItem(ViewHolder holder, final JobItemContent item) {
			// The finish button is always hidden in search result rows.
			holder.finishButton.setVisibility(View.GONE);
			
			holder.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					openItemDetail(item.getId());
				}
			});
			
			holder.priorityIcon.setImageResource(CommonUtils.getPriorityIconRes(item.getLevel()));
			
			// The due date is shown only for incomplete jobs, in red when expired and light grey
			// otherwise; completed jobs get an empty time text.
			if (!item.isJobComplete()) {
				holder.timeText.setText(item.getEnd_date());
				if (item.isJobExired()) {
					holder.timeText.setTextColor(0xFFF24F53);
				} else {
					holder.timeText.setTextColor(0xFFCDCDCD);
				}
			} else {
				holder.timeText.setText("");
			}

			holder.memberText.setText(joinMemberNames(item.getFrom_group_id(), item.getOwners()));
			
			// The info row is hidden only when both the time and member texts are empty, which
			// depends on setting both above first.
			if (holder.timeText.getText().toString().equals("") && holder.memberText.getText().toString().equals("")) {
				holder.infoRoot.setVisibility(View.INVISIBLE);
			} else {
				holder.infoRoot.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Joins owner nicknames with commas and appends a fixed suffix after the last one, e.g.
		 * owners A and B give "A,B负责"; null or empty owners give an empty string.
		 */
		public String joinMemberNames(String group_id, ArrayList<GroupUser> owners) {
			String ret = "";
			if (owners != null && !owners.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < owners.size(); ++i) {
					sb.append(owners.get(i).getNickname());
					if (i < owners.size() - 1) {
						sb.append(",");
					} else {
						sb.append("负责");
					}
				}
				ret = sb.toString();
			}
			
			return ret;
		}
		
		public void bindViews(ViewHolder holder, View view) {
			holder.root = (RelativeLayout) view.findViewById(R.id.task_root);
			holder.priorityIcon = (ImageView) view.findViewById(R.id.task_priority_icon);
			holder.timeText = (TextView) view.findViewById(R.id.task_time);
			holder.memberText = (TextView) view.findViewById(R.id.task_member);
			holder.finishButton = (RelativeLayout) view.findViewById(R.id.task_finish_btn);
			holder.infoRoot = (RelativeLayout) view.findViewById(R.id.task_info_root);
		}
		
		/**
		 * Builds the ids of all loaded items in list order and passes the clicked item's index, so
		 * the detail screen can move between results; an id that is not found opens nothing.
		 */
		public void openItemDetail(String item_id) {
			ArrayList<String> job_ids = new ArrayList<String>();
			int index = -1;
			for (int i = 0; i < items.size(); ++i) {
				job_ids.add(items.get(i).getId());
				if (items.get(i).getId().equals(item_id)) {
					index = i;
				}
			}
			if (index != -1) {
				ActivityNavigator.startJobDetail(hostActivity, "", index, job_ids);
			}
		}
		
		/**
		 * Shared fields are filled by bindViews for every row type; contentText, voiceIcon and
		 * picIcon are set only for their own row type.
		 */
		public class ViewHolder {
			RelativeLayout root;
			ImageView priorityIcon;
			TextView timeText;
			TextView memberText;
			RelativeLayout finishButton;
			RelativeLayout infoRoot;
			TextView contentText;
			ImageView voiceIcon;
			ImageView picIcon;
		}
	}
}
