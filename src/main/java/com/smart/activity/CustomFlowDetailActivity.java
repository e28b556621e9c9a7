/*
 * Shows one flow record, picked by the app id and record id in the launching intent. If the app is
 * no longer configured, it shows a toast and finishes. Otherwise it builds the views, creates a
 * VoiceRecordHelper, picks a detail fragment by the app's flow type, and requests the record by
 * id. The loaded record goes to the fragment and, while the comment panel is open, to the panel
 * too. The bottom bar's count comes from the record's comment list. Chat events that match this
 * record are passed to the open panel or added to that list. Several paths read excelContent,
 * which stays null until the first successful load.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.CustomFlowDetailFragment;
import com.smart.activity.fragment.ReadConfirmFragment;
import com.smart.activity.fragment.ReportFragment;
import com.smart.activity.fragment.ScrollableAppraiseFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskChatDialog;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelDetailContent;
import com.smart.content.GroupChatContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.DropDownMenu;
import com.smart.custom.LoadingView;
import com.smart.request.PathRequest;
import com.smart.request.RequestCallback;

import java.util.ArrayList;

public class CustomFlowDetailActivity extends GroupsBaseActivity {
	public static final String ACTION_NOTIFY_CUSTOM_FLOW_DETAIL = "action.notify.ai.customflowdetail";

	//主view
	private RelativeLayout topRoot;
	private RelativeLayout contentRoot;
	private LinearLayout fragmentRoot;
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleText, feedNumText;
	private RelativeLayout bottomBar, contentWrapper;
	private LoadingView loadingView;

	private String appId = "";
	/**
	 * Record id from the intent. onCustomEvent compares it with the id extracted from each
	 * incoming message's identify key.
	 */
	private String excelId = "";
	/**
	 * Loaded record. It stays null until loadDetail succeeds and is replaced whole when an edit
	 * screen returns result code 63.
	 */
	private ExcelAppModuleContent excelContent = null;
    private ScrollableAppraiseFragment detailFragment;
    /**
     * Comment panel. It is non-null only while shown, because onPanelHidden(false) clears it.
     * While set, it receives activity results, matching chat events and the back key.
     */
    private TaskChatDialog commentPopup;
    ApplicationConfigContent.ApplicationConfigItem appConfig;
    /**
     * When true, the comment panel opens by itself after a successful load. The flag is then
     * cleared, so this happens at most once.
     */
    private boolean openFeedOnLoad;

    private ArrayList<ShenpiCustomItemContent> comments = new ArrayList<ShenpiCustomItemContent>();

    public VoiceRecordHelper presenter;

    private boolean pendingRefresh = false;
    private boolean pendingSave = false;


    @Override
    public void onUserChanged(boolean fromServer) {
        presenter.loadUserProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any voice playback when the activity leaves the foreground.
        presenter.cancelPlayback();
    }

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_flow_detail);
		appId = getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		excelId = getIntent().getStringExtra("INTENT_EXCEL_ID");
        openFeedOnLoad = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY" ,false);
		// A null config means this app id is no longer configured. The activity then finishes
		// before any view, helper or fragment is created.
		appConfig = AppSettings.getIflowAppById(appId);

		if (appConfig == null) {
			CommonUtils.showToast("此应用已被移除",10);
			finish();
		} else {
			// initViews must run before loadDetail, because the request callbacks write to
			// loadingView, contentWrapper and titleRightButton.
			initViews();
            presenter = new VoiceRecordHelper(this);
            // Unlike the edit screen, no saved state and no root view are passed to the helper
            // here.
            presenter.bindViews((Bundle) null, (View) null);
            initFragment();
            loadDetail();
		}

	}

	private void initViews() {

        fragmentRoot = (LinearLayout)findViewById(R.id.frgment_root);

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        // Stays hidden until a loaded record belongs to the current user and has status "2".
        titleRightButton.setVisibility(View.GONE);

        titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText.setText(appConfig.getName());

        feedNumText = ((TextView)findViewById(R.id.excel_detail_bottom_feed_num));
        bottomBar = (RelativeLayout)findViewById(R.id.excel_detail_bottom);
        // Tapping the bottom bar opens the comment panel. Before the record has loaded this does
        // nothing, since showCommentPopup needs excelContent.
        bottomBar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                showCommentPopup();
            }
        });

        topRoot = (RelativeLayout)findViewById(R.id.top_root);
        contentRoot = (RelativeLayout) findViewById(R.id.excel_detail_content);
        loadingView = (LoadingView)findViewById(R.id.wait_loading);
        contentWrapper = (RelativeLayout) findViewById(R.id.excel_content_root);

	}

	/**
	 * Requests the record by excelId. onStart swaps the content for the loading view. onComplete
	 * either fills the screen from the response or finishes the activity when checkResponseSuccess
	 * fails.
	 */
	private void loadDetail(){
		PathRequest request =new PathRequest(excelId);
		request.setListener(new RequestCallback(){

			@Override
			public void onComplete(BaseContent content) {

				if(CommonUtils.checkResponseSuccess(content, CustomFlowDetailActivity.this,false)){
					loadingView.setVisibility(View.GONE);
					contentWrapper.setVisibility(View.VISIBLE);
					ExcelDetailContent myContent = (ExcelDetailContent) content;
					excelContent = myContent.getData();
                    detailFragment.setData(excelContent);
                    // An open panel gets the fresh record. With no panel, the one-shot
                    // openFeedOnLoad flag may open it now.
                    if (commentPopup != null) {
                        commentPopup.updateContent(excelContent);
                    } else if (openFeedOnLoad) {
                        openFeedOnLoad = false;
                        showCommentPopup();
                    }
					// An owner whose record has status "2" gets the resubmit menu button. This
					// path only reveals the button; onActivityResult is what hides it again.
					if (excelContent.getUser_id().equals(currentUser.getId()) && excelContent.getStatus().equals("2")){
						titleRightButton.setVisibility(View.VISIBLE);
					}

                    updateCommentCount();

				} else {
					finish();
				}
			}

			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
				contentWrapper.setVisibility(View.GONE);

			}
		});
		request.execute2();
	}

	/**
	 * Builds a drop-down with the resubmit item, anchored on the title right button. Choosing it
	 * starts the create-flow screen with appId and the current record.
	 */
	private void showMoreMenu() {
		ArrayList<String> items = new ArrayList<String>(); 
	
			items.add("重新提交");
				
		if(!items.isEmpty()){
			DropDownMenu menu = new DropDownMenu(this, items, new DropDownMenu.OnItemSelectedListener(){
				
				@Override
				public void onItemSelected(Object item) {
					if(((String)item).equals("重新提交")){
						ActivityNavigator.startCreateCustomFlow(CustomFlowDetailActivity.this, appId, excelContent);
					}
				}           
			});
			menu.show(titleRightButton);
		}
	}
	
	/**
	 * Shows a confirm dialog titled with a delete question. Neither button's handler runs any
	 * code.
	 */
	public void restoreConnection(){
		DialogUtils2.createTitledDialog(this,"确定删除?")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which){
                    
                }
            })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which){
                    
                }
            }).create().show();

	}
	
	/**
	 * Chooses the fragment from the app's flow type: FLOW_APP_TYPE_SHOUWEN gives
	 * ReadConfirmFragment, FLOW_APP_TYPE_BAOGAO gives ReportFragment, and any other type gives
	 * CustomFlowDetailFragment. It is bound without data; the record arrives later through setData
	 * in loadDetail.
	 */
	private void initFragment(){
        if (appConfig.getiFlowType().equals("FLOW_APP_TYPE_SHOUWEN")) {
            detailFragment = new ReadConfirmFragment();
        } else if (appConfig.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO")) {
            detailFragment = new ReportFragment();
        } else {
            detailFragment = new CustomFlowDetailFragment();
        }

        detailFragment.bindData(this, null, 0);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        fragmentTransaction.replace(R.id.frgment_root, detailFragment);
        // commitAllowingStateLoss lets the commit proceed even after state has been saved, at the
        // cost of it not being restored.
        fragmentTransaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Result 63 carries an edited record. Result 67 closes this screen. Any other result goes
		// to the comment panel if one is open and is otherwise ignored.
		if(resultCode == 63){
            // Kept aside because the returned record's comment list is overwritten with these, so
            // comments already loaded here survive the edit.
            ArrayList<CustomerCommentsItemContent> comments = excelContent.getComments();
			excelContent =(ExcelAppModuleContent)data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
            excelContent.setComments(comments);
            detailFragment.setData(excelContent);

            // Passes 63 on to the launcher; CustomFlowListActivity responds to 63 by calling
            // onHidden on each page.
            setResult(63);

			// Recomputes the resubmit button from the new record and hides it when ownership or
			// status no longer qualify.
			if (excelContent.getUser_id().equals(currentUser.getId()) && excelContent.getStatus().equals("2")){
				titleRightButton.setVisibility(View.VISIBLE);
			} else {
				titleRightButton.setVisibility(View.GONE);
			}
		} else if (resultCode == 67) {
			// Reports 63 rather than 67 so the launching list reacts the same way it does to an
			// edit.
			setResult(63);
			finish();
        } else if (commentPopup != null) {

            commentPopup.onActivityResult(requestCode, resultCode, data);
        }
	}

    @Override
    public boolean onCustomEvent(Object data){

        if (data instanceof GroupChatContent) {
            GroupChatContent msgContent = (GroupChatContent)data;
            if (msgContent != null
                    && excelId.equals(CommonUtils.extractIdFromKey(msgContent.getParams().getIdentify_id()))
                    && msgContent.getType().equals( appConfig.getIflowAppNoticeType())
                    && ( msgContent.getParams().getMsg_type().equals(appConfig.getIflowAppCommentType())
                    ||msgContent.getParams().getMsg_type().equals("pic")
                    ||msgContent.getParams().getMsg_type().equals("voice")
            )) {

                // Only this clone is changed below, never the event object passed in.
                GroupChatContent content = (GroupChatContent) msgContent.deepClone();

                if (commentPopup != null) {

                    // With the panel open, the panel decides, and its answer is returned as
                    // whether the event was handled.
                    return commentPopup.matchesIdentity(content);

                } else if (excelContent != null) {
                    // With no panel, the message becomes a comment on the loaded record. The list
                    // is created on first use, so both the count and a later panel see it.
                    ArrayList<CustomerCommentsItemContent> comments = excelContent.getComments();
                    if (comments == null) {
                        comments = new ArrayList<CustomerCommentsItemContent>();
                        excelContent.setComments(comments);
                    }

                    // A non-empty msg_data replaces the message content before conversion; an
                    // empty one leaves the content unchanged.
                    if (!content.getParams().getMsg_data().equals("")) {
                        content.setContent(content.getParams().getMsg_data());
                    }

                    comments.add(TaskChatDialog.toComment(content));

                    updateCommentCount();
                }
            }
        }

        // Events that don't match, and those stored in the list, both return false.
        return false;
    }

    /**
     * Shows the size of the record's comment list, or 0 when the list is null. Two comments
     * appended through onCustomEvent onto a loaded list of 3 show "5".
     */
    private void updateCommentCount() {

        int count = (excelContent.getComments() != null ? excelContent.getComments().size() : 0);

        feedNumText.setText(count+"");

    }

    private void showCommentPopup() {

        // Creates a panel only when none is open and the record has loaded, so repeated taps never
        // stack panels.
        if (commentPopup == null && excelContent != null) {

            commentPopup = new TaskChatDialog(CustomFlowDetailActivity.this,topRoot,excelContent, new TaskChatDialog.PanelListener() {
                @Override
                public void onPanelShown(boolean shown) {

                    // While the panel shows, the content behind it shrinks to 95% over 300 ms.
                    if(shown) {

                    ViewPropertyAnimator.animate(contentRoot).setDuration(300L).scaleX(0.95f).scaleY(0.95f);


                    }
                }

                @Override
                public void onPanelHidden(boolean shown) {

                    // Clearing the reference lets the next tap build a new panel and returns the
                    // back key to the activity. The count is re-read from the record's list here
                    // as well.
                    if(!shown) {
                        commentPopup = null;
                        updateCommentCount();
                    } else {

                        // Restores the content to full scale, undoing the 95% shrink.
                        ViewPropertyAnimator.animate(contentRoot).setDuration(300L).scaleX(1f).scaleY(1f);


                    }
                }
            });

            commentPopup.show2(true);


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        // Back closes an open panel instead of leaving; returning true marks the key as consumed.
        if (commentPopup != null && keyCode == KeyEvent.KEYCODE_BACK) {

            commentPopup.hide(true);

        } else {

            result = super.onKeyDown(keyCode, event);


        }
        return result;
    }

}
