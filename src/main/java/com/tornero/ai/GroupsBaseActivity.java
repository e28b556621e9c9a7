/*
 * Base activity that keeps app-wide state in static fields shared by every screen: the logged-in
 * user, the activity currently in front and a connected flag. The pause and resume hooks use a
 * delayed handler message to tell a quick switch between screens from the app leaving the
 * foreground. Each return to the foreground runs re-entry work and may send the user to the lock
 * screen. The class also checks chat group membership, routes activity starts through a parent
 * activity when one exists, and offers progress dialogs, a file action menu and screen wake locks
 * to subclasses.
 */
package com.tornero.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solmevia.utility.UmengEvents;
import com.smart.request.AdvertisementTask;
import com.smart.request.RequestCallback;
import com.smart.request.TextRequest;
import com.smart.activity.ChatActivity;
import com.smart.activity.LockAppActivity;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CalendarSync;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.FileOpenManager;
import com.smart.base.ImageCache;
import com.smart.base.UserSession;
import com.smart.base.YunTongXunManager;
import com.smart.content.BaseContent;
import com.smart.content.FileDetailContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.AnnouncementDetailDialog;
import com.smart.custom.PresentationDialog;
import com.smart.custom.TransmitDialog;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;
import com.smart.tcp.TcpClient;

import java.util.ArrayList;

/**
 * This Activity is use to create a unique activity system for the application<br>
 * by extends this activity,you can change the activity's behavior
 */
public abstract class GroupsBaseActivity extends FragmentActivity {
	/**
	 * Shared by all instances and refreshed from UserSession in onCreate, onNewIntent and
	 * onResume; reference changes drive onUserChanged(true).
	 */
	public static UserProfile currentUser = null;
	/**
	 * The most recently created or resumed instance; the reconnect handler and the file-forward
	 * callback act on it rather than on the activity that set them up.
	 */
	public static GroupsBaseActivity topActivity = null;
	public static GroupsBaseActivity lastActivity = null;
	/**
	 * Created once by the first onCreate and reused by every later instance, so a message posted
	 * by one activity's onPause can be cancelled by the next activity's onResume.
	 */
	private static Handler reconnectHandler = null;
	/**
	 * True at start and again after restoreConnection runs; suspendConnection does its work only
	 * while this is true and then clears it, so that work happens once per return to the
	 * foreground.
	 */
	public static boolean connected = true;
	PowerManager.WakeLock wakeLock;
	KeyguardManager.KeyguardLock keyguardLock;
	protected boolean fromAlarm = false;;

	public ImageCache resourceHolder = new ImageCache();
	public String pageTitle = "";
	private String groupId = "";
	/**
	 * Membership snapshot taken by setGroupId; defaults to true when no snapshot applies (p2p,
	 * temporary or unknown group).
	 */
	private boolean wasMember = true;

	private boolean paused = false;;

	/**
	 * -1 means nothing selected; resetSelectedIndex restores it.
	 */
	private int selectedIndex = -1;

	protected int tabIndex = 0;

	public ShenpiCustomItemContent shenpiItem = null;

	/**
	 * Compared with the stored theme name on each onResume; a difference calls onLabelChanged, so
	 * subclasses are told about a theme change made while they were in the background.
	 */
	private String currentLabel = "星空";

	public int getTabIndex() {
		return this.tabIndex;
	}

	public void setTabIndex(int index) {
		this.tabIndex = index;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void resetSelectedIndex() {
		selectedIndex = -1;
	}

	public boolean isPaused() {
		return paused;
	}

	public ProgressDialog progressDialog = null;

	/**
	 * Empty hook; subclasses override it to react to setLabel.
	 */
	public void onLabelChanged(String newLabel) {

	}

	private void setLabel(String newLabel) {
		currentLabel = newLabel;
		onLabelChanged(newLabel);
	}

	public void setFromAlarm(boolean fromAlarm) {
		this.fromAlarm = fromAlarm;
	}

	public boolean isFromAlarm() {
		return fromAlarm;
	}

	/**
	 * Persists and notifies only when the value differs from the stored theme name, so repeated
	 * calls with the same name do nothing.
	 */
	public void updateLabel(String input) {
		if (!input.equals(UserSession.getThemeName())) {
			UserSession.setThemeName(input);
			setLabel(input);
		}
	}

	/**
	 * Compares by reference, so a new UserProfile object from the session counts as a new user
	 * even if it describes the same account.
	 */
	public void refreshUserProfile() {
		UserProfile user = UserSession.getCurrentUser();
		if (user != currentUser) {
			currentUser = user;
			onUserChanged(true);
		} else {
			onUserChanged(false);
		}
	}

	public abstract void onUserChanged(boolean newUser);

	/**
	 * Runs from the reconnect handler when no activity resumed within 500 ms of a pause; it sets
	 * the flag that lets the next onResume run suspendConnection again.
	 */
	private void restoreConnection() {
		if (!connected) {
			connected = true;
			PresentationDialog.hide();
			if (CalendarSync.getInstance().isSyncEnabled()) {
				CalendarSync.getInstance().syncEvents(this);
			}
		}
	}

	/**
	 * Runs its body only on the first resume after connected was set. lockAppLaunched=true skips
	 * the advertisement fetch, which the lock screen paths pass.
	 */
	private void suspendConnection(boolean lockAppLaunched) {
		if (connected) {

			connected = false;
			ServerApi.enabled = false;
			TcpClient.useTestServer = false;
			PresentationDialog.show(false);
			if (!lockAppLaunched) {
				AdvertisementTask.fetchAdvertisement();
			}
			if(currentUser!=null){
				YunTongXunManager.getInstance().initAndLogin(
					currentUser.getId(), IKanApplication.appContext);
			}
			

			// A chat screen already in front reloads its current fragment, since messages may have
			// arrived while the app was away.
			if (topActivity instanceof ChatActivity
					&& ((ChatActivity) topActivity).getCurrentFragment() != null) {
				((ChatActivity) topActivity).getCurrentFragment().refreshChatPage();
			}

			String socketState = ChatDataManager.socketConnectState;
			// Retries the chat socket only for these two failure states; other states are left to
			// ChatDataManager.
			if (socketState.equals("SOCKET_CONNECT_FIAL")
					|| socketState.equals("SOCKET_CONNECT_NONE_FAIL")) {
				Log.i("NetWorkReceiver", "net is change and retry connect");
				ChatDataManager.getInstance().retryConnect(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserSession.restoreSession(getApplicationContext());
		currentUser = UserSession.getCurrentUser();

		// Static and lazily created, so all activities share one handler bound to the main
		// thread's looper.
		if (reconnectHandler == null) {
			reconnectHandler = createReconnectHandler();
		}
		// If the previous front activity was an unfinished lock screen and a lock key is stored,
		// the lock screen is started again from that activity before this one takes over; the lock
		// screen itself and the announcement dialog are exempt.
		if (currentUser != null
				&& !UserSession.getNoMoneyKey().equals("")
				&& topActivity instanceof LockAppActivity
				&& !(this instanceof AnnouncementDetailDialog)
				&& !(this instanceof LockAppActivity)
				&& !LockAppActivity.unlocked) {
			ActivityNavigator.startLockApp(topActivity);
		}
		// Must follow the check above, which needs the previous front activity.
		topActivity = this;

		boolean fromAlarm = getIntent().getBooleanExtra(
				"INTENT_ALARM_LAUNCH_KEY", false);
		// Only a true extra is copied, so a value set earlier through setFromAlarm is not reset
		// here.
		if (fromAlarm) {
			setFromAlarm(fromAlarm);
		}
	}

	private static Handler createReconnectHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				topActivity.restoreConnection();
			}
		};
	}

	/**
	 * Records membership only for regular groups; p2p ids, temporary groups and groups not yet
	 * known leave wasMember unchanged.
	 */
	public void setGroupId(String gid) {
		groupId = gid;
		if (gid != null && !gid.equals("") && currentUser != null) {
			if (!gid.startsWith("p2p_")) {
				GroupInfoContent.GroupInfo gi = ChatDataManager.getInstance().findGroupInfo(gid);
				if (gi != null && !gi.getIs_temp().equals("1")) {
					if (gi.getUser(currentUser.getId()) != null) {
						wasMember = true;
					} else {
						wasMember = false;
					}
				}
			}
		}
	}

	/**
	 * Finishes the screen when the conversation no longer applies: a missing p2p peer, an unknown
	 * group, a temporary group without the user, or a regular group whose membership differs from
	 * the setGroupId snapshot.
	 */
	protected void checkGroupMembership() {
		if (groupId != null && !groupId.equals("") && currentUser != null) {
			if (groupId.startsWith("p2p_")) {
				// For example "p2p_42" gives the peer id "42".
				String tuid = groupId.replace("p2p_", "");
				if (ChatDataManager.getInstance().getGroupUser(tuid) == null) {
					finish();
				}
			} else {
				GroupInfoContent.GroupInfo gi = ChatDataManager.getInstance().findGroupInfo(
						groupId);
				if (gi == null) {
					finish();
				} else {
					if (gi.getIs_temp().equals("1")) {
						if (gi.getUser(currentUser.getId()) == null) {
							finish();
						}
					} else {
						boolean contain = true;
						if (gi.getUser(currentUser.getId()) != null) {
							contain = true;
						} else {
							contain = false;
						}
						// Either joining or leaving since setGroupId closes the screen, not only
						// removal.
						if (wasMember != contain) {
							finish();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Cancels the restore posted by the previous activity's onPause, so moving between screens
		// within 500 ms keeps connected false and skips the re-entry work.
		reconnectHandler.removeMessages(0);
		topActivity = this;

		// The lock screen itself only runs the re-entry work and skips the membership, theme and
		// user checks.
		if (topActivity instanceof LockAppActivity) {
			suspendConnection(true);
		} else if ((currentUser != null)&&!UserSession.getNoMoneyKey().equals("")
				&& connected
				&& !(topActivity instanceof LockAppActivity)
				&& !(topActivity instanceof AnnouncementDetailDialog)) {
			// Logged in with a lock key, the app returning from the background and the screen not
			// exempt: the lock screen is shown over it.
			suspendConnection(true);
			ActivityNavigator.startLockApp(topActivity);
		} else {
			// Normal resume: re-entry work (a no-op within the same session), then membership,
			// theme and user checks, in that order.
			suspendConnection(false);

			checkGroupMembership();

			UserProfile user = UserSession.getCurrentUser();
			String tn = UserSession.getThemeName();
			if (!currentLabel.equals(tn)) {
				setLabel(tn);
			}

			if (user != currentUser) {
				currentUser = user;
				onUserChanged(true);
			} else {
				onUserChanged(false);
			}

			UmengEvents.resumeAnalytics(this);
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		UmengEvents.pauseAnalytics(this);
		// Message 0 after 500 ms; if no onResume removes it, restoreConnection marks the app as
		// having left the foreground.
		reconnectHandler.sendEmptyMessageDelayed(0, 500);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		resourceHolder.finalize();
		System.gc();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Refreshed before onResume, so a user change seen here makes the onResume comparison
		// report onUserChanged(false).
		currentUser = UserSession.getCurrentUser();
		super.onNewIntent(intent);
	}

	/**
	 * 关闭按钮的实现
	 */
	@Override
	public void finish() {
		ViewGroup contentView = (ViewGroup) this.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		// Hides the soft keyboard using the first content child as the focus anchor before the
		// window goes.
		if (contentView != null && contentView.getChildCount() != 0) {
			View view = contentView.getChildAt(0);
			CommonUtils.hideKeyboard(this, view);
		}
		if (isFromAlarm()) {
			// An alarm-launched screen starts InitActivity on close unless InitActivity is already
			// in front, then clears the flag so it happens once.
			if (!(topActivity instanceof InitActivity)) {
				ActivityNavigator.startInit(this);
				setFromAlarm(false);
			}
		}
		super.finish();
		// 关闭窗体动画显示
		this.overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_right_out);
	}

	public boolean onCustomEvent(Object eventObj) {
		return false;
	}

	public void onBroadcastEvent(int code, Object data) {
		// Code 10 refreshes the unread count on the tab screen if it exists; other codes are
		// ignored here.
		if (code == 10) {
			if (SmartCoverTabActivity.instance != null) {
				SmartCoverTabActivity.instance.updateMsgCount();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes through finish so the keyboard, alarm and animation handling apply.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this key FragmentActivity has no saved fragments to restore when the activity is
		// recreated.
		outState.remove("android:support:fragments");
	}

	@Override
	public void startActivity(Intent intent) {
		Activity parent = getParent();
		// When hosted inside a parent activity the parent starts the intent and no slide animation
		// is applied here.
		if (parent != null) {
			parent.startActivity(intent);
		} else {
			super.startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
		}

	}

	public Activity getBaseActivity() {
		if (getParent() != null) {
			return getParent();
		} else {
			return this;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Activity parent = getParent();
		if (parent != null) {
			parent.startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
		}
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		suspendConnection(true);

		// Request code 27 with RESULT_OK also closes this screen; suspendConnection above acts
		// only if the app had left the foreground.
		if (resultCode == Activity.RESULT_OK && requestCode == 27) {
			finish();
		}
	}

	public void showProgress(String title) {
		// Null or empty titles fall back to the submitting text.
		if (title == null || title.equals("")) {
			title = "提交中...";
		}
		try {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(this, title);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				progressDialog.show();
			} else {
				// A dialog that is already showing keeps its old title; only a hidden one is
				// retitled and shown again.
				if (!progressDialog.isShowing()) {
					progressDialog.setTitle(title);
					progressDialog.show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showSubmitProgress() {
		try {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createTitledDialog(this, "提交中...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				progressDialog.show();
			} else {
				if (!progressDialog.isShowing()) {
					progressDialog.setTitle("提交中...");
					progressDialog.show();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
				// Clearing the field makes the next show call build a fresh dialog.
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showFileMenu(final String downloadUrl, final String localPath,
			final String name) {
		ArrayList<String> items = new ArrayList<String>();
		// Options are built per file, e.g. an uncached document with a name gives preview,
		// download, forward, cancel; a cached non-document without a name gives open locally,
		// cancel.
		if (CommonUtils.isDocumentFile(downloadUrl)) {
			items.add("在线预览");
		}
		if (CommonUtils.isCachedFileExists(downloadUrl)) {
			items.add("本地打开");
		} else {
			items.add("下载");
		}

		if (!TextUtils.isEmpty(name)) {
			items.add("转发");
		}
		items.add("取消");
		final CharSequence[] options = items.toArray(new CharSequence[items
				.size()]);

		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence option = options[which];
				// Dispatches on the label, not on which, because positions shift with the options
				// present; cancel matches no branch and only dismisses.
				if (option.equals("在线预览")) {
					FileOpenManager.getInstance().previewOfficeFile(
							downloadUrl, name);
				} else if (option.equals("下载") || option.equals("本地打开")) {
					FileOpenManager.getInstance().openFile(downloadUrl,
							localPath);
				} else if (option.equals("转发")) {
					TextRequest request = new TextRequest(name);
					request.execute2();
					request.setListener(new RequestCallback() {

						@Override
						public void onStart() {

						}

						@Override
						public void onComplete(BaseContent requestInput) {

							// A successful reply is cast to FileDetailContent and its data opens
							// the forward dialog on the current front activity.
							if (CommonUtils.checkResponseSuccess(requestInput,
									topActivity,false)) {
								FileDetailContent data = (FileDetailContent) requestInput;
								TransmitDialog dialog = new TransmitDialog(
										topActivity, data.getData());
								dialog.show();
							} else {
								CommonUtils.showToast("请求数据失败",
										10);
							}

						}
					});
				}

			}
		});

		builder.create().show();
	}

	protected void acquireWakeLock() {
		// Keeps the screen on, turns it on through a dim wake lock and disables the keyguard;
		// releaseWakeLock undoes all three.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wakeLock.acquire();

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("unLock");
		keyguardLock.disableKeyguard();

	}

	protected void releaseWakeLock() {
		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Null checks let release run even if acquire never did.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		if (wakeLock != null) {
			wakeLock.release();;
		}

	}
}
