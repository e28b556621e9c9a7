/*
 * Lets the user renew a paid plan by entering a head count and picking a billing period, either
 * for the default company plan (empty module key) or for the CRM module. onCreate reads the module
 * key, binds the views in restoreConnection and starts LoadPriceLevelsTask, which fills payLevels
 * and enables the form. Each edit of the count runs setLabel, which calls matchLevel to pick
 * selectedLevel and then refreshPriceView to show prices; the two pickers update selectedLevel and
 * selectedPrice in the same way. The confirm button either opens a support chat or goes through
 * submitOrder and CreateOrderTask, which creates an order on the server and moves on to choosing a
 * payment method.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupFileListContent;
import com.smart.content.PayLevelInfoAndMemoContent;
import com.smart.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo;
import com.smart.content.PayLevelInfoAndMemoContent.PayLevelInfoAndMemo.Price;
import com.smart.content.PayOrderContent;
import com.smart.custom.LoadingView;
import com.smart.custom.PeopleNumDialog;
import com.smart.custom.TimeChoiceDialog;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class PaymentActivity extends GroupsBaseActivity {
	
	/**
	 * Module key read from the intent: "" selects the company plan and "crm" the CRM plan, and it
	 * is sent with both server calls. Any other value gets no text watcher, and its member count
	 * stays 0 in submitOrder.
	 */
	private String paymentModule;
	
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private TextView choosePeopleText;
	private RelativeLayout chooseTimeRoot;
	private TextView chooseTimeText;
	private LinearLayout paymentInfoRoot;
	private TextView paymentTypeHint;
	private EditText paymentNumberEdit;
	
	private TextView priceText;
	private TextView payText;
	private RelativeLayout confirmPayBtn;
	private TextView confirmPayText;
	
	private LoadPriceLevelsTask loadTask;
	private LoadingView loadingView;
	private RelativeLayout paymentRoot;
	
	/**
	 * Levels returned by the server, kept in server order. matchLevel and submitOrder only use
	 * level strings that split on "-" into two parts (min and max), and each level carries its own
	 * list of prices.
	 */
	private ArrayList<PayLevelInfoAndMemo> payLevels = new ArrayList<PayLevelInfoAndMemo>();
	/**
	 * Current level and price, set by matchLevel, by the pickers and by the load task. The confirm
	 * button treats either one being null as a request for support.
	 */
	private PayLevelInfoAndMemo selectedLevel;
	private PayLevelInfoAndMemo.Price selectedPrice;
	/**
	 * Gates the confirm button. It is false while the count is empty or below every level, so
	 * clicks then do nothing.
	 */
	private boolean payEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_payment);
		
		// A missing extra becomes "", so the equals checks below never see null and the company
		// plan applies.
		paymentModule = getIntent().getStringExtra("INTENT_PAYMENT_MODULE_KEY");
		if(paymentModule == null){
			paymentModule = "";
		}
		restoreConnection();
	
		// Loading starts only when no load task is stored; onPostExecute clears the field again.
		if (loadTask == null) {
			loadTask = new LoadPriceLevelsTask();
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	public void restoreConnection(){
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("专业版续费");
		
		paymentTypeHint = (TextView)findViewById(R.id.payment_type_hint);
		paymentNumberEdit = (EditText)findViewById(R.id.payment_number_edit);
		paymentInfoRoot = (LinearLayout)findViewById(R.id.payment_info_root);
		
		// The hint texts and the count watcher are installed only for the two known module keys.
		if(paymentModule.equals("")){
			//默认是企业续费
			paymentTypeHint.setText("公司员工人数");
			paymentNumberEdit.setHint("请填写公司人数");
			paymentNumberEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Every edit, including clearing the field, re-runs level matching and
					// refreshes the price area.
					String numberStr = s.toString();
					setLabel(numberStr);
				}
			});
		}else if(paymentModule.equals("crm")){
			//crm模块续费
			titleLeftText.setText("CRM续费");
			paymentTypeHint.setText("销售团队成员数目");
			paymentNumberEdit.setHint("请输入将要使用CRM模块的大致员工人数");
			paymentNumberEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Same handling as the company branch; only the labels differ.
					String numberStr = s.toString();
					setLabel(numberStr);
				}
			});
		}
		
		choosePeopleText = (TextView)findViewById(R.id.choose_people_text);
		chooseTimeRoot = (RelativeLayout)findViewById(R.id.choose_time_root);
		// Tapping the period row opens the price picker, which does nothing until a level is
		// selected.
		chooseTimeRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPricePicker();
			}
		});
		chooseTimeText = (TextView)findViewById(R.id.choose_time_text);
		
		priceText = (TextView)findViewById(R.id.price_text);
		payText = (TextView)findViewById(R.id.pay_text);
		confirmPayBtn = (RelativeLayout)findViewById(R.id.confirm_pay_btn);
		confirmPayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If there is no level, no price or no levels at all (for example a count above
				// every level), paying means contacting support. The fixed support account's chat
				// opens, unless that account is the current user.
				if(payEnabled){
					if(selectedLevel == null || selectedPrice == null || payLevels.size()==0){
						if(!currentUser.getId().equals("52396ae0f5b787a72000000c")){
							ActivityNavigator.startUserChat((Activity) PaymentActivity.this, "52396ae0f5b787a72000000c", "客服小安", "https://images.example/avatars/support.jpg", (GroupFileListContent.GroupFileContent) null, "");
						}
					}else{
						submitOrder();
					}
				}
			}
		});
		confirmPayText = (TextView)findViewById(R.id.confirm_pay_text);
		
		LinearLayout moreServiceRoot = (LinearLayout)findViewById(R.id.more_service_root);
		moreServiceRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!currentUser.getId().equals("52396ae0f5b787a72000000c")){
					ActivityNavigator.startUserChat((Activity) PaymentActivity.this, "52396ae0f5b787a72000000c", "客服小安", "https://images.example/avatars/support.jpg", (GroupFileListContent.GroupFileContent) null, "");
				}
			}
		});
		LinearLayout more400Root = (LinearLayout)findViewById(R.id.more_400_root);
		more400Root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dials the fixed service number directly, and only when the call permission check
				// passes.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
				if (CommonUtils.checkCallPermission(PaymentActivity.this))
					startActivity(intent);
			}
		});
		
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		paymentRoot = (RelativeLayout)findViewById(R.id.payment_root);
		
	}
	
	/**
	 * Checks that the real member count fits the chosen level before ordering. Example: level
	 * "51-200" with 120 members gives 120 ≤ 200, so CreateOrderTask runs with the price's days and
	 * real price, the level and the label "51-200人". With 250 members, or with a level without
	 * exactly one hyphen, the dialog saying the actual count exceeds the entered one appears
	 * instead.
	 */
	private void submitOrder(){
		int allUserCount = 0;
		String messageString = "";
		
		// The count compared is all group users for the company plan and the CRM group users for
		// the CRM plan.
		if(paymentModule.equals("")){
			messageString = "当前实际企业用户数大于你填写的员工人数。";
			allUserCount = ChatDataManager.getInstance().countAllGroupUsers();
		}else if(paymentModule.equals("crm")){
			messageString = "当前实际销售团队成员数目大于您填写的团队成员数。";
			allUserCount = ChatDataManager.getInstance().getCrmGroupUsers().size();
		}
		
		String[] levelStrings = selectedLevel.getLevel().split("-");
		if(levelStrings.length == 2 && allUserCount <= CommonUtils.parseIntOrDefault(levelStrings[1], 0)){
			new CreateOrderTask(selectedPrice.getDays(), selectedPrice.getReal_price(), selectedLevel.getLevel(), selectedLevel.getLevel() + "人").executeOnExecutor(BaseRequest.executor);
		}else{
			// The dialog's only button just closes it, so the user must change the count before
			// trying again.
			Dialog dialog = DialogUtils2.createTitledDialog(PaymentActivity.this, "").setMessage(messageString).setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
			dialog.show();
		}
	}
	
	/**
	 * Drives the form from the typed count. An empty string hides the price area, clears the
	 * period and shows a grey, disabled button. A count below every level shows the free-use label
	 * in the same disabled state. Otherwise payment is enabled, and refreshPriceView shows either
	 * the matched level or the negotiable state.
	 */
	private void setLabel(String numberStr){
		if(numberStr!=null){
			if(numberStr.equals("")){
				selectedLevel = null;
				paymentInfoRoot.setVisibility(View.GONE);
				confirmPayText.setText("支付");
				chooseTimeText.setText("");
				payEnabled = false;
				confirmPayBtn.setBackgroundColor(0xffAAAAAA);
			}else{
				// Text that does not parse is passed with 0 as the fallback, so it is matched like
				// a count of 0.
				if(matchLevel(CommonUtils.parseIntOrDefault(numberStr, 0))){
					paymentInfoRoot.setVisibility(View.GONE);
					confirmPayText.setText("免费使用");
					chooseTimeText.setText("");
					payEnabled = false;
					confirmPayBtn.setBackgroundColor(0xffAAAAAA);
				}else{
					payEnabled = true;
					confirmPayBtn.setBackgroundColor(0xff17CAFE);
					refreshPriceView();
				}
			}
		}
	}
	
	// Selects the level containing peopleCount; returns true when the count lies below every level
	private boolean matchLevel(int peopleCount){
		// Example with levels "1-50" and "51-200": 30 matches "1-50" and returns false. 300
		// exceeds every max, so selectedLevel becomes null and false leads to the negotiable view.
		// 0 is below both minimums and returns true. With no levels the result is also true.
		boolean result = false;
		boolean needSpecialService = true;
		for(int i=0;i<payLevels.size();i++){
			String level = payLevels.get(i).getLevel();
			String[] levelArray = level.split("-");
			// Level strings that do not split into exactly two parts are skipped and cannot affect
			// the result.
			if(levelArray.length == 2){
				int max = CommonUtils.parseIntOrDefault(levelArray[1], 0);
				int min = CommonUtils.parseIntOrDefault(levelArray[0], 0);
				if(peopleCount <= max && peopleCount >= min){	
					selectedLevel = payLevels.get(i);
					if(selectedLevel!=null){
						// The new level keeps the previously chosen period when it offers the same
						// number of days; otherwise its first price is used.
						selectedPrice = findPriceByDays(selectedPrice.getDays(), selectedLevel);
					}
					return result;
				}else if(peopleCount > max){
					needSpecialService = false;
				}
			}
		}
		selectedLevel = null;
		result = needSpecialService;
		return result;
	}
	
	/**
	 * Without a selected level, or with no levels, the area shows the negotiable price and the
	 * over-1000 label, and the button asks the user to contact customer service. With a level it
	 * shows the display price, the real price, the period hint and the level label. The period
	 * text turns red when the selected price's is_red flag equals "1".
	 */
	public void refreshPriceView(){
		String priceStr = "面议";
		String payStr = "面议";
		String chooseTimeStr = "";
		String choosePeopleStr = "1000人以上";
		
		if(payLevels.size()!=0 && selectedLevel!=null){
			paymentInfoRoot.setVisibility(View.VISIBLE);
			confirmPayText.setText("支付");
			priceStr = selectedPrice.getDisplay_price() + "元";
			payStr = selectedPrice.getReal_price() + "元";
			chooseTimeStr = selectedPrice.getHint();
			choosePeopleStr = selectedLevel.getLevel() + "人";
		}else{
			paymentInfoRoot.setVisibility(View.GONE);
			choosePeopleStr = "1000人以上";
			priceStr = "面议";
			payStr = "面议";
			confirmPayText.setText("联系ExampleCo客服");
			chooseTimeStr = "";
		}
		priceText.setText(priceStr);
		payText.setText(payStr);
		choosePeopleText.setText(choosePeopleStr);
		chooseTimeText.setText(chooseTimeStr);
		
		if(selectedPrice.getIs_red().equals("1")){
			chooseTimeText.setTextColor(0xffff0000);
		}else{
			chooseTimeText.setTextColor(0xff333333);
		}
	}

	
	/**
	 * Opens a people-count dialog over payLevels with the current level preselected. A choice
	 * keeps the current period through findPriceByDays before the view is refreshed.
	 */
	public void showLevelPicker(){
		Dialog levelDialog = new PeopleNumDialog(PaymentActivity.this, new PeopleNumDialog.LevelSelectListener() {
			
			@Override
			public void onLevelSelected(PayLevelInfoAndMemo level) {
				selectedLevel = level;
				if(selectedLevel!=null){
					selectedPrice = findPriceByDays(selectedPrice.getDays(), selectedLevel);
				}
				refreshPriceView();
			}
		},payLevels,selectedLevel);
		levelDialog.show();
	}
  
	/**
	 * Offers the selected level's prices with the current price preselected; the chosen price
	 * replaces selectedPrice directly.
	 */
	public void showPricePicker(){
		if(selectedLevel!=null){
			Dialog priceDialog = new TimeChoiceDialog(PaymentActivity.this, new TimeChoiceDialog.PriceSelectListener() {
				
				@Override
				public void onPriceSelected(Price price) {
					selectedPrice = price;
					refreshPriceView();
				}
			},selectedLevel.getPrice(),selectedPrice);
			priceDialog.show();
		}
	}
	
	/**
	 * Fetches the price levels for paymentModule off the main thread, hiding the form behind the
	 * loading view meanwhile.
	 */
	public class LoadPriceLevelsTask extends AsyncTask<Void, Void, Void> {
		private PayLevelInfoAndMemoContent levelResponse;
		
		@Override
		protected Void doInBackground(Void... params) {
			levelResponse = ServerApi.getPayLevelInfoAndMemo(currentUser.getId(), currentUser.getToken(),paymentModule);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadTask = null;
			// Success needs a successful response with a non-empty level list. Otherwise a toast
			// appears and the screen finishes after a delay.
			if (CommonUtils.checkResponseSuccess(levelResponse, null, false) && levelResponse.getData() != null
					&& !levelResponse.getData().isEmpty()) {
				payLevels.addAll(levelResponse.getData());
				// Defaults are the first level and the last price in that level's list.
				selectedLevel = payLevels.get(0);
				selectedPrice = selectedLevel.getPrice().get(selectedLevel.getPrice().size()-1);
				
				// Starts in the empty state, so payment stays disabled until the user types a
				// count.
				setLabel("");
				
				loadingView.setVisibility(View.INVISIBLE);
				paymentRoot.setVisibility(View.VISIBLE);
				
				CommonUtils.showKeyboardDelayed(PaymentActivity.this, paymentNumberEdit);
			}else{
				CommonUtils.showToast("获取价格列表失败", 10);
				IKanApplication.finishActivityDelayed(PaymentActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			paymentRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
	}
	
	/**
	 * Sends one order request with the given period, price and level, then routes to payment.
	 * levelLabel is only passed on to the next screens.
	 */
	public class CreateOrderTask extends AsyncTask<Void, Void, Void> {
		private PayOrderContent orderResponse;
		private ProgressDialog progressDialog = null;
		private String days;
		private String price;
		private String level;
		private String levelLabel;
		
		CreateOrderTask(String dayTime,String payPrice,String levelPeople,String levelPeopleLabel){
			days = dayTime;
			price = payPrice;
			level = levelPeople;
			levelLabel = levelPeopleLabel;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledDialog(PaymentActivity.this, "");
			progressDialog.setMessage("请稍侯...");
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the task, so AsyncTask skips onPostExecute
			// and no payment screen opens.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			orderResponse = ServerApi.createPay(
					currentUser.getId(),
					currentUser.getToken(),
					level,
					days,
					price,
					paymentModule);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.cancel();
			// An order counts as created only with a successful response and a non-empty order
			// number.
			if (CommonUtils.checkResponseSuccess(orderResponse, PaymentActivity.this, false)
					&& !orderResponse.getOrder_no().equals("")) {
				// When the real amount differs from the listed amount, the discount dialog comes
				// first. The real amount, not the requested price, is then carried to the payment
				// screen.
				if(!orderResponse.getData().getPay_amonut_real().equals(orderResponse.getData().getPay_amount())){
					showDiscountDialog(orderResponse.getOrder_no(),days,orderResponse.getData().getPay_amonut_real(),level,levelLabel);
				}else{
					ActivityNavigator.startChoosePayment(PaymentActivity.this, orderResponse.getOrder_no(),level, days, price, levelLabel);
				}
			} else {
				CommonUtils.showToast("订单生成失败", 10);
			}
		}
	}
	
	/**
	 * Explains a referral discount and offers one button that opens the payment chooser with
	 * realAmount. On Honeycomb and later the surrounding text is wrapped in black font tags; older
	 * versions keep the default colour. The amount is coloured in both cases.
	 */
	public void showDiscountDialog(final String orderNo,final String days,final String realAmount,final String level,final String levelLabel){
		Spanned messageStr;
		if(DialogUtils2.isHoneycombOrLater()){
			messageStr = Html.fromHtml("<font color=#000000>你是通过ExamplePartner推广计划加入的,所以将享受额外的10%的优惠,仅需支付</font>" +
					"<font color=#33B5E4>" + realAmount + "</font>" +
					"<font color=#000000>元</font>");
		}else{
			messageStr = Html.fromHtml("你是通过ExamplePartner推广计划加入的,所以将享受额外的10%的优惠,仅需支付" +
					"<font color=#33B5E4>" + realAmount + "</font>" +
					"元");
		}
		
		Dialog dialog = DialogUtils2.createTitledDialog(PaymentActivity.this, "").setNegativeButton("太好了,立即付款", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityNavigator.startChoosePayment(PaymentActivity.this, orderNo,level, days, realAmount, levelLabel);
			}
		}).setTitle("申请返还").setMessage(messageStr).create();
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Closes this screen once the activity started with request code 38 reports RESULT_OK.
		if (requestCode == 38 && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	@Override
	public void onUserChanged(boolean userChanged) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// Keeps only the levels whose upper bound covers the current member count
	private ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> filterLevelsByStaff(ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> payLevels){
		// More than 1000 members yield an empty list. Otherwise, for example, 120 members keep
		// "51-200" and "201-500" but drop "1-50".
		int staffCount = 0;
		if(paymentModule.equals("")){
			staffCount = ChatDataManager.getInstance().countAllGroupUsers();
		}else if(paymentModule.equals("crm")){
			staffCount = ChatDataManager.getInstance().getCrmGroupUsers().size();
		}
		ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo> filteredLevels = new ArrayList<PayLevelInfoAndMemoContent.PayLevelInfoAndMemo>();
		if(staffCount <= 1000){
			for(int i=0;i<payLevels.size();i++){
				String[] levelStrings = payLevels.get(i).getLevel().split("-");
				if(levelStrings.length == 2 && staffCount <= CommonUtils.parseIntOrDefault(levelStrings[1], 0)){
					filteredLevels.add(payLevels.get(i));
				}
			}
		}
		return filteredLevels;
	}
	
	private PayLevelInfoAndMemo.Price findPriceByDays(String days,PayLevelInfoAndMemo level){
		// Returns the price whose days equal the given days, falls back to the level's first
		// price, and returns null for a level with no prices. Example: with prices for 90, 180 and
		// 365 days, "365" gives the 365-day price and "30" gives the 90-day one.
		PayLevelInfoAndMemo.Price price = null;
		if(level.getPrice().size() > 0){
			price = level.getPrice().get(0);
			for(int j=0;j<level.getPrice().size();j++){
				if(days.equals(level.getPrice().get(j).getDays())){
					return level.getPrice().get(j);
				}
			}
		}
		return price;
	}
}
