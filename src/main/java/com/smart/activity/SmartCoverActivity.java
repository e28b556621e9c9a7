/*
 * Hosts a cover screen with a single TodayFragment page and lays a pull-down
 * DropdownSearchFragment over it, driven by vertical drags on the page's list. A Handler runs
 * three loops that each post themselves again: a connection-state header refresh, a list reload
 * and an elapsed-time label. onUserChanged starts these loops and registers a shake listener, and
 * onPause stops all of them. A shake opens voice recording, and a non-empty transcript becomes a
 * new-task draft. Static fields hold the current group, project and customer ids, which serve as
 * defaults when tasks are created. Activity results and quick-action labels lead to task,
 * customer, location and router screens.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cardscan.recognition.CardRecognizer;
import com.eltefen.ChineseTimeParser;
import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.DropdownSearchFragment;
import com.smart.activity.fragment.TodayFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CardScanHelper;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.EmailSender;
import com.smart.base.GuideOverlay;
import com.smart.base.Router;
import com.smart.base.ShakeDetector;
import com.smart.base.StartupController;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.TimeFormatter;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UserProfile;
import com.smart.content.WorkBoardMyNowContent;
import com.smart.content.WorksInOneDayContent;
import com.smart.custom.PresentationDialog;
import com.smart.custom.VoiceRecordDialog;
import com.smart.request.LocationTask;
import com.smart.request.LogoutRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverActivity extends GroupsBaseActivity {
	public static final String TAG = "SmartCoverActivity";
	public static final int SUBPAGE_DEFAULT = 0;
	public static final int SUBPAGE_EXTRA = 1;
	/**
	 * Current group, project and customer ids used as defaults for tasks created by voice or by
	 * the quick action; set from a picker result (request 22) or by saveLastCreateTask.
	 */
	public static String currentGroupId = null;
	public static String currentProjectId = null;
	public static String currentCustomerId = null;
	private ViewPager coverPager;
	private TabFragmentAdapter pagerAdapter;
	private ArrayList<Object> pageClasses = new ArrayList<>();
	private StartupController lifecycleHelper = new StartupController(this, null);
	/**
	 * Time of the last full data refresh; onUserChanged reloads notifications and app config only
	 * when more than 300000 ms (5 minutes) have passed since then, or when
	 * AppConstants.forceRefresh is set.
	 */
	private long lastResumeTime = 0L;
	public static String pendingTitle = "";
	public static String pendingSubtitle = "";
	private ShakeDetector shakeDetector;
	private SensorManager sensorManager;
	private VoiceRecordDialog recordDialog = null;
	private RelativeLayout coverLayout;
	/**
	 * Coordinates of the ACTION_DOWN that starts a pull gesture; later MOVE and UP events measure
	 * their offsets from here.
	 */
	public static float touchStartY;
	public static float touchStartX;
	/**
	 * While true, back only refreshes the job page's new button, and dispatchTouchEvent skips the
	 * pull gesture.
	 */
	public static boolean isExpanded = false;
	/**
	 * Tracks whether the DropdownSearchFragment is attached; restoreConnection and hideOverlay
	 * check and flip it, so repeated calls neither add nor remove the fragment twice.
	 */
	public static boolean isOverlayShown = false;
	/**
	 * Ratio of getScreenWidthMinusDp with 40 dp to the same call with 0 dp, computed in onCreate
	 * and passed to animateTabSwitch.
	 */
	private float pixelRatio = 0.0F;
	/**
	 * Pull distance in dp before the overlay appears; the overlay then follows the drag over the
	 * next 150 dp, so with 50 the full range ends at 200 dp.
	 */
	int triggerOffset = 50;
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_READY = 2;
	/**
	 * Receives the socket connection state every 500 ms from message 0.
	 */
	private String recognizedText = "";
	private String lastText;
	// what 0: connection state every 500 ms, 1: list reload every minute, 2: elapsed time label every second
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// The job page is looked up on each message and may be null; each branch skips its
			// work then but still reposts, so a loop keeps running until its messages are removed.
			TodayFragment jobFragment = (TodayFragment) SmartCoverActivity.this.pagerAdapter.getFragment(0);

			if (message.what == 0) {
				ChatDataManager.getInstance();
				String state = ChatDataManager.socketConnectState;
				SmartCoverActivity.this.recognizedText = state;
				if (jobFragment != null) {
					jobFragment.refreshHeader();
				}

				// Each branch reposts its own what value, so one message keeps a loop alive;
				// callers remove pending messages of that what before posting, which keeps a
				// single chain per loop.
				SmartCoverActivity.this.timerHandler.sendEmptyMessageDelayed(0, 500L);
			} else {
				if (message.what == 1) {
					if (jobFragment != null) {
						jobFragment.reloadList();
					}

					SmartCoverActivity.this.timerHandler.sendEmptyMessageDelayed(1, 60000L);
				} else if (message.what == 2) {
					WorksInOneDayContent work = ChatDataManager.getInstance().getWorksInOneDay();
					if (jobFragment != null && jobFragment.getAdapterTimeView() != null) {
						// An empty id or no stored record means no running work item, so the label
						// is cleared.
						if (work != null && !work.getId().equals("")) {
							// An expired work item triggers a list reload instead of a label
							// update.
							if (work.isExpire()) {
								jobFragment.reloadList();
							} else {
								// start_time is in seconds and is converted to ms; e.g. start_time
								// "1000" and now 1,003,600,000 ms give 3,600,000 ms, one hour. An
								// unparseable value becomes 0, so the age is the full epoch time.
								long age = System.currentTimeMillis() - CommonUtils.parseLongOrDefault(work.getStart_time(), 0L) * 1000L;
								String time = TimeFormatter.formatElapsed(age);
								jobFragment.getAdapterTimeView().setText(time);
							}
						} else {
							jobFragment.getAdapterTimeView().setText("");
						}
					}

					SmartCoverActivity.this.timerHandler.sendEmptyMessageDelayed(2, 1000L);
				}
			}

		}
	};
	/**
	 * Present only while the pull-down overlay is attached; set by restoreConnection and cleared
	 * by hideOverlay.
	 */
	DropdownSearchFragment overlayFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a signed-in user the screen finishes, and none of the views, the pager, the
		// shake detector or the sensor manager are set up.
		if (UserSession.getCurrentUser() == null) {
			finish();
		} else {
			pixelRatio = (float) CommonUtils.getScreenWidthMinusDp((Context) this, 40)
					/ CommonUtils.getScreenWidthMinusDp((Context) this, 0);
			lifecycleHelper.start(savedInstanceState);
			setContentView(R.layout.activity_smart_cover);
			this.coverLayout = (RelativeLayout) this.findViewById(R.id.smart_cover);
			this.coverPager = (ViewPager) this.findViewById(R.id.smart_cover_page);
			this.setupPager();
			// Counts as a fresh load, so the first onUserChanged within five minutes skips the
			// global reload unless it is forced.
			this.lastResumeTime = System.currentTimeMillis();
			GuideOverlay.showCreateTaskGuide(this, null);
			// A shake opens voice recording only when no record dialog is open, with a 300 ms
			// vibration as feedback; the dismiss listener in showRecordDialog resets the field.
			this.shakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
				@Override
				public void onShake() {
					if (SmartCoverActivity.this.recordDialog == null) {
						((Vibrator) SmartCoverActivity.this.getSystemService(VIBRATOR_SERVICE)).vibrate(300L);
						SmartCoverActivity.this.showRecordDialog();
					}
				}
			});

			// onUserChanged registers the shake detector with this manager, and onPause
			// unregisters it.
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}

	}

	/**
	 * Maps pull distance to the overlay's search-bar offset and title-bar alpha, then opens the
	 * application list once the pull reaches triggerOffset+150 dp. With triggerOffset 50, a 50 dp
	 * pull gives an offset of -50 dp and alpha 175; 200 dp or more gives offset 0 and alpha 255.
	 */
	public void updateOverlayPosition(float diff) {
		if (this.overlayFragment != null) {
			if (!this.overlayFragment.isApplicationListVisible()) {
				float blend = diff;
				// Clamping stops translation and alpha from changing past the full pull range.
				if (diff > CommonUtils.dpToPx((float) (this.triggerOffset + 150))) {
					blend = CommonUtils.dpToPx((float) (this.triggerOffset + 150));
				}

				this.overlayFragment.setTitleSearchTranslation(
						(int) ((blend - CommonUtils.dpToPx((float) triggerOffset)) / 3.0F) - CommonUtils.dpToPx(50.0F));
				int progress = (int) ((blend - CommonUtils.dpToPx((float) triggerOffset))
						/ CommonUtils.dpToPx(150.0F) * 80.0F + 175.0F);
				// Pulls shorter than triggerOffset give values below 175, e.g. 0 dp gives 175 -
				// 80/3 = 148; the two checks keep the alpha within 0 to 255.
				if (progress > 255) {
					progress = 255;
				}

				if (progress < 0) {
					progress = 0;
				}

				this.overlayFragment.setTitleBarAlpha(progress);
			}

			// Uses the unclamped diff, so any pull at or beyond the full range opens the list; the
			// visibility check prevents repeated calls.
			if (diff >= CommonUtils.dpToPx((float) (this.triggerOffset + 150))
					&& !this.overlayFragment.isApplicationListVisible()) {
				this.overlayFragment.showApplicationList();
			}
		}

	}

	/**
	 * Intercepts vertical pull-downs on the job page to show and drag the search overlay before
	 * normal dispatch. The gesture applies only when the job tree isn't capturing touches, the
	 * cover isn't expanded and the page's list is at its top.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// While the job tree captures touches, all events go straight to normal dispatch with no
		// overlay handling.
		if (this.isCurrentPageCapturingTouch()) {
			return super.dispatchTouchEvent(e);
		} else {
			if (this.pagerAdapter != null) {
				boolean flag = false;
				if (this.isExpanded) {
					flag = false;
				} else {
					flag = false;
					if (this.pagerAdapter.getCurrentFragment() instanceof TodayFragment) {
						flag = ((TodayFragment) this.pagerAdapter.getCurrentFragment()).isListAtTop();
					}
				}

				if (flag) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						touchStartY = e.getY();
						touchStartX = e.getX();
					} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
						// The move counts once it has travelled more than triggerOffset dp down
						// from the down point.
						if (e.getY() - touchStartY > CommonUtils.dpToPx((float) triggerOffset)) {
							// Requires a mostly vertical drag, with horizontal travel under 0.2 of
							// vertical; e.g. 100 px down with 15 px across gives 15/101 ≈ 0.15 and
							// passes. The +1 avoids dividing by zero.
							if (Math.abs(e.getX() - touchStartX) / (e.getY() - touchStartY + 1.0F) < 0.2D) {
								if (!isOverlayShown)
									restoreConnection();

								// While the overlay follows the drag, the move is consumed, so the
								// list below doesn't scroll.
								if (isOverlayShown && !this.overlayFragment.isApplicationListVisible()) {
									updateOverlayPosition(e.getY() - touchStartY);
									return true;
								}
							}
						} else if (this.overlayFragment != null && !this.overlayFragment.isApplicationListVisible()) {
							this.hideOverlay();
						}
					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						// A release after a vertical pull of more than 145 dp opens the overlay
						// fully. After 100 ms it is moved to triggerOffset+155 dp, past the
						// triggerOffset+150 dp limit, so updateOverlayPosition also shows the
						// application list; the delay lets the asynchronous commit in
						// restoreConnection take effect first.
						if (Math.abs(e.getX() - touchStartX) / (e.getY() - touchStartY + 1.0F) < 0.2D
								&& e.getY() - touchStartY > CommonUtils.dpToPx(145.0F)) {
							this.restoreConnection();
							this.coverPager.postDelayed(new Runnable() {
								public void run() {
									updateOverlayPosition(
											(float) CommonUtils.dpToPx((float) (triggerOffset + 10 + 145)));
								}
							}, 100L);
							return true;
						}

						if (this.overlayFragment != null && !this.overlayFragment.isApplicationListVisible()) {
							this.hideOverlay();
						}
					}
				} else {
					// flag is always false here, so this branch calls hideOverlay only when no
					// overlay fragment is held, and hideOverlay acts only if isOverlayShown is
					// still set.
					if (flag || this.overlayFragment == null) {
						this.hideOverlay();
					}
				}
			}

			return super.dispatchTouchEvent(e);
		}
	}

	/**
	 * Removes the overlay and shows the tab root again; commitAllowingStateLoss lets the removal
	 * run even after the activity's state has been saved.
	 */
	private void hideOverlay() {
		if (isOverlayShown) {
			SmartCoverTabActivity.showTabRoot();
			isOverlayShown = false;
			FragmentManager supportFragmentManager = this.getFragmentManager();
			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			transaction.remove(this.overlayFragment);
			transaction.commitAllowingStateLoss();
			this.overlayFragment = null;
		}

	}

	/**
	 * Delegates the tab animation; when the target is shown the overlay is attached, and when it
	 * is hidden the overlay moves to the full-pull position, which also opens its application
	 * list.
	 */
	public void animateTabSwitch(int p, View sourceView, View animatedView, boolean animate) {
		CommonUtils.animateTabSwitch(p, sourceView, animatedView, this.pixelRatio, true, animate,
				(GroupsBaseActivity) this, new SmartCoverTabActivity.StateListener() {
					public void onShown() {
						restoreConnection();
					}

					public void onHidden() {
						updateOverlayPosition((float) CommonUtils.dpToPx((float) (triggerOffset + 150)));
					}
				});
	}

	/**
	 * Attaches a new DropdownSearchFragment to the cover layout and hides the tab root; the flag
	 * check means repeated calls during one drag add only one fragment.
	 */
	public void restoreConnection() {
		if (!isOverlayShown) {
			isOverlayShown = true;
			FragmentManager supportFragmentManager = this.getFragmentManager();
			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			this.overlayFragment = new DropdownSearchFragment((GroupsBaseActivity) this);
			transaction.add(R.id.smart_cover, this.overlayFragment);
			transaction.commit();
			SmartCoverTabActivity.hideTabRoot();
		}

	}

	/**
	 * Opens voice recording and turns a non-empty transcript into a create-task draft carrying the
	 * recording names and lengths, the current group, project and customer ids, and a time window.
	 */
	public void showRecordDialog() {
		this.recordDialog = new VoiceRecordDialog((GroupsBaseActivity) this, false, new VoiceRecordDialog.VoiceResultListener() {
			public void onResult(String result, ArrayList<String> voiceNames, ArrayList<String> voiceLens) {
				if (!result.equals("")) {
					ArrayList<String> vns = new ArrayList<>();
					vns.addAll(voiceNames);
					ArrayList<String> vls = new ArrayList<>();
					vls.addAll(voiceLens);
					String timeParsed = ChineseTimeParser.parseDateTime(SmartCoverActivity.this, result);
					JobDetailResultContent.JobDetailContent detailContent = new JobDetailResultContent.JobDetailContent();
					detailContent.setContent(result);
					detailContent.setResource(vns);
					detailContent.setResource_length(vls);
					detailContent.setFrom_group_id(currentGroupId);
					detailContent.setProject_id(currentProjectId);
					detailContent.setCustomer_id(currentCustomerId);
					// A parsed date-time gives a one-hour task starting then; e.g. a start of
					// 23:30:00 ends at 00:30:00, with Spillover carrying it into the next day.
					if (!timeParsed.equals("")) {
						detailContent.setStart_date(timeParsed);
						DateTime endTime = new DateTime(timeParsed).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
						detailContent.setEnd_date(endTime.format("YYYY-MM-DD hh:mm:ss"));
					} else {
						detailContent.setEnd_date(CommonUtils.getTwoHoursLater());
						detailContent.setStart_date(CommonUtils.getOneHourLater());
					}

					ActivityNavigator.startCreateTask(SmartCoverActivity.this, detailContent, true);
				}

			}
		});
		this.recordDialog.show();
		// Clearing the field on dismiss lets the next shake open a new dialog.
		this.recordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				recordDialog = null;
			}
		});
	}

	/**
	 * Asks for confirmation, then removes the presentation dialog, sends a logout request with the
	 * user's id, token and company id, clears the stored user and opens the logout init screen;
	 * the negative button only closes the dialog.
	 */
	private void confirmExit() {
		DialogUtils2
				.createTitledDialog(topActivity, "确定退出演示系统?")
				.setPositiveButton((CharSequence) "确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PresentationDialog.remove();
						(new LogoutRequest(SmartCoverActivity.currentUser.getId(),
								SmartCoverActivity.currentUser.getToken(), UserSession.getCompanyId())).execute2();
						// The logout request has already read the id and token from currentUser,
						// so clearing the user must come after it.
						UserSession.setCurrentUser((UserProfile) null, false);
						UserSession.refreshSavedUser(topActivity);
						ActivityNavigator.startInitForLogout((Context) topActivity);
					}
				}).setNegativeButton((CharSequence) "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
					}
				}).create().show();
	}

	/**
	 * Configures the pager with a single TodayFragment page; bindFragment hands each fragment this
	 * activity, its position and the adapter. The touch listener returns false, so the pager keeps
	 * its own touch handling.
	 */
	private void setupPager() {
		this.pageClasses.add(TodayFragment.class);
		TabFragmentAdapter.PageProvider provider = new TabFragmentAdapter.PageProvider() {
			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void onPageSelected(int index) {
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				fragment.bindData(SmartCoverActivity.this, null, position, pagerAdapter);
			}
		};
		this.pagerAdapter = new TabFragmentAdapter(this.getSupportFragmentManager(), this.coverPager);
		this.pagerAdapter.setPageProvider(provider);
		this.pagerAdapter.setItems(this.pageClasses);
		this.pagerAdapter.selectTab(0);
		this.coverPager.setAdapter(this.pagerAdapter);
		this.coverPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Restarts the connection-state loop (message 0), either at once or after 500 ms; removing
	 * pending messages first keeps a single chain.
	 */
	public void suspendConnection(boolean immediate) {
		this.timerHandler.removeMessages(0);
		if (immediate) {
			this.timerHandler.sendEmptyMessage(0);
		} else {
			this.timerHandler.sendEmptyMessageDelayed(0, 500L);
		}

	}

	/**
	 * Restarts the list reload loop (message 1), either at once or after one minute, keeping a
	 * single chain.
	 */
	private void scheduleStatusRefresh(boolean immediate) {
		this.timerHandler.removeMessages(1);
		if (immediate) {
			this.timerHandler.sendEmptyMessage(1);
		} else {
			this.timerHandler.sendEmptyMessageDelayed(1, 60000L);
		}

	}

	private void cancelDataRefresh() {
		this.timerHandler.removeMessages(0);
	}

	private void cancelStatusRefresh() {
		this.timerHandler.removeMessages(1);
	}

	private void cancelTimeUpdate() {
		this.timerHandler.removeMessages(2);
	}

	/**
	 * Restarts the periodic work: a full reload when it is due, the connection loop at once, the
	 * list reload after a minute, shake listening at UI rate, and the elapsed-time label after 10
	 * ms when a work item is stored. onPause stops each of these.
	 */
	@Override
	public void onUserChanged(boolean authenticated) {
		this.lifecycleHelper.markDone();
		long now = System.currentTimeMillis();
		if (AppConstants.forceRefresh || now - this.lastResumeTime > 300000L) {
			AppConstants.forceRefresh = false;
			this.lastResumeTime = now;
			ChatDataManager.getInstance().startGlobalNotify(true);
			ChatDataManager.getInstance().loadAppConfig((ChatDataManager.AppConfigCallback) null).execute2();
		}

		this.suspendConnection(true);
		this.scheduleStatusRefresh(false);
		this.sensorManager.registerListener(this.shakeDetector,
				this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		if (ChatDataManager.getInstance().getWorksInOneDay() != null) {
			this.scheduleTimeUpdate(10L);
		}

	}

	/**
	 * Stops all three loops and shake listening while the screen is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.lifecycleHelper.onStop();
		this.cancelDataRefresh();
		this.cancelStatusRefresh();
		this.cancelTimeUpdate();
		this.sensorManager.unregisterListener(this.shakeDetector);
	}

	/**
	 * Forwards every broadcast event to the job page when it exists.
	 */
	@Override
	public void onBroadcastEvent(int eventType, final Object data) {
		super.onBroadcastEvent(eventType, data);
		TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
		if (jobFragment != null) {
			jobFragment.onTaskEvent(eventType, data);
		}

	}

	/**
	 * True only when the job page exists and closed its job tree.
	 */
	public boolean currentPageHandlesBack() {
		TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
		return jobFragment != null ? jobFragment.dismissJobTreeIfShown() : false;
	}

	/**
	 * While the job page shows its job tree, touches and activity results go to it directly.
	 */
	public boolean isCurrentPageCapturingTouch() {
		TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
		return jobFragment != null ? jobFragment.isJobTreeShowing() : false;
	}

	/**
	 * Back is handled in priority order: expanded cover, open overlay, job tree, and otherwise the
	 * app exits; back is always consumed. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExpanded) {
				TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
				if (jobFragment != null) {
					jobFragment.refreshNewButton();
				}
				consumed = true;
			} else if (isOverlayShown) {
				this.hideOverlay();
				consumed = true;
			} else if (this.currentPageHandlesBack()) {
				consumed = true;
			} else {
				AppExitHelper.exitApp();
				consumed = true;
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	public RelativeLayout getCoverLayout() {
		return this.coverLayout;
	}

	/**
	 * Copies the last picked ids from AppConstants into the static defaults and stores them per
	 * user, then records the chosen target as a search entry.
	 */
	public static void saveLastCreateTask() {
		currentGroupId = AppConstants.lastGroupId;
		currentProjectId = AppConstants.lastProjectId;
		currentCustomerId = AppConstants.lastCustomerId;
		AppSettings.putUserScopedString("LAST_CREATE_TASK_GROUPID", AppConstants.lastGroupId);
		AppSettings.putUserScopedString("LAST_CREATE_TASK_PROJECTID", AppConstants.lastProjectId);
		AppSettings.putUserScopedString("LAST_CREATE_TASK_CUSTOMERID", AppConstants.lastCustomerId);
		openLastCreateTarget();
	}

	/**
	 * Records a search entry for the most specific non-empty id: customer (type 3), else project
	 * (type 1), else group (type 2). Nothing is added when the lookup returns null.
	 */
	private static void openLastCreateTarget() {
		CustomerListContent.CustomerItemContent customer = null;
		if (AppConstants.lastCustomerId == null || AppConstants.lastCustomerId.equals("")) {
			if (AppConstants.lastProjectId != null && !AppConstants.lastProjectId.equals("")) {
				ProjectListContent.ProjectItemContent cc = ChatDataManager.getInstance()
						.findProjectById(AppConstants.lastProjectId);
				if (cc != null) {
					ChatDataManager.getInstance().addSearchRecord(cc, 1);
				}
			} else {
				// Here the group id may itself be null or empty; the lookup result decides whether
				// anything is recorded.
				GroupInfoContent.GroupInfo gi = ChatDataManager.getInstance().findGroupInfo(AppConstants.lastGroupId);
				if (gi != null) {
					ChatDataManager.getInstance().addSearchRecord(gi, 2);
				}
			}
		} else {
			customer = ChatDataManager.getInstance().getCustomerItem(AppConstants.lastCustomerId);
			if (customer != null) {
				ChatDataManager.getInstance().addSearchRecord(customer, 3);
			}
		}

	}

	/**
	 * Routes results by request code; only the code and result pairs below are acted on, and other
	 * results are ignored unless the job tree is showing, in which case every result goes to the
	 * job page.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.isCurrentPageCapturingTouch()) {
			TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
			jobFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			// Requests 77 and 8 are passed on to the job page.
			if (requestCode == 77 && resultCode == RESULT_OK) {
				TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
				if (jobFragment != null) {
					jobFragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 8 && resultCode == RESULT_OK) {
				TodayFragment jobFragment = (TodayFragment) this.pagerAdapter.getFragment(0);
				if (jobFragment != null) {
					jobFragment.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 62 && resultCode == RESULT_OK) {
				// Request 62 returns a card photo path, which is scanned to prefill a new
				// customer.
				String cardPath = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
				this.setLabel(cardPath);
			} else if (requestCode == 22 && resultCode == 6) {
				currentGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
				if (currentGroupId.equals("")) {
					currentGroupId = "PRIVATE_JOB_ID";
				}

				currentProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				currentCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
				AppConstants.lastGroupId = currentGroupId;
				AppConstants.lastProjectId = currentProjectId;
				AppConstants.lastCustomerId = currentCustomerId;
				saveLastCreateTask();
			} else if (requestCode == 79 && resultCode == RESULT_OK && data != null) {
				ShenpiCustomValueContent selectedValue = (ShenpiCustomValueContent) data
						.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
				if (selectedValue != null) {
					// The value name passes through removeTrailingAt before the request is built.
					LocationTask locationTask = new LocationTask(selectedValue.getValue(),
							CommonUtils.removeTrailingAt(selectedValue.getValue_name()));
					locationTask.setListener(new RequestCallback() {
						public void onStart() {
						}

						public void onComplete(BaseContent content) {
							// The progress shown before requestLocation is dismissed on
							// completion, whether or not the response succeeded.
							dismissProgress();
							if (CommonUtils.checkResponseSuccess(content, SmartCoverActivity.this, false)) {
								String message = "操作成功";
								CommonUtils.showToast(message, 10);
								WorkBoardMyNowContent wc = (WorkBoardMyNowContent) content;
								// The start time is adjusted against the server time before the
								// work item is stored; then the elapsed-time label restarts at
								// once and the list reloads immediately.
								wc.getData().refreshStartTime(wc.getServer_time());
								ChatDataManager.getInstance().saveWorksInOneDay(wc.getData());
								scheduleTimeUpdate(0L);
								scheduleStatusRefresh(true);
							}

						}
					});
					this.showSubmitProgress();
					locationTask.requestLocation(this);
				}
			}

		}
	}

	/**
	 * Restarts the elapsed-time loop (message 2) after delay ms, dropping any pending tick first.
	 */
	private void scheduleTimeUpdate(long delay) {
		this.timerHandler.removeMessages(2);
		this.timerHandler.sendEmptyMessageDelayed(2, delay);
	}

	/**
	 * Scans the card image at cardPath with CardScanHelper; on success it opens customer creation
	 * prefilled from the recognized fields, and on failure it shows a toast.
	 */
	private void setLabel(String cardPath) {
		(new CardScanHelper(this)).scanImageAsync(cardPath, new CardScanHelper.ScanCallback() {
			@Override
			public void onScanSuccess(String imagePath, List<CardRecognizer.CardField> fields) {
				CustomerListContent.CustomerItemContent customer = new CustomerListContent.CustomerItemContent();
				customer.setEmails(new ArrayList<String>());
				customer.setPhones(new ArrayList<String>());
				customer.setFiles(new ArrayList<FileItemContent>());

				// Each field is matched by its label: the name label sets the name, either phone
				// label adds a phone, and the email label adds an email. Company and title values
				// are appended with a trailing space, so repeated fields build one string. Fields
				// with other labels are dropped.
				for (CardRecognizer.CardField field : fields) {
					if (field.getLabel().equals("姓名")) {
						customer.setName(field.getValue());
					} else if (!field.getLabel().equals("手机") && !field.getLabel().equals("电话")) {
						if (field.getLabel().equals("邮件")) {
							customer.getEmails().add(field.getValue());
						} else if (field.getLabel().equals("公司")) {
							customer.setCompany_name(customer.getCompany_name() + field.getValue() + " ");
						} else if (field.getLabel().equals("职称")) {
							customer.setPosition(customer.getPosition() + field.getValue() + " ");
						}
					} else {
						customer.getPhones().add(field.getValue());
					}
				}

				// The scanned image is attached as a file of type "1", and the customer's source
				// type is "2".
				FileItemContent file = new FileItemContent();
				file.setFile_path(imagePath);
				file.setType("1");
				customer.getFiles().add(file);
				customer.setSource_type("2");
				customer.setIs_top_leaders_visible("on");
				ActivityNavigator.startCrmCreateCustomer(SmartCoverActivity.this, customer);
			}

			@Override
			public void onScanFailed() {
				String message = "名片识别失败";
				CommonUtils.showToast(message, 10);
			}
		});
	}

	@Override
	public boolean onCustomEvent(Object e) {
		return super.onCustomEvent(e);
	}

	/**
	 * Maps a quick-action label to a screen or router path; several actions first pass an access
	 * check that decides whether to go on, and an unknown label does nothing. New tasks default to
	 * the current group, project and customer, with a window from one to two hours ahead.
	 */
	public static void handleQuickAction(GroupsBaseActivity activity, String actionName) {
		if (actionName.equals("签到")) {
			if (CommonUtils.checkProfessionalOrCrmAccess(activity, "")) {
				ActivityNavigator.startSearchMapForRecord((Activity) activity, true);
			}
		} else if (actionName.equals("发消息")) {
			ActivityNavigator.startSmartCoverSecondTab((Activity) activity, true);
		} else if (actionName.equals("新任务")) {
			if (CommonUtils.checkProfessionalAccess((Activity) activity, (String) null)) {
				ActivityNavigator.startCreateTask(activity, currentGroupId, currentProjectId, currentCustomerId,
						CommonUtils.getOneHourLater(), CommonUtils.getTwoHoursLater(), true);
			}
		} else if (actionName.equals("新客户")) {
			if (CommonUtils.checkCrmAccess(activity, "")) {
				Router.getInstance().open("customer/create/0");
			}
		} else if (actionName.equals("新工作记录")) {
			if (CommonUtils.checkProfessionalOrCrmAccess(activity, "")) {
				Router.getInstance().open("workrecord/create/0/0");
			}
		} else if (actionName.equals("新销售机会")) {
			if (CommonUtils.checkCrmAccess(activity, "")) {
				Router.getInstance().open("opportunity/create/0");
			}
		} else if (actionName.equals("新邮件")) {
			(new EmailSender((Activity) activity, "", "", "")).send();
		} else if (actionName.equals("更多应用")) {
			ActivityNavigator.startSmartCoverButtonSetting((Activity) activity);
		} else if (actionName.equals("新公告")) {
			Router.getInstance().open("annouce/create");
		} else if (actionName.equals("新申请")) {
			Router.getInstance().open("shenpi/create");
		} else if (actionName.equals("打考勤")) {
			Router.getInstance().open("kaoqin/list/1");
		}

	}

	/**
	 * Passes the query text on to the pager adapter.
	 */
	@Override
	public void onLabelChanged(String text) {
		this.pagerAdapter.onQueryChanged(text);
	}
}
