/*
 * Acts as the app's launch screen and decides where a start or restart intent leads. onCreate
 * checks storage and calls handleIntent, which either plays a company splash first or calls
 * openLaunchTarget at once. openLaunchTarget starts the background service and opens company
 * creation, registration, the main tabs or organization switching, or, with no user, loads the
 * welcome page into the WebView. On that page a bottom bar moves between hide, text, voice and
 * think modes, driven by touch events and by numbered messages on `handler`. Page script calls
 * back through NativeInterface, and native code calls page functions through callJavascript.
 */
package com.tornero.ai;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tornero.image.ImageLoader;
import com.org.firezenk.audiowaves.Visualizer;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.SplashPageFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.ImageCache;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.FileItemContent;
import com.smart.content.WebViewMobileContent;
import com.smart.custom.BotIconView;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.VoiceRecognizerHelper;
import com.smart.net.HttpClientUtil;
import com.smart.net.ServerApi;
import com.smart.service.AlarmService;

import java.util.ArrayList;

/**
 * Shares the `currentUser`, `topActivity` and `messageHandler` fields with its base class, and
 * takes button clicks through its own onClick.
 */
public class InitActivity extends InitBaseActivity implements OnClickListener {
	private LinearLayout defaultSplashRoot,loadingView;
	private ImageView customSplashImg;
	private RelativeLayout companySplashRoot;
	private ImageView companyIcon;
	private TextView companyName;
	private ViewPager initPager;
	private RelativeLayout initPagerRoot;
	private Button btnRegister;
	private TextView btnTest,btnLogin;
	private TabFragmentAdapter pagerAdapter = null;
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
	private WebView webView;
	private EditText inputEdit;
	private NativeInterface nativeInterface;
	private Intent launchIntent;
	/**
	 * Set by the back key once the WebView has no history left, so splash runnables that are still
	 * pending cannot route after the user has left.
	 */
	private boolean exiting = false;
	private LinearLayout webViewRoot;
	private RelativeLayout bottomRoot;
	private RelativeLayout sendRoot,voiceRoot;
	private InputMethodManager inputMethodManager;
	private TextView fingerTipText;
	private KeyboardLayout keyboardLayout;
	/**
	 * Y position, in view pixels, that an upward drag in voice mode is measured from.
	 */
	private int touchStartY;
	/**
	 * Time of the last tap on the bottom bar in milliseconds, compared against the next tap to
	 * detect a double tap.
	 */
	private double lastClickTime;
	/**
	 * Stays false until the first move event of a gesture, so the start Y is captured once per
	 * press and reset on release.
	 */
	private boolean touchTracking;
	/**
	 * True while a voice press has been dragged far enough up to abandon sending. Release reads
	 * it, message 4 clears it, and message 5 skips text mode while it is set.
	 */
	private boolean cancelSend;
	private RelativeLayout voiceTopRoot;
	private LinearLayout inputBtn;
	private RelativeLayout thinkingRoot;
	private TextView thinkText;
	private BotIconView botIcon;
	private Visualizer visualizer;
	private final String modeHide = "hide";
	private final String modeText = "text";
	private final String modeVoice = "voice";
	private final String modeThink = "think";
	private final String modeFail = "fail";
	/**
	 * Current bottom-bar state. It holds one of the mode constants and is written only at the end
	 * of switchMode.
	 */
	private String mode = modeHide;
	private VoiceRecognizerHelper voicePopup;
	private static final int TAB_INDEX_0 = 0;
	private static final int TAB_INDEX_1 = 1;
	private static final int TAB_INDEX_2 = 2;
	private static final int TAB_INDEX_3 = 3;
	private static final int TAB_INDEX_4 = 4;
	private static final int TAB_INDEX_5 = 5;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.groups_splash);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		bindViews();

		// Without mounted external storage the activity shows a toast, records that nothing was
		// loaded and closes before any routing happens.
		if (!CommonUtils.isExternalStorageMounted()) {
			CommonUtils.showToast("存储卡还未准备就绪,请稍后", 10);
			AppSettings.loadedFlag = false;
			finish();
		} else {
			AppSettings.loadedFlag = true;
			UserSession.clearQuitFlag(this);
			// Kept so that a result with request code 85 can replay the routing for the original
			// intent.
			launchIntent = getIntent();
			handleIntent(launchIntent);
			messageHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 3) {

					}
					super.handleMessage(msg);
				}
			};

		}
	}

	private void handleIntent(Intent intent) {
		boolean exit = intent.getBooleanExtra("INTENT_QUIT_KEY", false);
		boolean directChat = intent.getBooleanExtra("INTENT_WIDGET_JUMP_CHAT", false);
		// The company splash runs only when all of these hold: a user is present, there is no
		// notification target, there is no quit flag, the company has a name, the intent is not a
		// widget chat jump and the no-money key is empty. Any other case hides the splash and
		// routes immediately.
		if (currentUser != null && intent.getParcelableExtra("INTENT_NOTIFY_JUMP_KEY") == null && !exit
				&& currentUser.getCom_info() != null && !directChat
				&& currentUser.getCom_info().getCompany_name() != null
				&& UserSession.getNoMoneyKey().equals("")) {
			ImageLoader.getInstance().displayImage(
					currentUser.getCom_info().getCompany_logo(), companyIcon,
					DefaultBitmaps.getCompanyIcon(),resourceHolder);
			showCompanySplash(currentUser.getCom_info().getCompany_name());
		} else {
			companySplashRoot.setVisibility(View.INVISIBLE);
			openLaunchTarget(intent);
		}
	}

	/**
	 * Shows one of two splashes and ends in openLaunchTarget either way. A custom image that is
	 * configured and cached stays up for 2000 ms. Otherwise the company icon fades in over 330 ms
	 * and the name is then typed out.
	 */
	private void showCompanySplash(final String companyNameText) {
		companySplashRoot.setVisibility(View.VISIBLE);
		// Starts empty so that, when the company has no extended config, the cached-file check is
		// skipped and the default splash is used.
		String customSplash = "";
		if (currentUser.getCom_info().getExt_config() != null) {
			customSplash = currentUser.getCom_info().getExt_config().getDeviceSplash();
		}
		if (!customSplash.equals("") && ImageCache.fileExists(customSplash)) {
			customSplashImg.setVisibility(View.VISIBLE);
			defaultSplashRoot.setVisibility(View.GONE);
			customSplashImg.setImageBitmap(ImageCache
					.getBitmapByUrl(customSplash));
			customSplashImg.postDelayed(new Runnable() {
				@Override
				public void run() {
					openLaunchTarget(getIntent());
				}
			}, 2000);

		} else {
			customSplashImg.setVisibility(View.GONE);
			defaultSplashRoot.setVisibility(View.VISIBLE);

			com.nineoldandroids.view.ViewHelper.setAlpha(companyIcon, 0.0f);
			com.nineoldandroids.view.ViewPropertyAnimator
					.animate(companyIcon)
					.alpha(1.0f)
					.setDuration(330L)
					.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator arg0) {

						}

						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator arg0) {

						}

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator arg0) {
							// Reset before each typing run so the name always starts from an empty
							// prefix.
							typingIndex = 0;

							typeCompanyName(companyNameText);
						}

						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator arg0) {

						}

					});
		}

	}

	private int typingIndex;

	/**
	 * Each 80 ms step shows the first `typingIndex` characters and then advances the index.
	 * Because the stop test is `>` rather than `>=`, the full name stays on screen for one more
	 * step. For "ABC" the screen shows "", "A", "AB" and "ABC" across four 80 ms delays, then
	 * index 4 exceeds 3 and routing starts about 320 ms after the fade.
	 */
	private void typeCompanyName(final String name) {
		if (typingIndex > name.length()) {
			openLaunchTarget(getIntent());
		} else {
			companyName.postDelayed(new Runnable() {
				@Override
				public void run() {
					String showText = name.substring(0, typingIndex);
					companyName.setText(showText);
					typingIndex++;
					typeCompanyName(name);
				}
			}, 80);

		}
	}

	
	/**
	 * Runs on every routing pass from openLaunchTarget, so the service is started again for each
	 * launch or new intent.
	 */
	public void startInitService() {
		Log.i("InitActivity", "Init启动服务");
		startService(new Intent(this, AlarmService.class));
	}

	/**
	 * Page 2 gets a filled blue register button with dark labels on the other two buttons. Any
	 * other page gets a white register button with white labels, and the register text colour is
	 * picked per page. For an index that is not 0, 1, 2 or 3, the previous register text colour is
	 * left as it was.
	 */
	public void updateTabStyle(int index) {
		if (index == 2) {
			btnRegister.setBackgroundResource(R.drawable.btn_round_blue);
			btnRegister.setTextColor(Color.WHITE);
			btnLogin.setTextColor(0xFF333333);
			btnTest.setTextColor(0xFF333333);
		} else {
			btnRegister.setBackgroundResource(R.drawable.btn_round_white);
			btnLogin.setTextColor(Color.WHITE);
			btnTest.setTextColor(Color.WHITE);
			if (index == 0) {
				btnRegister.setTextColor(0xFF0F9253);
			} else if (index == 1) {
				btnRegister.setTextColor(0xFFF5A800);
			} else if (index == 3) {
				btnRegister.setTextColor(0xFFBB2238);
			}
		}

	}

	/**
	 * Fills the pager with four entries of the same fragment class. Each fragment is bound with
	 * the activity and its index, and selecting a page restyles the three buttons.
	 */
	private void setupPager() {
		fragmentClasses.clear();
		fragmentClasses.add(SplashPageFragment.class);
		fragmentClasses.add(SplashPageFragment.class);
		fragmentClasses.add(SplashPageFragment.class);
		fragmentClasses.add(SplashPageFragment.class);

		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(),
				initPager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

			@Override
			public void onPageSelected(int position) {
				updateTabStyle(position);

			}

			@Override
			public BaseFragment createFragment(int index) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment fragment, int index) {
				fragment.bindData(InitActivity.this, null, index, pagerAdapter);
			}
		});
		pagerAdapter.setScrollListener(new TabFragmentAdapter.PageScrollListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		pagerAdapter.setItems(fragmentClasses);
		initPager.setAdapter(pagerAdapter);
		// Selects the first page and styles it directly. Styling again from the adapter's reported
		// position keeps the buttons in line if the adapter ended on a different page.
		pagerAdapter.selectTab(0);
		updateTabStyle(0);
		updateTabStyle(pagerAdapter.getCurrentPosition());
	}

	/**
	 * Looks up every view and attaches its listeners. It runs after each setContentView, both in
	 * onCreate and in onNewIntent, so the fields and listeners always refer to the views that are
	 * currently inflated.
	 */
	private void bindViews() {
		defaultSplashRoot = (LinearLayout) findViewById(R.id.default_splash_root);
		customSplashImg = (ImageView) findViewById(R.id.custom_splash_img);
		companySplashRoot = (RelativeLayout) findViewById(R.id.company_splash_root);
		companyIcon = (ImageView) findViewById(R.id.company_icon);
		companyName = (TextView) findViewById(R.id.company_name);
		initPager = (ViewPager) findViewById(R.id.init_pager);
		initPagerRoot = (RelativeLayout) findViewById(R.id.init_pager_root);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);
		btnTest = (TextView) findViewById(R.id.btn_test);
		btnTest.setOnClickListener(this);
		btnLogin = (TextView) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		keyboardLayout = (KeyboardLayout) findViewById(R.id.tornero_ai);
		
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			
			@Override
			public void onKeyboardStateChanged(int state) {
				// Only state -2 has an effect, returning the bar to hide mode. State -3 and every
				// other state are ignored.
				if(state == -3){
					
				}else if(state == -2){
					switchMode(modeHide);

				}
				
			}
		});
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		webView = (WebView) findViewById(R.id.webView1);
		webViewRoot = (LinearLayout) findViewById(R.id.web_view_root);
		bottomRoot = (RelativeLayout) findViewById(R.id.bottom_root);
		sendRoot = (RelativeLayout) findViewById(R.id.send_root);
		voiceTopRoot = (RelativeLayout) findViewById(R.id.voice_top_root);
		thinkingRoot = (RelativeLayout) findViewById(R.id.thinking_root);
		inputBtn = (LinearLayout) findViewById(R.id.input_btn);
		visualizer = (Visualizer) findViewById(R.id.visualizer);
		botIcon = (BotIconView) findViewById(R.id.think_img);
		thinkText = (TextView) findViewById(R.id.think_text);
		bottomRoot.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// A press in hide mode schedules message 0 for 400 ms later, so holding the finger
				// down enters voice mode. Lifting sooner removes that message and leaves only the
				// click path.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					if(mode.equals(modeHide)){
						handler.sendEmptyMessageDelayed(0, 400);
					}
					if (mode.equals(modeVoice)) {
						touchStartY = (int) ev.getY();
					}

				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					if(mode.equals(modeHide)){
						handler.removeMessages(0);
					}
					// Lifting in voice mode either abandons the recording (cancelling the
					// recognizer, hiding the bar and clearing the cancel flag after 500 ms through
					// message 4) or sends message 1 to stop listening and wait for the result.
					if (mode.equals(modeVoice)) {
						if (cancelSend) {
							stopVoicePopup(true);
							switchMode(modeHide);
							handler.sendEmptyMessageDelayed(4,500);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
					touchTracking = false;
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

					if (mode.equals(modeVoice)) {

						if (!touchTracking) {
							touchTracking = true;
							touchStartY = (int) ev.getY();
						}
						// The value is positive when the finger moves up. For example, a start at
						// 900 and a current Y of 650 give 250, which is over 200, so the cancel
						// state is set and the move event is consumed.
						float offsetY = touchStartY - ev.getY();
						if (offsetY > 200) {
							cancelSend = true;
							fingerTipText.setText("松开手指取消发送");
							return true;
						} else {
							cancelSend = false;
							fingerTipText.setText("上滑取消");
						}
					}
				}
				// Returning false leaves the events unconsumed, so the click listener below still
				// fires on a plain tap.
				return false;
			}
		});

		bottomRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The single-tap action, text mode through message 5, waits 200 ms so that a
				// second tap can withdraw it before it runs.
				handler.sendEmptyMessageDelayed(5,200);

				// a second tap within 200 ms reloads the page
				if (System.currentTimeMillis() - lastClickTime < 200) {

					webView.reload();
					setWebLoading(true);
					handler.removeMessages(5);
				}
				// Recorded after the comparison, so each tap is measured against the one just
				// before it.
				lastClickTime = System.currentTimeMillis();

			}
		});

		fingerTipText = (TextView) findViewById(R.id.finger_tip_text);
		voiceRoot = (RelativeLayout) findViewById(R.id.voice_root);
		 voiceRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Sends the field's text as it is, without the trim or empty check that
						// the keyboard send action applies.
						handleInput(inputEdit.getText().toString());
						
					}
				});

		inputEdit = (EditText) findViewById(R.id.input_edit);
		inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		// Reacts only to the send action, but returns true for every action, so the editor's
		// default handling never runs.
		inputEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String sendText = inputEdit.getText().toString().trim();
					if (!sendText.equals("")) {
						handleInput(sendText);
					} else {
						CommonUtils.showToast("回复不能为空", 10);
					}
				}
				return true;
			}
		});
		CommonUtils.configureSystemWebView(webView);
		nativeInterface = new NativeInterface();
		WebViewClient webClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView arg0,
					SslErrorHandler arg1, SslError arg2) {
				CommonUtils.showToast(arg2 + "", 10);
				// the default implementation cancels the load
				super.onReceivedSslError(arg0, arg1, arg2);
			}

			// Links that use https on the welcome host stay inside this WebView. Any other URI
			// goes to whatever app handles ACTION_VIEW, and if no app does, only a log line is
			// written. Returning true means the WebView never performs the navigation itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if ("https".equals(uri.getScheme())
						&& "www.welcome-site.example".equals(uri.getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						Log.e("webview", "" + e);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				return super.shouldInterceptRequest(view, request);
			}

		};
		webView.setWebViewClient(webClient);
		// Page script reaches the methods marked @JavascriptInterface through the global name
		// "NativeInterface".
		webView.addJavascriptInterface(nativeInterface,
				"NativeInterface");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Ends the overlay that setWebLoading(true) raised: once a load reports 100, the
				// spinner is hidden and the page becomes visible.
				if (progress >= 100) {
					view.post(new Runnable() {

						@Override
						public void run() {
							loadingView.setVisibility(View.GONE);
							webViewRoot.setVisibility(View.VISIBLE);
						}
					});
				}

			}
		});
		
		setupThinkIcon();

	}

	/**
	 * The text "*login" is handled locally as a command that opens login and leaves the field
	 * unchanged. Any other text is passed to the page's handleEnterText function, and then the
	 * keyboard is hidden and the field cleared.
	 */
	private void handleInput(String s) {
		if(s.equals("*login")){
			ActivityNavigator.startLogin(topActivity);
		}else{
		callJavascript("handleEnterText", s);
		CommonUtils.hideKeyboard(topActivity, inputEdit);
		inputEdit.setText("");
		}
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.btn_login) {
			ActivityNavigator.startLogin(this);
		} else if (vid == R.id.btn_test) {
			ActivityNavigator.startLoginTestAccount(this);
		} else if (vid == R.id.btn_register) {
			ActivityNavigator.startRegister(this, false, false);

		}
	}

	@Override
	public void onUserChanged(boolean registerLogin) {
		AppSettings.clearSavedUserProfile();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 85 replays the splash-or-route decision using the intent the activity was
		// first started with.
		if (requestCode == 85) {
			handleIntent(launchIntent);
		}
	}

	
	/**
	 * Inflates the layout again and rebinds the views before routing. It skips the splash and does
	 * not replace `launchIntent`.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setContentView(R.layout.groups_splash);
		bindViews();
		openLaunchTarget(intent);
		System.out.println("InitActivity onNewIntent");
	}

	/**
	 * Checks routes in a fixed order: company creation, then registration, then a present user,
	 * then no user. With a user, a notification target is opened first; otherwise a quit flag
	 * closes the activity, and a company leads to the main tabs (or the second tab for a widget
	 * jump), while a user without a company is sent to organization switching. Without a user, the
	 * welcome page loads, and a relogin also opens the register welcome screen with the name
	 * extras. Every branch does nothing once `exiting` is set.
	 */
	public void openLaunchTarget(Intent intent) {
		if (!exiting) {
			boolean createCompany = intent.getBooleanExtra(
					"INTENT_CREATE_COMPANY_KEY", false);
			boolean relogin = intent.getBooleanExtra(
					"INTENT_RELOGIN_WITH_ACCOUNT_KEY", false);
			boolean register = intent.getBooleanExtra(
					"INTENT_REGISTER_KEY", false);
			startInitService();
			if (createCompany) {
				ActivityNavigator.startCompanyFunctionFinish(this);
			} else if (register) {
				ActivityNavigator.startSwitchOrganization(this, null, true, true);
			} else {
				if (currentUser != null) {
					initPagerRoot.setVisibility(View.GONE);
					setWebLoading(false);
					if (intent
							.getParcelableExtra("INTENT_NOTIFY_JUMP_KEY") == null) {
						boolean exit = intent.getBooleanExtra("INTENT_QUIT_KEY",
								false);
						if (exit) {
							finish();
						} else {
							if (currentUser.getCom_info() != null) {
								//已登录
								boolean directChat = intent.getBooleanExtra("INTENT_WIDGET_JUMP_CHAT", false);
								if (directChat) {
									ActivityNavigator.startSmartCoverSecondTab(this, false);
								} else {
									ActivityNavigator.startSmartCoverTabNewTask(this);
								}
							} else {
								// 有user没有公司
								ActivityNavigator.startSwitchOrganization(this,
										null, true, false);
							}
						}
					} else {
						startActivity((Intent) intent.getParcelableExtra(
								"INTENT_NOTIFY_JUMP_KEY"));
					}
				} else {
					initPagerRoot.setVisibility(View.GONE);
					webView.loadUrl("https://www.welcome-site.example/?device=app");
					setWebLoading(true);
					if (relogin) {
						ActivityNavigator.startRegisterWelcome(
								this,
								intent.getStringExtra("REGISTER_LOGINNAME_NAME"),
								intent.getStringExtra("REGISTER_PERSON_NICKNAME"));
					}
				}
			}
		}
	}

	/**
	 * True shows the keyboard layout and the loading spinner and hides the web content until the
	 * load reaches 100. False hides the whole keyboard layout.
	 */
	private void setWebLoading(boolean show){
		if(show){
			keyboardLayout.setVisibility(View.VISIBLE);
			webViewRoot.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
		}else{
			keyboardLayout.setVisibility(View.GONE);
		}	
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back first walks the WebView history and is consumed there. Only when no history is left
		// is the activity marked as exiting and the key passed to the default handling.
		if (webView.canGoBack()) {
			webView.stopLoading();
			webView.goBack();

		} else {
			exiting = true;
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onBroadcastEvent(int action, Object obj) {
		super.onBroadcastEvent(action, obj);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	public void callJavascript(String methodName, String string) {
		// escape the argument so it stays inside the single-quoted JS string
		String escaped = string == null ? null : string.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// For example, methodName "handleEnterText" with the text It's produces the call
		// handleEnterText('It\'s'). A null argument becomes the text null inside the quotes.
		webView.loadUrl("javascript:" + methodName + "('" + escaped + "')");

	}

	/**
	 * Each mode shows exactly one of the input button, the send row, the voice row or the thinking
	 * row. Text mode raises the keyboard and shows the send row 10 ms later. Any value that is not
	 * hide, text or think, modeFail included, takes the voice branch and creates a new recognizer.
	 * The tip text is reset on every switch.
	 */
	private void switchMode(String toMode) {
		if (toMode.equals(modeHide)) {
			sendRoot.setVisibility(View.GONE);
			voiceTopRoot.setVisibility(View.GONE);
			inputBtn.setVisibility(View.VISIBLE);
			thinkingRoot.setVisibility(View.GONE);
		} else if (toMode.equals(modeText)) {
			toggleSoftInput(inputEdit);
			CommonUtils.showKeyboardDelayed(topActivity, inputEdit);
			inputEdit.setVisibility(View.VISIBLE);
			inputEdit.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendRoot.setVisibility(View.VISIBLE);
					voiceTopRoot.setVisibility(View.GONE);
					inputBtn.setVisibility(View.GONE);
					thinkingRoot.setVisibility(View.GONE);
				}
			}, 10);

		} else if (toMode.equals(modeThink)) {
			sendRoot.setVisibility(View.GONE);
			voiceTopRoot.setVisibility(View.GONE);
			inputBtn.setVisibility(View.GONE);
			thinkingRoot.setVisibility(View.VISIBLE);
		} else {
			sendRoot.setVisibility(View.GONE);
			voiceTopRoot.setVisibility(View.VISIBLE);
			inputBtn.setVisibility(View.GONE);
			thinkingRoot.setVisibility(View.GONE);
			createVoicePopup();
		}
		fingerTipText.setText("上滑取消");
		mode = toMode;
	}

	/**
	 * WebView calls these methods on a background thread rather than the main thread, so every
	 * change to views or activities is posted to the WebView.
	 */
	public class NativeInterface {
		@JavascriptInterface
		public void hybridCallMobileWithData(String s) {
			// Dispatches on the content's type string. Types that match none of the five branches
			// are ignored.
			String jsonData = HttpClientUtil.stripIdField(s);
			WebViewMobileContent content = ServerApi
					.parseContent(jsonData, WebViewMobileContent.class);
			if (content.getType().equals(
					"toLogin")) {
				login();
			} else if (content.getType().equals(
					"toRegister")) {
				register();
			} else if (content.getType().equals(
					"displayFile")) {
				displayFile(content.getFile_items());
			} else if (content.getType().equals(
					"openNewHtml")) {
				openNewWebView(content.getUrl());
			} else if (content
					.getType()
					.equals("showOrHideWelcomeInputView")) {
				editVisible(content.getValue());

			}
		}

		@JavascriptInterface
		public void login() {
			webView.post(new Runnable() {
				public void run() {
					ActivityNavigator.startLogin(GroupsBaseActivity.topActivity);
				}
			});

		}

		@JavascriptInterface
		public void register() {
			webView.post(new Runnable() {
				public void run() {
					ActivityNavigator.startRegister(GroupsBaseActivity.topActivity, false, false);
				}
			});
		}

		@JavascriptInterface
		public void editVisible(String value) {
			final String editVisible = value;
			webView.post(new Runnable() {
				public void run() {
					// Only the exact value "show" reveals the bottom bar; any other value hides
					// it.
					if (editVisible.equals("show")) {
						bottomRoot.setVisibility(View.VISIBLE);
					} else {
						bottomRoot.setVisibility(View.GONE);
					}
				}
			});
		}

		@JavascriptInterface
		public void openNewWebView(String url) {
			final String jumpUrl = url;
			webView.post(new Runnable() {
				public void run() {
					ActivityNavigator.startWebApp(GroupsBaseActivity.topActivity, jumpUrl, "");
				}
			});
		}

		@JavascriptInterface
		public void displayFile(final ArrayList<FileItemContent> fileArr) {
			// Keeps only the URLs of items whose type is "pic" or "1" and opens the preview dialog
			// on the first of them.
			if (fileArr != null && !fileArr.isEmpty()) {
				final ArrayList<String> imageUrls = new ArrayList<String>();
				for (FileItemContent file : fileArr) {
					if (file.getType().equals("pic")
							|| file.getType().equals("1")) {
						imageUrls.add(file.getFile_url());
					}
				}
				webView.post(new Runnable() {
					public void run() {
						ImagePreviewDialog dialog = new ImagePreviewDialog(GroupsBaseActivity.topActivity);
						dialog.showUrls(imageUrls, 0);
					}
				});
			}
		}

	}
	
	/**
	 * Requests the soft keyboard for the view with SHOW_FORCED and then toggles it with the same
	 * flag, using HIDE_IMPLICIT_ONLY for the hide side.
	 */
	public void toggleSoftInput(View voiceInputView) {
		inputMethodManager.showSoftInput(voiceInputView,
				InputMethodManager.SHOW_FORCED);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * A new recognizer is built each time voice mode is entered. Speech end hides the bar after 1
	 * s through message 2. An error while thinking sets the cancel flag and hides the bar at once.
	 * A final result switches to think mode immediately and delivers the text through message 3
	 * one second later.
	 */
	private void createVoicePopup() {
		voicePopup = new VoiceRecognizerHelper(this);
		voicePopup.setListener(new VoiceRecognizerHelper.VoiceListener() {
			
			@Override
			public void onVolume(int volume) {
				visualizer.a(volume);
			}
			
			@Override
			public void onResultUpdate(boolean isFinal) {

			}

			@Override
			public void onSpeechEnd() {
				handler.sendEmptyMessageDelayed(2, 1000);
			}

			@Override
			public void onRecognizeError() {
				if(mode.equals(modeThink)){
				cancelSend =true;
				handler.sendEmptyMessage(2);
				}
			}

	

			@Override
			public void onFinalResult(String s) {
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = s;
				handler.sendMessageDelayed(msg, 1000);
				switchMode(modeThink);
			}
		});
	}
	/**
	 * The reference is dropped whether or not the recognizer is cancelled, so a later message 1
	 * finds no recognizer and leaves the mode as it is.
	 */
	private void stopVoicePopup(boolean cancel) {
		if (voicePopup != null) {
			if (cancel) {
				voicePopup.cancel();
			}
			voicePopup = null;
		}
	}
	
	private void setupThinkIcon() {
		botIcon.setSolid(true);
		botIcon.setBotToThink(true);
		thinkText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Message codes: 0 enters voice mode after a long press, 1 stops listening on release, 2 hides
	 * the bar, 3 sends a recognized text, 4 clears the cancel flag, and 5 is the deferred single
	 * tap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				switchMode(modeVoice);
			} else if (msg.what == 1) {
				// Removes the pending tap message so that the click which follows a long-press
				// release does not also open text mode.
				handler.removeMessages(5);
				if (voicePopup != null && voicePopup.isListening()) {
					voicePopup.stopListening();
					switchMode(modeThink);
				} 
			}else if(msg.what == 2){
				switchMode(modeHide);
			} else if (msg.what == 3) {
				String sendText = (String) msg.obj;
				// An empty recognized text sends nothing, but the bar still returns to hide mode.
				if(!"".equals(sendText)){
										handleInput(sendText);
				}
				handler.sendEmptyMessage(2);
			}
			else if(msg.what == 4){
				cancelSend = false;
			}
			else if (msg.what == 5) {
				// The deferred tap opens text mode only from hide mode and only when no voice
				// gesture was cancelled. It clears the cancel flag in both cases.
				if(mode.equals(modeHide)&&!cancelSend){
					handler.removeMessages(0);
					switchMode(modeText);
				}
				cancelSend = false;
			}
			super.handleMessage(msg);
		}
	};
	
	
}
