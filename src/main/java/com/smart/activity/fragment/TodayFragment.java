/*
 * Builds the today tab: it inflates the layout, attaches a FeedAdapter to a swipe list, and shows
 * either the list or an empty view based on the adapter's item count. The header shows the company
 * name, the user's avatar and a label for the chat socket state. Each resume refreshes the header
 * and starts background tasks: a team working count kept in a static cache, and a check-in lookup
 * that can open a CheckinDialog. setEditMode fetches recommended pictures, at most once per
 * successful day. Clicking a job item opens a CustomApplicationFormView overlay; while it exists
 * it receives every activity result, and its submit completes the job through the adapter.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.smart.activity.SmartCoverActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.LocationBase.LocationContent;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.adapter.FeedAdapter;
import com.smart.base.adapter.FeedAdapter.ItemCountListener;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.CheckinListContent;
import com.smart.content.CheckinListContent.CheckinItemContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.RecommendPicsContent;
import com.smart.content.WorkingCountContent;
import com.smart.custom.CheckinDialog;
import com.smart.custom.CheckinDialog.CheckinCallback;
import com.smart.custom.CircleAvatar;
import com.smart.custom.SmartCoverNewButton;
import com.smart.custom.SmartCoverNewButton.ButtonListener;
import com.smart.custom.treeview.CustomApplicationFormView;
import com.smart.custom.treeview.CustomApplicationFormView.FormListener;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * Implements FormListener so the job form overlay can report show, submit and hide back here.
 * jobTreeView stays set until onHide reports a false result.
 */
public class TodayFragment extends BaseFragment implements FormListener{
    private LayoutInflater inflater;

    private RelativeLayout todayRoot;

    private FeedAdapter todayAdapter;
    private SwipeListView todayList;

    private RelativeLayout emptyRoot;

    private View todayTitle;

    private RelativeLayout emptyTaskRoot;
    private LocationContent fixedLocation = null;
    private LocationContent deviceLocation = null;
    /**
     * Set by the check-in dialog's onPhotoTaken callback. pendingCheckinId holds the photo's image
     * path and is later passed to createTempUploadImage when the request-code-8 result arrives.
     */
    private String pendingCheckinId;
    private CheckinItemContent pendingCheckin;
    // Preference key holding the date the check-in reminder was last shown
    private static String checkDialogKey = "is_today_show_check_dialog";
    private CheckinDialog checkinDialog;
    private ImageView headerIcon;
    private TextView todayTime;
    private RelativeLayout rightButton;
    private ImageView rightIcon;
    private RelativeLayout timeDivider;
    private String cachedText;
    private CheckinTask checkinTask = null;
    private RecommendPicsTask recommendPicsTask;
    /**
     * Assigned only after a successful recommend-pics response. setEditMode compares it with
     * today, so after a failed fetch a later call retries.
     */
    private DateTime lastRecommendDate;
    private RelativeLayout settingButton;
    private TextView networkStateText;
    private RelativeLayout headerRoot;
    private String androidRecommendUrl;
    private SmartCoverActivity coverActivity;
	private SmartCoverNewButton newButton;
	/**
	 * Epoch millis of the last refresh issued by reconnectIfIdle. It starts at 0, so the first
	 * call passes the 30-second gate.
	 */
	private Long lastCheckTime=0l;
    private CircleAvatar avatar;
    private TextView nameText;
    private CustomApplicationFormView jobTreeView;
    private ImageView historyIcon;
    /**
     * Static, so the last successful count is shared by all instances and outlives a recreated
     * fragment; getWorkingCount reads it.
     */
    private static WorkingCountContent cachedWorkingCount=null;
    /**
     * Null means no count request is in flight. onPostExecute clears it, which lets the next
     * onResume start a new one.
     */
    private WorkingCountTask workingCountTask=null;
    
    /**
     * Passed to FeedAdapter; a click on a job row is routed to showJobTree.
     */
    private JobItemCallback jobItemCallback=new JobItemCallback() {
		@Override
		public void onJobItemClicked(JobItemContent item) {
			showJobTree(item);
		}
	};
    
    /**
     * The second activity argument is dropped. Only hostActivity, index and adapter reach the base
     * class.
     */
    @Override
    public void bindData(GroupsBaseActivity hostActivity, Object obj,
    		int index,TabFragmentAdapter adapter) {
    	super.bindFragment(hostActivity, index,adapter);
    	
    }

    public void setActivity(GroupsBaseActivity hostActivity) {
    	this.hostActivity = hostActivity;
    }
    
    @Override
    public void setEditMode(boolean b) {
    	// The braceless outer if guards only the inner if. The recommend fetch starts only when
    	// there was no successful fetch today and no task is running, but reconnectIfIdle and
    	// clearAll run on every call.
    	if (lastRecommendDate == null
				|| !lastRecommendDate.isSameDayAs(DateTime.today(TimeZone
						.getDefault())))
		if(recommendPicsTask==null){
			
			recommendPicsTask = new RecommendPicsTask();
			// Runs on BaseRequest.executor instead of AsyncTask's default executor.
			recommendPicsTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
		}
		
    	reconnectIfIdle();
        NotificationHelper.getInstance().clearAll();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    	// While a job form overlay exists, every result goes to it, and the fragment's own
    	// handling, including super, is skipped.
    	if (jobTreeView != null){
    		jobTreeView.handleActivityResult(requestCode, resultCode, data);
    	}
    	else{
	    	super.onActivityResult(requestCode, resultCode, data);
	    	
	        // With request code 8 and RESULT_OK, an upload image is created from pendingCheckinId.
	        // Only a non-null, non-empty path dismisses checkinDialog and starts the photo
	        // check-in, so checkinDialog must already be set, as CheckinTask does.
	        if (requestCode == 8) {
	            
	            if (resultCode == Activity.RESULT_OK) {
	
	                String imagePath = CommonUtils.createTempUploadImage(pendingCheckinId);
	
	                if (imagePath!=null&&!imagePath.equals("")){
	                    checkinDialog.dismiss();
	                    // Replaces any item stored by onPhotoTaken with a freshly built one before
	                    // it is handed to the navigator.
	                    buildCheckinItem();
	                    
	                    ActivityNavigator.startCheckInWithPhoto(hostActivity, imagePath, null,
	                            pendingCheckin);
	                    
	                }
	            	
	            }
	            
	        } else if (requestCode==77){
	        	
	        	if (resultCode == Activity.RESULT_OK) {
	        		// For RESULT_OK, data must be non-null and carry the submitted item under this
	        		// extra key.
	        		CheckinItemContent checkinItem=(CheckinListContent.CheckinItemContent) data.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
	        		
	        		checkinDialog=null;
	        		
	        		// The new dialog is shown for the returned item but not stored in
	        		// checkinDialog. Its onPhotoTaken does nothing, and a successful finish
	        		// refreshes the list.
	        		new CheckinDialog(hostActivity, new CheckinCallback() {

	                    @Override
	                    public void onPhotoTaken(String imagePath, CheckinItemContent checkinItem, LocationContent fixedLocation, LocationContent deviceLocation) {

	                    }

	                    @Override
	                    public void onCheckinFinished(boolean success) {
	                    	if (success){
	                    		todayAdapter.notifyDataSetChanged();
	                    	}
	                    	
	                    }
	                    

	                }, checkinItem).show();

	        	}
	        	
	        }	    	
    	}
       
    }
    public FeedAdapter getTodayAdapter() {
        return todayAdapter;
    }

    /**
     * Fills pendingCheckin from the current user, the company, the local time and the device.
     * Is_force is "0" when a fixed location was received and "1" otherwise. Coordinates and the
     * address are copied from deviceLocation only in the first case, so deviceLocation must also
     * be set then.
     */
    private void buildCheckinItem(){
        pendingCheckin = new CheckinItemContent();
        pendingCheckin.setType("1");

        pendingCheckin.setUpload_type("on");
        pendingCheckin.setUser_id(this.hostActivity.currentUser.getId());
        pendingCheckin.setCompany_id(this.hostActivity.currentUser.getCom_info().getId());
        // A date4j pattern, in which hh is the 24-hour field.
        pendingCheckin.setTime(DateTime.now(TimeZone.getDefault())
                .format("YYYY-MM-DD hh:mm:ss"));
        pendingCheckin.setDevice_name(CommonUtils.getDeviceModel());
        pendingCheckin.setDevice_no(CommonUtils.getDeviceId2());

        if (fixedLocation != null) {
        	pendingCheckin.setIs_force("0");
        } else {
        	pendingCheckin.setIs_force("1");
        }

        if (fixedLocation != null) {
            pendingCheckin.setLng("" + deviceLocation.getLongitude());
            pendingCheckin.setLat("" + deviceLocation.getLatitude());
            pendingCheckin.setLocation(deviceLocation.getAddress());
        }
    }
    public void refreshHeader() {
    	// The whole update, including the network label, is skipped unless the user, the company
    	// info and the company name are all non-null.
    	if(this.hostActivity.currentUser!=null&&this.hostActivity.currentUser.getCom_info()!=null&&this.hostActivity.currentUser.getCom_info().getCompany_name()!=null){
    		
    		
    		String name=this.hostActivity.currentUser.getCom_info().getCompany_name();
    		ImageLoader.getInstance().displayImage(this.hostActivity.currentUser.getAvatar(), this.avatar, DefaultBitmaps.getGroupDefaultHead(), this.hostActivity.resourceHolder );
    		nameText.setText(name);
    		ChatDataManager.getInstance();
    		String socketState=ChatDataManager.socketConnectState;
    		// Chooses the label from the static socket state. Either failure state gives the first
    		// label, the start state while a sync runs gives the second, and any other state
    		// clears the text. socketConnectState must be non-null for equals.
    		if(socketState.equals("SOCKET_CONNECT_FIAL")||socketState.equals("SOCKET_CONNECT_NONE_FAIL")){
    			
    			networkStateText.setText("(未连接)");
    		}else if(socketState.equals("SOCKET_CONNECT_START")&&ChatDataManager.getInstance().isSyncing()) {
    			networkStateText.setText("(连接中...)");
    		}else{
    			networkStateText.setText("");
    			
    		}
            
    	
    	}
    }
    public void refreshNewButton(){
    	newButton.close();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        
    	this.inflater = inflater;

        View todayView = this.inflater.inflate(
                R.layout.fragment_smart_cover_today, container, false);

        todayTitle = todayView.findViewById(R.id.today_title);
        
        todayRoot = (RelativeLayout) todayView;
        todayRoot.setBackgroundColor(Color.WHITE);

        todayTime = (TextView) todayView.findViewById(R.id.today_time);

        
        
        todayList = (SwipeListView) todayView.findViewById(R.id.today_list);

       

        setupSearchButton(todayView);

        emptyRoot = (RelativeLayout) todayView.findViewById(R.id.today_empty_root);
        timeDivider = (RelativeLayout) todayView.findViewById(R.id.today_time_divider);
        
        ImageView todayImg = (ImageView) todayView.findViewById(R.id.title_line_img);
        todayImg.setVisibility(View.GONE);
        
        emptyTaskRoot = (RelativeLayout) todayView
                .findViewById(R.id.today_empty_task);
        emptyTaskRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ActivityNavigator.startTask(hostActivity,2);

            }
        });
        View footView = inflater.inflate(
                R.layout.foot_smart_cover_task, null);
		LinearLayout foot_root=(LinearLayout) footView.findViewById(R.id.foot_root);
        // The footer is added before setAdapter, as ListView requires on platform versions before
        // API 19.
        todayList.addFooterView(footView);
        
        todayAdapter = new FeedAdapter(hostActivity, todayList,jobItemCallback);
        
        // Switches the list, the empty view and the time divider together. A count of 0 hides the
        // list and the divider and shows emptyRoot.
        todayAdapter.setItemCountListener(new ItemCountListener() {
			
			@Override
			public void onItemCountChanged(int count) {
				
				if (count > 0){
					
					todayList.setVisibility(View.VISIBLE);
					emptyRoot.setVisibility(View.GONE);
					timeDivider.setVisibility(View.VISIBLE);
				}else{
					
					todayList.setVisibility(View.GONE);
					emptyRoot.setVisibility(View.VISIBLE);
					timeDivider.setVisibility(View.GONE);
				}
				
			}
		});
        todayAdapter.notifyDataSetChanged();

        // The same adapter acts as the swipe listener, so swipe events reach the adapter that
        // holds the row data.
        todayList.setSwipeListViewListener(todayAdapter);

        todayList.setAdapter(todayAdapter);

        todayList.setSwipeMode(1);

        todayList.setSwipeActionLeft(0);

        todayList.setSwipeActionRight(3);

        // The left offset is derived from the screen width minus 80dp.
        todayList.setOffsetLeft(CommonUtils.getScreenWidthMinusDp(
                getActivity().getApplicationContext(), 80));

        todayList.setOffsetRight(0f);

        todayList.setAnimationTime(0);
        
        
        rightButton = (RelativeLayout) todayView.findViewById(R.id.right_btn);
        rightIcon = (ImageView) todayView.findViewById(R.id.right_icon);
        rightIcon.setImageResource(R.drawable.btn_history_n_beta);
        
        // Opens the history feed with an empty string argument.
        rightButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startHistoryFeed(hostActivity,"");
				
			}
		});
        newButton = (SmartCoverNewButton)todayView.findViewById(R.id.smart_cover_new_button);
        setupNewButton();

        settingButton = (RelativeLayout) todayView.findViewById(R.id.click_to_setting_btn);
        // Acts only when the socket is in a failure state. Requires hostActivity to be a
        // SmartCoverActivity.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ChatDataManager.getInstance();
            	String socketState=ChatDataManager.socketConnectState;
        		if(socketState.equals("SOCKET_CONNECT_FIAL")||socketState.equals("SOCKET_CONNECT_NONE_FAIL")){
        			ChatDataManager.getInstance().startGlobalNotify(false);
        			((SmartCoverActivity)hostActivity).suspendConnection(true);
        		}
            }
        });
    
        networkStateText = (TextView) todayView.findViewById(R.id.network_state_text);
        avatar=(CircleAvatar) todayView.findViewById(R.id.avatar);
        RelativeLayout setting_root=(RelativeLayout) todayView.findViewById(R.id.setting_root);
        // Tapping the settings area opens the home-more screen.
        setting_root.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startHomeMore(hostActivity);
				
				
			}
		});
        nameText=(TextView) todayView.findViewById(R.id.name);
        

        return todayView;

    }

    // Requests today's check-in records at most once per day when attendance is enabled
    private void loadCheckinRecords() {

        String today = DateTime.now(TimeZone.getDefault())
                .format("YYYY-MM-DD");

        // The stored date is written only after a check-in dialog is actually shown. Until that
        // happens, every resume on the same day passes this check again.
        if (ChatDataManager.getInstance().isAppAvailable("考勤")&&(
                AppSettings.getUserScopedString(checkDialogKey)
                .equals("") || !AppSettings.getUserScopedString(checkDialogKey).equals(today))) {

            // The null check prevents overlapping lookups. This task uses execute(), unlike the
            // recommend task's executeOnExecutor.
            if (checkinTask == null) {
                checkinTask = new CheckinTask(today);
                checkinTask.execute();
            }

        }
    }

    private boolean isWithinCheckinTime() {

        // Passes the local time as 24-hour hh:mm:ss to isAfterOffDuty and returns its answer
        // unchanged.
        String now = DateTime.now(TimeZone.getDefault())
                .format("hh:mm:ss");

        return ChatDataManager.getInstance().isAfterOffDuty(now);
    }
    private void setupSearchButton(View todayView) {
        View searchButton = todayView.findViewById(R.id.search_button);
        // The cast requires hostActivity to be a SmartCoverActivity. The title height is passed so
        // the tab switch animation can offset by it.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SmartCoverActivity) hostActivity).animateTabSwitch(
                        todayTitle.getHeight(), todayRoot, searchButton, true);
            }
        });
    }
	/**
	 * Open and close resize todayRoot. Open gives screen height minus status bar; close subtracts
	 * another 50dp. For example, with helpers returning 1920 and 72 and 50dp at 150px, open gives
	 * 1848 and close gives 1698.
	 */
	private void setupNewButton() {
    	newButton.setLayoutInflater(hostActivity);
    	newButton.initPagerAdapter();
    	newButton.setListener(new ButtonListener() {
			
			@Override
			public void onOpen() {

				int height = CommonUtils.getScreenHeightMinusDp((Context) hostActivity, 0)
						- CommonUtils.getStatusBarHeight(hostActivity);
				
				setViewHeight(todayRoot, height);
			}
			
			@Override
			public void onClose() {
				int height = CommonUtils.getScreenHeightMinusDp((Context) hostActivity, 0)
						- CommonUtils.getStatusBarHeight(hostActivity)
						- CommonUtils.dpToPx(50.0F);
				setViewHeight(todayRoot, height);
				
			}

			// Dispatches on the config's type string. "3" starts Excel creation, "6" starts a
			// custom flow, and "1" opens a web app, with a URL built from the module when it is
			// non-empty and the config's jump URL otherwise. Any other type goes to
			// handleQuickAction with the config name. getType must be non-null.
			@Override
			public void onIconClick(ApplicationConfigItem config) {
				String instruction=config.getName();
				
				if(config.getType().equals("3")){
                    ActivityNavigator.startCreateExcel((Activity) hostActivity, config.getApp_id(), (ExcelAppModuleContent) null,true);
                }else if(config.getType().equals("6")){
                    ActivityNavigator.startCreateCustomFlow((Activity) hostActivity,config.getApp_id(), (ExcelAppModuleContent) null);
                }else if(config.getType().equals("1")){
                	if (!TextUtils.isEmpty(config.getModule())) {
                        String url = "https://web.app.example/mobile/hybrid/"+ config.getModule() + "/create";
                        ActivityNavigator.startWebApp(hostActivity, url, config.getName());
					}else{
						ActivityNavigator.startWebApp(hostActivity, config.getAppJumpUrl(), instruction);
					}
                }else{
                	
                	
    				SmartCoverActivity.handleQuickAction(hostActivity, instruction);
				}				
			}
		});
	}
	/**
	 * Mutates the view's existing LayoutParams and sets them back, which makes the view lay out
	 * again with the new height.
	 */
	private void setViewHeight(View view, int height) {

        LayoutParams layoutParams = view.getLayoutParams();

        layoutParams.height = height;

        view.setLayoutParams(layoutParams);

    }
	public boolean isListAtTop() {
		
		// True when the list has no children, or when position 0 is the first visible one and its
		// top edge is at 0. getChildAt(0) is only reached when a child exists.
		return (todayList.getChildCount()==0)||(todayList.getFirstVisiblePosition() == 0 && todayList
				.getChildAt(0).getTop() == 0);
	}
    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume: the header if a user exists, an adapter refresh, the date label,
        // the throttled work-record refresh, the working count fetch if none is running, and the
        // check-in lookup.
        if (this.hostActivity.currentUser!=null)refreshHeader();
        
        if (todayAdapter!=null)todayAdapter.notifyDataSetChanged();

       

        todayTime.setText(CommonUtils.getTodayWithWeekday());
       
        reconnectIfIdle();

        if (workingCountTask == null) {
            workingCountTask = new WorkingCountTask();
            workingCountTask.execute();
        }
        
        
        loadCheckinRecords();        
    }

    /**
     * Returns null until a successful count has loaded, and also when the cached response has no
     * data.
     */
    public static WorkingCountContent.IndexWorkingCountContent getWorkingCount() {
        return cachedWorkingCount != null && cachedWorkingCount.getData()!=null?
                cachedWorkingCount.getData():null;
    }

    // Refreshes at most every 30 seconds, and only while no sync is running
    private void reconnectIfIdle(){
        // Example: the first call at time t passes because lastCheckTime is 0. A call at t+20000
        // is skipped, and one at t+31000 passes. While a sync runs, lastCheckTime is not advanced,
        // so the next call tries again at once.
        Long time = System.currentTimeMillis();
        if (time - lastCheckTime>30000L){
            if (!ChatDataManager.getInstance().isSyncing()){
            	lastCheckTime = time;
                ChatDataManager.getInstance().refreshWorkRecordCount();
            }
        }
    }
    /**
     * A raw AsyncTask. The response is kept in a field and read back in onPostExecute on the main
     * thread, while doInBackground returns null.
     */
    private class WorkingCountTask extends AsyncTask{

        private WorkingCountContent companyLoadResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }

        @Override
        protected Object doInBackground(Object... params) {

            companyLoadResult = ServerApi.getTeamWorkingCount();

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {


            // Cleared before the success check, so a failed response still allows a retry on the
            // next resume. The cache keeps the previous good value.
            workingCountTask = null;

            if (CommonUtils.checkResponseSuccess(companyLoadResult, hostActivity, false)) {

                cachedWorkingCount = companyLoadResult;
            }

        }

    }
    /**
     * Stores only the Android picture URL and today's date. Both are set only when the response
     * succeeds and carries non-null data and a non-null Android entry.
     */
    public class RecommendPicsTask extends AsyncTask<Void, Void, Void> {

        private RecommendPicsContent recommendPicsResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            recommendPicsResult = ServerApi.getRecommendPics();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            recommendPicsTask = null;

            if (CommonUtils.checkResponseSuccess(recommendPicsResult, hostActivity, false)
                    && recommendPicsResult.getData() != null
                    && recommendPicsResult.getData().getAndroid()!=null) {

                androidRecommendUrl = recommendPicsResult.getData().getAndroid();

                lastRecommendDate = DateTime.today(TimeZone.getDefault());

            }
            
        }
    }
    
    /**
     * Fetches the duty records for the date it is given. In onPostExecute it may open the check-in
     * reminder dialog and record that date in the user-scoped preference.
     */
    private class CheckinTask extends
            AsyncTask {

        private String checkinDate;
        private CheckinListContent checkinListResult;

        public CheckinTask(String checkinDate) {
            this.checkinDate = checkinDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {

            checkinListResult = ServerApi.getTodayDutyInfo(checkinDate);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Cleared first so loadCheckinRecords can start a new lookup, whatever the outcome.
            checkinTask = null;

            if (CommonUtils.checkResponseSuccess(checkinListResult, hostActivity, false)
                    && ChatDataManager.getInstance().isAppAvailable("考勤")) {

                // The dialog opens only when the response succeeds, the app is still available,
                // the record list is null or empty, isWithinCheckinTime is true, and the adapter
                // reports a pending check-in.
                if ((checkinListResult.getData() == null || checkinListResult.getData().isEmpty())
                        && isWithinCheckinTime()) {                	
                	
                	if(todayAdapter.isCheckInPending()) {
                		checkinDialog = new CheckinDialog(hostActivity, new CheckinCallback() {
                			
                			@Override
                			public void onPhotoTaken(String imagePath, CheckinItemContent checkinItem, LocationContent fixedLocation, LocationContent deviceLocation) {
                				// Saves what the request-code-8 branch of onActivityResult and
                				// buildCheckinItem read later.
                				pendingCheckinId = imagePath;
                				pendingCheckin = checkinItem;
                				TodayFragment.this.fixedLocation = fixedLocation;
                				TodayFragment.this.deviceLocation = deviceLocation;
                			}
                			
                			@Override
                			public void onCheckinFinished(boolean success) {
                				if (success){
                					todayAdapter.notifyDataSetChanged();
                				}
                				
                			}
                		}, null);
                		// If show throws, the exception is printed and the date is not saved, so
                		// the next resume retries the lookup.
                		try {
                			checkinDialog.show();
                			
                			AppSettings.putUserScopedString(checkDialogKey,
                					checkinDate);
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}   
                }
            }
        }
    }
    public void reloadList(){
    	
		
    	// Delegates to the adapter's bindWorkBoard; the adapter must already exist, which
    	// onCreateView ensures.
    	todayAdapter.bindWorkBoard();
    }

	/**
	 * Statuses 9, 6 and 5 refresh the list. Status 0 with a HashMap replaces the offline task id
	 * with the online one in the adapter. Any other status, or a status 0 payload of another type,
	 * is ignored.
	 */
	public void onTaskEvent(int status,Object obj){
		if (status == 9) {
			this.todayAdapter.notifyDataSetChanged();
		} else if (status == 0) {
			if (obj instanceof java.util.HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String,String> ids=(java.util.HashMap<String,String>) obj;
				String offlineSessionId=ids.get("offlineTaskId");
				String onlineSessionId=ids.get("onlineTaskId");
				
				if (this.todayAdapter!=null)todayAdapter.replaceJobId(offlineSessionId,onlineSessionId);
				
			}
			
		}else if (status == 6) {
			this.todayAdapter.notifyDataSetChanged();
		}else if (status == 5){

			this.todayAdapter.notifyDataSetChanged();
		}

		
	}
	public void showJobTree(JobItemContent jobItem) {
		// Only one overlay at a time: a click while jobTreeView is set does nothing. The cast
		// requires hostActivity to be a SmartCoverActivity.
		if (jobTreeView == null){
			// The cast requires hostActivity to be a SmartCoverActivity.
			jobTreeView = new CustomApplicationFormView(hostActivity,((SmartCoverActivity)hostActivity).getCoverLayout(), jobItem.getJobDoneTemplateId(),jobItem,this);
			jobTreeView.show(true);
		}
		
	}
	/**
	 * Asks the overlay to hide and reports whether one existed. jobTreeView itself is cleared only
	 * when onHide is called with false.
	 */
	public boolean dismissJobTreeIfShown(){
		boolean hasShown;
		if (jobTreeView != null){
			jobTreeView.hide(true);
			hasShown  = true;
		}else{
			hasShown = false;
		}
		return hasShown;
	}
	public boolean isJobTreeShowing(){
		return jobTreeView != null;
	}
	@Override
	public void onShow(boolean success) {
		
	}
	@Override
	public void onSubmit(String content,Object cacheData) {
		// cacheData must be a JobItemContent, as passed to the overlay in showJobTree; any other
		// type throws ClassCastException.
		JobItemContent jobItem=(JobItemContent) cacheData;
		todayAdapter.completeJobWithNote(jobItem,content);
		
	}
	@Override
	public void onHide(boolean success) {
		// Only a false result drops the overlay reference and refreshes the list, which lets
		// showJobTree open a new overlay.
		if (!success){
			jobTreeView=null;
			todayAdapter.notifyDataSetChanged();
			
		}
		
	}
	/**
	 * Returns the adapter's time-count view; todayAdapter must already be created by onCreateView.
	 */
	public TextView getAdapterTimeView(){
		return todayAdapter.getTimeCountView();
	}
	

    /**
     * Implemented by the jobItemCallback field; FeedAdapter receives it and reports job row clicks
     * through it.
     */
    public interface JobItemCallback {
		void onJobItemClicked(JobItemContent item);
	}

}
