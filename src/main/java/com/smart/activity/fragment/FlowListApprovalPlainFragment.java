/*
 * Shows a pull-to-refresh list of flows fetched page by page from ServerApi.getOwnFlows with the
 * category argument "3". Each row shows the requester's avatar and name, a title built from the
 * flow type, the date and the approval status. refresh() and the load-more footer each create a
 * LoadTask that fetches one page in the background and then, on the UI thread, replaces or extends
 * the shared flows list, sets the footer and notifies ApprovalAdapter. loadTask is non-null
 * exactly while a page is loading, which keeps footer clicks from starting a second one. Nothing
 * is reported back to the host activity after a load.
 */
package com.smart.activity.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.Router;
import com.smart.content.FlowListContent;
import com.smart.content.FlowListContent.FlowContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.CircleAvatar;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class FlowListApprovalPlainFragment extends BaseFragment {

	public static final String TAG = "FlowListApprovalFragment";

	private PullToRefreshListView listView = null;
	/**
	 * Null until the first successful load; later loads only clear and refill this same list.
	 */
	private ArrayList<FlowContent> flows = null;

	private ApprovalAdapter approvalAdapter = null;

	private LoadMoreFooter loadMoreHelper = null;

	/**
	 * Set by refresh and the footer click, and set back to null in onFlowsLoaded.
	 */
	private LoadTask loadTask = null;

	private LayoutInflater inflater = null;
	private RelativeLayout emptyHint = null;

	@Override
	public void bindData(GroupsBaseActivity activity, Object obj, int id, TabFragmentAdapter listener) {
		// The obj argument is ignored; only activity, id and listener reach bindFragment.
		super.bindFragment(activity, id, listener);


	}

	@Override
	public void setEditMode(boolean isEdit) {
		// Adds the empty hint only while no data has arrived and no request is pending, regardless
		// of isEdit.
		if (flows == null && loadTask == null) {
			listView.addEmptyHintView();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Saved for getView, which inflates each new row with it.
		this.inflater = inflater;

		View v = this.inflater.inflate(R.layout.fragment_flow_list_page_approval, container, false);
		initViews(v);

		return v;
	}

	private void initViews(View v) {

		emptyHint = (RelativeLayout)v.findViewById(R.id.empty_hint);
		listView = (PullToRefreshListView) v.findViewById(R.id.approval_list);

		// Pages hold 20 rows, so the next page number is the row count divided by 20 plus one: 20
		// rows give page 2, and 39 rows also give page 2.
		loadMoreHelper = new LoadMoreFooter(hostActivity, listView, new OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored while any load, refresh or append, is still running.
				if (loadTask == null) {
					loadTask = new LoadTask((flows.size() / 20) + 1, LoadTask.MODE_APPEND, false);
					loadTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});

		approvalAdapter = new ApprovalAdapter();
		listView.setAdapter(approvalAdapter);
	}

	public void refresh() {
		if (loadTask != null) {
			// A cancelled AsyncTask does not reach onPostExecute, so the superseded task cannot
			// clear loadTask or change flows after being replaced.
			loadTask.cancel(true);
		}

		// A refresh always asks for page 1, and on success its rows replace everything shown.
		loadTask = new LoadTask(1, LoadTask.MODE_REFRESH, false);

		loadTask.executeOnExecutor(BaseRequest.executor);
	}

	/**
	 * Adapts the shared flows list; getCount reports 0 before any load, so getItem is only called
	 * for real positions.
	 */
	public class ApprovalAdapter extends KeyedBaseAdapter {

		public class ViewHolder {
			CircleAvatar avatar;
			TextView title;
			TextView date;
			TextView status;
			RelativeLayout root;
		}

		@Override
		public int getCount() {
			return flows == null ? 0 : flows.size();
		}

		@Override
		public Object getItem(int position) {
			return flows == null ? null : flows.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All rows share id 0; nothing here depends on stable ids.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder vh = null;

			// New rows are inflated and their child views cached in a ViewHolder on the tag;
			// recycled rows take the cached views back.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.listarray_flow_list_approval, null);
				vh.avatar = (CircleAvatar) convertView.findViewById(R.id.flow_list_approval_user_avatar);
				vh.title = (TextView) convertView.findViewById(R.id.flow_list_approval_title);
				vh.date = (TextView) convertView.findViewById(R.id.flow_list_approval_date);
				vh.status = (TextView) convertView.findViewById(R.id.flow_list_approval_status);
				vh.root =(RelativeLayout)convertView.findViewById(R.id.flipper_root);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final FlowContent flow = (FlowContent) getItem(pos);
			vh.date.setText(CommonUtils.formatDateForDisplay(flow.getFlow_stime()));

			// The requester's group-user entry, when found, supplies the nickname shown; without
			// it the flow's own nickname with the (已离职) suffix is used.
			GroupUser user = ChatDataManager.getInstance().getGroupUser(flow.getFlow_uid());
			String nickname = flow.getFlow_nickname();
			if(nickname.equals("")) {

			}
			nickname += "(已离职)";
			// Both branches call the image loader with the same transparent default, so every bind
			// sets the avatar view; only a found user supplies an avatar address.
			if(user != null) {
				ImageLoader.getInstance().displayImageNetwork(user.getAvatar(), vh.avatar, DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
				nickname = user.getNickname();
			} else {
				ImageLoader.getInstance().displayImageNetwork("", vh.avatar, DefaultBitmaps.getTransparent(), hostActivity.resourceHolder);
			}
			// Type "7" shows the title in brackets after the name, type "8" shows name + 的 + title
			// + 申请, and other types take their label from CommonUtils.getLeaveTypeName.
			if(flow.getFlow_type().equals("7")){
				vh.title.setText(nickname + "[" + flow.getFlow_title() + "]");
			} else if(flow.getFlow_type().equals("8")) {
				vh.title.setText(nickname+"的"+flow.getFlow_title()+"申请");
			} else {
				vh.title.setText(nickname + "的" + CommonUtils.getLeaveTypeName(flow.getFlow_type()) + "申请");
			}

			// Reset to black so that a recycled row does not keep the colour of an earlier pending
			// status.
			vh.status.setTextColor(Color.BLACK);
			// "1", "2" and "5" map to fixed texts; every other status is treated as waiting for
			// the current approver.
			if (flow.getFlow_status().equals("1")) {
				vh.status.setText("通过");
			} else if (flow.getFlow_status().equals("2")) {
				vh.status.setText("驳回");
			} else if (flow.getFlow_status().equals("5")) {
				vh.status.setText("撤回");
			} else {
				// The logged-in user as approver gives colour 0xfff24f53 with 等待你审批. Another known
				// user gives grey with their nickname, and an unknown approver leaves black with
				// 等待审批.
				GroupUser operater = ChatDataManager.getInstance().getGroupUser(flow.getCur_apr_uid());

				if (operater != null) {
					if (operater.getUser_id().equals(hostActivity.currentUser.getId())) {
						vh.status.setTextColor(0xfff24f53);
						vh.status.setText("等待你审批");
					} else {
						vh.status.setText("等待" + operater.getNickname() + "审批");
						vh.status.setTextColor(0xffaaaaaa);
					}
				} else {
					vh.status.setText("等待审批");
				}
			}

			// Rebinding replaces the listener, so a tap always opens the detail route of the flow
			// now shown in this row.
			vh.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("shenpi/detail/" + flow.getFlow_id());
				}
			});

			return convertView;
		}
	}

	/**
	 * One page request; mode decides whether its rows replace or extend the list, and the boolean
	 * constructor argument is dropped.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Filled in doInBackground and consumed in onFlowsLoaded after the background step
		 * completes.
		 */
		private FlowListContent flowResult;

		public final static int MODE_REFRESH = 1;
		public final static int MODE_APPEND = 2;

		private int page;
		private int mode;

		public LoadTask(int page, int mode, boolean refresh) {
			this.page = page;
			this.mode = mode;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadFlows(params);
		}

		protected Void loadFlows(Void... params) {

			// Category "3" with the page number selects the server's flows for this list; this is
			// the only work done off the UI thread.
			flowResult = ServerApi.getOwnFlows(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), "3", page);

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Appends show loading in the footer; refreshes do not touch the footer until the
			// result is in.
			if (mode == MODE_APPEND) {
				loadMoreHelper.showLoading();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			onFlowsLoaded(result);
		}

		protected void onFlowsLoaded(Void params) {
			super.onPostExecute(params);

			// Reset before the response is checked so that a failed load still leaves the footer
			// clickable.
			loadTask = null;

			// Refresh loads close the pull header on success and failure alike.
			if (mode == MODE_REFRESH) {
				listView.finishRefresh();
			}

			if (CommonUtils.checkResponseSuccess(flowResult, hostActivity, false)) {
				if (flows == null) {
					flows = new ArrayList<FlowContent>();
				}

				// Clearing happens only after a successful response, so a failed refresh keeps the
				// old rows.
				if (mode == MODE_REFRESH) {
					flows.clear();
				}

				if (flowResult.getData() != null) {
					flows.addAll(flowResult.getData());
					// Exactly 20 rows keeps the click-to-load footer, and fewer, for example 12,
					// hide it as the last page. Null data leaves both list and footer unchanged.
					if (flowResult.getData().size() == 20) {
						loadMoreHelper.showClickToLoad();
					} else {
						// no more data
						loadMoreHelper.hideFooter();
					}
				}

				approvalAdapter.notifyDataSetChanged();

			} else if (mode == MODE_APPEND) {
				// After a failed append the footer offers the click again; after a failed refresh
				// it is hidden.
				loadMoreHelper.showClickToLoad();
			} else {
				// refresh failure
				loadMoreHelper.hideFooter();
			}
		}
	}


}
