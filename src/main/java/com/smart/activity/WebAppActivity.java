/*
 * Hosts a web page inside a CustomTencentWebView and bridges it to native screens, pickers,
 * uploads and the comment panel. onCreate reads the intent extras, and restoreConnection binds the
 * title bar, installs the web view clients and the NativeInterface bridge, then loads url with
 * session headers. Page script calls NativeInterface, mostly through hybridCallMobileWithData,
 * which parses JSON into fields such as mobileContent, customItem and commentList and posts UI
 * work to handler. Native pickers answer in onActivityResult, which writes into customItem and
 * sends it back through sendResultToJs to NativeMobileModule.getPhoneDataCallBack. The same
 * handler also animates the load progress bar and fires the upload and progress-HUD timeout.
 */
package com.smart.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.ai.wxapi.WXEntryActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.EmailSender;
import com.smart.base.FileIntentHelper;
import com.smart.base.TaskChatDialog;
import com.smart.base.UserSession;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.VoiceRecordListener;
import com.smart.base.WeChatShare;
import com.smart.content.CheckinListContent;
import com.smart.content.CommonCommentListContent;
import com.smart.content.CustomerCommentsItemContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.content.FlowCommentListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JSCompanySyncContent;
import com.smart.content.OpenNewViewContent;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.WebGotoClinetContent;
import com.smart.content.WebViewActionSheetContent;
import com.smart.content.WebViewMobileContent;
import com.smart.custom.CustomTencentWebView;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.DropDownMenu;
import com.smart.custom.FilterDialog;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.ShareDialog;
import com.smart.custom.VoiceRecordDialog;
import com.smart.net.HttpClientUtil;
import com.smart.net.ServerApi;
import com.smart.request.FileUploader;
import com.smart.service.ChatDataManager;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works as TaskChatDialog.PanelListener to shrink and restore the page around the comment panel.
 * Of the voice callbacks below, only onPlayStop does any work: it tells the page that playback
 * ended.
 */
public class WebAppActivity extends GroupsBaseActivity implements TaskChatDialog.PanelListener, VoiceRecordListener {
	/**
	 * Intent URL of the first page. shouldOverrideUrlLoading uses its host to decide which links
	 * stay inside, and it is compared with AppConstants.CUSTOM_PAGE_URL to switch on the bottom
	 * view, the fixed title, the keyboard resize and the close icon.
	 */
	private String url; 
	private String title;
	/**
	 * Page kind from the intent. "7" and "hybrid" hide the right button in restoreConnection, and
	 * null turns it into a close button. The value is passed on when the list-mode create button,
	 * showActionSheet or openNewHtml start another web app.
	 */
	private String type;
	private String appId;
	/**
	 * Set in onActivityResult when a child page asked for a refresh. goBack then returns
	 * INTENT_WEB_APP_REFRESH_KEY "1" to this screen's caller, so the refresh travels up the chain.
	 */
	private boolean needRefresh = false;
	/**
	 * True while the page has hidden the back button. The back key then calls notifyHideTeam and
	 * restores the button instead of navigating.
	 */
	private boolean backBtnHidden = false;
	private CustomTencentWebView webView;
	/**
	 * Target value for the progress bar, taken from the last onProgressChanged. It is reset to 0
	 * once the bar reaches 100.
	 */
	private int maxProgress = 0;
	/**
	 * Distance from the bar's position to maxProgress at the moment the target last changed. Each
	 * handler tick advances by a tenth of it.
	 */
	private int progressStep = 1;
	/**
	 * Request codes for the two chooser paths: the single-Uri callback from openFileChooser and
	 * the Uri[] callback from onShowFileChooser.
	 */
	private static final int REQUEST_PICK_FILE = 1;
	private static final int REQUEST_PICK_FILES = 2;
	/** Intent action that opens a web app page from a notification. */
	public static final String ACTION_WEBAPP_DETAIL = "action.notify.ai.webappdetail";
	/**
	 * Values of WebViewMobileContent.getType() that hybridCallMobileWithData dispatches on.
	 * ACTION_SHOW_ALERT, ACTION_SHOW_TOAST, ACTION_SHOW_PROGRESS_HUD, ACTION_SHOW_ACTION_SHEET and
	 * ACTION_NEED_SHOW_BACK_BTN are also matched as the action argument of callMobileShowView.
	 */
	private static final String ACTION_PLAN_TYPE = "planType";
	private static final String ACTION_PLAN_TIME = "planTime";
	private static final String ACTION_SHOW_ALERT = "showAlert";
	private static final String ACTION_SHOW_PROGRESS_HUD = "showMBProgressHUD";
	private static final String ACTION_SHOW_TOAST = "showToast";
	private static final String ACTION_SHOW_ACTION_SHEET = "showActionSheet";
	private static final String ACTION_NEED_SHOW_BACK_BTN = "needShowBackBtn";
	private static final String ACTION_CLOSE_WEB_VIEW = "closeWebView";
	private static final String ACTION_VALUE_CHOOSE = "valueChoose";
	private static final String ACTION_SHOW_COMMENTS = "showComments";
	private static final String ACTION_GET_GROUP_TREE = "getGroupTree";
	private static final String ACTION_STOP_CUR_VOICE = "stopCurVoice";
	private static final String ACTION_UPDATE_DETAIL = "updateDetail";
	private static final String ACTION_SHOW_LIST_VIEW = "showListView";
	private static final String ACTION_CREATE_BTN_CAN_VISIABLE = "createBtnCanVisiable";
	private static final String ACTION_MORE_BTN_CAN_VISIABLE = "moreBtnCanVisiable";
	private static final String ACTION_SET_ORIENTATION = "setOrientation";
	private static final String ACTION_REMOVE_HANDLE = "removeHandle";
	public static final String ACTION_OPEN_NEW_HTML = "openNewHtml";
	public static final String ACTION_DISPLAY_FILE = "displayFile";
	private LinearLayout leftBtn;
	private TextView leftText;
	private LinearLayout rightBtn;
	private TextView rightText;
	/**
	 * Filled by updateDetailView. It holds a CommonCommentListContent when mobileContent was set,
	 * otherwise a FlowCommentListContent. onCustomEvent picks its matching rules from this runtime
	 * class.
	 */
	private FlowCommentListContent commentList = null;
	/**
	 * Pending chooser callbacks. Each is answered with onReceiveValue and then cleared.
	 * openFileChooser only opens a new chooser while uploadCallback is null, so a callback left
	 * set would block later picks.
	 */
	private ValueCallback<Uri> uploadCallback = null;
	private ValueCallback<Uri[]> uploadCallbackArray = null;
	/**
	 * File path handed to the camera as EXTRA_OUTPUT by openCamera. It is read back when request 8
	 * returns.
	 */
	private String photoPath;
	/**
	 * Last request parsed by hybridCallMobileWithData, replaced on every call and set to null when
	 * parsing fails. sendResultToJs wraps results into it whenever it is non-null.
	 */
	private WebViewMobileContent mobileContent;
	/**
	 * Non-null while a comment dialog exists. The back key hides it, onCustomEvent lets it claim
	 * chat events, and onActivityResult forwards results to it.
	 */
	private TaskChatDialog commentPanel = null;
	private NativeInterface nativeInterface;
	private RelativeLayout topRoot;
	private RelativeLayout webViewRoot;
	private ProgressBar progressBar;
	/**
	 * Form item the page asked a value for through getValueToChoose. Pickers, onActivityResult and
	 * the upload paths write into its value and send the whole item back as JSON. It must be set
	 * before any of those run.
	 */
	private ShenpiCustomItemContent customItem;
	private VoiceRecordHelper voiceRecordHelper;
	private VoiceRecordDialog selectorDialog;
	private TextView titleText;
	private View bottomView;
	private KeyboardLayout keyboardLayout;
	private boolean listMode;
	/**
	 * From the intent. When true, the first updateDetailView opens the comment panel and then
	 * clears the flag, so the panel opens automatically only once.
	 */
	private Boolean chatMode;
	/**
	 * Same text as ACTION_WEBAPP_DETAIL, but this field is not final.
	 */
	public static String notifyDetailAction = "action.notify.ai.webappdetail";

	/**
	 * Message code 1 marks the upload and progress-HUD timeout, and code 0 marks a progress-bar
	 * tick. Both share handler, so removeMessages(0) and removeMessages(timeoutMessage) each
	 * cancel only their own kind.
	 */
	private int timeoutMessage = 1;
	/**
	 * Created during construction, so it runs on the thread that built the activity. Bridge
	 * methods post view work here, and the progress-bar and timeout logic run here too.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Timeout fired: no upload or page result cancelled it within the delay, so the
			// spinner is dropped and a failure toast is shown.
			if (msg.what == timeoutMessage) {
				dismissProgress();
				CommonUtils.showToast("请求失败", 10);
			}
			else {
				// The step is a tenth of progressStep, at least 1. Worked example: bar at 20 with
				// a new target of 80 gives progressStep 60 and step 6, so the bar moves 26, 32 and
				// so on up to 80 in ten ticks 30 ms apart. Each value is capped at maxProgress.
				int step = progressStep / 10;
				if (step == 0) {
					step = 1;
				}
				
				int newProgress = progressBar.getProgress() + step;
				Log.v("step", newProgress + "");
				progressBar.setProgress(newProgress > maxProgress ? maxProgress : newProgress);
				// Once the bar reaches 100, everything is reset so the next page load starts from
				// an empty, hidden bar.
				if (progressBar.getProgress() >= 100) {
					maxProgress = 0;
					progressBar.setVisibility(View.GONE);
					progressBar.setProgress(0);
				} 
				else if (progressBar.getProgress() < maxProgress) {
					handler.sendEmptyMessageDelayed(0, 30);
				}
			}
		}
    };
    //评论面板显示时，缩小页面.
    @Override
	public void onPanelShown(boolean showing) {
		// Only the showing case is handled here. The scale is restored in onPanelHidden.
		if (showing) {
			ViewPropertyAnimator.animate(webViewRoot).setDuration(300).scaleX(0.95f).scaleY(0.95f);
		}
	}

	@Override
	public void onUserChanged(boolean showing) {
		// WXEntryActivity.shareSucceeded is a static flag set elsewhere. It is consumed and
		// cleared here so the page's shareSucess() runs once per share.
		if (WXEntryActivity.shareSucceeded) {
			WXEntryActivity.shareSucceeded = false;
			notifyShareSuccess();
		}
		voiceRecordHelper.loadUserProfile();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any voice clip the page started when the screen leaves the foreground.
		voiceRecordHelper.cancelPlayback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // ADJUST_RESIZE lets the soft keyboard shrink the layout, which is what KeyboardLayout
	    // observes to report state changes.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The intent must carry INTENT_WEB_URL_KEY. The next line calls contains on url directly.
		url = getIntent().getStringExtra("INTENT_WEB_URL_KEY");
		// Pages whose URL contains businessanalysis/detail are forced to landscape before the
		// layout is inflated.
		if (url.contains("businessanalysis/detail")) {//业务分析图表横屏显示.
			setOrientation("0");
		}
		title = getIntent().getStringExtra("INTENT_WEB_TITLE_KEY");
		type = getIntent().getStringExtra("INTENT_WEB_TYPE_KEY");
		appId = getIntent().getStringExtra("INTENT_WEB_APPID_KEY");
		listMode = getIntent().getBooleanExtra("INTENT_WEB_IS_LIST_KEY", false);
		chatMode = getIntent().getBooleanExtra("INTENT_WEB_CHAT_KEY", false);
		//语音处理对象.
		voiceRecordHelper = new VoiceRecordHelper(topActivity);
		voiceRecordHelper.bindViews(null, null);
		if (voiceRecordHelper != null) {
		   voiceRecordHelper.setListener(this);
		}
		// restoreConnection looks up views in this layout, and setLabel then changes leftBtn and
		// rightText, so this order is required.
		setContentView(R.layout.activity_web_app);
		restoreConnection();
		//定制页面时，设置关闭按钮.
		setLabel(url);
	}
    //初始化内容显示.
	public void restoreConnection() {
		// Binds the views, sets up the title bar from type and listMode, installs the scroll,
		// client, keyboard and chrome listeners and the bridge, and only then loads url. The first
		// page is therefore handled by these clients.
		topRoot = (RelativeLayout) findViewById(R.id.top_root);
		webViewRoot = (RelativeLayout) findViewById(R.id.web_view_root);
		bottomView = findViewById(R.id.dingzhi_bottom_view);				//个性化页面底部.
		bottomView.setOnClickListener(new CommonUtils.NoOpClickListener());		//触摸该区域，不触发任何事件.
		leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("返回");
		rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		if (type != null) {
			// In list mode the right button starts hidden. Its text and click handler are prepared
			// so that a later createBtnCanVisiable("1") only has to show it.
			if (type.equals("7") && listMode) {//工作流.
				rightBtn.setVisibility(View.GONE);
				rightText.setText("新建");
				rightText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: with appId a1 the new page is the web base URL followed by
						// /createApp/add/a1/, the user id, a slash and the JWT.
						String url = CommonUtils.getWebBaseUrl() + "/createApp/add/" + appId + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
						ActivityNavigator.startWebApp(topActivity, url, "", type);
					}
				});
			}
			else if (type.equals("7")) {
				rightBtn.setVisibility(View.GONE);
			}
			else if (type != null && type.equals("hybrid")) {
				rightBtn.setVisibility(View.GONE);
			}
		}
		else {
			// With no type, the right button becomes a plain close button that finishes the
			// screen.
			rightBtn.setVisibility(View.VISIBLE);
			rightText.setText("关闭");
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		titleText.setText(title);
		progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
		//根布局..
		keyboardLayout = (KeyboardLayout) findViewById(R.id.webview_layout);
	    //WEBVIEW组件.
		webView = (CustomTencentWebView) findViewById(R.id.webView1);
		webView.setOnCustomScroolChangeListener(new CustomTencentWebView.ScrollListener() {
			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				// Shows the custom page's bottom view only near the end of the content. Example:
				// content height 2000 at scale 1.5 gives 3000 px, and view height 1800 plus
				// scrollY 1000 gives 2800 px. The gap of 200 px is within 97 dp (291 px at density
				// 3), so the view shows with bottomMargin 2800 − 3000 = −200 and rises as the gap
				// closes.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
				float scale = webView.getContentHeight() * webView.getScale();
				float webPos = webView.getHeight() + webView.getScrollY();
				if (scale - webPos <= CommonUtils.dpToPx(97.0f) && url.equals(AppConstants.CUSTOM_PAGE_URL)) {
					bottomView.setVisibility(View.VISIBLE);
					params.bottomMargin = (int)(webPos - scale);
					bottomView.setLayoutParams(params);
				}
				else {
					bottomView.setVisibility(View.GONE);
				}
			}
		});
		
		WebViewClient webClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error is logged and the load is cancelled.
				Log.e("webview", "" + error);
				handler.cancel();
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link stays in this web view if its host equals the first page's host, compared
				// ignoring case, or passes isTrustedBaseUrl. Anything else, including schemes with
				// no host such as tel:, goes to an ACTION_VIEW intent, and a missing handler is
				// only logged. Returning true in every case means the web view never navigates on
				// its own.
				Uri target = Uri.parse(url);
				String pageHost = Uri.parse(WebAppActivity.this.url).getHost();
				if ((pageHost != null && pageHost.equalsIgnoreCase(target.getHost())) || isTrustedBaseUrl(url)) {
					view.loadUrl(url);
				}
				else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, target));
					}
					catch (ActivityNotFoundException e) {
						Log.e("webview", "" + e);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		};

		webView.setWebViewClient(webClient);

		//输入法可见性改变时，设置页面大小等.
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				// Only reacts on the custom page and for states other than -3. It redraws and
				// re-measures the web view when the keyboard changes the space available.
				if (state != -3 && url.equals(AppConstants.CUSTOM_PAGE_URL)) {
					webView.postInvalidate();
					resizeWebView();
				}
			}
		});

		// Sets the initial size before the first load.
		resizeWebView();
		//设置webview的相关属性,以及文件上传.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String mTitle) {
				super.onReceivedTitle(view, mTitle);
				// The custom page always shows a fixed title. Other pages take the document title.
				if (url.equals(AppConstants.CUSTOM_PAGE_URL)) {
					titleText.setText("定制");
				}
				else {
					titleText.setText(mTitle);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.v("newProgress", newProgress + "");
				// Any progress report makes the bar visible again after a previous load hid it.
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}

				// Only a changed value resets the step, so repeated reports of the same value keep
				// the current speed.
				if (newProgress != maxProgress) {
					maxProgress = newProgress;
					progressStep = maxProgress - progressBar.getProgress();
				}
				
				// Removing pending ticks before sending one keeps a single tick chain. Parallel
				// chains would each advance the bar.
				handler.removeMessages(0);
				handler.sendEmptyMessage(0);
			}

			// These three openFileChooser overloads carry no @Override. All of them end in this
			// two-argument form, which ignores acceptType and asks for any openable file.
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
				// While one pick is pending, further requests are dropped without answering their
				// callbacks.
				if (uploadCallback == null) {
					uploadCallback = uploadFile;
					uploadCallback = uploadFile;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(Intent.createChooser(i, "请选择"), REQUEST_PICK_FILE);
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadFile) {
				openFileChooser(uploadFile, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
					android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
				// Replaces any pending array callback and ignores fileChooserParams. Returning
				// true means the callback will be answered in handleFileChooserResult.
				uploadCallbackArray = filePathCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "请选择"), REQUEST_PICK_FILES);
				return true;
			}
		});
		//通用webview属性配置.
		CommonUtils.configureSystemWebView(webView);
		nativeInterface = new NativeInterface();
		// Page script reaches the bridge under the global name NativeInterface, so this name must
		// match what the pages call.
		webView.addJavascriptInterface(nativeInterface, "NativeInterface");
		//访问URL链接地址.设置HEADER属性.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Session headers are sent with this first load only. Later in-page navigations go through
		// view.loadUrl(url) without them.
		extraHeaders.put("X-JSON-WEB-TOKEN", UserSession.getJwt());
		extraHeaders.put("COMPANY-ID", UserSession.getCompanyId());
		extraHeaders.put("USER-ID", UserSession.getUserId());
		extraHeaders.put("TOKEN", UserSession.getToken());
		webView.loadUrl(url, extraHeaders);
	}
	//定制化界面时，隐藏返回按钮，设置关闭按钮.
	private void setLabel(String url) {
		// The custom page hides the back button and turns the right text into a 28 dp close icon.
		// The cast assumes rightText sits in a LinearLayout.
		if (url != null && url.equals(AppConstants.CUSTOM_PAGE_URL)) {
			leftBtn.setVisibility(View.GONE);
			rightText.setText("");
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rightText.getLayoutParams();
			params.height = CommonUtils.dpToPx(28.0f);
			params.width = CommonUtils.dpToPx(28.0f);
			rightText.setLayoutParams(params);
			rightText.setBackgroundResource(R.drawable.com_close_btn);
		}
	}
	//地址是否属于应用自身的服务器.
	private boolean isTrustedBaseUrl(String baseUrl) {
		// True only when the URL's host equals the host of CommonUtils.getWebBaseUrl(), ignoring
		// case. Null input, a URL without a host, or a base URL without a host all give false.
		if (baseUrl == null) {
			return false;
		}
		String trustedHost = Uri.parse(CommonUtils.getWebBaseUrl()).getHost();
		return trustedHost != null && trustedHost.equalsIgnoreCase(Uri.parse(baseUrl).getHost());
	}
	//设置WEBVIEW宽高...+
    private void resizeWebView() {
		// Full screen width. The height is the screen height passed through getScreenHeightMinusDp
		// with 50, minus the status bar height.
		int width = CommonUtils.getScreenWidthMinusDp(this, 0);
		int height = CommonUtils.getScreenHeightMinusDp(this, 50) - CommonUtils.getStatusBarHeight(this);
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webView.getLayoutParams();
	    params.height = height;
	    params.width = width;
		webView.setLayoutParams(params);
	}
	//网页能后退则后退，否则关闭界面.
	private void goBack() {
		// Loading is stopped before either step. History back is tried first, and only an empty
		// history closes the screen, returning the refresh flag if a child page asked for one.
		if (webView.canGoBack()) {
			webView.stopLoading();
			webView.goBack();
		}
		else {
			webView.stopLoading();
			if (needRefresh) {
				Intent i = new Intent();
				i.putExtra("INTENT_WEB_APP_REFRESH_KEY", "1");
				setResult(RESULT_OK, i);
			}
			finish();
		}
	}

    //监听按键事件..+
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key priority: an open comment panel is hidden first, then a back button hidden by
		// the page is restored, and only then goBack runs. The back key is always consumed, while
		// other keys go to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//评论面板
			if (commentPanel != null) {
				commentPanel.hide(true);
				return result;
			}
			if (backBtnHidden) {
				notifyHideTeam();
				leftBtn.setVisibility(View.VISIBLE);
				backBtnHidden = false;
				return result;
			}
			goBack();
			return result;
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is detached from keyboardLayout and emptied before destroy, so destroy runs
		// on a view no longer in the hierarchy.
		keyboardLayout.removeView(webView);
		webView.removeAllViews();
        webView.destroy();
	}
	//分享成功之后的回调处理
	public void notifyShareSuccess() {
		// Calls the page's global shareSucess function. A page without that function only gets a
		// script error in its own context.
		webView.loadUrl("javascript:shareSucess()");
	}

	public void notifyHideTeam() {
		webView.loadUrl("javascript:NativeMobileModule.hideTeam()");
	}
	
	public void removeNeedHandle(String appId, String checkinId) {
		// Clears the app flag that ChatDataManager keeps for this appId and checkinId pair.
		ChatDataManager.getInstance().removeIflowAppFlag(appId, checkinId);
	}

	public void notifyItemDeleted() {
		webView.loadUrl("javascript:NativeMobileModule.deleteItemCallBack()");
	}
	//定制流程评论处理.
	public void notifyCommentsLoaded(FlowCommentListContent comments) {
		// Nothing is sent when the list or its comments are null. Otherwise the page receives the
		// comment count as a number.
		if (comments != null && comments.getComments() != null) {
			int count = comments.getComments().size();
			webView.loadUrl("javascript:NativeMobileModule.getCreateAppCommentsCallBack(" + count + ")");
		}
	}
	//把结果回传给JS.
	private void sendResultToJs(String result) {
		// When mobileContent exists, the result goes into result_data and the whole object is
		// serialized, so plain strings such as a year arrive JSON-encoded. Without it the raw
		// string is pasted as the argument, so it must already be a JS expression, such as JSON.
		WebViewMobileContent content = mobileContent;
		if (content != null) {
			content.setResult_data(result);
			content.setFunction_name("getPhoneDataCallBack");
			result = JSON.toJSONString(content);
		}
		webView.loadUrl("javascript:NativeMobileModule.getPhoneDataCallBack(" + result + ")");
	}
	//语音播放完成，...+
	private void notifyAudioPlayEnded() {
		webView.loadUrl("javascript:NativeMobileModule.playAudioEndCallBack()");
	}
	//通知评论数目
	private void notifyCommentCount(int result) {
		webView.loadUrl("javascript:NativeMobileModule.getCreateAppCommentsCallBack(" + result + ")");
	}
	//评论面板隐藏时，通知评论数目.
	@Override
	public void onPanelHidden(boolean isSupportKeyboardDisplay) {
		// The list is built before the reference may be cleared. Without keyboard support the
		// panel is gone, so the reference is nulled and showCommentPanel can create a new one.
		// Otherwise the panel stays and the page is scaled back to full size. Both cases push the
		// comment count.
		FlowCommentListContent content = commentPanel.buildCommentList();
		if (!isSupportKeyboardDisplay) {
		 	commentPanel = null;  
		 	notifyCommentsLoaded(content);
		}
		else {
			ViewPropertyAnimator.animate(webViewRoot).setDuration(300).scaleX(1.0f).scaleY(1.0f);
			notifyCommentsLoaded(content);
		}
	}

	@Override
	public void onPlayStart(Object key) {
	}

	public void onPlayPause(Object key) {
	}

	public Object getNextAudio(String duration, int nextAudioPosition, int totalCount) { 
		return null;
	}

	@Override
	public void onUploadResult(Object key, UploadFileResultContent result, String str) {
	}

	@Override
	public void onUploadFailed(Object key) {
	}

	@Override
	public void onDownloadRequired(Object key) {
	}
	
	public void onDownloadSuccess(Object key) {
	}

	@Override
	public void onPlayError(Object key) {
	}

	@Override
	public void onPlayProgress(Object key, int length) {
	}

	@Override
	public void onPlayStop(Object key) {
		// Tells the page that playback stopped, whether the stop came from the page, onPause or
		// the clip ending.
		notifyAudioPlayEnded();
	}

	// The page only plays audio; nothing is recorded here.
	@Override
	public void onRecordStart(Object key) {
	}

	@Override
	public void onRecordEnd(Object key) {
	}

	@Override
	public void onUploadStart(Object key) {
	}

	@Override
	public Object createRecordTag(String pcmFilePath, int duration, int type) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//文件选择
		if (requestCode == REQUEST_PICK_FILE) {
			if (uploadCallback == null) {
				return;
			}
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			uploadCallback.onReceiveValue(result);
			uploadCallback = null;
		}//文件选择...+
		else if (requestCode == REQUEST_PICK_FILES) {
			handleFileChooserResult(requestCode, resultCode, intent);
		}//需要刷新时，重新加载页面.
		else if (requestCode == 74) {
			if (intent == null) {
				return;
			}
			String needRefresh = intent.getStringExtra("INTENT_WEB_APP_REFRESH_KEY");
			if (needRefresh != null && needRefresh.equals("1")) {
				webView.reload();
				if (CommonUtils.containsDetailsList(url)) {
					this.needRefresh = true;
				}
				if (mobileContent != null) {
					this.needRefresh = true;
				}
			}
		}//从地图模块获取位置信息.回传至WEB页面...+
		else if (requestCode == 53 && resultCode == Activity.RESULT_OK && intent != null) {
			// Both value and value_name get the address text, and values becomes a two-element
			// list in the order longitude, then latitude.
			String lat = intent.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String lng = intent.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String address = intent.getStringExtra("INTENT_LOCATION_NAME_KEY");
			customItem.getValue().setValue_name(address);
			customItem.getValue().setValue(address);
			customItem.getValue().setValues(new ArrayList<String>());
			customItem.getValue().getValues().add(lng);
			customItem.getValue().getValues().add(lat);
			sendResultToJs(JSON.toJSONString(customItem,
					new CommonUtils.NonEmptyValueFilter()));
		}//选择群组.
		else if (requestCode == 36 && resultCode == Activity.RESULT_OK) {
			ArrayList<GroupInfoContent.GroupInfo> groups = (ArrayList<GroupInfoContent.GroupInfo>) intent.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			// Only the first returned group is used, and an empty list sends nothing back.
			if (groups != null && !groups.isEmpty()) {
				customItem.getValue().setValue(groups.get(0).getGroup_id());
				customItem.getValue().setValue_name(groups.get(0).getGroup_name());
				sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));
			}
		}//选择定制化客户的处理..+
		else if (requestCode == 61 && resultCode == Activity.RESULT_OK && intent != null) {
			String customerId = intent.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
			// The customer is looked up in the cache by id. A missing customer blanks both value
			// and value_name instead of leaving the old choice.
			if (customItem == null) {
				return;
			}
			
			if (customerItem != null) {
				customItem.getValue().setValue_name(customerItem.getName());
				customItem.getValue().setValue(customerItem.getId());
			}
			else {
				customItem.getValue().setValue("");
				customItem.getValue().setValue_name("");
			}
			//项目对象转化成JSON发送到WEB...+
			sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));
		}//APP应用的选择...+
		else if (requestCode == 79 && resultCode == Activity.RESULT_OK && intent != null) {
			ShenpiCustomValueContent shenpiType = (ShenpiCustomValueContent) intent.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if (shenpiType != null) {
				// The chosen object replaces the item's whole value before being sent back.
				customItem.setValue(shenpiType);
				sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));
			}
		}//选择用户.
		else if (requestCode == 36 && resultCode == 3 && intent != null) {
			ArrayList<GroupInfoContent.GroupUser> users = (ArrayList<GroupInfoContent.GroupUser>) intent.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if (customItem == null || customItem.getValue() == null) {
				return;
			}
			// For type "12" with value_ref4logic, values is replaced by the returned ids and
			// value_name by the nicknames joined with commas. Example: users u1 Ann and u2 Bo give
			// values [u1, u2] and value_name "Ann,Bo". Null users leaves values as they are but
			// still sends the item.
			if (customItem.getValue().getType().equals("12") && customItem.getValue_ref4logic() != null) {
			   if (customItem.getValue().getValues() == null) {
				   customItem.getValue().setValues(new ArrayList<String>());
			   }
			   //从群组成员选择界面回传的选择用户信息.
			   if (users != null) {
				   customItem.getValue().getValues().clear();
				   customItem.getValue().getValue_name();
				   StringBuilder builder = new StringBuilder();
				   for (int i = 0; i < users.size(); i++) {
					   customItem.getValue().getValues().add(users.get(i).getUser_id());
					   builder.append(users.get(i).getNickname());
					   if (i != users.size() - 1) {
						   builder.append(",");
					   }
				   }
				   customItem.getValue().setValue_name(builder.toString());
			   }
			   //传递给WEB页面..表示已经填充完成了.
			   sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));  
			}
			else if (users != null && !users.isEmpty()) {
				// Type "12" without value_ref4logic takes only the first user, looked up again in
				// the cache, and fills value, values and value_names with it. Type "24" keeps
				// every returned id and joins the names with CommonUtils.joinUserNames. Other
				// types are resent unchanged.
				if (customItem.getValue().getType().equals("12")) {
				    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(users.get(0).getUser_id());
				    if (user != null) {
					   customItem.getValue().setValue(user.getUser_id());
					   customItem.getValue().setValue_name(user.getNickname());
					   ArrayList<String> ids = new ArrayList<String>();
					   ids.add(user.getUser_id());
					   customItem.getValue().setValues(ids);
					   ArrayList<String> names = new ArrayList<String>();
					   names.add(user.getNickname());
					   customItem.getValue().setValue_names(names);
				    }
				}
				else if (customItem.getValue().getType().equals("24")) {
					ArrayList<String> tempids = new ArrayList<String>();
					for (GroupInfoContent.GroupUser user : users) {
						tempids.add(user.getUser_id());
					}//重新赋值,传递给JS解析.
					customItem.getValue().setValues(tempids);
					customItem.getValue().setValue_name(CommonUtils.joinUserNames(users));
				}
				sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));
			}
			else {
				// An empty selection clears value for type "12", clears values for other types,
				// and always empties value_name before sending.
				if (customItem.getValue().getType().equals("12")) {
					customItem.getValue().setValue("");
				}
				else {
					customItem.getValue().setValues(new ArrayList<String>());
				}
				customItem.getValue().setValue_name("");
				sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));
			}
		}
		//拍照获取照片路径.
		if (requestCode == 8 && resultCode == RESULT_OK) {
			// Builds the upload image from the camera output at photoPath. A null or empty path
			// means nothing is uploaded.
			String imgPath = CommonUtils.createTempUploadImage(photoPath);
			if (imgPath == null || imgPath.equals("")) {
				return;
			}
			List<String> pathList = new ArrayList<String>();
			pathList.add(imgPath);
			uploadPhotos(pathList);
		}//相册选中照片..+
		else if (requestCode == 11 && resultCode == RESULT_OK && intent != null) {
			// The album screen returns its selected paths as a serializable list under
			// "key_photos".
			List<String> pathList = (List<String>) intent.getExtras().getSerializable("key_photos");
			uploadPhotos(pathList);
		}//选择文件的路径...+
		else if (requestCode == 31 && resultCode == RESULT_OK && intent != null) {
			String path = intent.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = intent.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (path == null || path.equals("")) {
				return;
			}
			// Image files are uploaded as photos (type "1"). Anything else goes as a document
			// (type "3") with its display name.
			if (CommonUtils.isImageFile(path)) {
				List<String> pathList = new ArrayList<String>();
				pathList.add(path);
				uploadPhotos(pathList);
			}//文件上传...
			else {
				uploadDocument(path, name);
			}
		}//有了commentPanel的处理.
		else if (commentPanel != null) {
			commentPanel.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
		// Answers only a pending array callback. Cancel, or no intent, gives null. Multiple picks
		// fill the array from clipData, but when the intent also has a data string the result
		// becomes that single Uri.
		if (requestCode == REQUEST_PICK_FILES && uploadCallbackArray != null) {
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					String dataString = intent.getDataString();
					ClipData clipData = intent.getClipData();
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for(int i=0;i<clipData.getItemCount();i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			}
			// The callback is answered once and cleared so a later pick gets a new one.
			uploadCallbackArray.onReceiveValue(results);
            uploadCallbackArray = null;
        }
		return;
	}

	private void showCommentPanel(FlowCommentListContent comments) {
		// At most one panel exists at a time, and a null list opens nothing.
		if (commentPanel == null && comments != null) {
		    commentPanel = new TaskChatDialog(this, topRoot, comments, this); 
		    commentPanel.show2(true);
		}
	}
	//接收工作群组组件的响应..+
	@Override
	public boolean onCustomEvent(Object event) {
		// Feeds incoming chat events into the comments of the open detail. A
		// CommonCommentListContent is matched by its id and hybrid…_notice event types. Any other
		// list is matched by flow_id and iflow…_notice types. Comment, pic or voice messages are
		// then either claimed by an open panel or appended to the list with the new count pushed
		// to the page. false means the event was not consumed here.
		if (event instanceof GroupChatContent) {
			GroupChatContent cont = (GroupChatContent)event;
			if (cont != null) {
				if (commentList instanceof CommonCommentListContent) {
					CommonCommentListContent customFlow = (CommonCommentListContent)commentList;
					// Compares the id taken from the event's identify_id key with the id of the
					// displayed detail, so events for other details are ignored.
					String commentId = CommonUtils.extractIdFromKey(cont.getParams().getIdentify_id());
					if (customFlow.getId().equals(commentId)) {
						if (CommonUtils.matchesRegex("hybrid(.)*_notice", cont.getType())) {
							if (CommonUtils.matchesRegex("hybrid(.)*_comment", cont.getParams().getMsg_type())) {
								ArrayList<CustomerCommentsItemContent> data;
								// Works on a deep clone so that setContent below does not change
								// the event seen by other receivers.
								GroupChatContent tempCont = (GroupChatContent)cont.deepClone();
								if (commentPanel != null) {
									// With the panel open, the panel decides and its answer
									// becomes this method's return value. The list is not touched.
									return commentPanel.matchesIdentity(tempCont);
								}
								if (customFlow != null) {
									data = customFlow.getComments();
									if (data == null) {
										data = new ArrayList<CustomerCommentsItemContent>();
										customFlow.setComments(data);
									}
									// A non-empty msg_data becomes the comment content, overriding
									// the event's own content.
									if (!tempCont.getParams().getMsg_data().equals("")) {
										tempCont.setContent(tempCont.getParams().getMsg_data());
									}//tempCont转换成comment处理.
									data.add(TaskChatDialog.toComment(tempCont));
									notifyCommentCount(data.size());
								}
							}
							else if (cont.getParams().getMsg_type().equals("pic") || cont.getParams().getMsg_type().equals("voice")) {
								ArrayList<CustomerCommentsItemContent> data;
								GroupChatContent tempCont = (GroupChatContent)cont.deepClone();
								if (commentPanel != null) {
									return commentPanel.matchesIdentity(tempCont);
								}
								if (customFlow != null) {
									data = customFlow.getComments();
									if (data == null) {
										data = new ArrayList<CustomerCommentsItemContent>();
										customFlow.setComments(data);
									}
									
									if (!tempCont.getParams().getMsg_data().equals("")) {
										tempCont.setContent(tempCont.getParams().getMsg_data());
									}
									
									data.add(TaskChatDialog.toComment(tempCont));
									notifyCommentCount(data.size());
								}
							}
						}
					}
				}
				else if (commentList != null && commentList.getFlow_id().equals(CommonUtils.extractIdFromKey(cont.getParams().getIdentify_id()))) {
					if (CommonUtils.matchesRegex("iflow\\d*?_notice", cont.getType())) {
					    if (CommonUtils.matchesRegex("iflow\\d*?_comment", cont.getParams().getMsg_type())) {
							ArrayList<CustomerCommentsItemContent> data;
							GroupChatContent tempCont = (GroupChatContent) cont.deepClone();
							if (commentPanel != null) {
								return commentPanel.matchesIdentity(tempCont);
							}
							if (commentList != null) {
								data = commentList.getComments();
								if (data == null) {
									data = new ArrayList<CustomerCommentsItemContent>();
									commentList.setComments(data);
								}//转换成comment，处理...
								if (!tempCont.getParams().getMsg_data().equals("")) {
									tempCont.setContent(tempCont.getParams().getMsg_data());
								}
								data.add(TaskChatDialog.toComment(tempCont));
								notifyCommentCount(data.size());
							}
						}
                        else if (cont.getParams().getMsg_type().equals("pic") || cont.getParams().getMsg_type().equals("voice")) {
                            ArrayList<CustomerCommentsItemContent> data;
                            GroupChatContent tempCont = (GroupChatContent) cont.deepClone();
                            if (commentPanel != null) {
                                return commentPanel.matchesIdentity(tempCont);
                            }
                            if (commentList != null) {
                                data = commentList.getComments();
                                if (data == null) {
                                    data = new ArrayList<CustomerCommentsItemContent>();
                                    commentList.setComments(data);
                                }
                                if (!tempCont.getParams().getMsg_data().equals("")) {
                                    tempCont.setContent(tempCont.getParams().getMsg_data());
                                }
                                data.add(TaskChatDialog.toComment(tempCont));
                                notifyCommentCount(data.size());
                            }
                        }
                    }
                }
			}
		}
		return false;
	}
	/**
	*JS选择时间，显示时间选择的UI组件
	*/
	private void showDatePicker(final ShenpiCustomItemContent customItem) {
		// Calendar months start at 0, so month + 1 and month - 1 cancel out: the picker starts on
		// today's date.
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		final DateTimePicker picker = new DateTimePicker(WebAppActivity.this);
		picker.initDate(year, month - 1, dayOfMonth);
		//对话框
		final AlertDialog dialog = DialogUtils2
			.createTitledDialog(this, "选择时间")
			.setView(picker.getView())
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int monthValue = picker.getMonth();
						int day = picker.getDay();
						int yearValue = picker.getYear();
						// picker.getMonth() is one-based, hence the - 1. Example: month 3, day 5
						// gives value_name ending -03-05 and value ending -03-05 00:00, because
						// the second format adds a zero time.
						GregorianCalendar gme = new GregorianCalendar(yearValue, monthValue - 1, day, 0, 0);
						//设置时间..
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String value_name = sdf.format(gme.getTime());
						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						customItem.getValue().setValue(sdf.format(gme.getTime()));
						customItem.getValue().setValue_name(value_name);
						// The result is sent through handler after the click callback, using the
						// item object captured when the dialog opened.
						handler.post(new Runnable() {
							@Override
							public void run() {
								sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter())); 
							}
						});						
					}
				})
			.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
		//监听时间变化.
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int monthOfYear,
					int dayOfMonth, int hourOfDay, int minute) {
				// The dialog title follows the picker's current date text as it changes.
				dialog.setTitle(picker.getDateText());
			}
		});
		dialog.setTitle(picker.getDateText());
	}

	private void removeHandleEntry(String type, String id) {
		// Removes the entry that ChatDataManager keeps under this type and id.
		ChatDataManager.getInstance().removeGroupModule(type, id);
	}
	/**
	*选择日期，精确到时分...
	*/
	private void showDateTimePicker(final ShenpiCustomItemContent customItem) {
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		final DateTimePicker picker = new DateTimePicker(WebAppActivity.this);
		// Starts on the current date and time, with the month passed zero-based as in
		// showDatePicker.
		picker.initDateTime(year, month - 1, dayOfMonth, hourOfDay, minute);
		
		final AlertDialog dialog = DialogUtils2
			.createTitledDialog(this, "选择时间")
			.setView(picker.getView())
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int monthValue = picker.getMonth();
						int day = picker.getDay();
						int hourValue = picker.getHour();
						// The minute field is read from picker.getSecond(). value and value_name
						// get the same "yyyy-MM-dd HH:mm" text.
						int minuteValue = picker.getSecond();
						int yearValue = picker.getYear();
						GregorianCalendar gme = new GregorianCalendar(yearValue, monthValue - 1, day, hourValue, minuteValue);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String valueName = sdf.format(gme.getTime());
						customItem.getValue().setValue(valueName);
						customItem.getValue().setValue_name(valueName);
						handler.post(new Runnable() {
							@Override
							public void run() {
								sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter())); 
							}
						});						
					}
				})
			.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
		
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int monthOfYear,
					int dayOfMonth, int hourOfDay, int minute) {
				dialog.setTitle(picker.getDateTimeText());
			}
		});
		dialog.setTitle(picker.getDateTimeText());
	}
	//弹出提示框...
	public void showAlertDialog(final String title, final String desc) {
		// Posted to handler because bridge methods call it. desc must be non-null. An empty desc
		// gives a title-only dialog.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity, title);
				if (!desc.equals("")) {
					 RelativeLayout layout = (RelativeLayout) LayoutInflater.from(GroupsBaseActivity.topActivity).inflate(R.layout.dialog_text, null);
					 TextView textView = (TextView) layout.findViewById(R.id.text);
					 textView.setText(desc);
					 builder.setView(layout);
				}
				builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming sends three calls in order: the page's delete callback, its
						// audio-end callback, and, when mobileContent exists, the request echoed
						// back through getPhoneDataCallBack. Cancel sends nothing.
						notifyItemDeleted();
						notifyAudioPlayEnded();
						dialog.dismiss();
						if (mobileContent != null) {
							sendResultToJs(JSON.toJSONString(mobileContent));
						}
					}
				});
				builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog shareDialog = builder.create();
				shareDialog.show();
			}
		});	
	}
	//展示选择照片，文件等的操作...
	public void showPhotoActionSheet(ArrayList<String> options) {
		final CharSequence[] items = options.toArray(new CharSequence[options.size()]); 
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Actions are chosen by label text, so these labels must match the ones
						// getValueToChoose adds. Any other label only dismisses.
						if (items[which].equals("相机")) {
							openCamera();
						}
						else if (items[which].equals("从相册选择")) {
							openAlbum();
						}
						else if (items[which].equals("附件")) {
							ActivityNavigator.startFileChooser(topActivity);
						}
					}
				}).setTitle("请选择").create().show();	
	}
	
	public void showActionSheet(final WebViewActionSheetContent actionSheetList) {
		final ArrayList<String> options = new ArrayList<String>();
		final HashMap<String, WebViewActionSheetContent.ActionSheetContent> data = new HashMap<String, WebViewActionSheetContent.ActionSheetContent>();
		// Entries are keyed by name for lookup. With duplicate names the last entry wins for every
		// matching row. The appended cancel label has no entry unless an item shares that name, so
		// choosing it does nothing.
		for (WebViewActionSheetContent.ActionSheetContent item : actionSheetList.getData()) {
			options.add(item.getName());
			data.put(item.getName(), item);
		}
		options.add("取消");
		final CharSequence[] items = options.toArray(new CharSequence[options.size()]); 
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						WebViewActionSheetContent.ActionSheetContent actionSheetContent = data.get(items[which]);
						if (actionSheetContent != null && isTrustedBaseUrl(actionSheetList.getBaseUrl())) {
							String url = actionSheetList.getBaseUrl()+actionSheetList.getFlow_id()+"/"+UserSession.getUserId()+"/"+UserSession.getJwt()+"#/deal/"+ actionSheetContent.getOperation_key();
							ActivityNavigator.startWebApp(topActivity, url, "", type);
						}
					}
				}).setTitle("请选择").create().show();	
	}
	//拍照.
	public void openCamera() {
		// Each shot gets a new file named by the current millisecond under AppConstants.IMAGE_DIR.
		// The result comes back as request 8.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}
	//加载相册界面.
	public void openAlbum() {
		// The selected photos come back as request 11 under "key_photos".
		ActivityNavigator.startPhotoSelector(this, false);
	}
	//上传一系列文件..
	private void uploadPhotos(final List<String> pathList) {
		// Each path becomes a FileItemContent of type "1". The loop also makes sure customItem has
		// a files list before uploading.
		final ArrayList<FileItemContent> itemList = new ArrayList<FileItemContent>();
		for (String path : pathList) {
			FileItemContent fileItem = new FileItemContent();
			fileItem.setFile_path(path);								//文件路径
			fileItem.setType("1");										//设置文件类型，照片.
			if (customItem.getValue().getFiles() == null) {
				 customItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			itemList.add(fileItem);
		}
		uploadFiles(itemList);
	}
	//文件上传.
	private void uploadDocument(String path, String name) {
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(path);
		// Type "3" marks a document and carries the file name shown on the page.
		fileItem.setType("3");
		fileItem.setFile_name(name);
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();		
		files.add(fileItem);
		uploadFiles(files);	
	}
	//语音上传.
	private void uploadVoice(String path, String length) {
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(path);
		// Type "2" marks voice and carries the clip length as given by the recording dialog.
		fileItem.setType("2");
		fileItem.setLength(length);
		if (customItem.getValue().getFiles() == null) {
			customItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
		fileItems.add(fileItem);
		uploadFiles(fileItems);
	}
	//文件上传.成功之后，把JSON文件数据返回到JS..+
	private void uploadFiles(ArrayList<FileItemContent> fileItemList) {
		// An empty list starts nothing. The upload's outcome drives the spinner and the timeout.
		if (!fileItemList.isEmpty()) {
			final FileUploader uploader = new FileUploader(fileItemList, new FileUploader.UploadListener() {
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> files) {
					// Returned items are appended, so files accumulate over several uploads into
					// the same item before it is sent back to the page.
					if (customItem.getValue().getFiles() == null) {
						customItem.getValue().setFiles(new ArrayList<FileItemContent>());
					}
					customItem.getValue().getFiles().addAll(files);
					sendResultToJs(JSON.toJSONString(customItem, new CommonUtils.NonEmptyValueFilter()));
					handler.removeMessages(timeoutMessage);
					dismissProgress();
				}
				
				@Override
				public void onUploadStart() {
					// Arms a 15 s timeout (message 1). If neither success nor failure cancels it,
					// the handler hides the spinner and shows a failure toast.
					handler.removeMessages(timeoutMessage);
					handler.sendEmptyMessageDelayed(timeoutMessage, 15000);
					showSubmitProgress();
				}
				
				@Override
				public void onUploadFailed() {
					handler.removeMessages(timeoutMessage);
					dismissProgress();
					CommonUtils.showToast("附件上传失败，请重试", 10);
				}
			});
			uploader.start();
		}
	}
	
	private void showCallOrSmsDialog(final String id, String type) {
		final ArrayList<String> options = new ArrayList<String>();
		// Only "cellPhone" offers SMS. Calling also requires CommonUtils.checkCallPermission to
		// pass. id is the phone number.
		if (type.equals("cellPhone")) {
			options.add("发送短信");
		}
		options.add("拨打电话");
		options.add("取消");
		final CharSequence[] items = options.toArray(new CharSequence[options.size()]); 
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (items[which].equals("拨打电话")) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + id));
							if (CommonUtils.checkCallPermission(WebAppActivity.this))
								startActivity(intent);
						}
						else if (items[which].equals("发送短信")) {
							Uri smsToUri = Uri.parse("smsto:" + id); 
							Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri); 
							intent.putExtra("sms_body", "");
							startActivity(intent);  
						}
					}
				}).create().show();	
	}

	public void showItemPicker(final ArrayList<WebViewMobileContent.webCommonContent> items) {
		// Titles are wrapped as ShenpiCustomItemContent names for FilterDialog. The pick is mapped
		// back by title, and the first item with that title is sent.
		final ArrayList<ShenpiCustomItemContent> options = new ArrayList<ShenpiCustomItemContent>();
		for (WebViewMobileContent.webCommonContent item : items) {
			ShenpiCustomItemContent obj = new ShenpiCustomItemContent();
			obj.setName(item.getTitle());
			options.add(obj);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				FilterDialog dialog = new FilterDialog(GroupsBaseActivity.topActivity, options);
				dialog.setListener(new FilterDialog.OnFilterSelectedListener() {
					@Override
					public void onItemSelected(ShenpiCustomItemContent item) {
						for (WebViewMobileContent.webCommonContent content : items) {
							if (content.getTitle().equals(item.getName())) {
								sendResultToJs(JSON.toJSONString(content));
								break;
							}
						}
					}
				});
				dialog.show();   
			}
		});
	}
	//设置横竖屏...
	private void setOrientation(String value) {
		// "0" forces landscape, "1" portrait, and "2" hands the orientation back to the system.
		// Null or any other value leaves it unchanged.
		if (value != null) {
			if (value.equals("0")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (value.equals("1")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}//交由系统自己调整.
			else if (value.equals("2")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
	//获取日期，执行不同的操作...
	private void showDatePlanDialog(final String type) {
		final DateTimePicker picker = new DateTimePicker(WebAppActivity.this);
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		// Unlike showDatePicker, month stays zero-based here, as initYearMonthWeek and initDate
		// receive it.
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		//初始化
		if (type.equals("year")) {
			picker.initDateWithDayToggle(year, false);
		}
		else if (type.equals("month")) {
			picker.initDateWithDayToggle(year, true);   
		}
		else if (type.equals("quarter")) {
			picker.initQuarterPicker(year);
		}
		else if (type.equals("week")) {
			picker.initYearMonthWeek(year, month);
		}//默认显示一天的时间.
		else {
			picker.initDate(year, month, day);
		}
		DialogUtils2
		 .createTitledDialog(GroupsBaseActivity.topActivity, "选择时间")
		 .setView(picker.getView())
		 .setPositiveButton("确定", 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int yearValue = picker.getYear();
					// Result formats: year gives the bare year, month uses
					// CreateWorkplanActivity.YEAR_MONTH_FORMAT, and any other type uses
					// DATE_FORMAT. Week gives year-month-dayNumber without zero padding, so year
					// Y, month 3, day number 7 gives "Y-3-7". Quarter gives year-monthNumber.
					if (type.equals("year")) {
						sendResultToJs("" + yearValue);
					}
					else if (type.equals("month")) {
						int monthValue = picker.getMonth();
						int dayValue = picker.getDay();
						GregorianCalendar gme = new GregorianCalendar(yearValue, monthValue - 1, dayValue, 0, 0, 0);
						sendResultToJs(CreateWorkplanActivity.YEAR_MONTH_FORMAT.format(gme.getTime()));
					}
					else if (type.equals("week")) {
						picker.getWeekLabel();
						int dayValue = picker.getDayNumber();
						int monthValue = picker.getMonth();
						sendResultToJs(yearValue + "-" + monthValue + "-" + dayValue);
					}
					else if (type.equals("quarter")) {
						picker.getQuarterLabel();
						int monthValue = picker.getMonthNumber();
						sendResultToJs(yearValue + "-" + monthValue);
					}//默认返回一天的时间.
					else {
						sendResultToJs(CreateWorkplanActivity.DATE_FORMAT.format(new GregorianCalendar(yearValue, picker.getMonth() - 1, picker.getDay()).getTime()));
					}
				}
		 })
		 .setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
				}
		  }).show();
	}
	//有的页面右边还有一个“更多”按钮.
	private void updateMoreButton(final String state, final WebViewMobileContent.MoreContent more, final ArrayList<WebViewMobileContent.webCommonContent> items) {
		// Nothing happens unless state is set and items is non-empty. "1" shows the right button
		// and any other state hides it.
		if (state != null && items != null && !items.isEmpty()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (state.equals("1")) {
						rightBtn.setVisibility(View.VISIBLE);
						// With a show_more entry the button opens a dropdown of every item.
						// Without one it shows the first item's title and sends that item when
						// tapped.
						if (more != null) {
							rightText.setText(more.getTitle());
							rightBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showWebCommonPicker(items);
								}
							});   
						}
						else {
							rightText.setText(items.get(0).getTitle());
							rightBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sendResultToJs(JSON.toJSONString(items.get(0)));
								}
							});   
						}
					}
					else {
						rightBtn.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	//选择更多中任务..
	private void showWebCommonPicker(final ArrayList<WebViewMobileContent.webCommonContent> items) {
		// The dropdown is anchored to the right button. A choice is mapped back by title, first
		// match wins.
		ArrayList<String> names = new ArrayList<String>();
		for (WebViewMobileContent.webCommonContent content : items) {
			names.add(content.getTitle());
		} //使用WebCommonContent 通用的数据格式.
		DropDownMenu menu = new DropDownMenu(GroupsBaseActivity.topActivity, names,	new DropDownMenu.OnItemSelectedListener() {
				@Override
				public void onItemSelected(Object data) {
					String name = (String)data;
					for (WebViewMobileContent.webCommonContent content : items) {
						if (content.getTitle().equals(name)) {
							sendResultToJs(JSON.toJSONString(content));
							break;
						}
					}
				}
			});
		menu.show(rightBtn); 
	}
	
	public void showActionSheetList(final ArrayList<WebViewMobileContent.webCommonContent> list) {
		 final ArrayList<String> names = new ArrayList<String>();
		 for (WebViewMobileContent.webCommonContent commConent : list) {
			 names.add(commConent.getTitle());
		}
		// The cancel label goes last, so the index of any other row equals its position in list. A
		// row whose title equals the cancel label is also ignored.
		names.add("取消");
		final CharSequence[] options = names.toArray(new CharSequence[names.size()]); 
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogUtils2.createTitledDialog(GroupsBaseActivity.topActivity,	"").setItems(options,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (!options[which].equals("取消")) {
									sendResultToJs(JSON.toJSONString(list.get(which)));
								}
							}
						}).setTitle("请选择").create().show();
			}
		 });
	}

	public class NativeInterface {	
		/**
		 * Ids start at 1 so that setJsResult can treat 0, the parse default, as no callback.
		 */
		private int jsCallbackId = 1;
		private HashMap<Integer, JsResultCallback> jsCallbacks = new HashMap<Integer, JsResultCallback>();

		//执行JS，有回调时登记回调.
		public void runJs(String script, JsResultCallback callback) {
			// Callbacks are stored under consecutive ids 1, 2, 3 and so on. A null callback only
			// runs the script.
			if (callback != null) {
				jsCallbacks.put(jsCallbackId, callback);
				jsCallbackId++;
			}
			String js = "javascript:" + script;
			webView.loadUrl(js);
		}

		@JavascriptInterface
		public void shareContent(final String text) {
			// The one-argument shareContent only shows the text as a toast.
			CommonUtils.showToast(text, 10);
		}

		@JavascriptInterface
		public void setClipboardText(final String text) {
			// Copies the text and shows the given confirmation text.
			CommonUtils.copyToClipboard(WebAppActivity.this, text, "复制成功");
		}

		@JavascriptInterface
		public void removeNeed2handle(final String appId, final String checkinId) {
			removeNeedHandle(appId, checkinId);
		}

		@JavascriptInterface
		public void createBtnCanVisiable(final String state) {
			// "1" shows the right button labelled with the create text. Null or any other value
			// hides it.
			if (state != null && state.equals("1")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						rightBtn.setVisibility(View.VISIBLE);
						rightText.setText("新建");
					}
				});
			}
			else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						rightBtn.setVisibility(View.GONE);
					}
				});
			}
		}

		@JavascriptInterface
		public void gotoAppView(final String type, String contentJson) {
			// The JSON passes through HttpClientUtil.stripIdField before parsing into
			// WebGotoClinetContent.
			final WebGotoClinetContent content = ServerApi.parseContent(
					HttpClientUtil.stripIdField(contentJson), WebGotoClinetContent.class);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Navigation happens when the content has a non-empty id, or for "location"
					// when both lat and lng are non-empty. The type then picks the detail screen,
					// a call or SMS dialog, or an email sender, with the id as target. Unknown
					// types do nothing.
					if ((type != null && content != null && content.getId() != null && !content.getId().equals(""))
							|| (type.equals("location") && !content.getLat().equals("") && !content.getLng().equals(""))) {
						if (type.equals("client")) { //客户
							 ActivityNavigator.startCrmCustomerDetail(WebAppActivity.this, content.getId());
						}
						else if (type.equals("saletarget")) { //销售目标.
							ActivityNavigator.startCrmSaleTargetDetail(WebAppActivity.this, content.getId());
						}
						else if (type.equals("salechance")) { //销售机会
							ActivityNavigator.startCrmSalesOpportunityDetail(WebAppActivity.this,  content.getId());
						}
						else if (type.equals("workrecord")) { //工作记录
							ActivityNavigator.startCrmWorkRecordDetail(WebAppActivity.this,  content.getId());
						}
						else if (type.equals("tongshi")) { //同事
							// A colleague opens only if ChatDataManager has a cached user with
							// that id.
							GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(content.getId());
							if (user != null) {
							    ActivityNavigator.startUserInfo(WebAppActivity.this, user);
							}
						}
						else if (type.equals("taskDetail")) { //任务
							ActivityNavigator.startJobDetail(WebAppActivity.this, content.getId());
						}
						else if (type.equals("project")) { //项目
							ActivityNavigator.startProjectDetail(WebAppActivity.this, content.getId());
						}
						else if (type.equals("group")) { //讨论组
							ActivityNavigator.startChat(WebAppActivity.this, content.getId(), "", null, "");
						}
						else if (type.equals("location")) { //地址
							ActivityNavigator.startUserMap((Activity) WebAppActivity.this, "", content.getLat(), content.getLng(), (CheckinListContent.CheckinItemContent) null);
						}
						else if (type.equals("phone")) { //固定电话
							showCallOrSmsDialog(content.getId(), "phone");
						}
						else if (type.equals("cellPhone")) { //手机
							showCallOrSmsDialog(content.getId(), "cellPhone");
						}
						else if (type.equals("email")) { //邮箱
							new EmailSender(WebAppActivity.this, "", content.getId()).send();
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void openUrl(String url) {
			// Hands any URL the page gives to an ACTION_VIEW intent.
			Intent intent = new Intent();        
			intent.setAction("android.intent.action.VIEW");    
			Uri contentUrl = Uri.parse(url);   
			intent.setData(contentUrl);  
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void shareContent(String pageTitle, final String pageDesc, final String pageUrl) {
			new ShareDialog(WebAppActivity.this, pageDesc, pageTitle, pageUrl).show();
		}

		@JavascriptInterface
		public void shareContentWeixin(String pageTitle, final String pageDesc, final String pageUrl) {
			WeChatShare wx = new WeChatShare(WebAppActivity.this);
			// Uses the bundled company icon as the share thumbnail. The PYQ variant below differs
			// only in passing true as the last argument.
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.company_default_icon);
			wx.shareWebpageWithBitmap(b, pageDesc, pageTitle, pageUrl, false);
		}

		@JavascriptInterface
		public void shareContentWeixinPYQ(String pageTitle, final String pageDesc, final String pageUrl) {
			WeChatShare wx = new WeChatShare(WebAppActivity.this);
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.company_default_icon);
			wx.shareWebpageWithBitmap(b, pageDesc, pageTitle, pageUrl, true);
		}

		@JavascriptInterface
		public void setJsResult(final String jsonResult, final String id) {
			// The id arrives as text, and unparseable text gives 0, which is ignored. A found
			// callback runs once and is then removed, while unknown ids are dropped.
			int idValue = CommonUtils.parseIntOrDefault(id, 0);
			if (idValue != 0) {
				JsResultCallback callback = jsCallbacks.get(idValue);
				if (callback != null) {
					callback.onResult(jsonResult);
					jsCallbacks.remove(idValue);
				}
			}
		}

		@JavascriptInterface
		public void openNewHtml(String json) {
			// The full URL needs baseUrl, flow_id, operation_key and name to be non-empty. Without
			// operation_key or name it falls back to the URL without the #/deal/ part. Both forms
			// require isTrustedBaseUrl and start the page with this screen's type.
			final OpenNewViewContent content = JSON.parseObject(json, OpenNewViewContent.class);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isTrustedBaseUrl(content.getBaseUrl()) && !content.getBaseUrl().equals("") && !content.getFlow_id().equals("") 
							&& !content.getOperation_key().equals("") && !content.getName().equals("")) {
						String url = content.getBaseUrl() + content.getFlow_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt() + "#/deal/" + content.getOperation_key();
						ActivityNavigator.startWebApp(topActivity, url, "", type);
					}
					else if (isTrustedBaseUrl(content.getBaseUrl()) && !content.getBaseUrl().equals("") && !content.getFlow_id().equals("")) {
						String url = content.getBaseUrl() + content.getFlow_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
						ActivityNavigator.startWebApp(topActivity, url, "", type);
					}
				}
			});
		}

		@JavascriptInterface
		public void showComments() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Opens the panel for the list last sent through updateDetailView, or does
					// nothing if none was sent.
					showCommentPanel(commentList);		
				}
			});
		}

		@JavascriptInterface
		public void updateDetailView(String json) {
			// The list class follows whether a hybrid request is active. This decides which
			// matching branch onCustomEvent uses for the list.
			if (mobileContent != null) {
				commentList = JSON.parseObject(json, CommonCommentListContent.class);
			}
			else {
				commentList = JSON.parseObject(json, FlowCommentListContent.class);
			}
			if (chatMode) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showCommentPanel(commentList);
					}
				});
				chatMode = false;
			}
		}
		//调用原生界面，出现窗口..
		@JavascriptInterface
		public void callMobileShowView(final String value, final String action) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (action.equals(ACTION_SHOW_ALERT)) {
						showAlertDialog(value, "");
					}
					else if (action.equals(ACTION_SHOW_TOAST)) {
						CommonUtils.showToast(value, 10);
					}
					else if (action.equals(ACTION_SHOW_PROGRESS_HUD)) {
						// "show" arms a 15 s timeout and shows the spinner. Any other value
						// cancels the timeout and hides it.
						if (value.equals("show")) {
							handler.removeMessages(timeoutMessage);
							handler.sendEmptyMessageDelayed(timeoutMessage, 15000);
							showProgress("请稍候...");
						}
						else {
							handler.removeMessages(timeoutMessage);
							dismissProgress();
						}
					}
					else if (action.equals(ACTION_SHOW_ACTION_SHEET)) {
						WebViewActionSheetContent content = JSON.parseObject(value, WebViewActionSheetContent.class);
						if (content != null && content.getData() != null && !content.getData().isEmpty()) {
							showActionSheet(content);
						}
					}
					else if (action.equals(ACTION_NEED_SHOW_BACK_BTN)) {
						// Hiding the back button also sets backBtnHidden, so the back key restores
						// the button before navigating.
						if (value.equals("show")) {
							leftBtn.setVisibility(View.VISIBLE);
							backBtnHidden = false;
						}
						else {
							backBtnHidden = true;
							leftBtn.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		@JavascriptInterface
		public String getGroupTree() {
			// Returned straight to the calling script as JSON: the current user's company info,
			// the current group and the cached group list.
			ArrayList<GroupInfoContent.GroupInfo> groups = ChatDataManager.getInstance().getCachedGroups();
			GroupInfoContent.GroupInfo groupTree = ChatDataManager.getInstance().getCurrentGroupInfo();
			OrganizationInfoContent orgInfo = UserSession.getCurrentUser().getCom_info();
			JSCompanySyncContent syncContent = new JSCompanySyncContent();
			syncContent.setCompany_info(orgInfo);
			syncContent.setGroups_tree(groupTree);
			syncContent.setGroups_temp(groups);
			return JSON.toJSONString(syncContent, new CommonUtils.NonEmptyValueFilter());
		}

		@JavascriptInterface
		public void openNewWebView(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Starts the new page without passing this screen's type.
					ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity, url, "");
				}
			});
		}

		@JavascriptInterface
		public void stopCurVoicePlay() {
			if (voiceRecordHelper.isPlaying()) {
				voiceRecordHelper.stopPlayback();
			}
		}

		@JavascriptInterface
		public void closeWebView(String needRefresh) {
			// The page's value is returned as INTENT_WEB_APP_REFRESH_KEY. A parent WebAppActivity
			// reloads only when that value is "1".
			Intent i = new Intent();
			i.putExtra("INTENT_WEB_APP_REFRESH_KEY", needRefresh);
			setResult(RESULT_OK, i);
			finish();
		}

		@JavascriptInterface
		public void displayFile(String fileJson) {
			// Routes by file type. "pic" or "1" previews the single URL at index 0, and "voice" or
			// "2" downloads and plays it. Other HTTP URLs go to showFileMenu, and anything else
			// opens through FileIntentHelper when it yields an intent. The type must be non-null.
			FileItemContent file = JSON.parseObject(fileJson, FileItemContent.class);
			if (file != null) {
				final String url = file.getFile_url();
				final String fileName = file.getFile_name();
			    final String fileId = file.getFile_id();
				final ArrayList<String> urlList = new ArrayList<String>();
				urlList.add(url);
				//图片浏览.
				if (file.getType().equals("pic") || file.getType().equals("1")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							new ImagePreviewDialog(GroupsBaseActivity.topActivity).showUrls(urlList, urlList.indexOf(url));		
						}
					});  
				}//语音操作..
				else if (file.getType().equals("voice") || file.getType().equals("2")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							voiceRecordHelper.downloadAndPlay(url, null);
						}
					});
				}//文件和其他操作，打开其他窗口显示.+
				else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (CommonUtils.isHttpUrl(url)) {
								topActivity.showFileMenu(url, fileName, fileId);
							}
							else {
								Intent intent = FileIntentHelper.createOpenIntent(url);
								if (intent != null) {
									topActivity.startActivity(intent);
								}
							}
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void getValueToChoose(String result) {
			// Stored in the field because the picker results arrive later in onActivityResult and
			// the upload callbacks. Nothing opens when parsing yields no item or no value.
			customItem = JSON.parseObject(result, ShenpiCustomItemContent.class);
			if (customItem == null || customItem.getValue() == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Type "24" opens the multi-user selector preloaded with the users already in
					// values that the cache still knows.
					if (customItem.getValue().getType().equals("24")) { //多人
						ArrayList<GroupInfoContent.GroupUser> data = new ArrayList<GroupInfoContent.GroupUser>();
						if (customItem.getValue().getValues() != null && !customItem.getValue().getValues().isEmpty()) {
							for (String userId : customItem.getValue().getValues()) {
							   GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(userId);
							   if (user != null) {
								   data.add(user);
							   }
							}   
						}
						ActivityNavigator.startSelectGroupUser(GroupsBaseActivity.topActivity, 30, "", data);
					}
					else if (!customItem.getValue().getType().equals("15")
							&& !customItem.getValue().getType().equals("33")) {
						if (customItem.getValue().getType().equals("11")) {
							ActivityNavigator.startApplicationChoose(GroupsBaseActivity.topActivity, customItem.getValue(), customItem.getOptions_ref(), customItem.getName());
						}
						else if (customItem.getValue().getType().equals("12")) { //单选联系人.
							if (customItem.getValue_ref4logic() != null) {
								// With value_ref4logic, the owner/watcher chooser gets the allowed
								// uids, the current values and select_num parsed with default 0.
								// Otherwise the single selector is preloaded with the current
								// value's user when it is cached.
								ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(GroupsBaseActivity.topActivity, 5, customItem.getValue_ref4logic().getUids_opts(), customItem.getValue().getValues(), CommonUtils.parseIntOrDefault(customItem.getValue_ref4logic().getSelect_num(), 0));
							}
							else if (customItem.getValue_ref4logic() == null) {
								ArrayList<GroupInfoContent.GroupUser> data = new ArrayList<GroupInfoContent.GroupUser>();
								if (!customItem.getValue().getValue().equals("")) {
									GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(customItem.getValue().getValue());
									if (user != null) {
										data.add(user);
									}
								}
								ActivityNavigator.startSelectGroupUser(GroupsBaseActivity.topActivity, 20, "", data);
							}
						}
						else if (customItem.getValue().getType().equals("9")) {
							ActivityNavigator.startCrmUserCustomerList(GroupsBaseActivity.topActivity, GroupsBaseActivity.currentUser.getId(), 1);
						}
						else if (customItem.getValue().getType().equals("10")) {
							ActivityNavigator.startApplicationChoose(GroupsBaseActivity.topActivity, customItem.getValue(), customItem.getOptions_ref(), customItem.getName());
						}
						else if (customItem.getValue().getType().equals("14")) {
							ActivityNavigator.startApplicationChoose(GroupsBaseActivity.topActivity, customItem.getValue(), customItem.getOptions_ref(), customItem.getName());
						}
						else {
							if (customItem.getValue().getType().equals("9")) {
								ActivityNavigator.startCrmUserCustomerList(GroupsBaseActivity.topActivity, GroupsBaseActivity.currentUser.getId(), 1);
							}
							else if (customItem.getValue().getType().equals("10")) {
								ActivityNavigator.startApplicationChoose(GroupsBaseActivity.topActivity, customItem.getValue(), customItem.getOptions_ref(), customItem.getName());
							}
							else if (customItem.getValue().getType().equals("14")) {
								ActivityNavigator.startApplicationChoose(GroupsBaseActivity.topActivity, customItem.getValue(), customItem.getOptions_ref(), customItem.getName());
							}
							else if (customItem.getValue().getType().equals("18")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										//选择器,兼容多选和单选。
										selectorDialog = new VoiceRecordDialog(GroupsBaseActivity.topActivity, 
												true, new VoiceRecordDialog.VoiceResultListener() {
													@Override
													public void onResult(String url, ArrayList<String> id, ArrayList<String> length) {
														// The first entry of id is uploaded as the voice
														// file path, together with the first length.
														uploadVoice(id.get(0), length.get(0));
													}
										});
										selectorDialog.show();
										selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												selectorDialog = null;
											}
										});
										// Opening the recorder stops any clip still playing.
										if (voiceRecordHelper != null && voiceRecordHelper.isPlaying()) {
											voiceRecordHelper.stopPlayback();
										}
									}
								});
							}
							else if (customItem.getValue().getType().equals("20")) {
								// type_extra "0" means single choice in the map search. Any other
								// value allows several.
								boolean isSingleChoose = customItem.getValue().getType_extra().equals("0");
								ActivityNavigator.startSearchMapForExcel(GroupsBaseActivity.topActivity, isSingleChoose);
							}
							else if (!customItem.getValue().getType().equals("4")
									&& !customItem.getValue().getType().equals("19")) {
								if (customItem.getValue().getType().equals("16")) {
									ActivityNavigator.startApplicationChoose(GroupsBaseActivity.topActivity, customItem.getValue(), customItem.getOptions_ref(), "");
								}
								else if (customItem.getValue().getType().equals("5")) {
									showDatePicker(customItem);
								}
								else if (customItem.getValue().getType().equals("6")) {
									showDateTimePicker(customItem);
								}
							}
							else {
								ArrayList<String> options = new ArrayList<String>();
								options.add("相机");
								options.add("从相册选择");
								// Only type "4" adds the attachment option. Type "19" offers
								// camera and album only.
								if (customItem.getValue().getType().equals("4")) {
									options.add("附件");
								}
								options.add("取消");
								showPhotoActionSheet(options);
							}
						}
					}//选择地点...
					else {
						ActivityNavigator.startChooseOrganization(GroupsBaseActivity.topActivity, 21, customItem.getValue().getValue(), null, customItem.getValue_ref4logic());
					}
				}
			});
		}
		//封装了一系列事件的处理.+
		@JavascriptInterface
		public String hybridCallMobileWithData(String stripIdField) {
			// Single entry point for hybrid pages. The request is stored in mobileContent, and the
			// first matching case handles it: detail_item with an id or latitude, then cus_item
			// with valueChoose, comment_item with updateDetail, removeHandle, showComments, and
			// file_item with displayFile. Everything else is matched by type below. The return
			// value is "" except for getGroupTree.
			String jsonContent = HttpClientUtil.stripIdField(stripIdField);
			WebViewMobileContent parsed = ServerApi.parseContent(jsonContent, WebViewMobileContent.class);
			mobileContent = parsed;
			if (mobileContent == null) {
				return "";
			}
			WebGotoClinetContent gotoContent = mobileContent.getDetail_item();
			ShenpiCustomItemContent itemContent = mobileContent.getCus_item();
			FileItemContent fileContent = mobileContent.getFile_item();
			//有detail_item且id或纬度不为空的,走gotoAppView...
			if (gotoContent != null && (!gotoContent.getId().equals("") || !gotoContent.getLat().equals(""))) {
				String data = JSON.toJSONString(mobileContent.getDetail_item());
				gotoAppView(mobileContent.getType(), data); 
			}
			else if (itemContent != null && mobileContent.getType().equals(ACTION_VALUE_CHOOSE)) {
				getValueToChoose(JSON.toJSONString(itemContent));
			}//评论框.
			else if (mobileContent.getComment_item() != null && mobileContent.getType().equals(ACTION_UPDATE_DETAIL)) { 
				updateDetailView(JSON.toJSONString(mobileContent.getComment_item()));
			}
			else if (mobileContent.getType().equals(ACTION_REMOVE_HANDLE)) {
				String value = mobileContent.getValue();
				if (!TextUtils.isEmpty(value)) {
					// The value must split on "_" into exactly two parts. "crm_42" removes entry
					// ("crm", "42"), while "a_b_c" or a value without "_" does nothing.
					String[] array = value.split("_");
					if (array.length == 2) {
						removeHandleEntry(array[0], array[1]);
					}
				}
			}
			else if (mobileContent.getType().equals(ACTION_SHOW_COMMENTS)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showCommentPanel(commentList);
					}
				});
			}//文件..
			else if (fileContent != null && mobileContent.getType().equals(ACTION_DISPLAY_FILE)) {
				displayFile(JSON.toJSONString(fileContent));
			}//获取组成员.
			else {
				String type = mobileContent.getType();
				if (type.equals(ACTION_GET_GROUP_TREE)) {
					// Only here does the script get data back synchronously, as the method's
					// return value.
					return getGroupTree();
				}
				else if (type.equals(ACTION_CLOSE_WEB_VIEW)) {
					closeWebView(mobileContent.getValue());
				}
				else if (type.equals(ACTION_OPEN_NEW_HTML)) {
					openNewWebView(mobileContent.getUrl());
				}
				else if (type.equals(ACTION_STOP_CUR_VOICE)) {
					stopCurVoicePlay();
				}
				else if (type.equals(ACTION_SHOW_PROGRESS_HUD)) {
					// Unlike callMobileShowView, "1" means show and the timeout is 30 s.
					if (mobileContent.getValue().equals("1")) {
						handler.removeMessages(timeoutMessage);
						handler.sendEmptyMessageDelayed(timeoutMessage, 30000);
						handler.post(new Runnable() {
							@Override
							public void run() {
								showProgress("请稍候...");
							}
						});
					}
					else {
						handler.removeMessages(timeoutMessage);
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissProgress();
							}
						});
					}
				}
				else if (type.equals(ACTION_NEED_SHOW_BACK_BTN)) {
					final String backBtnValue = mobileContent.getValue();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (backBtnValue.equals("1")) {
								leftBtn.setVisibility(View.VISIBLE);
								backBtnHidden = false;
							}
							else {
								backBtnHidden = true;
								leftBtn.setVisibility(View.GONE);
							}
						}
					});
				}
				else if (type.equals(ACTION_SET_ORIENTATION)) {
					setOrientation(mobileContent.getValue());
				}
				else if (type.equals(ACTION_CREATE_BTN_CAN_VISIABLE)) {
					createBtnCanVisiable(mobileContent.getValue());
				}
				// The remaining actions need data, and the earlier type branches also reach this
				// check. The first element supplies the title and description for the alert and
				// toast.
				if (mobileContent.getData() == null || mobileContent.getData().isEmpty()) {
					return "";
				}//数据字段....
				final WebViewMobileContent.webCommonContent common = mobileContent.getData().get(0);
				if (type.equals(ACTION_PLAN_TYPE)) {
					showItemPicker(mobileContent.getData());
				}
				else if (type.equals(ACTION_PLAN_TIME)) {
					final String planType = mobileContent.getValue();
					handler.post(new Runnable() {
						@Override
						public void run() {
							showDatePlanDialog(planType);
						}
					});
				}
				else if (type.equals(ACTION_SHOW_ALERT)) {
					showAlertDialog(common.getTitle(), common.getDesc());
				}
				else if (type.equals(ACTION_SHOW_TOAST)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							CommonUtils.showToast(common.getTitle(), 10);
						}
					});
				}
				else if (type.equals(ACTION_SHOW_ACTION_SHEET)) {
					showActionSheetList(mobileContent.getData());
				}
				else if (type.equals(ACTION_MORE_BTN_CAN_VISIABLE)) {
					updateMoreButton(mobileContent.getValue(), mobileContent.getShow_more(), mobileContent.getData());
				}
			}
			return "";
		}
    }

	/**
	 * Receives the string a page passes to NativeInterface.setJsResult for the id under which
	 * runJs registered it. It is invoked at most once per registration.
	 */
	public interface JsResultCallback {
		public void onResult(String result);
	}
}
