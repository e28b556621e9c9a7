/*
 * Shows a full-width, bottom-anchored reminder for one job, with buttons to dismiss it, mark the
 * job complete, or open the job's detail screen. The constructor sizes the window and wires the
 * views, and show() then plays a reminder sound and vibrates according to AppSettings. The sound
 * uses one static MediaPlayer shared by all instances, and the cancel, completion and error
 * listeners each stop, release and null it. Completing a job cancels the dialog first, then
 * submits the completion through an AsyncTask when online or hands it to TaskSyncTask when
 * offline.
 */
package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.activity.JobDetaiActivity;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.TaskSyncTask;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.JobListContent.JobItemContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.AlarmService;
import com.smart.service.ChatDataManager;

import java.io.IOException;
import java.util.ArrayList;

public class ExpireRemindDialog extends Dialog {
	private Context context;
	private Window window = null;
	private JobItemContent jobItem = null;
	private LinearLayout okButton, completeButton;
	private TextView contentView, expireTimeView;
	
	/**
	 * remindType picks which time text initViews shows; MODE_NONE, or any other value, leaves
	 * expireTimeView with whatever the layout gives it.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_REMIND_VALID = 1;
	public static final int MODE_REMIND_EXTRA = 2;
	public static final int MODE_REMIND_ZERO = 3;
	private int remindType = 0;

	public ExpireRemindDialog(Context context, JobItemContent job, int type) {
		super(context, R.style.addSelectionDialogBottom2Top);
		jobItem = job;
		remindType = type;
		setupWindow(context);
	}
	
	public void setupWindow(Context context) {
		this.context = context;

		this.setContentView(R.layout.dialog_job_expire_remind);
		window = this.getWindow(); 
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		// Subtracting 0 dp keeps the full screen width; the height is fixed at 196 dp whatever the
		// content.
		lp.width = CommonUtils.getScreenWidthMinusDp(this.context, 0);
		lp.height = CommonUtils.dpToPx(196.0F);
		
		window.setAttributes(lp);
		this.setCanceledOnTouchOutside(true);
		
		initViews();		
	}
	
	public void initViews() {
		expireTimeView = (TextView) findViewById(R.id.job_expire_time);
		contentView = (TextView) findViewById(R.id.job_expire_content);
		contentView.setText(buildContentText(CommonUtils.getJobDisplayText(jobItem)));
		// VALID and EXTRA both format today's remind time, as a due and a start reminder
		// respectively, while ZERO formats a due reminder for "0".
		if (remindType==MODE_REMIND_VALID) {
			expireTimeView.setText(CommonUtils.formatDueReminder(jobItem.getTodayVaildRemindTime()));			
		} else if (remindType==MODE_REMIND_ZERO) {
			expireTimeView.setText(CommonUtils.formatDueReminder("0"));
		} else if (remindType==MODE_REMIND_EXTRA) {
			expireTimeView.setText(CommonUtils.formatStartReminder(jobItem.getTodayVaildRemindTime()));
		}
				
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling before leaving fires the cancel listener, so any playing sound is
				// stopped and released before the detail screen opens.
				ExpireRemindDialog.this.cancel();
				openJobDetail();
			}
		});
		
		completeButton = (LinearLayout) findViewById(R.id.job_expire_complete);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopped here only when actually playing; completeJob then calls cancel, and the
				// cancel listener releases the player.
				if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				completeJob();
			}
		});
		
		okButton = (LinearLayout) findViewById(R.id.job_expire_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpireRemindDialog.this.cancel();
			}
		});
		
		// Runs for cancel(), the OK button, back presses and touches outside, and is the dialog's
		// usual way of freeing the shared player.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mediaPlayer!=null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		});
	}
	
	/**
	 * titleLength is captured before the time suffix is appended so the spans split exactly at
	 * that boundary: for title "Report" (6 chars) plus "  Mon 09:30", chars 0–6 become 16 dp black
	 * and the rest 12 dp grey.
	 */
	private Spannable buildContentText(String simpleText) {
    	int dayOffset = 0;
    	String currentTimeStr = CommonUtils.getWeekdayOffset(dayOffset) + " " + CommonUtils.getCurrentTime();
    	
    	int titleLength = simpleText.length();
    	
    	if (!currentTimeStr.equals("")) {
    		simpleText = simpleText + "  " + currentTimeStr;
    	}
    	Spannable spanString = new SpannableString(simpleText);
    	
    	spanString.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(16.0F)), 0, titleLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	spanString.setSpan(new AbsoluteSizeSpan(CommonUtils.dpToPx(12.0F)), titleLength, simpleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
    	spanString.setSpan(new ForegroundColorSpan(0xffAAAAAA), titleLength, simpleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
    	
    	return spanString;
	}
	
	/**
	 * The offline path passes empty strings where the online task sends its remark.
	 */
	public void completeJob() {
		this.cancel();
		if (CommonUtils.isNetworkConnected(context))
			new CompleteJobTask("").executeOnExecutor(BaseRequest.executor);
		else
			TaskSyncTask.completeTask(context, jobItem.getId(), "", "");
	}
	
	/**
	 * response stays null when no user is signed in, and null is what then goes to
	 * checkResponseSuccess. On success the completed-job counter is incremented and the job is
	 * dropped from ChatDataManager.
	 */
	public class CompleteJobTask extends AsyncTask<Void, Void, Void> {
		private BaseContent response = null;
		private String remark = "";
		CompleteJobTask(String text) {
			this.remark = text;
		}
		
		protected Void doInBackground(Void... params) {
			UserProfile user = UserSession.getCurrentUser();
			if (user!=null) {
				response = ServerApi.submitUserStatu(user.getId(), user.getToken(), 
											  jobItem.getId(), user.getId(), null, 
											  "5-complete", remark, "");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (CommonUtils.checkResponseSuccess(response, null, false)) {
				ChatDataManager.getInstance().incrementJobComplete();
				ChatDataManager.getInstance().removeJobItem(jobItem.getId());							
			}
		}
	}
	
	/**
	 * The detail screen gets a one-element id list at index 0; the group name stays empty if the
	 * job's group is not found.
	 */
	private void openJobDetail() {
		String groupName = "";
		GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(jobItem.getFrom_group_id());
		if (groupInfo!=null) {
			groupName = groupInfo.getGroup_name();
		}
		
		ArrayList<String> itemIds = new ArrayList<String>();
		itemIds.add(jobItem.getId());
		Intent intent = new Intent(IKanApplication.appContext, JobDetaiActivity.class);
		intent.putExtra("INTENT_GROUP_NAME_KEY", groupName);
		intent.putExtra("INTENT_JOB_INDEX_KEY", 0);	
		intent.putStringArrayListExtra("INTENT_JOB_LIST_KEY", itemIds);
		
		// A service is not an activity, so starting an activity from AlarmService.instance needs
		// FLAG_ACTIVITY_NEW_TASK; the extra flag tells the detail screen it was opened from an
		// alarm.
		if (context==AlarmService.instance) {
			intent.putExtra("INTENT_ALARM_LAUNCH_KEY", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}	
		context.startActivity(intent);
	}

	/**
	 * Static, so while one reminder's sound is still alive, playAlarmSound on another dialog skips
	 * creating a second player and only opens and closes the asset.
	 */
	private static MediaPlayer mediaPlayer = null;
	public void playAlarmSound() {
		AssetFileDescriptor afd = null;
		try {
			// The bundled asset is opened up front so it can serve as the default and as the
			// fallback when the user's sound fails.
			afd = context.getAssets().openFd("Task Expire.mp3");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		if (mediaPlayer==null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mediaPlayer!=null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
			});
			
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mediaPlayer!=null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					return false;
				}
			});
		

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			try {			
				String[] sounds = AppSettings.getJobSound();
				// sounds[1] holds the chosen sound URI: the system default notification URI is
				// passed as a string, any other URI is resolved to a file path, and an empty or
				// missing one falls back to the bundled asset.
				if (sounds[1].equals("")==false && CommonUtils.isUriFileExists(sounds[1])) {					
					Uri uriDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if (sounds[1].equals(uriDefault.toString())) {
						mediaPlayer.setDataSource(sounds[1]);
					} else {
						Uri uri = Uri.parse(sounds[1]);
						String filepath = CommonUtils.getDataPathFromUri(uri, IKanApplication.appContext);
						mediaPlayer.setDataSource(filepath);
					}
				} else {
					mediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
				}
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				// IllegalArgumentException and IOException fall back to the bundled sound; an
				// IllegalStateException only logs, leaving the player as it is.
				setBundledSource(afd);
			}  catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
				setBundledSource(afd);
			}

			try {
				mediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Plays once; the completion listener then releases the player so the next reminder
			// builds a fresh one.
			mediaPlayer.setLooping(false);
			mediaPlayer.start();
		}
		// Closed whether or not a player was created; per the MediaPlayer contract, the descriptor
		// may be closed once setDataSource has returned.
		if (afd!=null) {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setBundledSource(AssetFileDescriptor afd) {
		if (afd==null || mediaPlayer==null) return;
		try {
			// reset returns a half-configured player to the idle state, where setDataSource is
			// allowed again, and the stream type has to be set anew after it.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void vibrate2() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern is wait 500 ms, vibrate 500 ms, wait 500 ms, vibrate 500 ms; -1 means it does
		// not repeat.
		vibrator.vibrate(new long[] { 500, 500, 500, 500 }, -1);
	}
	
	@Override
	public void show() {
		// The dialog is shown before sound starts, and sound plays only when
		// getNotificationSoundOffRemaining returns exactly zero.
		super.show();
		
		if (AppSettings.getNotificationSoundOffRemaining()==0)
			playAlarmSound();
		
		if (AppSettings.isVibrateEnabled())
			vibrate2();
	}
	
}
