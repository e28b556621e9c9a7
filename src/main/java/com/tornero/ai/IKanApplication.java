/*
 * Runs the app's startup in onCreate and offers static helpers and Handlers that other screens
 * post work to. onCreate sets up JS computation, speech, routing, crash reporting, the QbSdk web
 * core and the cloud call library. It then attaches a ConnectListener that turns call failures,
 * warnings, disconnects and results into numbered broadcast events on
 * GroupsBaseActivity.topActivity. The static Handlers receive message objects posted later:
 * delayed activity finish and launch, showing the soft keyboard, and image results from
 * ImageLoader that are cached and drawn. appContext and application stay null until onCreate sets
 * them.
 */
package com.tornero.ai;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.zalnolio.cloudcc.CallUiController;
import com.zalnolio.cloudcc.CloudCallFacade;
import com.zalnolio.cloudcc.ConnectListener;
import com.tornero.image.ImageLoader;
import com.melletix.k9.K9;
import com.iflytek.cloud.SpeechUtility;
import com.smart.base.CrashReporter;
import com.smart.base.ImageCache;
import com.smart.base.JSAutoCompute;
import com.smart.base.RouteRegistry;
import com.smart.net.HttpClientUtil;
import com.smart.net.HttpStatusException;
import com.tencent.smtt.sdk.QbSdk;

import pl.droidsonroids.gif.GifDrawable;

public class IKanApplication extends K9 {

	public static final String TAG = "IKanApplication";

	/**
	 * Set in onCreate and null before it, so static callers must not read it earlier.
	 */
	public static Context appContext = null;
	public static Application application = null;

	/**
	 * Expects msg.obj to be an ActivityView with both activity and view set, and asks for the
	 * keyboard on that view with SHOW_IMPLICIT. Like the other static Handlers, it binds to the
	 * Looper of the thread that first loads this class.
	 */
	public static Handler inputMethodHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ActivityView activityView = (ActivityView) msg.obj;
			InputMethodManager inputMethodManager = (InputMethodManager) activityView.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(activityView.getView(), InputMethodManager.SHOW_IMPLICIT);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first because the speech and crash reporter setup below receive it.
		appContext = getApplicationContext();
		JSAutoCompute.getInstance(); // 初始化JS自动计算
		SpeechUtility.createUtility(appContext, "appid=YOUR_IFLYTEK_APP_ID");  // 讯飞语音合成
		RouteRegistry.getInstance().registerRoutes(getApplicationContext());
		// Assigned only after route registration, so anything run inside registerRoutes still sees
		// application as null.
		application = this;
		CrashReporter.getInstance().init(appContext);

		QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean arg0) {
				// x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
				Log.d("app", " onViewInitFinished is " + arg0);
			}

			@Override
			public void onCoreInitFinished() {
			}

		};
		//x5内核初始化接口
		QbSdk.initX5Environment(getApplicationContext(), callback);

		// Any exception from call setup or listener registration is printed and startup goes on,
		// so the HTTP and image handlers below are still installed.
		try {
			CloudCallFacade.getInstance().init(appContext);
		    CallUiController.getInstance().setListener(new ConnectListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onFailure(int i) {
					// Each callback returns early when no top activity is recorded, so events
					// raised with no screen showing are dropped.
					if(GroupsBaseActivity.topActivity == null) {
						return;
					}
                    // Failure code 2 maps to event 18, and codes -1, 0, 1, 3, 4 and 5 map to event
                    // 17. Any other code sends nothing.
                    switch (i) {

                        case 0:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
                        case 1:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;

                        case 2:
							GroupsBaseActivity.topActivity.onBroadcastEvent(18, null);
                            break;
                        case 3:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;

                        case 4:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;

                        case -1:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
						case 5:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
							break;

						default:
							break;
                    }
                }

                @Override
                public void onDisconnected() {
					// This sends the same event as warning 2.
					if(GroupsBaseActivity.topActivity == null) {
						return;
					}
					GroupsBaseActivity.topActivity.onBroadcastEvent(18, null);
                }


                @Override
                public void onWarning(int i) {
					if(GroupsBaseActivity.topActivity == null) {
						return;
					}
                    // Same mapping as onFailure, except that code 5 is not listed, so warning 5
                    // sends nothing.
                    switch (i) {
                        case 0:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;

                        case 1:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;

                        case 2:
							GroupsBaseActivity.topActivity.onBroadcastEvent(18, null);
                            break;
						case 3:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
						case 4:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
							break;
						case -1:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
							break;

                        default:
                            break;
                    }

                }

                @Override
                public void onWaiting() {
                }

                @Override
                public void onResult(int i) {
					if(GroupsBaseActivity.topActivity == null) {
						return;
					}
                    // Result 3 sends event 16 and result 4 sends nothing. Every other value,
                    // listed or not, ends in event 17; for example, result 7 reaches the default
                    // branch.
                    switch (i){
						case 3:
							GroupsBaseActivity.topActivity.onBroadcastEvent(16, null);
                            break;
                        case 1:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
                        case 4:
                            break;
                        case 2:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
                        case 0:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
                        case 5:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
                        default:
							GroupsBaseActivity.topActivity.onBroadcastEvent(17, null);
                            break;
                    }
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpClientUtil.setErrorHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj must be an HttpStatusException, or this cast throws.
				HttpStatusException status = (HttpStatusException) msg.obj;
				super.handleMessage(msg);
			}

		});

		// imageHandler is a static field, already built during class initialization, so it is
		// non-null here even though it is declared further down.
		ImageLoader.setHandler(IKanApplication.imageHandler);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate runs, so classes in secondary dex files can
		// load during startup.
		MultiDex.install(this);	// multiDex 分包方法
	}


	/**
	 * 延迟finish activity
	 */
	public static void finishActivityDelayed(Activity activity) {
		// Posts with a 150 ms delay. If startActivityDelayed is called at the same moment, the
		// finish at 150 ms runs before the launch at 200 ms.
		Message msg = finishHandler.obtainMessage();
		msg.what = 0;
		msg.obj = activity;
		finishHandler.sendMessageDelayed(msg, 150);
	}

	private static Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Activity activity = (Activity) msg.obj;
			if (activity != null) {
				activity.finish();
			}
		}
	};

	/**
	 * 延迟启动Activity
	 */
	public static void startActivityDelayed(Activity activity, Intent intent) {
		Message msg = startActivityHandler.obtainMessage();
		msg.what = 0;
		// Activity and intent are wrapped together so both fit in the single obj slot of the
		// Message, and the activity stays referenced until delivery.
		msg.obj = new ActivityLaunch(activity, intent);
		startActivityHandler.sendMessageDelayed(msg, 200);
	}

	private static Handler startActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ActivityLaunch activityLaunch = (ActivityLaunch)msg.obj;
			// If the wrapper or either of its parts is null, the launch is skipped without any
			// error.
			if ( activityLaunch != null && activityLaunch.activity != null && activityLaunch.intent != null) {
				activityLaunch.activity.startActivity(activityLaunch.intent);
			}
		}
	};

	static class ActivityLaunch {
		public Activity activity;
		public Intent intent;
		public ActivityLaunch(Activity activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}
	}

	/**
	 * Message payload for inputMethodHandler; both fields must be set before posting.
	 */
	public static class ActivityView {
		private Activity activity;
		private View view;
		public Activity getActivity() {
			return activity;
		}
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
		public View getView() {
			return view;
		}
		public void setView(View view) {
			this.view = view;
		}
	}

	@Override
	public void onTerminate() {
		// Releases the call facade before the base class shuts down.
		CloudCallFacade.getInstance().release();
		super.onTerminate();
	}

	/**
	 * Result of an image fetch passed to imageHandler. The cancelled flag only stops the bitmap
	 * from being shown; it does not stop the cache write.
	 */
	public static class ImageRequest {
		public Bitmap bitmap = null;
		public GifDrawable gifDrawable = null;
		public Bitmap placeholder = null;
		public ImageView imageView = null;
		public String url = null;
		public ImageCache callback = null;

		private boolean cancelled = false;

		public ImageRequest(String url, ImageView imageView, Bitmap bitmap, GifDrawable gifDrawable, Bitmap placeholder, ImageCache callback) {
			this.bitmap = bitmap;
			this.gifDrawable = gifDrawable;
			this.placeholder = placeholder;
			this.imageView = imageView;
			this.url = url;
			this.callback = callback;
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}
	}

	private static Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageRequest imageRequest = (ImageRequest)msg.obj;
			// Caching needs a callback and at least one decoded image. A bitmap takes priority
			// over a gif, so a request carrying both stores only the bitmap.
			if (imageRequest != null && imageRequest.callback != null && (imageRequest.bitmap != null || imageRequest.gifDrawable != null)) {
				if (imageRequest.bitmap != null) {
					imageRequest.callback.putBitmap(imageRequest.url, imageRequest.bitmap);
				} else if (imageRequest.gifDrawable != null) {
					imageRequest.callback.putGif(imageRequest.url, imageRequest.gifDrawable);
				}
			}

			// Only bitmaps are drawn, and only when the request is not cancelled. For example, a
			// gif-only request is cached by putGif above but leaves the ImageView unchanged.
			if ( imageRequest != null && imageRequest.imageView != null && !imageRequest.isCancelled() && imageRequest.bitmap != null) {
				imageRequest.imageView.setImageBitmap(imageRequest.bitmap);
			}
		}
	};
}
