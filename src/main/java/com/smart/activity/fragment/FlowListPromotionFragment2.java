/*
 * Shows a paged, pull-to-refresh list of flow records for one app and list type, both read from
 * the fragment arguments. bindData reads those arguments and the app config; onCreateView builds
 * the list, its load-more footer and the adapter. loadPage then sends a SortedPagedRequest for 20
 * records per page, and its callback either replaces contentList (page 1) or appends to it, then
 * notifies the adapter. The adapter reads contentList directly and picks a row binder by each
 * record's flow type. Tapping a row opens the detail screen for that record, and listRequest holds
 * at most one request at a time.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.request.RequestCallback;
import com.smart.request.SortedPagedRequest;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomFlowListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.content.ShenpiCustomItemContent;

import java.util.ArrayList;
import java.util.Collections;

public class FlowListPromotionFragment2 extends BaseFragment {

	public final static String TAG = "FlowListPromotionFragment";
	/**
	 * Read from the arguments in bindData and sent with every page request; appId is also passed
	 * to the detail screen when a row is tapped.
	 */
	private String listType;
	private String appId;

	private PullToRefreshListView listView = null;
	/**
	 * Stays null until the first successful response, so getCount reports 0 and setEditMode can
	 * tell that nothing has loaded yet.
	 */
	private ArrayList<ExcelAppModuleContent> contentList = null;
	private PromotionAdapter adapter = null;
	private LoadMoreFooter loadMoreHelper = null;
	/**
	 * The request in flight, or null; onComplete and loadPage both reset it so a finished request
	 * is never cancelled later.
	 */
	private SortedPagedRequest listRequest = null;
	private LayoutInflater inflater = null;
	private RelativeLayout emptyHintView = null;
	/**
	 * Null when AppSettings has no app for appId; isNotShouwen treats that case as not matching
	 * the Shouwen type.
	 */
	private ApplicationConfigContent.ApplicationConfigItem appConfig;
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int index, TabFragmentAdapter adapter) {
		// The arguments must already be set on the fragment before bindData runs; both keys are
		// read from the same bundle.
		Bundle bundle = this.getArguments();
		appId = bundle.getString("INTENT_EXCEL_APP_ID");
		appConfig = AppSettings.getIflowAppById(appId);
		listType = bundle.getString("INTENT_EXCEL_LIST_TYPE");
		// Called after the fields are filled, so they are ready for anything bindFragment
		// triggers.
		super.bindFragment(activity, index, adapter);
	}

	@Override
	public void setEditMode(boolean flag) {
		// Adds the empty hint only when no page has arrived and no request is pending.
		if (contentList == null && listRequest == null) {
			listView.addEmptyHintView();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the adapter, which inflates its rows with this inflater.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_flow_list_page_promition, container, false);
		initViews(view);
		return view;
	}
	
	private void initViews(View view) {
		emptyHintView = (RelativeLayout) view.findViewById(R.id.empty_hint);
		listView = (PullToRefreshListView) view.findViewById(R.id.promotion_list);
		loadMoreHelper = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works out the next page from the rows already loaded, assuming full pages of 20:
				// 20 rows gives 1 + 1 = 2, and 45 rows gives 1 + 2 = 3 through integer division.
				int page = 1 + contentList.size() / 20;
				loadPage(page);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Page 1 clears contentList in the callback, so a pull replaces the whole list.
				loadPage(1);
			}
		});
		adapter = new PromotionAdapter();
		listView.setAdapter(adapter);
	}

	private boolean isNotShouwen() {
		if (appConfig == null) {
			return true;
		}
		
		// Returns false only for the Shouwen flow type; every other type, including an unknown
		// one, counts as not Shouwen.
		return !appConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN");
	}
	
	/**
	 * Counts records whose need2sign string is "true", but only when the app is not Shouwen. For
	 * example, 3 records with two marked "true" give 2, and with a Shouwen config they give 0.
	 */
	private int countNeedSign(ArrayList<ExcelAppModuleContent> contentList2) {
		int count = 0;
		if (contentList2 != null) {
			for (ExcelAppModuleContent appModule : contentList2) {
				if (isNotShouwen()) {
					if (appModule.getNeed2sign().equals("true")) {
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	public void loadPage(final int page) {
		
		// A cancelled request never completes, so it is dropped here and the new one takes its place.
		if (listRequest != null) {
			listRequest.cancel();
			listRequest = null;
		}
		
		if (listRequest == null) {
			// The page size 20 must match the 20 used to work out the next page and to detect the
			// last page.
			listRequest = new SortedPagedRequest(appId, listType, 20, page);
			listRequest.setListener(new RequestCallback() {

				@Override
				public void onStart() {
					// Only later pages show the footer spinner; page 1 uses the pull-to-refresh
					// indicator instead.
					if (page > 1) {
						loadMoreHelper.showLoading();
					}
				}
				
				@Override
				public void onComplete(BaseContent data2) {
					// Cleared before anything else so that the next loadPage does not cancel a
					// request that has already finished.
					listRequest = null;
					if (page ==  1) {
						// Ends the refresh indicator whether or not the response succeeded.
						listView.finishRefresh();
					}
					CustomFlowListContent data = (CustomFlowListContent) data2;
					// A failed response, or one with null data, skips the list update entirely.
					if (CommonUtils.checkResponseSuccess(data, hostActivity, false) && data.getData() != null) {
						if (contentList == null) {
							contentList = new ArrayList<ExcelAppModuleContent>();
						}
						
						if (page == 1) {
							// Page 1 replaces the old rows and scrolls to the top, so a refresh
							// does not leave the user partway down the list.
							contentList.clear();
							listView.setSelection(0);
						}
						contentList.addAll(data.getData());
						// Only the first page is sorted by the records' natural order; later pages
						// are appended in the order they arrive.
						if (page == 1)
							Collections.sort(contentList);
						
						// A short page (fewer than 20) marks the end and hides the footer. An
						// exactly full page keeps click-to-load, even if the next page turns out
						// to be empty.
						if (data.getData().size() < 20) {
							loadMoreHelper.hideFooter();
						} else {
							loadMoreHelper.showClickToLoad();
						}
						adapter.notifyDataSetChanged();
					} else if (page > 1) {
						// When a later page fails, click-to-load comes back so the user can retry;
						// a failure on page 1 leaves the list as it was.
						loadMoreHelper.showClickToLoad();
					}
				}
			});
			
			listRequest.execute2();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the visible rows from the current contentList when the fragment comes back into
		// view.
		adapter.notifyDataSetChanged();
	}
	
	public void startRefreshing() {
		// Only adds the list's empty hint view; onHidden calls this as well.
		listView.addEmptyHintView();
	}

	@Override
	public void onHidden() {
		startRefreshing();
	}
	
	/**
	 * Reads the fragment's contentList directly, so notifyDataSetChanged must follow any change to
	 * that list.
	 */
	public class PromotionAdapter extends KeyedBaseAdapter {

		@Override
		public int getCount() {
			return contentList == null ? 0 : contentList.size();
		}

		@Override
		public Object getItem(int position) {
			return contentList == null ? null : contentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			// Rows are recycled: a new view stores its ViewHolder in the tag, and a reused view
			// reads it back.
			if(convertView==null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.listarray_flow_list_promotion,null);
				holder.icon = (ImageView) convertView.findViewById(R.id.flow_list_update_icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.flow_list_promotion_title);
				holder.dateView = (TextView) convertView.findViewById(R.id.flow_list_promotion_date);
				holder.statusView = (TextView) convertView.findViewById(R.id.flow_list_promotion_status);
				holder.flipperRoot = (RelativeLayout) convertView.findViewById(R.id.flipper_root);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ExcelAppModuleContent content = (ExcelAppModuleContent) this.getItem(position);
			// Content is null only while contentList is null.
			if (content != null) {
				holder.icon.setImageResource(R.drawable.icon_contacts_task_remind);
				holder.titleView.setText(content.getTitle());
				// Hidden on every bind; none of the binders below shows it again.
				holder.statusView.setVisibility(View.GONE);
				// Dispatches on the record's own flow-type string; any type not listed falls
				// through to bindDefault.
				if (content.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")) {
					bindFawen(holder, content);
				} else if (content.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")) {
					bindShouwen(holder, content);
				} else if (content.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO")) {
					bindBaogao(holder, content);
				} else if (content.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
					bindCaigou(holder, content);
				} else if (content.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) {
					bindWenjian(holder, content);
				} else {
					bindDefault(holder, content);
				}
			}
			// Set again on every bind so that a recycled row opens the record it currently shows.
			holder.flipperRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.startCustomFlowDetail(hostActivity, appId, content.getId());
				}
			});
			
			return convertView;
		}

		public class ViewHolder {
			ImageView icon;
			TextView titleView;
			TextView dateView;
			RelativeLayout flipperRoot;
			TextView statusView;
		}
		
		/**
		 * Shows the icon when need2sign is "true". Builds the text as nickname, date, the value
		 * name of sub-item item_378, then a status part. Status codes 1, 2, 7, 10 and 4 each
		 * append a fixed label; for example "2" appends its label, while "3" appends the current
		 * approver block's title with its user names in parentheses.
		 */
		private void bindFawen(ViewHolder holder, ExcelAppModuleContent content) {
			
			if (content.getNeed2sign().equals("true")) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(content.getNickname() + " ");
			sb.append(CommonUtils.formatDateForDisplay(content.getCreated()));
			sb.append(" · ");
			// When the sub-item is missing, the separator is still appended and nothing follows
			// it.
			ShenpiCustomItemContent cic = content.findSubBlockBySubItemId("item_378");
			if (cic != null) {
				sb.append(cic.getValue().getValue_name());
			}
			
			if (content.getStatus().equals("1")) {
				sb.append(" · 已通过");
			} else if (content.getStatus().equals("2")) {
				sb.append(" · 已驳回");
			} else if (content.getStatus().equals("7")) {
				sb.append(" · 已发布");
			} else if (content.getStatus().equals("10")) {
				sb.append(" · 已归档");
			} else if (content.getStatus().equals("4")) {
				sb.append(" · 已终止");
			} else {
				// Any status outside the five codes is shown as pending at the current block; if
				// there is none, nothing is added.
				ExcelAppApproverItem pendingBlock = content.findCurBlock();
				if (pendingBlock != null) {
					sb.append(" · " + pendingBlock.getTitle());
					sb.append("(" + CommonUtils.joinUserNamesFromIds(pendingBlock.getExcel_user_ids()) + ")");
				}
			}
			
			holder.dateView.setText(sb.toString());
		}
		
		/**
		 * Puts the date first, then the issuer nickname and a confirmed or unconfirmed label from
		 * isReadConfirm. The icon here marks unconfirmed records rather than following need2sign.
		 */
		private void bindShouwen(ViewHolder holder, ExcelAppModuleContent content) {
			
			StringBuilder sb = new StringBuilder();
			sb.append(CommonUtils.formatDateForDisplay(content.getCreated()));
			sb.append(" · 签发：" + content.getNickname());
			
			if (content.isReadConfirm()) {
				sb.append(" · 已确认");
			} else {
				sb.append(" · 未确认");
			}
			
			if (!content.isReadConfirm()) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			holder.dateView.setText(sb.toString());
		}
		
		/**
		 * Same text as the other binders but with no sub-item value; the icon still follows
		 * need2sign.
		 */
		private void bindBaogao(ViewHolder holder, ExcelAppModuleContent content) {
			
			StringBuilder sb = new StringBuilder();
			sb.append(content.getNickname() + " ");
			sb.append(CommonUtils.formatDateForDisplay(content.getCreated()));
			
			if (content.getStatus().equals("1")) {
				sb.append(" · 已通过");
			} else if (content.getStatus().equals("2")) {
				sb.append(" · 已驳回");
			} else if (content.getStatus().equals("7")) {
				sb.append(" · 已发布");
			} else if (content.getStatus().equals("10")) {
				sb.append(" · 已归档");
			} else if (content.getStatus().equals("4")) {
				sb.append(" · 已终止");
			} else {
				ExcelAppApproverItem pendingBlock = content.findCurBlock();
				if (pendingBlock != null) {
					sb.append(" · " + pendingBlock.getTitle());
					sb.append("(" + CommonUtils.joinUserNamesFromIds(pendingBlock.getExcel_user_ids()) + ")");
				}
			}
			
			if (content.getNeed2sign().equals("true")) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			holder.dateView.setText(sb.toString());
		}
		
		/**
		 * Same layout as bindFawen, but the extra value comes from sub-item item_440.
		 */
		private void bindCaigou(ViewHolder holder, ExcelAppModuleContent content) {
			
			if (content.getNeed2sign().equals("true")) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(content.getNickname() + " ");
			sb.append(CommonUtils.formatDateForDisplay(content.getCreated()));
			sb.append(" · ");
			ShenpiCustomItemContent cic = content.findSubBlockBySubItemId("item_440");
			if (cic != null) {
				sb.append(cic.getValue().getValue_name());
			}
			
			if (content.getStatus().equals("1")) {
				sb.append(" · 已通过");
			} else if (content.getStatus().equals("2")) {
				sb.append(" · 已驳回");
			} else if (content.getStatus().equals("7")) {
				sb.append(" · 已发布");
			} else if (content.getStatus().equals("10")) {
				sb.append(" · 已归档");
			} else if (content.getStatus().equals("4")) {
				sb.append(" · 已终止");
			} else {
				ExcelAppApproverItem pendingBlock = content.findCurBlock();
				if (pendingBlock != null) {
					sb.append(" · " + pendingBlock.getTitle());
					sb.append("(" + CommonUtils.joinUserNamesFromIds(pendingBlock.getExcel_user_ids()) + ")");
				}
			}
			holder.dateView.setText(sb.toString());
		}
		
		/**
		 * Same layout as bindFawen, but the extra value comes from sub-item item_464.
		 */
		private void bindWenjian(ViewHolder holder, ExcelAppModuleContent content) {
			
			if (content.getNeed2sign().equals("true")) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(content.getNickname() + " ");
			sb.append(CommonUtils.formatDateForDisplay(content.getCreated()));
			sb.append(" · ");
			ShenpiCustomItemContent cic = content.findSubBlockBySubItemId("item_464");
			if (cic != null) {
				sb.append(cic.getValue().getValue_name());
			}
			
			if (content.getStatus().equals("1")) {
				sb.append(" · 已通过");
			} else if (content.getStatus().equals("2")) {
				sb.append(" · 已驳回");
			} else if (content.getStatus().equals("7")) {
				sb.append(" · 已发布");
			} else if (content.getStatus().equals("10")) {
				sb.append(" · 已归档");
			} else if (content.getStatus().equals("4")) {
				sb.append(" · 已终止");
			} else {
				ExcelAppApproverItem pendingBlock = content.findCurBlock();
				if (pendingBlock != null) {
					sb.append(" · " + pendingBlock.getTitle());
					sb.append("(" + CommonUtils.joinUserNamesFromIds(pendingBlock.getExcel_user_ids()) + ")");
				}
			}
			holder.dateView.setText(sb.toString());
		}
		
		private void bindDefault(ViewHolder holder, ExcelAppModuleContent content) {
			// The need2sign check below always sets visibility again, so the final state comes
			// from that check.
			holder.icon.setVisibility(View.INVISIBLE);
			
			if (content.getNeed2sign().equals("true")) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(content.getNickname() + " ");
			sb.append(CommonUtils.formatDateForDisplay(content.getCreated()));
			if (content.getStatus().equals("1")) {
				sb.append(" · 已通过");
			} else if (content.getStatus().equals("2")) {
				sb.append(" · 已驳回");
			} else if (content.getStatus().equals("7")) {
				sb.append(" · 已发布");
			} else if (content.getStatus().equals("10")) {
				sb.append(" · 已归档");
			} else if (content.getStatus().equals("4")) {
				sb.append(" · 已终止");
			} else {
				ExcelAppApproverItem pendingBlock = content.findCurBlock();
				if (pendingBlock != null) {
					sb.append(" · " + pendingBlock.getTitle());
					sb.append("(" + CommonUtils.joinUserNamesFromIds(pendingBlock.getExcel_user_ids()) + ")");
				}
			}
			
			holder.dateView.setText(sb.toString());
		}
	}


}
