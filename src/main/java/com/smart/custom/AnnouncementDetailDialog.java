/*
 * An activity shown as a dialog that displays one announcement received as the serializable intent
 * extra "data". onCreate wires up the layout, builds an AnnouncementView over the content
 * container and hands it the announcement. It then plays the default notification sound unless
 * AppSettings reports a nonzero mute time remaining. The scroll area is sized once, after the
 * first layout pass, from measured heights. Back presses are swallowed, and media started through
 * the helper is stopped on pause.
 */
package com.smart.custom;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AnnouncementView;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.content.AnnouncementDetailContent.AnnouncementDetailWrapper;

import java.io.IOException;

public class AnnouncementDetailDialog extends GroupsBaseActivity {
	private AnnouncementView contentHelper;
	private LinearLayout contentRoot;
	private AnnouncementDetailWrapper announcement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_announcement_detail);
		announcement = new AnnouncementDetailWrapper();
		announcement = (AnnouncementDetailWrapper) getIntent()
				.getSerializableExtra("data");

		// Must run before showAnnouncement, because contentHelper is created only as its last
		// step.
		restoreConnection();
		contentHelper.showAnnouncement(announcement);
		
		playNotificationSound();
	}

	private void restoreConnection() {
		TextView title = (TextView) findViewById(R.id.dialog_announcement_company_name);
		title.setText(currentUser.getCom_info().getCompany_name());

		contentRoot = (LinearLayout) findViewById(R.id.announcement_content_root);
		int contentHeight = CommonUtils
				.getScreenHeightMinusDp(this, 220);
		contentRoot.setMinimumHeight(contentHeight);

		Button confirm = (Button) findViewById(R.id.dialog_announcement_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish(); // Activity.finish()
			}
		});

		// set root, scroll layout params
		final RelativeLayout root = (RelativeLayout) findViewById(R.id.dialog_announcement_root);
		final ScrollView scroll = (ScrollView) findViewById(R.id.dialog_announcement_scroll);
		// The title and button heights are known only after layout, so sizing waits for the first
		// global layout. The listener removes itself at once so it runs a single time; the removal
		// method differs by API level, hence the version check.
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							root.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							root.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirm
								.getLayoutParams();
						int paddingTop = findViewById(
								R.id.dialog_announcement_layout)
								.getPaddingTop();
						int paddingTopTitle = title.getPaddingTop();
						RelativeLayout.LayoutParams paramsScroll = (RelativeLayout.LayoutParams) scroll
								.getLayoutParams();
						// Scroll height is the sum of the layout's top padding, the content's
						// minimum height, the title's top padding, the button's vertical margins
						// and the measured heights of the button and title. Width is nine tenths
						// of the value returned for a 0 dp margin; for example, 1080 gives 972.
						paramsScroll.height = paddingTop + contentHeight
								+ paddingTopTitle + params.bottomMargin
								+ params.topMargin + confirm.getHeight()
								+ title.getHeight();
						paramsScroll.width = CommonUtils
								.getScreenWidthMinusDp(
										AnnouncementDetailDialog.this, 0)
								* 9 / 10;
						scroll.setLayoutParams(paramsScroll);
					}
				});

		// Created after contentRoot has been found, because the helper is built over that
		// container.
		contentHelper = new AnnouncementView(this, contentRoot);
	}

	public void showContent(String title, boolean status) {
		contentHelper.setTitle(title, status);
	}

	public void setLabel(String label) {
		contentHelper.setTarget(label);
	}

	public void addLinkText(String text) {
		contentHelper.setSource(text);
	}

	public void addImageItem(String item) {
		contentHelper.setContent(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key does not close this dialog
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super.onKeyDown is not called for back, so the default back handling never begins.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserChanged(boolean clickSelf) {
		contentHelper.startMedia();
	}

	@Override
	protected void onPause() {
		super.onPause();
		contentHelper.stopMedia();
	}

	/**
	 * Keeps the transition only when entering with slide_right_in. Any other pair becomes no enter
	 * animation and a slide_bottom_out exit.
	 */
	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		if (enterAnim == R.anim.slide_right_in) {
			super.overridePendingTransition(enterAnim, exitAnim);
		} else {
			super.overridePendingTransition(0, R.anim.slide_bottom_out);
		}
	}
	
	private void playNotificationSound() {
		// Any nonzero remaining mute time skips the sound.
		if (AppSettings.getNotificationSoundOffRemaining() != 0L) {
			return;
		}
		
		MediaPlayer media = new MediaPlayer();
		try {
			media.reset();
			media.setDataSource(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			media.prepare();
			// The player releases itself when playback ends, since no field keeps a reference to
			// it.
			media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			media.start();
		} catch (IOException e) {
			e.printStackTrace();
			media.release();
		}
	}
}
