/*
 * Loads the signed-in user's promotion statistics and refund transactions from the server, shows
 * them in a list with a summary header, and lets the user ask for the pending fee to be refunded.
 * onCreate wires the views and then starts LoadInfoTask. On success, that task stores the response
 * in the data field and calls refreshViews. The header counts, the fee button state and the
 * TransactionAdapter rows all read from that one field. The refund button leads through a choice
 * dialog to either the coupon or the account dialog, and both of those end in a SubmitTask.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.TuiGuangInfoContent;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TuiGuangQueryActivity extends GroupsBaseActivity {

	private LinearLayout backBtn;
	private TextView titleText;
	private LoadingView loadingView;
	private ListView listView;
	/**
	 * Stays null until LoadInfoTask succeeds; the adapter guards against null here, while
	 * refreshViews assumes it is already set.
	 */
	private TuiGuangInfoContent.DataWrapper data = null;
	private TextView totalText, payText, noPayText, feeText;
	private Button feeButton;
	private TransactionAdapter	adapter;
	private LinearLayout listTitleLayout;


	@Override
	public void onUserChanged(boolean trialExpired) {
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuiguang_query);
		// Must run before the load task starts, because the task's onPreExecute uses listView and
		// loadingView, which are assigned here.
		restoreConnection();

		LoadInfoTask l = new LoadInfoTask();
		l.executeOnExecutor(BaseRequest.executor);
	}	


	public void restoreConnection() {
		backBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("查询推广情况");

		loadingView = (LoadingView) findViewById(R.id.wait_loading);

		listView = (ListView) findViewById(R.id.list);
		LayoutInflater inflater = getLayoutInflater();
		// The summary header is inflated without a parent and added before setAdapter, which older
		// platform versions require; its widgets are looked up in headView, not the activity
		// layout.
		View headView = inflater.inflate(R.layout.head_tuiguang_query, null);
		listView.addHeaderView(headView);

		totalText = (TextView) headView.findViewById(R.id.head_tuiguang_query_total);
		noPayText = (TextView) headView.findViewById(R.id.head_tuiguang_query_no_pay_num);
		payText = (TextView) headView.findViewById(R.id.head_tuiguang_query_pay_num);
		feeText = (TextView) headView.findViewById(R.id.head_tuiguang_query_fee);
		feeButton = (Button) headView.findViewById(R.id.head_tuiguang_query_fee_btn);
		feeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showRefundChoice();
			}
		});

		listTitleLayout = (LinearLayout) findViewById(R.id.head_tuiguang_query_list_title);

		adapter = new TransactionAdapter();
		listView.setAdapter(adapter);		
	}

	/**
	 * Only called after a successful load, so data is non-null here; hides the column titles when
	 * there are no transactions and enables the refund button only for a positive fee.
	 */
	public void refreshViews() {
		if (data.getTrans() == null || data.getTrans().isEmpty()) {
			listTitleLayout.setVisibility(View.GONE);
		} else {
			listTitleLayout.setVisibility(View.VISIBLE);
		}
		
		totalText.setText("新注册组织: " + data.getTotal_count());
		noPayText.setText("未付费: " + data.getNotpay_count());
		payText.setText("已付费: " + data.getPay_count());
		feeText.setText("待返还：" + data.getPay_fee() + "元");

		// The fee comes as a string, e.g. "30" parses to 30 and enables the button, while "0"
		// disables it.
		int fee = CommonUtils.parseIntOrDefault(data.getPay_fee(), 0);
		if (fee > 0) {
			feeButton.setEnabled(true);
			feeButton.setBackgroundResource(R.drawable.blue_btn_dark_bg);
		} else {
			feeButton.setEnabled(false);
			feeButton.setBackgroundResource(R.drawable.gray_light_btn_press);
		}

		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Options are matched by their label text rather than index, so the labels here and in the
	 * click handler must stay identical; the last entry only closes the dialog.
	 */
	public void showRefundChoice() {
		List<CharSequence> items = new ArrayList<CharSequence>();
		items.add("Teamwise代金卷");
		items.add("转入你的支付宝");
		items.add("取消");
		final CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
		
		DialogUtils2.createTitledDialog(this, "请选择返还方式")
			.setItems(cs, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CharSequence cs2 = cs[which];
					if (!cs2.equals("取消")) {
						if (cs2.equals("Teamwise代金卷")) {
							showCouponDialog();
						} else if (cs2.equals("转入你的支付宝")){
							showAlipayDialog();
						}
					}
				}
			})
			.setTitle("请选择")
			.create()
			.show();
	}
	
	/**
	 * Asks for the account twice and submits it only when both trimmed entries are equal and
	 * non-empty, e.g. " abc " and "abc" both trim to "abc" and pass.
	 */
	public void showAlipayDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "请输入你的支付宝账户");
		View view = DialogUtils2.createTwoTextEntryView(this);
		builder.setView(view);
		final EditText accountEdit = (EditText) view.findViewById(R.id.dialog_edit);
		final EditText confirmEdit = (EditText) view.findViewById(R.id.dialog_edit2);
		accountEdit.setHint("请输入你的支付宝账户");
		confirmEdit.setHint("请重复输入你的支付宝账户");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String s2 = confirmEdit.getText().toString().trim();
				String s1 = accountEdit.getText().toString().trim();
				// Both values are trimmed, so checking only the confirmation for empty is enough
				// once the equality check follows; the dialog still closes after a toast, so the
				// user has to reopen it.
				if (s2.equals("")) {
					CommonUtils.showToast("请输入你的支付宝账户", 10);
				} else if (!s2.equals(s1)) {
					CommonUtils.showToast("两次输入的支付宝账户不一致", 10);
				} else {
					SubmitTask s = new SubmitTask("alipay", s2);
					s.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				CommonUtils.hideKeyboard(TuiGuangQueryActivity.this, accountEdit);	
			}
		});
		builder.show();

		// Requested after show() so the keyboard opens for the field of the dialog that is already
		// visible.
		CommonUtils.showKeyboardDelayed(this, accountEdit);
	}
	
	/**
	 * The submission runs from the button set with setNegativeButton and sends type "coupon" with
	 * an empty account; the other button just closes the dialog.
	 */
	public void showCouponDialog() {
		DialogUtils2.createTitledDialog(this, "")
			.setPositiveButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}
			})
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					SubmitTask s = new SubmitTask("coupon", "");
					s.executeOnExecutor(BaseRequest.executor);
				}
			})
			.setTitle("申请返还")
			.setMessage("你选择了Teamwise代金券方式，我们的\"客服小梦\"会尽快将代金券通过消息发送给你，请注意查收")
			.create()
			.show();
	}
	
	/**
	 * Shown only after the server accepts a submission; the transaction list is not reloaded
	 * afterwards.
	 */
	public void showSubmitSuccess() {
		DialogUtils2.createTitledDialog(this, "")
			.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {	
				}
			})
			.setTitle("Teamwise提示")
			.setMessage("提交成功,我们会尽快为你完成转账,请注意查收")
			.create()
			.show();
	}
	
	/**
	 * Rows come from data.getTrans(); with no data or no list it reports zero rows, so the
	 * ListView can be attached before loading finishes.
	 */
	public class TransactionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (data != null && data.getTrans() != null) {
				return data.getTrans().size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int arg0) {
			if (data != null && data.getTrans() != null) {
				return data.getTrans().get(arg0);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses a recycled row when one is given, taking its cached widgets from the tag instead
		 * of calling findViewById again.
		 */
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				arg1 = inflater.inflate(R.layout.listarray_tuiguang_query, null);
				holder.timeText = (TextView) arg1.findViewById(R.id.query_time);
				holder.moneyText = (TextView) arg1.findViewById(R.id.query_money);
				holder.detailText = (TextView) arg1.findViewById(R.id.query_detail);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			TuiGuangInfoContent.TuiGuangTransItem item = (TuiGuangInfoContent.TuiGuangTransItem) getItem(arg0);
			try {
				// Reduces the server timestamp to its date part; if parsing fails, the time text
				// keeps whatever a recycled row last showed.
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date d = sdf1.parse(item.getCreated());
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
				holder.timeText.setText(sdf2.format(d));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			holder.moneyText.setText(item.getPay_fee());

			holder.detailText.setText(buildDescription(item));
						
			return arg1;
		}
		
		/**
		 * Builds the detail column from the refund type, a masked account for non-coupon refunds,
		 * and a finished or in-progress suffix.
		 */
		private String buildDescription(TuiGuangInfoContent.TuiGuangTransItem item) {
			StringBuilder sb = new StringBuilder();
			if (item.getTrans_type().equals("coupon")) {
				sb.append("代金卷");
			} else {
				sb.append("支付宝 ");
				// masks the account: first character, then "***", then the part after "@"
				String [] ss = item.getAlipay_passport().split("@");
				// Masking example: "abc@xyz" gives "a***@xyz" and "a@xyz" gives "a@xyz"; with
				// several "@" signs, the later pieces are joined behind a single "@", so "a@b@c"
				// gives "a@bc".
				if (ss[0].length() > 1) {
					sb.append(ss[0].charAt(0)).append("***");
				} else {
					sb.append(ss[0].charAt(0));
				}
				if (ss.length > 1) {
					sb.append("@");
					for (int i=1; i<ss.length; ++i) {
						sb.append(ss[i]);
					}
				}
			}
			
			// Only the exact string "1" counts as finished; any other value is shown as in
			// progress.
			if (item.getIs_done().equals("1")) {
				sb.append(" (完毕)");
			} else {
				sb.append(" (处理中)");
			}
			return sb.toString();
		}
		

		public class ViewHolder {
			TextView timeText;
			TextView moneyText;
			TextView detailText;
		}
	}

	public void clearState() {
	}



	/**
	 * Runs the network call on the worker thread and applies the result on the UI thread; the
	 * loading view covers the hidden list until then.
	 */
	public class LoadInfoTask extends AsyncTask<Void, Void, Void> {
		TuiGuangInfoContent info;
		@Override
		protected Void doInBackground(Void... arg0) {
			info = ServerApi.getPromoInfo(GroupsBaseActivity.currentUser.getId(), 
											GroupsBaseActivity.currentUser.getToken());
			return null;
		}
		@Override
		protected void onPreExecute() {
			listView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override @SuppressWarnings("deprecation") 
		protected void onPostExecute(Void arg0) {
			if (CommonUtils.checkResponseSuccess(info, TuiGuangQueryActivity.this, false)) {
				listView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				data = info.getData();
				refreshViews();
			} else {
				// A failed or rejected response closes the screen instead of leaving an empty
				// list.
				IKanApplication.finishActivityDelayed(TuiGuangQueryActivity.this);
			}
			super.onPostExecute(arg0);
		}
	}
	
	/**
	 * Sends one refund request: type "alipay" carries the entered account, and type "coupon"
	 * carries an empty account.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void> {
		BaseContent result;
		String type = "";
		String account = "";
		private ProgressDialog progressDialog = null;
		
		SubmitTask(String type, String account) {
			this.type = type;
			this.account = account;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.applyTransPromoFee(GroupsBaseActivity.currentUser.getId(), 
							GroupsBaseActivity.currentUser.getToken(), type, account);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledDialog(TuiGuangQueryActivity.this, "提交中...");
			// Not cancelable, so the user cannot dismiss it while the request is running; it is
			// cancelled in onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@SuppressWarnings("deprecation")
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			// The field is read through this because the parameter named result hides it in this
			// method.
			if (CommonUtils.checkResponseSuccess(this.result, TuiGuangQueryActivity.this, false)) {
				showSubmitSuccess();
			} else {
				CommonUtils.showToast("操作失败", 10);
			}
		}
	}


}
