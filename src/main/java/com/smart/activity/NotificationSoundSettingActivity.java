/*
 * Lets the user choose the ringtone for job and common notifications through the system ringtone
 * picker, and switch vibration on or off. pickRingtone launches the picker with one request code
 * per sound type. onActivityResult maps that code back to the matching AppSettings setter, which
 * stores the picked title and URI. onResume then calls refreshSoundSettings, so the labels and the
 * vibrate icon are redrawn from AppSettings whenever the screen returns from the picker. onCreate
 * must call restoreConnection before any refresh, because the refresh writes into the views it
 * binds.
 */
package com.smart.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppSettings;

/**
 * Settings screen for the job and common notification sounds and the vibrate switch. Every value
 * lives in AppSettings, and the views are redrawn from there rather than kept in fields.
 */
public class NotificationSoundSettingActivity  extends GroupsBaseActivity{
	/**
	 * Sound types passed to pickRingtone. Each one selects a request code (job 30, common 29,
	 * vibrate 31) and the stored sound that the picker opens with preselected.
	 */
	private static final int TYPE_JOB = 0;
	private static final int TYPE_COMMON = 1;
	private static final int TYPE_VIBRATE = 2;
	private TextView jobCurrent;
	private RelativeLayout jobRoot;
	private TextView commonCurrent;
	private RelativeLayout commonRoot;
	private ImageView vibrateImage;
	@Override
	public void onUserChanged(boolean userLogined) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_sound_setting);
		restoreConnection();
	}
	
	/**
	 * Binds the title bar, the two sound rows and the vibrate image. It must run before
	 * refreshSoundSettings, which dereferences the fields set here.
	 */
	public void restoreConnection() {
		((LinearLayout)findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("铃声设置");
		
		jobRoot = (RelativeLayout) findViewById(R.id.sound_job_root);
		jobRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(TYPE_JOB);
			}
		});
		jobCurrent = (TextView) findViewById(R.id.sound_job_current);
		
		commonRoot = (RelativeLayout) findViewById(R.id.sound_common_root);
		commonRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(TYPE_COMMON);
			}
		});
		commonCurrent = (TextView) findViewById(R.id.sound_common_current);
		
		vibrateImage = (ImageView) findViewById(R.id.sound_viberate_img);
		vibrateImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag and redraws at once, because nothing else redraws the icon
				// while the screen stays resumed.
				AppSettings.setVibrateEnabled(!AppSettings.isVibrateEnabled());
				refreshSoundSettings();
			}
		});
	}
	
	/**
	 * Each stored sound is a two-element array. Index 0 is the title shown here and index 1 is the
	 * URI string handed to the picker, matching the setter calls in onActivityResult. An empty
	 * title means nothing has been picked yet.
	 */
	public void refreshSoundSettings() {
		String[] job = AppSettings.getJobSound();
		String[] common = AppSettings.getCommonSound();
		boolean vibrate = AppSettings.isVibrateEnabled();
		if (job[0].equals("")) {
			jobCurrent.setText("默认");
		} else {
			jobCurrent.setText(job[0]);
		}
		// When no common sound is chosen, the label shows the title of the system default
		// notification ringtone. If no Ringtone can be resolved for that URI, it falls back to a
		// fixed label.
		if (common[0].equals("")) {
			Ringtone rt = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)));
			if (rt != null) {
				String title = rt.getTitle(this);
				commonCurrent.setText(title);
			} else {
				commonCurrent.setText("系统");
			}
		} else {
			commonCurrent.setText(common[0]);
		}
		if (vibrate) {
			vibrateImage.setImageResource(R.drawable.android_button_enable);
		} else {
			vibrateImage.setImageResource(R.drawable.android_button_disable);
		}
	}
	
	@Override
	protected void onResume() {
		// When the picker returns, onActivityResult runs before onResume, so this refresh already
		// shows the title that was just saved.
		refreshSoundSettings();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These request codes match pickRingtone: 29 is common, 30 is job and 31 is the tomato
		// sound. A cancelled picker, a null URI or an unresolvable Ringtone leaves the stored
		// setting unchanged.
		if (requestCode == 29 && resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
            	Ringtone notification = RingtoneManager.getRingtone(this, uri);
            	if (notification != null) {
            		AppSettings.setCommonSound(notification.getTitle(this), uri.toString());
            	}
            }
		} else if (requestCode == 30 && resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
            	Ringtone notification = RingtoneManager.getRingtone(this, uri);
            	if (notification != null) {
            		AppSettings.setJobSound(notification.getTitle(this), uri.toString());
            	}
            }
		} else if (requestCode == 31 && resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
            	Ringtone notification = RingtoneManager.getRingtone(this, uri);
            	if (notification != null) {
            		AppSettings.setTomatoSound(notification.getTitle(this), uri.toString());
            	}
            }
		}
	}
	
	private void pickRingtone(int type) {
		int requestCode = 0;
		String[] savedSound = new String[2];
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The picker lists every ringtone type and offers a default entry, but no silent entry.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        if (type == TYPE_JOB) {
        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)));
        	savedSound = AppSettings.getJobSound();
        	requestCode = 30;
        } else if (type == TYPE_COMMON) {
        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)));
        	savedSound = AppSettings.getCommonSound();
        	requestCode = 29;
        } else if (type == TYPE_VIBRATE) {
        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)));
        	savedSound = AppSettings.getTomatoSound();
        	requestCode = 31;
        }
        // If no URI is stored, the default notification sound is preselected, so the picker opens
        // with an entry already marked. For example, TYPE_COMMON with nothing saved opens with
        // request code 29 and the default notification URI checked.
        if (!savedSound[1].equals("")) {
        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(savedSound[1]));
        } else {
        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)));
        }
        startActivityForResult(intent, requestCode);
	}
}
