/*
 * Runs the check-in dialog. When it is built, it loads today's check-in list in the background and
 * shows up to three colleagues and a head count. The main button starts location updates and arms
 * a 5-second timeout on timeoutHandler. The location callback keeps the reading closest to a
 * company address and submits once a fixed position arrives; the timeout submits over company
 * Wi-Fi or switches to a failure panel with relocate, check-in-here and photo buttons. doCheckin
 * rebuilds the item, runs one CheckinSubmitTask at a time, then shows success or restores the
 * buttons and reports through CheckinCallback.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.request.CheckinSubmitTask;
import com.smart.request.RequestCallback;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.ImageCache;
import com.smart.base.LocationBase;
import com.smart.content.BaseContent;
import com.smart.content.CheckinContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.IndexCheckListContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * 首页点击考勤按钮显示的对话框
 */
public class CheckinDialog extends Dialog implements View.OnClickListener {
	/** 布局文件根节点 */
	private RelativeLayout rootLayout;
	/** 三个圆形头像 */
	private CircleAvatar  avatarFirst, avatarSecond, avatarThird;
	/**
	 * Filled in findViews in the order first, second, third, so avatars[i] pairs with
	 * personNames[i]; showColleagues writes only indexes 0 to 2.
	 */
	private CircleAvatar[] avatars;
	/** 三个同事的名字 */
	private TextView firstPerson, secondPerson, thirdPerson;
	private TextView[]      personNames;
	/** 三个阴影影像 */
	private ImageView       shadowRight, shadowCenter, shadowLeft;
	/** 顶部提示文本文本，底部排名显示文本 */
	private TextView        tipText, orderText;
	/** 对话框窗口 */
	private Window          window;
	/** 加载同事头像时使用 */
	private ImageCache      displayOptions = new ImageCache();
	/** 所属的Activity */
	private GroupsBaseActivity ownerActivity;
	private ImageView closeWhiteImage;

	/** 地理信息服务对象 */
	private LocationBase locationHelper = null;
	/** Wifi信息 */
	private WifiInfo      wifiInfo = null;

	/** 获取到的固定地理位置 */
	private LocationBase.LocationContent fixedLocation = null;
	
	private ImageView failWarmImage;
	private TextView failTipText;
	private TextView locateAgainButton;
	private TextView photoWorkButton;
	private ImageView hereAgainAnim;
	private ImageView locateAgainAnim;
	private RelativeLayout failAgainRoot;
	private ImageView closeBlackImage;
	
	private RelativeLayout checkFailRoot;
	
	private TextView checkHereButton;
	private RelativeLayout failHereRoot;
	
	private ImageView checkWaitAnim;
	
	private TextView checkButton;
	private RelativeLayout checkButtonRoot;
	
	/**
	 * Empty until a failure-panel button is pressed, then holds that button's exact label;
	 * updateLocationState and the failure branch compare it with equals to decide which buttons to
	 * re-enable.
	 */
	private String lastAction = "";
	/** 获取到的离公司最近的地理信息 */
	private LocationBase.LocationContent currentLocation = null;

	/** 后台获取的公司设置信息 */
	private CheckinSettingContent companySetting = null;
	
	/** 后台获取考勤列表信息 */
	private IndexCheckListContent checkListContent;
	
	/** 打卡结果及拍照回调 */
	private CheckinCallback callback;
	/**
	 * 首页红色按钮上呼吸动画
	 */
	private AnimationDrawable waitAnimRed;
	/**
	 * 定位失败按钮里呼吸动画
	 */
	private AnimationDrawable locateAnimBlue;
	/**
	 * 在此位置打卡按钮里的动画
	 */
	private AnimationDrawable hereAnimBlue;
	
	/**
	 * Starts as the constructor argument, is replaced by buildCheckinItem before every submission
	 * and by the server's data on success; showCheckinSuccess reads its rank and streak.
	 */
	private CheckinListContent.CheckinItemContent checkinItem;
	/** Whether the check-in is confirmed, by the constructor item or by the server. */
	private boolean checkinConfirmed = false;
	
	/** 提交考勤的异步任务 */
	private CheckinSubmitTask checkinTask = null;
	/**
	 *  用于判断是否在公司的 WIFI 下打卡
	 */
	private static final String WIFI_CHECKIN_TYPE     = "CHECK_IN_TYPE_WIFI";
	/**
	 * Only WIFI_CHECKIN_TYPE makes doCheckin attach Wi-Fi details; the location type adds nothing
	 * beyond what buildCheckinItem sets.
	 */
	private static final String LOCATION_CHECKIN_TYPE = "CHECK_IN_TYPE_LOCATION";

	/**
	 * A non-null item counts as already confirmed, so the success view appears once the list
	 * loads; initView runs here, so views are bound and the list request starts during
	 * construction.
	 */
	public CheckinDialog(Activity context, CheckinCallback callback, CheckinListContent.CheckinItemContent checkinItem) {
		super(context, R.style.dialog);
		this.callback = callback;
		this.checkinItem = checkinItem;
		this.checkinConfirmed = checkinItem != null;
		initView(context);

	}

	/**
	 * Returns true only when Wi-Fi is enabled, a company setting exists and its hasWifi matches
	 * the current connection. It also stores wifiInfo, which doCheckin later reads for the Wi-Fi
	 * type, so it must run before doCheckin(WIFI_CHECKIN_TYPE).
	 */
	protected boolean isOnCompanyWifi() {
		WifiManager wifi = (WifiManager) ownerActivity
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled()) {
			wifiInfo = wifi.getConnectionInfo();
			CheckinSettingContent.WifiContent wifiContent = new CheckinSettingContent.WifiContent();
			if (wifi != null) {
				// BSSID and SSID are copied into a WifiContent so the company setting can compare
				// them against its configured networks.
				wifiContent.setBssid(wifiInfo.getBSSID());
				wifiContent.setSsid(wifiInfo.getSSID());
				if (companySetting != null && companySetting.hasWifi(wifiContent)) {
					return true;
				}
			}
		}
		return false;
	}

	// 初始化对话框窗口和视图，对话框宽度为屏幕宽度的80%
	private void initView(Activity context) {
		// The view is inflated without a parent; requestWindowFeature must come before
		// setContentView, or Android rejects the feature request.
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_index_checking, null);
		// 设置没有标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		// Set before findViews, which loads animation drawables through this activity; the cast
		// requires callers to pass a GroupsBaseActivity.
		this.ownerActivity = (GroupsBaseActivity) context;
		// 获取当前dialog所在的窗口
		window = getWindow();
		// 设置窗口大小为宽度的80%
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Example: if getScreenWidthMinusDp returns 1080, the dialog width becomes (int)(1080 *
		// 0.8) = 864.
		params.width = (int) (CommonUtils.getScreenWidthMinusDp(ownerActivity, 0) * 0.8f);
		window.setAttributes(params);

		// companySetting stays null without company info or an attendance config; isOnCompanyWifi
		// then returns false and updateLocationState shows the no-location-set message.
		if (this.ownerActivity.currentUser.getCom_info() != null)
		{
			if (this.ownerActivity.currentUser.getCom_info().getAtd_config() != null)
				this.companySetting = this.ownerActivity.currentUser.getCom_info().getAtd_config();
		}

		// 初始化默认的显示设置
		findViews();

		// 加载获取同事等
		loadCheckList();

		// 设置对话框可以键盘取消
		this.setCancelable(true);
		// 禁止点击其他区域取消对话框
		this.setCanceledOnTouchOutside(false);
	}
	
	private void loadCheckList()
	{
		// The list is requested once per dialog; its result is applied on the UI thread in
		// onPostExecute.
		new CheckListLoader().execute();
	}
	
	/**
	 * Hides the main panel, shows the failure panel and picks a message from the company addresses
	 * and currentLocation, graying buttons that cannot act, then undoes the graying left by the
	 * last failure-panel action.
	 */
	private void updateLocationState()
	{
		failHereRoot.setVisibility(View.VISIBLE);
		failAgainRoot.setVisibility(View.VISIBLE);
		failAgainRoot.setEnabled(true);
		
		locateAgainButton.setTextColor(0xff4385f5);
		checkHereButton.setTextColor(0xff4385f5);
		
		rootLayout.setVisibility(View.GONE);
		checkFailRoot.setVisibility(View.VISIBLE);
		
		// The helper is released here; pressing relocate without a fixed location builds a new one
		// in startLocating.
		locationHelper.release();
		String failStr;
		if (this.companySetting != null && this.companySetting.getCompany_address_list() != null && !this.companySetting.getCompany_address_list().isEmpty())
		{
			if (currentLocation != null)
			{
				// The message reports the minimum distance, in meters, from the best reading so
				// far to the company addresses.
				failStr = "当前位置距离办公室" + CommonUtils.getMinDistanceToAddress(currentLocation.getLatitude() + "", 
						currentLocation.getLongitude() + "")
						+ "米，可能是由于系统造成的位置误差，请尝试重新定位或拍照说明。";
			}
			else if (this.companySetting.getCompany_address_list() != null && !this.companySetting.getCompany_address_list().isEmpty() || checkListContent != null)
			{
				failStr = "定位失败，请检查下您的手机是否开启定位服务或连接到网络?";
				failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
				checkHereButton.setTextColor(0xffcccccc);
				failHereRoot.setEnabled(false);
			}
			else
			{
				failStr = "还没有设置考勤地点，请尝试拍照说明。";
				failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
				locateAgainButton.setTextColor(0xffcccccc);
				failAgainRoot.setEnabled(false);
				failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
				checkHereButton.setTextColor(0xffcccccc);
				failHereRoot.setEnabled(false);
			}
		}
		else 
		{
			// Without any company address, relocate is disabled; check-in-here keeps its state.
			failStr = "还没有设置考勤地点，请尝试拍照说明。";
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			locateAgainButton.setTextColor(0xffcccccc);
			failAgainRoot.setEnabled(false);
		}
		failTipText.setText(failStr);
		
		// Resets the relocate label and spinner, since a relocate attempt leaves them showing 定位中
		// and the animation.
		locateAgainAnim.setVisibility(View.GONE);
		locateAgainButton.setText("重新定位");
		// Example: after relocate was pressed, check-in-here and photo were grayed and disabled in
		// onClick; this branch turns both back to blue and enables them.
		if (lastAction.equals("重新定位"))
		{
			locateAgainButton.setText("重新定位");
			locateAgainAnim.setVisibility(View.GONE);
			
			checkHereButton.setTextColor(0xff4385f5);
			failHereRoot.setEnabled(true);
			
			photoWorkButton.setTextColor(0xff4385f5);
			photoWorkButton.setEnabled(true);
			
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
			photoWorkButton.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		}
		else if (lastAction.equals("在此位置打卡"))
		{
			checkHereButton.setText("在此位置打卡");
			hereAgainAnim.setVisibility(View.GONE);
			
			locateAgainButton.setTextColor(0xff4385f5);
			locateAgainButton.setEnabled(true);
			
			photoWorkButton.setTextColor(0xff4385f5);
			photoWorkButton.setEnabled(true);
			
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
			photoWorkButton.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		}
	}
	
	// 显示已打卡同事的头像和名字（最多三个）
	private void showColleagues() 
	{
		// Needs the loaded list; nothing changes before it arrives.
		if (this.checkListContent != null)
		{
			ArrayList<CheckinListContent.CheckinItemContent> users = this.checkListContent.getData().getUser_list();

			ImageLoader loader = ImageLoader.getInstance();
			if (users != null && users.size() > 0)
			{
				// count stops the loop after three entries, matching the three avatar and name
				// slots.
				int count = 0;
				ChatDataManager dataManager = ChatDataManager.getInstance();
				for (int idx = 0; idx < users.size(); ++idx)
				{
					// The avatar comes from the group user looked up by id and is loaded only when
					// that user exists and has a non-empty avatar; the name always comes from the
					// list entry.
					GroupInfoContent.GroupUser user = dataManager.getGroupUser(users.get(idx).getUser_id());
					if (user != null && !user.getAvatar().equals(""))
					{
						loader.displayImage(user.getAvatar(), this.avatars[idx], DefaultBitmaps.getTransparent(), displayOptions);
					}

					this.personNames[idx].setText(users.get(idx).getNickname());

					count ++;

					if (count == 3)
						break;
				}

				// The number shown is the server's total_count, not the list size; the font tag
				// colors it.
				String str = "已有 " + "<font color=" + "#4385f5" + ">" + this.checkListContent.getData().getTotal_count() + "</font>" + 
						" 位同事打卡上班，赶快打卡吧！";
				
				orderText.setText(Html.fromHtml(str));
			}
		}
	}
	
	/**
	 * Turns the main panel into the success view, computing the share of colleagues beaten from
	 * the rank.
	 */
	private void showCheckinSuccess()
	{
		tipText.setText("打卡成功");

		int totalCount = ChatDataManager.getInstance().countUniqueGroupUsers();
		// Example: 11 unique users and rank 3 give (11 - 3) / (11 - 1) = 0.8, so 80%; with a
		// single user the divisor would be zero, so beat is fixed at 1, giving 100%.
		float beat = totalCount - 1 == 0 ? 1 : (float) (totalCount - CommonUtils.parseIntOrDefault(checkinItem.getToday_duty_rank(), 0)) / (float) (totalCount - 1);
		String percent = (beat * 100) + "";
		// Splitting on a literal dot drops the fraction, so "80.0" becomes "80".
		percent = percent.split("[.]")[0];
		int percentInt = CommonUtils.parseIntOrDefault(percent, 0);
		String str = "今日排名 " + "<font color=" + "#4385f5" + ">" + checkinItem.getToday_duty_rank() + "</font>" + " ，超过了全公司 " + "<font color=" + "#4385f5" + ">" + percentInt + "%</font>" 
				   + " 的同事，已连续 " + "<font color=" + "#4385f5" + ">" + checkinItem.getKeep_normal_day() + "</font>" + " 天没有迟到，请再接再厉! ";	
		orderText.setText(Html.fromHtml(str));
		// Once the label is no longer 立即打卡, a later tap on the main button dismisses the dialog.
		checkButtonRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		checkButton.setText("开启新的一天");
		checkButton.setTextColor(0xff4385f5);
		
		waitAnimRed.stop();
		checkWaitAnim.setVisibility(View.GONE);
		rootLayout.setVisibility(View.VISIBLE);
		
		this.checkFailRoot.setVisibility(View.GONE);
		this.locateAgainAnim.setVisibility(View.GONE);
	}
	
	// 绑定视图
	private void findViews() 
	{
		// Requires ownerActivity to be set, because the animation drawables are loaded through its
		// resources.
		rootLayout = (RelativeLayout) findViewById(R.id.index_check_root);
		avatarFirst = (CircleAvatar) findViewById(R.id.avatar_first);
		avatarSecond = (CircleAvatar) findViewById(R.id.avatar_second);
		avatarThird = (CircleAvatar) findViewById(R.id.avatar_three);
		firstPerson = (TextView) findViewById(R.id.first_person);
		secondPerson = (TextView) findViewById(R.id.second_person);
		thirdPerson = (TextView) findViewById(R.id.three_person);
		shadowRight = (ImageView) findViewById(R.id.shadow_right);
		shadowCenter = (ImageView) findViewById(R.id.shadow_center);
		shadowLeft = (ImageView) findViewById(R.id.shadow_left);
		tipText = (TextView) findViewById(R.id.index_tip_text);
		orderText = (TextView) findViewById(R.id.index_order_text);
		checkButton = (TextView) findViewById(R.id.index_check_btn);
		checkButtonRoot = (RelativeLayout) findViewById(R.id.index_check_btn_root);
		waitAnimRed = (AnimationDrawable) ownerActivity.getResources()
				.getDrawable(R.drawable.index_check_wait_anim_red);
		checkWaitAnim = (ImageView) findViewById(R.id.index_check_wait_anim);
		checkWaitAnim.setVisibility(View.GONE);
		checkWaitAnim.setImageDrawable(waitAnimRed);
		checkButtonRoot.setOnClickListener(this);
		closeBlackImage = (ImageView) findViewById(R.id.index_close_img_black);
		closeBlackImage.setOnClickListener(this);
		closeWhiteImage = (ImageView) findViewById(R.id.index_close_img_white);
		closeWhiteImage.setOnClickListener(this);

		this.checkFailRoot = (RelativeLayout) this.findViewById(R.id.index_check_fail_root);

		failTipText = (TextView) findViewById(R.id.index_tip_fail_text);
		failAgainRoot = (RelativeLayout) findViewById(R.id.index_fail_again_root);
		failAgainRoot.setOnClickListener(this);
		locateAgainButton = (TextView) findViewById(R.id.index_location_again_btn);
		photoWorkButton = (TextView) findViewById(R.id.index_photo_work_btn);
		photoWorkButton.setOnClickListener(this);
		checkHereButton = (TextView) findViewById(R.id.index_check_here_btn);
		locateAnimBlue = (AnimationDrawable) ownerActivity.getResources()
				.getDrawable(R.drawable.index_check_wait_anim_blue);
		hereAnimBlue = (AnimationDrawable) ownerActivity.getResources()
				.getDrawable(R.drawable.index_check_wait_anim_blue);
		failHereRoot = (RelativeLayout) findViewById(R.id.index_fail_here_root);
		failHereRoot.setOnClickListener(this);
		
		hereAgainAnim = (ImageView)findViewById(R.id.index_here_again_wait_anim);
		hereAgainAnim.setImageDrawable(hereAnimBlue);
		hereAgainAnim.setVisibility(View.GONE);
		
		failWarmImage = (ImageView) findViewById(R.id.index_fail_warm_img);
		locateAgainAnim = (ImageView) findViewById(R.id.index_location_again_wait_anim);
		locateAgainAnim.setImageDrawable(locateAnimBlue);
		locateAgainAnim.setVisibility(View.GONE);
		
		// Built only after every avatar and name view is found, so the arrays hold bound views.
		this.avatars = new CircleAvatar[]{this.avatarFirst, this.avatarSecond, this.avatarThird};
		this.personNames = new TextView[]{this.firstPerson, this.secondPerson, this.thirdPerson};
		// Shows a count of 0 until the list loads.
		this.orderText.setText(Html.fromHtml("已有 <font color=#4385f5>0</font> 位同事打卡上班，赶快打卡吧！"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.index_check_btn_root:
		{
			// Without professional access the tap just closes the dialog.
			if (CommonUtils.checkProfessionalAccess(ownerActivity, "")) {
				// Only the 立即打卡 label starts a check-in; any other label, including 打卡中 during a
				// run, dismisses the dialog.
				if (checkButton.getText().toString().equals("立即打卡")) {
					checkWaitAnim.setVisibility(View.VISIBLE);

					waitAnimRed.start();
					checkButton.setText("打卡中");

					startLocating();
					// Message 0 fires after 5000 ms unless the location callback removes it first.
					timeoutHandler.sendEmptyMessageDelayed(0, 5 * 1000);
				} else {
					dismiss();
				}
			} else {
				dismiss();
			}
		}
			break;
		case R.id.index_close_img_white:
		{
			dismiss();
		}
			break;
		case R.id.index_close_img_black:
		{
			dismiss();
		}
			break;
		case R.id.index_fail_again_root:
		{
			// Relocate grays and disables the other two buttons while it runs; with a fixed
			// location already known it submits at once instead of locating again.
			lastAction = "重新定位";
			this.locateAgainAnim.setVisibility(View.VISIBLE);
			locateAnimBlue.start();
			locateAgainButton.setText("定位中");
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);//按钮禁用时的灰色背景
			checkHereButton.setTextColor(0xffcccccc);
			
			photoWorkButton.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);//按钮禁用时的灰色背景
			photoWorkButton.setTextColor(0xffcccccc);
			
			failHereRoot.setEnabled(false);
			photoWorkButton.setEnabled(false);
			
			if (fixedLocation != null)
			{
				doCheckin(LOCATION_CHECKIN_TYPE);
			}
			else 
			{
				startLocating();
				timeoutHandler.sendEmptyMessageDelayed(0, 5 * 1000);
			}
		}
			break;
		case R.id.index_photo_work_btn:
		{
			// takePhoto sets photoPath before the callback reads it; the callback gets the path
			// right after the camera intent is started.
			takePhoto();

			this.callback.onPhotoTaken(this.photoPath, this.checkinItem, this.fixedLocation, this.currentLocation);
		}
			break;
		case R.id.index_fail_here_root:
		{
			lastAction = "在此位置打卡";
			this.checkHereButton.setText("打卡中");
			hereAgainAnim.setVisibility(View.VISIBLE);
			hereAnimBlue.start();
			this.failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			this.failAgainRoot.setEnabled(false);
			this.locateAgainButton.setTextColor(0xffcccccc);
			
			this.photoWorkButton.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			this.photoWorkButton.setEnabled(false);
			this.photoWorkButton.setTextColor(0xffcccccc);
			// Nothing is submitted without a current location. The failure screen is restored
			// instead.
			if (currentLocation != null)
				doCheckin(LOCATION_CHECKIN_TYPE);
			else
				updateLocationState();
		}
			break;
		}
	}

	/**
	 * 获得的图片的存储路径
	 */
	private String photoPath = "";

	/**
	 * 跳转到拍照的界面
	 */
	public void takePhoto() {
		// The file name is the current time in milliseconds under the image directory, with no
		// extension.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		// The camera result returns to the owner activity under request code 8.
		ownerActivity.startActivityForResult(intent, 8);
	}

	/**
	 * 开始定位，保留离公司最近的位置，获取到固定位置后直接打卡
	 */
	private void startLocating() {
		// Any earlier helper is released before a new one replaces it.
		if (locationHelper != null)
			locationHelper.release();
		locationHelper = new LocationBase(ownerActivity, true, true, true, new LocationBase.LocationCallback() {
			@Override
			public void onLocationResult(LocationBase.LocationContent location, boolean fixed) {
				if (location != null)
				{
					// Keeps whichever reading is closer to a company address; example: best 300 m,
					// new 120 m replaces it, while a new 400 m is ignored.
					if (currentLocation == null)
					{
						currentLocation = location;
					}
					else
					{
						int distance = CommonUtils.getMinDistanceToAddress(currentLocation.getLatitude() + "", currentLocation.getLongitude() + "");

						int newDistance = CommonUtils.getMinDistanceToAddress(location.getLatitude() + "", location.getLongitude() + "");
						if (newDistance < distance)
							currentLocation = location;
					}

					// On a fixed reading, fixedLocation takes the best reading so far, which may
					// be an earlier one.
					if (fixed)
					{
						fixedLocation = currentLocation;
					}

					// The pending timeout is dropped; without a fixed position an immediate
					// message 0 runs the timeout logic now, so the first non-fixed reading ends
					// the wait.
					timeoutHandler.removeMessages(0);
					if (fixedLocation != null)
						doCheckin(LOCATION_CHECKIN_TYPE);
					else
						timeoutHandler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * 提交考勤
	 */
	private void doCheckin(String checkinType) {
		// Every call builds a fresh item, dropping any server data held in checkinItem.
		buildCheckinItem();

		if (checkinType.equals(WIFI_CHECKIN_TYPE))
		{
			if (wifiInfo != null)
			{
				CheckinSettingContent.WifiContent wifiContent = new CheckinSettingContent.WifiContent();
				wifiContent.setSsid(wifiInfo.getSSID());
				wifiContent.setBssid(wifiInfo.getBSSID());

				this.checkinItem.setWifi(wifiContent);
				this.checkinItem.setWifi_mac(wifiContent.getBssid());
				this.checkinItem.setWifi_name(wifiContent.getSsid());
			}
		}
		
		// While a task is running, further calls are ignored, so repeated fixed readings do not
		// send duplicate submissions; onComplete clears the field.
		if (checkinTask == null)
		{
			checkinTask = new CheckinSubmitTask(this.checkinItem);

			checkinTask.setListener(new RequestCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(BaseContent response) {
					locationHelper.release();
					checkinTask = null;

					if (CommonUtils.checkResponseSuccess(response, ownerActivity, false)) {
						// The server's item replaces the local one, and checkinConfirmed is
						// recomputed from it.
						checkinItem = ((CheckinContent) response).getData();
						checkinConfirmed = checkinItem != null;
						ChatDataManager.getInstance().saveCheckinItem(checkinItem);
						CommonUtils.showToast("打卡成功", 10);

						if (CheckinDialog.this.checkListContent != null)
						{
							// Adds the user's own record when the list has one and re-renders.
							if (CheckinDialog.this.checkListContent.getData().getUser_list() != null)
								CheckinDialog.this.checkListContent.getData().getUser_list().add(checkinItem);

							// Re-rendering still shows the server's total_count, so the head count
							// does not grow with the added record.
							showColleagues();
						}

						if (checkinItem != null)
						{
							// Only reached with a non-null server item, since showCheckinSuccess
							// reads its rank and streak.
							showCheckinSuccess();
						}

						callback.onCheckinFinished(true);
					} else {
						//不成功执行
						CommonUtils.showToast("打卡失败", 10);
						// Restores the red 立即打卡 button so the user can try again.
						checkButtonRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_red);
						checkButton.setText("立即打卡");
						waitAnimRed.stop();
						checkWaitAnim.setVisibility(View.GONE);
						locateAgainAnim.setVisibility(View.GONE);
						
						callback.onCheckinFinished(false);
						failAgainRoot.setEnabled(true);
						// Mirrors the end of updateLocationState: it re-enables the buttons that
						// the last failure-panel action grayed.
						if (lastAction.equals("重新定位"))
						{
							locateAgainButton.setText("重新定位");
							locateAgainAnim.setVisibility(View.GONE);
							
							checkHereButton.setTextColor(0xff4385f5);
							failHereRoot.setEnabled(true);
							
							photoWorkButton.setTextColor(0xff4385f5);
							photoWorkButton.setEnabled(true);
							
							failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
							photoWorkButton.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
						}
						else if (lastAction.equals("在此位置打卡"))
						{
							checkHereButton.setText("在此位置打卡");
							hereAgainAnim.setVisibility(View.GONE);
							
							locateAgainButton.setTextColor(0xff4385f5);
							locateAgainButton.setEnabled(true);
							
							photoWorkButton.setTextColor(0xff4385f5);
							photoWorkButton.setEnabled(true);
							
							failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
							photoWorkButton.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
						}
					}
				}
			});

			checkinTask.execute2();
		}
	}

	/**
	 * is_force is "0" when a fixed location exists and "1" otherwise; coordinates and address are
	 * set only when a reading exists.
	 */
	private void buildCheckinItem()
	{
		checkinItem = new CheckinListContent.CheckinItemContent();
		checkinItem.setType("1");
		checkinItem.setUpload_type("on");
		checkinItem.setUser_id(ownerActivity.currentUser.getId());
		if (ownerActivity.currentUser.getCom_info() != null)
			checkinItem.setCompany_id(ownerActivity.currentUser.getCom_info().getId());
		// Time is taken in the device's default time zone.
		checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
		checkinItem.setDevice_name(CommonUtils.getDeviceModel());
		checkinItem.setDevice_no(CommonUtils.getDeviceId2());

		if (this.fixedLocation != null) 
		{
			checkinItem.setIs_force("0");
		} else {
			checkinItem.setIs_force("1");
		}
		if (this.currentLocation != null) {
			checkinItem.setLng(this.currentLocation.getLongitude() + "");
			checkinItem.setLat(this.currentLocation.getLatitude() + "");
			checkinItem.setLocation(this.currentLocation.getAddress());
		}
	}

	/**
	 * Fetches the list off the UI thread, keeps it in a field and applies it in onPostExecute.
	 */
	private class CheckListLoader extends AsyncTask {
		private IndexCheckListContent checkList;

		@Override
		protected Object doInBackground(Object[] params) {

			checkList = ServerApi.getDutyTodayRank();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Object o)
		{
			// On an unsuccessful response nothing is stored and the initial zero-count text
			// remains.
			if (CommonUtils.checkResponseSuccess(checkList, ownerActivity, false))
			{
				CheckinDialog.this.checkListContent = checkList;
				showColleagues();

				// An item given to the constructor or confirmed by the server is shown as a
				// finished check-in once the list arrives.
				if (checkinConfirmed)
				{
					showCheckinSuccess();
				}
			}
		}
	}

	/**
	 * 定位超时后，在公司WIFI下直接打卡，否则显示定位失败的状态
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// isOnCompanyWifi stores wifiInfo, which doCheckin then copies into the item.
			if (isOnCompanyWifi())
			{
				doCheckin(WIFI_CHECKIN_TYPE);
			}
			else
			{
				updateLocationState();
			}
		}
	};
	
	/**
	 * 打卡结果及拍照回调
	 */
	 public interface CheckinCallback {
		/**
		 * Receives true after a successful submission and false after a failed one.
		 */
		void onCheckinFinished(boolean cod);
		/**
		 * 打卡拍照的回调等待完成图片上传
		 * @param photoPath 图片地址
		 * @param currentLocation 当前地址
		 */
		void onPhotoTaken(String photoPath, CheckinListContent.CheckinItemContent checkinItem,
				LocationBase.LocationContent fixedLocation, LocationBase.LocationContent currentLocation);
	}
}
