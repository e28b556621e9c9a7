/*
 * Runs the personal clock-in screen. It loads a date's attendance records from the server, caches
 * them per date and submits a clock-in from a location fix, the company Wi-Fi or a photo. A tap
 * starts LocationBase together with a 7-second timeout, and each fix keeps whichever position is
 * nearest an office. A forced fix submits at once; otherwise the timeout handler chooses between
 * Wi-Fi and a failure dialog that offers relocate, accept this position or take a photo. A
 * successful submit is merged into today's cached list and passed to the host activity, and a
 * one-minute handler redraws the list while the fragment is resumed.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.CompanyCheckInActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.LocationBase;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.BaseContent;
import com.smart.content.CheckinContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinSettingContent;
import com.smart.custom.CheckInFailDialog;
import com.smart.custom.LoadingView;
import com.smart.custom.MyCheckInView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.CheckinSubmitTask;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class CheckInFragment extends BaseFragment{
	
	/**
	 * Only STATE_ON is compared, against MyCheckInView.getCheckinState(): toCheckinType maps "on"
	 * to type "1" and every other state to "2".
	 */
	public static final String STATE_ON="on";
	public static final String STATE_OFF="off";
	
	private LayoutInflater layoutInflater=null;
	
	private MyCheckInView checkInView=null;
	
    /**
     * Passed to submitCheckin; only WIFI_TYPE makes it attach the connected network's SSID and
     * BSSID to the record.
     */
    private static final String WIFI_TYPE = "CHECK_IN_TYPE_WIFI";
    private static final String LOCATION_TYPE = "CHECK_IN_TYPE_LOCATION";

    private LoadingView loadingView=null;
    private View rootView=null;
	/***
	 * 强制定位得到的定位信息
	 */
	private LocationBase.LocationContent forcedLocation=null;
	/***
	 * 当前距离办公室最近的定位信息
	 */
	private LocationBase.LocationContent bestLocation=null;
	private LocationBase locationBase=null;
	/***
	 * 当前考勤设置数据
	 */
	private CheckinSettingContent checkinSetting=null;
	/***
	 * 当前打卡列表
	 */
	private CheckinListContent checkinList=null;
	/***
	 * 位置信息提示对话框
	 */
	private CheckInFailDialog locationDialog=null;
	/***
	 * 当前正在加载打卡记录任务
	 */
	private LoadCheckinTask loadTask=null;
	private CheckinSubmitTask submitTask=null;
	private CheckinListContent.CheckinItemContent checkinItem=null;
	private WifiInfo connectedWifi=null;

	/**
	 * Attendance lists keyed by "YYYY-MM-DD" strings. LoadCheckinTask fills it and
	 * addCheckinRecord updates it, so returning to a date already loaded needs no request.
	 */
	private HashMap<String, CheckinListContent> checkinListCache=new HashMap<String, CheckinListContent>();
	private DateTime selectedDate=null;
	/**
	 * Set to true after each successful submit and passed to every setCheckinData call; nothing in
	 * this fragment sets it back to false.
	 */
	private boolean hasCheckedIn=false;
	
	/**
	 * Fires either 7 s after a tap with no fix, or at once from a non-forced fix. Connection to a
	 * company Wi-Fi takes precedence over showing the location error dialog.
	 */
	private Handler locationTimeoutHandler=new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);
			if(isConnectedToCompanyWifi())
			{
				submitCheckin(WIFI_TYPE);
			}
			else {
				showLocationErrorDialog();
			}
		}
	};
	/**
	 * Re-posts itself every 60 s. onResume starts the loop and onPause removes the pending
	 * message, so redraws happen only while resumed.
	 */
	private Handler refreshHandler=new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			super.handleMessage(msg);
			if(checkInView!=null&&checkinList!=null)
			{
				checkInView.setCheckinData(checkinList.getData(),hasCheckedIn);
			}
			refreshHandler.sendEmptyMessageDelayed(0, 60000);
		};
	};
	private String photoPath="";
	@Override
	public void bindData(GroupsBaseActivity activity,Object data, int index,TabFragmentAdapter pagerAdapter) {
		super.bindFragment(activity, index, pagerAdapter);
	}
	/**
	 * Stops location updates and builds a dialog only when none is open. The dismiss listener
	 * clears locationDialog so that a later failure can show a new one.
	 */
	private void showLocationErrorDialog() {
		locationBase.release();
		if(locationDialog==null)
		{
			boolean showOurStation=true;
			// showOurStation is true only when some fix exists; onAtThisPosition likewise does
			// nothing without one.
			showOurStation=(bestLocation!=null);
			String checkinLocationMsg;
			// With no office addresses configured the message asks for a photo. Otherwise it gives
			// the nearest office distance from bestLocation (e.g. 350 when getMinDistanceToAddress
			// returns 350), or a generic location-failure text when there is no fix.
			if(checkinSetting.getCompany_address_list()==null||checkinSetting.getCompany_address_list().isEmpty())
			{
				checkinLocationMsg="还没有设置考勤地点，请尝试拍照说明。";
			}
			else {
				checkinLocationMsg=bestLocation!=null?"当前位置距离办公室"
							+CommonUtils.getMinDistanceToAddress(bestLocation.getLatitude()+"", bestLocation.getLongitude()+"")
							+"米，可能是由于系统造成的位置误差，请尝试重新定位或拍照说明。":"定位失败，请尝试重新定位或拍照说明。";
			}
			locationDialog=new CheckInFailDialog(hostActivity, new CheckInFailDialog.CheckInFailListener() {
				
				@Override
				public void onTakePhoto() {
					launchCamera();
				}
				
				@Override
				public void onRelocate() {
					// With a forced fix already held, relocate submits straight away; otherwise it
					// hands control back to checkInView.clickCheckIn().
					if(!(forcedLocation==null))
					{
						submitCheckin(LOCATION_TYPE);
					}
					else {
						checkInView.clickCheckIn();
					}
				}
				@Override
				public void onAtThisPosition() 
				{
					if(bestLocation!=null)
					{
						checkInView.showLoading();
						submitCheckin(LOCATION_TYPE);
					}
				}
			}, checkinLocationMsg,showOurStation);
			locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					locationDialog=null;
				}
			});
			checkInView.hideLoading();
			try
			{
				locationDialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a WifiContent from the current connection's SSID and BSSID and checks it with
	 * checkinSetting.hasWifi. It returns false when Wi-Fi is off or no setting is loaded, and
	 * stores the connection in connectedWifi, which submitCheckin later copies into the record.
	 */
	protected boolean isConnectedToCompanyWifi() {
		WifiManager wifi= (WifiManager) hostActivity.getSystemService(hostActivity.WIFI_SERVICE);
		if(wifi.isWifiEnabled())
		{
			connectedWifi=wifi.getConnectionInfo();
			CheckinSettingContent.WifiContent curWifi=new CheckinSettingContent.WifiContent();
			if(wifi!=null)
			{
				curWifi.setBssid(connectedWifi.getBSSID());
				curWifi.setSsid(connectedWifi.getSSID());
				if(checkinSetting!=null)
				{
					if(checkinSetting.hasWifi(curWifi))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	@Override
	public void setEditMode(boolean isEditMode) {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater=inflater;
		rootView=layoutInflater.inflate(R.layout.fragment_check_in_mine, container,false);
		// Without an attendance config the bare layout is returned. onSettingLoaded binds the
		// views and loads today once a setting arrives.
		if(hostActivity.currentUser.getCom_info()!=null&&hostActivity.currentUser.getCom_info().getAtd_config()!=null)
		{
			checkinSetting=hostActivity.currentUser.getCom_info().getAtd_config();
		}
		if(checkinSetting==null)
		{
			return rootView;
		}
		bindViews(rootView);
		selectedDate=CompanyCheckInActivity.today;
		loadCheckinListForDate(selectedDate.format("YYYY-MM-DD"));
		
		return rootView;
	}

	


	private void bindViews(View root) {
		checkInView=(MyCheckInView) root.findViewById(R.id.my_check_in_root);
		loadingView=(LoadingView) root.findViewById(R.id.wait_loading);
		checkInView.setLayoutInflater(hostActivity);
		checkInView.setListener(new MyCheckInView.CheckInListener() {
			
			@Override
			public void onCheckIn() {
				// A failed access check returns before locating, so no timeout is posted.
				if(!CommonUtils.checkProfessionalAccess(hostActivity,""))
				{
					checkInView.hideLoading();
					return;
				}
				startLocating();
				/***
				 * 开始定位，超时之后如果连接的是公司wifi就使用wifi打卡，否则弹出定位失败对话框
				 */
				locationTimeoutHandler.sendEmptyMessageDelayed(0, 7000);
			}
		});
		checkInView.setDutyData(checkinSetting.getDuty_list());
	}
	private void startLocating() {
		// A new LocationBase is created on each tap. bestLocation and forcedLocation keep their
		// values from earlier attempts, so a retry still holds the nearest fix seen so far.
		locationBase=new LocationBase(hostActivity, true, true, true,new LocationBase.LocationCallback() {

			
			@Override
			public void onLocationResult(LocationBase.LocationContent result,boolean isForced) {
				if(result!=null)
				{
					if (bestLocation == null) {
						bestLocation = result;
					} else {
						// Keeps the fix nearer an office. With an old distance of 120 and a new
						// one of 80 the new fix replaces it; on a tie the old one stays.
						int oldDate=CommonUtils.getMinDistanceToAddress("" + bestLocation.getLatitude(), bestLocation.getLongitude() + "");
						int newData=CommonUtils.getMinDistanceToAddress(result.getLatitude()+"", result.getLongitude()+"");
						if(newData<oldDate)
							bestLocation = result;
					}

					// forcedLocation takes the best fix so far, which is not necessarily this
					// result.
					if (isForced) {
						forcedLocation = bestLocation;
					}
					// Any result cancels the pending timeout. With no dialog open, a forced fix
					// submits by location and an unforced one triggers the Wi-Fi-or-dialog
					// decision at once; with a dialog open, the fix only updates bestLocation for
					// the dialog's buttons.
					locationTimeoutHandler.removeMessages(0);
					if (locationDialog == null) {
						if (forcedLocation != null) {
							submitCheckin(LOCATION_TYPE);
						} else {
							locationTimeoutHandler.sendEmptyMessage(0);
						}
					}
				}
			}
		});
	}
	/**
	 * Builds a fresh record from the view's current on/off state, the user and company ids, local
	 * time and device. is_force is "0" when a forced fix exists and "1" otherwise, and coordinates
	 * and address come from bestLocation only when it is set.
	 */
	private void buildCheckinItem()
	{
		checkinItem=new CheckinListContent.CheckinItemContent();
		checkinItem.setType(toCheckinType(checkInView.getCheckinState()));
		checkinItem.setUpload_type(checkInView.getCheckinState());
		checkinItem.setUser_id(hostActivity.currentUser.getId());
		checkinItem.setCompany_id(hostActivity.currentUser.getCom_info().getId());
		checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
		checkinItem.setDevice_name(CommonUtils.getDeviceModel());
		checkinItem.setDevice_no(CommonUtils.getDeviceId2());
		if(forcedLocation!=null)
		{
			checkinItem.setIs_force("0");
		}
		else {
			checkinItem.setIs_force("1");
		}
		if(bestLocation!=null)
		{
			checkinItem.setLng(bestLocation.getLongitude()+"");
			checkinItem.setLat(bestLocation.getLatitude()+"");
			checkinItem.setLocation(bestLocation.getAddress());
		}
	}
	/**
	 * checkinItem is rebuilt on every call, but only one request runs at a time: while submitTask
	 * is non-null nothing new is sent.
	 */
	private void submitCheckin(String checkInWay) {
		buildCheckinItem();
		if(checkInWay.equals(WIFI_TYPE)&&connectedWifi!=null)
		{
			CheckinSettingContent.WifiContent wifiContent=new CheckinSettingContent.WifiContent();
			wifiContent.setSsid(connectedWifi.getSSID());
			wifiContent.setBssid(connectedWifi.getBSSID());
			checkinItem.setWifi(wifiContent);
			checkinItem.setWifi_mac(wifiContent.getBssid());
			checkinItem.setWifi_name(wifiContent.getSsid());
		}
		if(submitTask==null)
		{
			submitTask=new CheckinSubmitTask(checkinItem);
			submitTask.setListener(new RequestCallback() {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onComplete(BaseContent result) {
					// Location updates stop once the server answers, whether or not it succeeded.
					// On success checkinItem is replaced by the server's copy before it is merged
					// and saved locally.
					locationBase.release();
					submitTask=null;
					checkInView.hideLoading();
					if(CommonUtils.checkResponseSuccess(result, hostActivity, false))
					{
						hasCheckedIn=true;
						checkinItem=((CheckinContent)result).getData();
						addCheckinRecord(checkinItem);
						ChatDataManager.getInstance().saveCheckinItem(checkinItem);
						CommonUtils.showToast("打卡成功", 10);
						
					}
					else {
						CommonUtils.showToast("打卡失败", 10);
					}
				}
			});
			submitTask.execute2();
			
		}
	}
	/**
	 * Always merges into today's cached list, whatever date is shown. If today is not cached, it
	 * reloads today only when today is selected and then returns; the new record arrives with that
	 * load.
	 */
	private void addCheckinRecord(CheckinListContent.CheckinItemContent item)
	{
		
		CheckinListContent targetList=getRecordsOfDate(CompanyCheckInActivity.today.format("YYYY-MM-DD"));
		if(targetList==null)
		{
			if(selectedDate!=null&&selectedDate.isSameDayAs(CompanyCheckInActivity.today))
			{
				loadCheckinListForDate(CompanyCheckInActivity.today.format("YYYY-MM-DD"));
			}
			return;
		}
		if(targetList.getData()==null)
		{
			ArrayList<CheckinListContent.CheckinItemContent> arrayList=new ArrayList<CheckinListContent.CheckinItemContent>();
			arrayList.add(item);
			targetList.setData(arrayList);
		}
		else {
			if(targetList.getData().isEmpty())
			{
				targetList.getData().add(item);
			}
			else {
				// On-duty records ("1") always append. An off-duty record replaces the last one
				// when that record is also off-duty and in the same duty range, so clock-outs at
				// 18:05 and 18:30 in one range leave only the 18:30 record; otherwise it appends.
				if(item.getType().equals("1"))
				{
					targetList.getData().add(item);
				}
				else {
					CheckinSettingContent.DutyContent curDuty=CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
					CheckinListContent.CheckinItemContent lastItem=targetList.getData().get(targetList.getData().size()-1);
					CheckinSettingContent.DutyContent lastDuty=CheckinSettingContent.getDutyRange(lastItem.getTime());
					if(lastDuty.equals(curDuty)&&
							lastItem.getType().equals("2"))
					{
						targetList.getData().remove(targetList.getData().size()-1);
						targetList.getData().add(item);
					}
					else {
						targetList.getData().add(item);
					}
				}
			}
		}
		// Re-put so the cache holds the list even when its data was just created. Then the view is
		// redrawn if today is selected, and the host activity is given the list.
		checkinListCache.put(CompanyCheckInActivity.today.format("YYYY-MM-DD"), targetList);
		if(selectedDate.isSameDayAs(CompanyCheckInActivity.today))
		{
			onDateChanged(CompanyCheckInActivity.today);
		}
		((CompanyCheckInActivity)hostActivity).refreshCheckinList(targetList);
	}
	/**
	 * The photo is written to a timestamp-named file under AppConstants.IMAGE_DIR. photoPath keeps
	 * that path for the request-code-8 branch of onActivityResult.
	 */
	public void launchCamera() {
		photoPath = AppConstants.IMAGE_DIR
				+ System.currentTimeMillis();
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result needs a non-empty prepared upload image; a fresh record is then built
		// and passed with the image to the photo clock-in screen.
		if(requestCode==8&&resultCode==Activity.RESULT_OK)
		{
			String result = CommonUtils.createTempUploadImage(photoPath);
			
			if(result==null||result.equals(""))
			{
				return;
			}
			buildCheckinItem();
			ActivityNavigator.startCheckInWithPhoto(hostActivity, result,null,checkinItem);
		}
		else if(requestCode==77&&resultCode==Activity.RESULT_OK)
		{
			// A result for request code 77 carries a submitted record, which is merged exactly
			// like a normal submit.
			checkinItem=(CheckinListContent.CheckinItemContent) data.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
			hasCheckedIn=true;
			addCheckinRecord(checkinItem);
		}
	}
	private String toCheckinType(String checkinState) {
		return checkinState.equals(STATE_ON)?"1":"2";
	}
	/**
	 * Cancels any running load so only the latest requested date updates the view; an AsyncTask
	 * cancelled this way does not run onPostExecute.
	 */
	private void loadCheckinListForDate(String date) {
		if(loadTask!=null)
		{
			loadTask.cancel(true);
		}
		loadTask=new LoadCheckinTask(date);
		loadTask.executeOnExecutor(BaseRequest.executor);
	}
	/**
	 * Also publishes the date to CompanyCheckInActivity.selectedDate. A cached list is shown at
	 * once; otherwise LoadCheckinTask fetches it and sets checkinList when done.
	 */
	public void onDateChanged(DateTime date)
	{
		selectedDate=date;
		CompanyCheckInActivity.selectedDate=date;
		checkinList=checkinListCache.get(selectedDate.format("YYYY-MM-DD"));
		if(checkinList==null)
		{
			loadCheckinListForDate(selectedDate.format("YYYY-MM-DD"));
		}
		else
		{
			checkInView.setCheckinData(checkinList.getData(),hasCheckedIn);
		}
	}
	private CheckinListContent getRecordsOfDate(String curSel)
	{
		CheckinListContent result=checkinListCache.get(curSel);
		return result;
	}
	/**
	 * If views were never bound because no setting existed at creation, binds them and loads
	 * today. Otherwise, once both the setting and a list exist, it redraws duties and records.
	 */
	public void onSettingLoaded(CheckinSettingContent result) {
		checkinSetting=result;
		if(checkinSetting!=null&&checkInView==null&&rootView!=null)
		{
			bindViews(rootView);
			selectedDate=CompanyCheckInActivity.today;
			loadCheckinListForDate(selectedDate.format("YYYY-MM-DD"));
			return;
		}
		if(checkinSetting!=null&&checkinList!=null)
		{
			checkInView.setDutyData(checkinSetting.getDuty_list());
			checkInView.setCheckinData(checkinList.getData(),hasCheckedIn);
		}
	}
	/**
	 * Fetches one date's records off the main thread, showing the loading view and hiding the
	 * check-in view until the result arrives.
	 */
	public class LoadCheckinTask extends AsyncTask<Void, Void, Void>
	{

		private String date=null;
		private CheckinListContent result=null;
		public LoadCheckinTask(String date) {
			this.date=date;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
			
			checkInView.setVisibility(View.INVISIBLE);
			
		}
		@Override
		protected Void doInBackground(Void... params) {
			result=ServerApi.getTodayDutyInfo(date);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.INVISIBLE);
			checkInView.setVisibility(View.VISIBLE);
			loadTask=null;
			// On success the result is shown, cached under its date and made current. On failure
			// the host activity closes only when nothing has ever loaded and today is selected;
			// other dates keep the previous view.
			if(CommonUtils.checkResponseSuccess(this.result, hostActivity, false)&&this.result!=null)
			{
				checkInView.setCheckinData(this.result.getData(),hasCheckedIn);
				checkinListCache.put(date, this.result);
				checkinList=this.result;
			}
			else {
				if(checkinListCache.isEmpty()&&selectedDate.isSameDayAs(CompanyCheckInActivity.today))
				{
					hostActivity.finish();
				}
			}
		}
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationTimeoutHandler.removeMessages(0);
		if(locationBase!=null)
		{
			locationBase.release();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		refreshHandler.sendEmptyMessage(0);
	}
	@Override
	public void onPause() {
		super.onPause();
		refreshHandler.removeMessages(0);
	}
}
