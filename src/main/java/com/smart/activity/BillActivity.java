/*
 * Shows a bill as a table with a fixed header row and a fixed first column. In summary mode,
 * onCreate fills the bills list with 20 new entries and four column titles, then attaches
 * BillTableAdapter, which reads both lists to size and draw every cell. Loads go through
 * LoadBillTask, and the loadTask field is the only guard against overlap: onLoadMore and
 * toggleSort start work only while it is null, and onLoadFinished sets it back to null.
 * restoreConnection cancels any running task, empties the table and reloads from page 1.
 */
package com.smart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.CallMeetingTotalBillContent;
import com.smart.content.ExcelAppModuleListContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.LoadingView;
import com.smart.custom.tableFixHeaders.TableFixHeaders;
import com.smart.custom.tableFixHeaders.TableFixHeadersAdapter;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class BillActivity extends GroupsBaseActivity{
	private static final int MIN_COLUMN_WIDTH = 80; 	// in dip
	/**
	 * View-type ids returned by getItemViewType; getViewTypeCount reports CELL_TYPE_COUNT so the
	 * table keeps a separate recycle pool for each of the four cell kinds.
	 */
	private static final int CELL_CORNER = 0;
	private static final int CELL_HEADER_ROW = 1;
	private static final int CELL_ROW_HEADER = 2;
	private static final int CELL_BODY = 3;
	private static final int CELL_TYPE_COUNT = 4;
	public static final String ACTION_NOTIFY_EXCEL_TABLE = "action.notify.ai.exceltable";
	/**
	 * Values of the "GlobalDefine.BILL_KIND" intent extra; onCreate falls back to KIND_SUMMARY
	 * when the extra is absent.
	 */
	public static int KIND_DETAIL = 0;
	public static int KIND_SUMMARY = 1;
	private int billKind;

	/**
	 * One entry per table row; the adapter's row index goes straight into this list, and
	 * getRowCount is its size.
	 */
	private ArrayList<CallMeetingTotalBillContent> bills = new ArrayList<CallMeetingTotalBillContent>();
	/**
	 * Column titles in display order; their count sets getColumnCount and is the divisor in
	 * getWidth.
	 */
	private ArrayList<String> headers = new ArrayList<String>();
	/**
	 * onLoadMore asks LoadBillTask for the page after this one, so with page at 1 it requests page
	 * 2.
	 */
	private int page = 1;
	/**
	 * Non-null only while a load is in flight; cleared in LoadBillTask.onLoadFinished and
	 * restoreConnection.
	 */
	private LoadBillTask loadTask = null;

	private TableFixHeaders table;
	private BillTableAdapter adapter = null;
	private LoadingView loadingView;

	private LinearLayout titleLeftButton;
	private TextView titleMiddleText;
	private TextView titleLeftText;
	/**
	 * Compared with the argument to toggleSort: the same column twice flips sortDescending, while
	 * a new column keeps the current direction.
	 */
	private String sortColumn = "";//default ascending order
	private boolean sortDescending = false;

	BillActivity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_bill);
		billKind = getIntent().getIntExtra("GlobalDefine.BILL_KIND", KIND_SUMMARY);
		// initViews must come first, because setupContent writes into the title views and table it
		// looks up.
		initViews();
		setupContent();
	}

	@Override
	public void onUserChanged(boolean firstLogin) {
	}

	/**
	 * Cancels any running load and sets loadTask to null before creating the new task. The table
	 * and bills are cleared before notifyDataSetChanged so the adapter reports zero rows. Mode 1
	 * makes onPreExecute show the full-screen loading view.
	 */
	private void restoreConnection() {
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		table.clearTable();
		bills.clear();
		adapter.notifyDataSetChanged();
		loadTask = new LoadBillTask(1);
		loadTask.execute();
	}

	private void initViews() {
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		table = (TableFixHeaders)findViewById(R.id.bill_table);

		titleLeftButton = (LinearLayout)findViewById(R.id.bill_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		titleLeftText = (TextView)findViewById(R.id.bill_titlebar_left_text);
		titleMiddleText = (TextView)findViewById(R.id.bill_titlebar_middle_text);

		// onLoadMore does nothing while a task is running. Its mode is page + 1, which is never 1,
		// so onPreExecute shows the table's load-more indicator instead of the full-screen loading
		// view.
		table.setListener(new TableFixHeaders.TableListener(){
			@Override
			public void onLoadMore() {
				if(loadTask == null) {
					loadTask = new LoadBillTask(page + 1);
					loadTask.execute();
				}
			}

			@Override
			public void onRefresh() {
			}
		});
	}

	private void setupContent() {
		if(billKind == KIND_SUMMARY) {
			titleMiddleText.setText("账单");
			// Twenty newly constructed bill objects give the table 20 rows; the adapter is only
			// created in this branch.
			for(int i=0;i<20;i++) {
				CallMeetingTotalBillContent bill = new CallMeetingTotalBillContent();
				bills.add(bill);
			}
			// Header order fixes the column index: column 0 is 说明 and column 3 is 参会人数, and
			// buildBodyCell passes that index to bill.getIndex.
			headers.add("说明");
			headers.add("费用");
			headers.add("时长");
			headers.add("参会人数");
			adapter = new BillTableAdapter();
			table.setAdapter(adapter);
			table.setSummaryText("合计1000元");
		}else {
			titleMiddleText.setText("详细账单");
		}
		titleLeftText.setText("返回");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 83 returning RESULT_OK reloads from page 1; the return skips the result-code
		// check below.
		if(requestCode == 83
			&& resultCode == RESULT_OK) {
			restoreConnection();
			return;
		} // 返回后刷新数据请求
		if(resultCode == 62) {
			data.getStringExtra("INTENT_EXCEL_ID");
		}
	}

	//------------------------------------------------------------------------
	//-- LoadBillTask -- 获取table数据列表
	//------------------------------------------------------------------------
	public class LoadBillTask extends AsyncTask<Void, Void, Void> {
		private ExcelAppModuleListContent excelContent;
		/**
		 * Page number requested; 1 means a first load (full-screen indicator), and any other value
		 * means appending more rows.
		 */
		private int loadMode = 1;

		public LoadBillTask(int mode) {
			this.loadMode = mode;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread; the value returned here reaches onLoadFinished on the UI
			// thread through onPostExecute.
			return loadInBackground(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		protected Void loadInBackground(Void... arg0) {
			return null;
		}

		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);
			// Clearing the field re-enables onLoadMore and toggleSort; if it stayed set, no later
			// load could start.
			loadTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(loadMode == 1) {
				loadingView.setVisibility(View.VISIBLE);
			}else {
				table.showLoadingMore();
			}	
		}
	}

	//------------------------------------------------------------------------
	//-- BillTableAdapter -- 绑定表格显示
	//------------------------------------------------------------------------
	public class BillTableAdapter extends TableFixHeadersAdapter {

		@Override
		public int getRowCount() {
			return bills.size();
		}

		@Override
		public int getColumnCount() {
			return headers.size();
		}

		@Override
		public int getViewTypeCount() {
			return CELL_TYPE_COUNT;
		}

		/**
		 * Column -1 is the fixed row-header column at 80 dp. Every other column shares the screen
		 * width left after it, with 80 dp as the floor. If dpToPx(80) is 240 on a 1080-px screen
		 * with four headers: (1080 − 240) / 4 = 210, which is below 240, so each column is 240 px.
		 */
		@Override
		public int getWidth(int column) {
			int width = 0;
			switch(column) {
			//excel table left header width
			case -1:
				width = CommonUtils.dpToPx(80.0F);
				break;

			default:
				int screenWidth = CommonUtils.getScreenWidthMinusDp((Context) activity, 0);
				// Skips the division when there are no headers, so the width stays 0 instead of
				// dividing by zero.
				if(headers.size() != 0) {
					width = (screenWidth - CommonUtils.dpToPx(80.0F)) / headers.size();
					if(width < CommonUtils.dpToPx(80.0F)) {
						width = CommonUtils.dpToPx(80.0F);
					}
				}

			}
			return width;
		}

		@Override
		public int getHeight(int row) {
			// Row -1 is the fixed header row, which is drawn slightly shorter than body rows.
			if (row == -1) {
				return CommonUtils.dpToPx(40.0F);
			}
			return CommonUtils.dpToPx(45.0F);
		}

		@Override
		public int getItemViewType(int row, int column) {
			int layoutId = 0;
			// An index of -1 marks the fixed header row or column; the corner cell is the one
			// where both are -1.
			if (row == -1 && column == -1) {
				layoutId = CELL_CORNER;
			} else if (row == -1 && column > -1) {
				layoutId = CELL_HEADER_ROW;
			} else if (row > -1 && column == -1) {
				layoutId = CELL_ROW_HEADER;
			} else {
				layoutId = CELL_BODY;
			}
			return layoutId;
		}

		@Override
		public View getView(int row, int column, View convertView, ViewGroup parent) {
			View view = null;
			switch (getItemViewType(row, column)) {
			case CELL_CORNER:
				view = buildCornerView(row, column, convertView, parent);
				break;
			case CELL_HEADER_ROW:
				view = buildHeaderView(row, column, convertView, parent);
				break;
			case CELL_ROW_HEADER:
				view = buildLauncherCell(row, column, convertView, parent);
				break;
			case CELL_BODY:
				view = buildBodyCell(row, column, convertView, parent);
				break;
			}
			return view;

		}

		/**
		 * Reuses convertView when the table supplies one, and rewrites the text and size on every
		 * bind.
		 */
		private View buildCornerView(int row, int column, View convertView,
				ViewGroup parent) {
			View view = null; 
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_excel_first_header,
						parent, false); // need default Layout params -- not attach to root
			} else {
				view = convertView;
			}
			TextView headTitleText = (TextView) view.findViewById(R.id.excel_head_title);
			headTitleText.setText("发起人\n发起时间");
			headTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			return view;
		}

		private void toggleSort(String fallback) {
			// Sorting is ignored while a load is running; otherwise it updates the sort state and
			// reloads from page 1 through restoreConnection.
			if(loadTask != null) {
				return;
			}
			// toggle sort
			if(sortColumn.equals(fallback)) {
				sortDescending = !sortDescending;
			}else {
				sortColumn = fallback;
			}
			restoreConnection();
		}
		private View buildHeaderView(int row, int column, View convertView,
				ViewGroup parent) {
			View view = null; 
			// Always inflates a new view; convertView is not reused for header cells.
			view = getLayoutInflater().inflate(R.layout.listarray_excel_first_header,
					parent, false); // need default Layout params -- not attach to root
			String headTitle = headers.get(column);
			// Integer count of 18-dp units that fit in the column. For example, 240 px / 54 px
			// gives 4. A title whose display width is within that count gets 16 dip text, and
			// anything wider drops to 12 dip.
			int width = getWidth(column) / CommonUtils.dpToPx(18.0F);
			TextView headTitleText = (TextView) view.findViewById(R.id.excel_head_title);
			if(CommonUtils.getStringDisplayWidth(headTitle) <= width) {
				headTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			}else {
				headTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			}
			headTitleText.setText(headTitle);
			
			return view;
		};
		
		private View buildLauncherCell(final int row, int column, View convertView,
				ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.listarray_excel_body, parent, false);
			} else {
				view = convertView;
			}

			TextView bodyCell = (TextView) view
					.findViewById(R.id.excel_body_content);
			CallMeetingTotalBillContent bill = CallMeetingTotalBillContent.class
					.cast(bills.get(row));
			// A launcher id with no matching group user falls back to the 已删除用户 label.
			GroupUser user = ChatDataManager.getInstance().getGroupUser(bill.getLauncherId());
			String launcherName = "已删除用户";
			if(user != null) {
				launcherName = user.getNickname();
			}
			// The date4j pattern "M-D" gives month and day without zero padding, for example 3-7.
			String launchDate = new DateTime(bill.getLaunchDate()).format("M-D");
			String text = launcherName + "\n" + launchDate;
			int width = getWidth(column) / CommonUtils.dpToPx(18.0F);
			bodyCell.setText(text);
			if(CommonUtils.getStringDisplayWidth(text) <= width) {
				bodyCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			}else {
				bodyCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			}
			// The listener is replaced on every bind, so a recycled view always reports its
			// current final row.
			view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Toast.makeText(activity, "跳转详情"+row, Toast.LENGTH_SHORT).show();
					table.handleRowClick();
				}
			});
			return view;
		}

		private View buildBodyCell(final int row, final int column, View convertView,
				ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.listarray_excel_body, parent, false);
			} else {
				view = convertView;
			}

			TextView bodyCell = (TextView) view
					.findViewById(R.id.excel_body_content);

			CallMeetingTotalBillContent bill = CallMeetingTotalBillContent.class
					.cast(bills.get(row));
			String title = headers.get(column);
			// The cell text comes from the bill by column index, so the order of headers must
			// match what getIndex returns for each position.
			String content = bill.getIndex(column);
			view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Toast.makeText(activity, "跳转详情"+row, Toast.LENGTH_SHORT).show();
				}
			});
			// Colour and text size are set on every bind because a recycled view may carry the
			// values from another cell.
			bodyCell.setTextColor(0xFF333333);
			int width = getWidth(column) / CommonUtils.dpToPx(18.0F);
			bodyCell.setText(content);
			if(CommonUtils.getStringDisplayWidth(content) <= width) {
				bodyCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			}else {
				bodyCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			}
			return view;
		}
	}

}
