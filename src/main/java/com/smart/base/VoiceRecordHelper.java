/*
 * Records microphone audio to a temporary PCM file on a background task while a bound dialog view
 * shows elapsed seconds, a volume icon and a final countdown, then converts the file to AMR and
 * either uploads it or reports the local path. It also plays voice clips by taking a cached file
 * or downloading one, routing sound to the speaker or the call stream, and reporting progress. The
 * fields recordTask and playTask track the current jobs; starting a recording stops playback, and
 * downloadAndPlay does nothing while a recording runs. Handlers created with the helper carry
 * events from worker threads back to the thread that built it, and results go to the
 * VoiceRecordListener from setListener. bindViews must run before recording, since the UI methods
 * use the view fields without null checks.
 */
package com.smart.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.solmevia.audio.AudioController;
import com.smart.content.UploadFileResultContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * 录音和语音播放的帮助类 。 包括文件播放， 录音中UI的更新 
 *  ( 注意： 此类未与界面分离）
 */

public class VoiceRecordHelper {

	/**
	 * Values for the type argument of startRecording, kept in audioSource and handed to
	 * createRecordTag; TYPE_PLAY and TYPE_RECORD share the value 1.
	 */
	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_PLAY = 1;
	public final static int TYPE_RECORD = 1;
	public final static int TYPE_UPLOAD = 2;
	public final static int TYPE_DOWNLOAD = 3;

	/**
	 * These codes lie outside 0..60 because mainHandler reads any what value in that range as
	 * elapsed recording seconds.
	 */
	private static final int MSG_START_RECORD = 300; // 开始录音
	private static final int MSG_TOO_SHORT_CHECK = 100; // 录音太短
	private static final int MSG_HIDE_DIALOG = 200; // 隐藏录音对话框
	private static final int MSG_PLAY_PROGRESS = 400; // 播放进度
	/**
	 * Indexed by updateVolumeIcon, which maps a level to an index and clamps it to 0..5.
	 */
	private static final int[] VOLUME_ICONS = new int[] { R.drawable.mic_icon_0, R.drawable.mic_icon_1,
			R.drawable.mic_icon_2, R.drawable.mic_icon_3, R.drawable.mic_icon_4, R.drawable.mic_icon_5,
			R.drawable.mic_icon_6 };

	private TextView warningMsgView; // 警告信息提示(大字)
	private ImageView volumeProgressView = null; // 录音音量显示
	private TextView messageView = null; // 倒数
	private ProgressBar prepareBar = null; // 准备中进度条
	private ImageView cancelView = null; // 取消图标

	/**
	 * Made visible only by showPreparing and hidden by hideDialog.
	 */
	RelativeLayout dialogLayout = null; // 录音显示layout
	private MediaPlayer promptPlayer = null; // 提示音播放
	private MediaPlayer playbackPlayer = null; // 播放录音
	private UserProfile userProfile = null; // This user
	private Context context = null;
	private View dialogView = null;
	private VoiceRecordListener listener = null;

	private RecordTask recordTask = null; // 录音任务
	private PlayTask playTask = null; // 播放任务
	private PlaybackProgressThread progressThread = null;
	/**
	 * Type passed to the last startRecording call; createRecordTag receives it with the file path
	 * and duration.
	 */
	private int audioSource = TYPE_NORMAL; // 录音类型
	/**
	 * Each UploadThread copies this in its constructor, so a later change does not affect an
	 * upload already created.
	 */
	private boolean uploadEnabled = true; // 上传开关
	/**
	 * Tag of the clip being played, passed to every listener callback; stopPlayback clears it.
	 */
	private Object currentTag = null; // 当前tag

	public VoiceRecordHelper(Context context) {
		this.context = context;
	}

	// 绑定录音对话框的视图
	public void bindViews(Bundle savedInstanceState, View dialogView) {
		// A null view leaves any previously bound views in place.
		if (dialogView != null) {
			this.dialogView = dialogView;
			dialogLayout = (RelativeLayout) this.dialogView.findViewById(R.id.record_dialog);

			messageView = (TextView) this.dialogView.findViewById(R.id.record_dialog_msg);
			warningMsgView = (TextView) this.dialogView.findViewById(R.id.record_dialog_warning_msg);
			volumeProgressView = (ImageView) this.dialogView.findViewById(R.id.record_dialog_volume_progressbar);
			prepareBar = (ProgressBar) this.dialogView.findViewById(R.id.record_dialog_prepare_bar);
			cancelView = (ImageView) this.dialogView.findViewById(R.id.record_dialog_cancel);
		}
	}

	// 上传指定的录音文件
	public void uploadRecord(Object tag, String path) {
		// Uses the current recordSeconds as the duration and sets no waitTask, so the file must
		// already be complete.
		new UploadThread(path, recordSeconds, tag).start();
	}

	// 更新录音界面
	private Handler mainHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_START_RECORD) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				showRecordingStarted();
			} else if (msg.what >= 0 && msg.what <= 60) {
				showRecordSeconds(msg.what);
				// Seconds 55 to 59 show a countdown of 60 minus the second, e.g. 57 shows 3; the
				// warning sound plays once, at 55.
				if (msg.what >= 55 && msg.what < 60) // 录音倒数
				{
					if (msg.what == 55) {
						playSoundAsset("over_time.mp3");
					}
					showCountdown(msg.what);
				} else if (msg.what == 60) {
					mainHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
					if (recordTask != null) {
						File outputFile = recordTask.getOutputFile();
						recordTask.stopRecording();
						uploadRecordedFile(outputFile);
					}
				}
			} else if (msg.what == MSG_TOO_SHORT_CHECK) {
				// The warning stays on screen for 1000 ms before the dialog hides.
				showTooShort();
				mainHandler.sendEmptyMessageDelayed(MSG_HIDE_DIALOG, 1000);
			} else if (msg.what == MSG_HIDE_DIALOG) {
				hideDialog();
			} else if (msg.what == MSG_PLAY_PROGRESS && listener != null) {
				listener.onPlayProgress(currentTag, msg.arg1);
			}
		};
	};

	// 上传前的语音格式转化（录音）

	private void uploadRecordedFile(File outputFile) {
		if (outputFile != null) {
			// The listener builds the tag that later upload callbacks carry; with no listener the
			// tag is null.
			Object tag = listener != null ? listener.createRecordTag(outputFile.getAbsolutePath(), recordSeconds,
					audioSource) : null;
			UploadThread thread = new UploadThread(outputFile.getAbsolutePath(), recordSeconds, tag);
			// The thread blocks on this task before encoding, so the PCM file is closed and
			// complete when conversion starts.
			thread.waitTask = recordTask;
			thread.start();
		}
	}

	// 获取当前用户
	public void loadUserProfile() {
		userProfile = UserSession.getCurrentUser();
	}

	public void cancelPlayback() {
		cancelDownloadTask();
	}

	// 播放过程
	public void downloadAndPlay(String url, Object tag) {
		// Ignored for a null url or while recording, so playback never overlaps a recording.
		if (url != null && recordTask == null) {
			// Cancels any previous download and stops the current clip, so only one clip plays at
			// a time.
			cancelDownloadTask();// 取消下载任务
			currentTag = tag;
			playTask = new PlayTask(url);
			playTask.executeOnExecutor(com.smart.request.BaseRequest.executor);
		}
	}

	public void cancelDownloadTask() {
		if (playTask != null) {
			// Once cancelled, the task's onPostExecute does not run, so a cancelled download never
			// starts playback.
			playTask.cancelTask(true);
			playTask = null;
		}
		stopPlayback();
	}

	// 开始录音
	public void startRecording(int type) {
		// Set before the recordTask check, so calling this during a recording still changes
		// whether that recording is uploaded; startRecordingLocal differs only by setting it
		// false.
		uploadEnabled = true;
		if (recordTask == null) {
			stopPlayback(); // 先停止播放
			this.audioSource = type;
			recordTask = new RecordTask();
			recordTask.executeOnExecutor(com.smart.request.BaseRequest.executor);
		}
	}

	public void startRecordingLocal(int type) {
		uploadEnabled = false;
		if (recordTask == null) {
			stopPlayback();
			this.audioSource = type;
			recordTask = new RecordTask();
			recordTask.executeOnExecutor(com.smart.request.BaseRequest.executor);
		}
	}

	// 结束录音
	public void finishRecording() {
		if (recordTask != null) {
			// The file is taken before stopping; the background loop then ends, closes the file
			// and lets the task finish.
			File outputFile = recordTask.getOutputFile();
			recordTask.stopRecording();
			// recordSeconds is -1 before the microphone starts and 0 during the first second, so
			// both count as too short and nothing is uploaded.
			if (recordSeconds < 1) // 录音时间太短
			{
				mainHandler.sendEmptyMessage(MSG_TOO_SHORT_CHECK);
			} else {
				mainHandler.sendEmptyMessage(MSG_HIDE_DIALOG);// 隐藏窗口
				uploadRecordedFile(outputFile);
			}
		}
	}

	// 录音取消
	public void cancelRecording() {
		if (recordTask != null) {
			File outputFile = recordTask.getOutputFile();
			recordTask.stopRecording();
			// The partial PCM file is deleted so a cancelled recording leaves nothing behind and
			// nothing is uploaded.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			mainHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
		}
	}

	// 已录音秒数
	int recordSeconds = -1;

	// 从音频中获取音量的大小

	private float calcVolume(byte buf[]) {
		// Averages the absolute byte values and converts the average to decibels against 256;
		// since a byte's magnitude is at most 128, the result is at most about -6 dB, e.g. an
		// average of 16 gives about -24 dB.
		int nsize = buf.length;
		int sum = 0;
		int pk = 0;
		for (int i = 0; i < nsize; ++i) {
			int tmp = Math.abs(buf[i]);
			if (tmp > pk) {
				pk = tmp;
			}
			sum += tmp;
		}
		int len = buf.length;
		int avg = sum / len;
		double avgdb = 20 * Math.log10(avg / 256.0);
		return (float) avgdb;
	}

	// 录音时的界面
	public void showSlideToCancel() {
		// Normal recording state: volume and seconds visible, cancel icon hidden.
		cancelView.setVisibility(View.INVISIBLE);
		volumeProgressView.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.VISIBLE);

		warningMsgView.setTextColor(0xFFFFFFFF);
		warningMsgView.setText("手指上滑,取消发送");
	}

	/**
	 * State while the finger is outside the cancel boundary: only the cancel icon and a red
	 * warning show.
	 */
	public void showReleaseToCancel() {
		cancelView.setVisibility(View.VISIBLE);
		volumeProgressView.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);

		warningMsgView.setTextColor(0xFFFF0000);
		warningMsgView.setText("松开手指,取消发送");
	}

	private void showRecordingStarted() {
		updateVolumeIcon(0);
		prepareBar.setVisibility(View.GONE);
		messageView.setTextColor(0xFFFFFFFF);
		messageView.setText("0\"");
		volumeProgressView.setVisibility(View.VISIBLE);
		cancelView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The only place that makes the dialog layout visible.
	 */
	private void showPreparing() {
		dialogLayout.setVisibility(View.VISIBLE);
		updateVolumeIcon(0);
		prepareBar.setVisibility(View.VISIBLE);
		warningMsgView.setTextColor(0xFFFFFFFF);

		volumeProgressView.setVisibility(View.INVISIBLE);
		cancelView.setVisibility(View.INVISIBLE);
		messageView.setText("");
		warningMsgView.setText("准备中");
	}

	private void showTooShort() {
		warningMsgView.setText("时间太短");
		messageView.setText("");
		warningMsgView.setTextColor(0xFFFF0000);
		prepareBar.setVisibility(View.GONE);
		updateVolumeIcon(0);
		volumeProgressView.setVisibility(View.VISIBLE);
		cancelView.setVisibility(View.INVISIBLE);
	}

	private void showCountdown(int t) {
		messageView.setText("录音倒数:" + (60 - t));
		messageView.setTextColor(Color.RED);
		messageView.setVisibility(View.VISIBLE);
	}

	private void showRecordSeconds(int time) {
		prepareBar.setVisibility(View.GONE);
		messageView.setTextColor(0xFFFFFFFF);
		messageView.setText(time + "\"");
	}

	private void hideDialog() {
		dialogLayout.setVisibility(View.INVISIBLE);
	}

	// 提示音
	private void playSoundAsset(String fileName) {
		// Raises the music stream to at least 70% for the prompt and puts back the saved volume v
		// when the sound finishes or fails to load; both paths then post to finishHandler, which
		// stops playback.
		promptPlayer = new MediaPlayer();
		AssetManager assetManager = context.getAssets();

		// Read before boostVolume so the original level can be restored.
		final int v = getSystemVolume();
		AssetFileDescriptor fileDescriptor = null;
		try {
			boostVolume();
			fileDescriptor = assetManager.openFd(fileName);
			promptPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
					fileDescriptor.getLength());
			promptPlayer.prepare();
			promptPlayer.start();
			promptPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					setSystemVolume(v);
					player.stop();
					player.release();
					finishHandler.sendEmptyMessage(0);
				}
			});
		} catch (IOException e) {
			promptPlayer.release();
			promptPlayer = null;
			setSystemVolume(v);
			finishHandler.sendEmptyMessage(0);
			e.printStackTrace();
		} finally {
			if (fileDescriptor != null) {
				try {
					fileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 获取系统音量

	private int getSystemVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// 设置系统音量

	private void setSystemVolume(int v) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
	}

	// 音量提高至70%
	private void boostVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Example: with a maximum of 15 the threshold is 10.5, so a volume of 7 is raised to (int)
		// 10.5 = 10, while 11 is left alone.
		if (vol < maxVol * 0.7f) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVol * 0.7f), 0);
		}
	}

	// 调整语音的大小
	private void adjustVoiceVolume(boolean disableSpeaker) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Called with the speaker flag from playDownloadedFile: true selects STREAM_MUSIC, false
		// STREAM_VOICE_CALL, matching the stream the player uses.
		int maxVol = audioManager.getStreamMaxVolume(disableSpeaker ? AudioManager.STREAM_MUSIC
				: AudioManager.STREAM_VOICE_CALL);
		int vol = audioManager.getStreamVolume(disableSpeaker ? AudioManager.STREAM_MUSIC
				: AudioManager.STREAM_VOICE_CALL);
		if (vol < maxVol * 0.7f) {
			audioManager.setStreamVolume(disableSpeaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL,
					(int) (maxVol * 0.7f), 0);
		}
	}

	// 设置STREAM_ALARM音量
	public void setCallVolume(int volume) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Values above the maximum are clamped; there is no lower bound check.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume >= maxVol ? maxVol : volume, 0);
	}

	// 获取STREAM_ALARM音量
	public int getCallVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
	}

	// 停止播放
	public void stopPlayback() {
		// Setting the flag ends the polling loop on its next check.
		if (progressThread != null) {
			progressThread.running = false;
			progressThread = null;
		}
		if (playbackPlayer != null) {
			if (playbackPlayer.isPlaying()) {
				playbackPlayer.stop();
			}
			playbackPlayer.release();
			playbackPlayer = null;

			// The tag is cleared before onPlayStop, so getCurrentTag already returns null inside
			// that callback; onPlayStop fires only when a player existed.
			Object tag = currentTag;
			currentTag = null;
			if (listener != null) {
				listener.onPlayStop(tag);
			}
		}
	}

	// 释放资源
	public void releasePlayers() {
		// Releases the players without stopping the progress thread or notifying the listener.
		if (promptPlayer != null) {
			promptPlayer.release();
			promptPlayer = null;
		}
		if (playbackPlayer != null) {
			playbackPlayer.release();
			playbackPlayer = null;
		}
	}

	public VoiceRecordListener getListener() {
		return listener;
	}

	public void setListener(VoiceRecordListener listener) {
		this.listener = listener;
	}

	private void setPlayerListeners() {
		playbackPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					playSoundAsset("play_finish.mp3");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		playbackPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				try {
					stopPlayback();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Returning false makes MediaPlayer also call the completion listener, which plays
				// the finishing sound.
				return false;
			}
		});
	}

	public Object getCurrentTag() {
		// Null while no player exists, such as during a download, even when currentTag is set.
		return playbackPlayer == null ? null : currentTag;
	}

	private void updateVolumeIcon(int value) {
		// Maps the level to an icon index: 45 gives 2, 130 is clamped to 5, and -10 gives 0
		// through integer division.
		value = value / 20;
		if (value > 5) {
			value = 5;
		}
		if (value < 0) {
			value = 0;
		}
		volumeProgressView.setImageResource(VOLUME_ICONS[value]);
	}

	public boolean isPlaying() {
		return playbackPlayer == null ? false : playbackPlayer.isPlaying();
	}

	/**
	 * Converts a recorded PCM file to AMR and uploads it off the main thread, posting start (3),
	 * success (1) or failure (2) to uploadHandler with itself as obj.
	 */
	class UploadThread extends Thread {
		String amrPath;
		String pcmPath;
		int durationSeconds;
		public UploadFileResultContent uploadResult = null;
		public Object tag = null;
		RecordTask waitTask = null;
		boolean uploadToServer;

		public UploadThread(String pcmPath, int durationSeconds, Object tag) {
			this.pcmPath = pcmPath;
			this.durationSeconds = durationSeconds;
			this.tag = tag;
			this.uploadToServer = uploadEnabled;
			// Thread.MAX_PRIORITY - 5 equals normal priority, 5.
			setPriority(Thread.MAX_PRIORITY - 5);
		}

		@Override
		public void run() {
			Message msg = new Message();

			Message msg3 = new Message();
			msg3.what = 3;
			msg3.obj = this;
			uploadHandler.sendMessage(msg3); // 开始上传

			if (waitTask != null) {
				try {
					// Any exception from waiting is only logged, and encoding goes ahead.
					waitTask.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The AMR file sits beside the PCM file, e.g. tmp123record.pcm becomes
			// tmp123record.amr.
			amrPath = pcmPath.replace(".pcm", ".amr");
			AudioController.encodeToAmrFile(pcmPath, amrPath); // 转化文件

			// 上传语音文件
			if (!uploadToServer) {
				// Local mode builds a successful result whose url is the local AMR path and whose
				// size is the duration in seconds.
				uploadResult = new UploadFileResultContent();
				uploadResult.setResult("TRUE");
				UploadFileResultContent.DataWrapper dataWrapper = new UploadFileResultContent.DataWrapper();
				dataWrapper.setUrl(amrPath);
				dataWrapper.setSize("" + durationSeconds);
				uploadResult.setData(dataWrapper);
			} else {
				uploadResult = ServerApi.uploadFile("voice", amrPath, null);
			}
			// On success only the PCM file is deleted; the AMR path is passed to onUploadResult.
			if (uploadResult != null && uploadResult.getResult().equals("TRUE")) {
				File file = new File(pcmPath);
				if (file.exists()) {
					file.delete();
				}
				msg.what = 1;
				msg.obj = this;
				uploadHandler.sendMessage(msg); // 上传成功
			} else {
				msg.what = 2;
				msg.obj = this;
				uploadHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Polls the player every 100 ms and sends the position as a percentage, e.g. 1500 ms of 6000
	 * ms gives 25.
	 */
	class PlaybackProgressThread extends Thread {

		public boolean running = true;

		@Override
		public void run() {
			while (running) {
				try {
					if (playbackPlayer != null) {
						Message message = new Message();
						int cp = playbackPlayer.getCurrentPosition();
						int ds = playbackPlayer.getDuration();
						message.what = MSG_PLAY_PROGRESS;
						message.arg1 = cp * 100 / ds;
						mainHandler.sendMessage(message);
						Thread.sleep(100);
					} else {
						// The loop also ends on any exception, for instance a zero duration or a
						// player released between checks.
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
		}
	}

	private class RecordTask extends AsyncTask<Void, Void, Boolean> {

		static final int SAMPLE_RATE = 8000;

		/**
		 * Volatile because stopRecording writes it on the main thread while the recording loop
		 * reads it on a worker thread.
		 */
		private volatile boolean recording = false;
		AudioRecord audioRecord = null;
		long lastVolumeTime = 0;
		private File recordDir = new File(AppConstants.AUDIO_DIR);

		private File outputFile = null;

		public File getOutputFile() {
			return outputFile;
		}

		public void stopRecording() {
			recording = false;
		}

		@Override
		protected void onPreExecute() {
			recording = true;
			// Reset so finishRecording before the microphone starts is treated as too short.
			recordSeconds = -1;
			try {
				outputFile = File.createTempFile("tmp", "record.pcm", recordDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// showSlideToCancel then replaces the preparing text; the progress bar stays until
			// MSG_START_RECORD arrives.
			showPreparing(); // 显示准备中界面

			showSlideToCancel();
			if (listener != null) {
				listener.onRecordStart(currentTag);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return recordAudio(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onRecordFinished(result);
		}

		protected Boolean recordAudio(Void... params) {
			// 2560-byte read buffer; the recorder's own buffer is four times the larger of this
			// and the platform minimum, e.g. a minimum of 640 gives 10240.
			int bufferSize = 128 * 20;
			int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
			Log.d("grassxiao", "min:" + min);
			try {
				int audioBufSize = Math.max(bufferSize, min) * 4;
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, audioBufSize);
				audioRecord.startRecording();

				recordSeconds = 0;
				long prevSecond = System.currentTimeMillis();

				// Skipped if recording was stopped before the microphone started.
				if (recording && mainHandler != null) {
					mainHandler.sendEmptyMessage(MSG_START_RECORD);
				}
				FileOutputStream out = null;
				try {
					byte buf[] = new byte[bufferSize];
					out = new FileOutputStream(outputFile);
					while (recording) {
						// 320 bytes is 160 16-bit mono samples, 20 ms of sound at 8000 Hz.
						int nbytes = audioRecord.read(buf, 0, 320);
						if (nbytes >= 0) {
							long time = System.currentTimeMillis();
							// Volume updates go out at most once every 250 ms.
							if (time - lastVolumeTime > 250 && recording) {
								int volume = (int) calcVolume(buf);
								Message msg = new Message();
								msg.what = 0;
								// Example: -42 dB gives 100 (icon 5), -30 dB gives 16 (icon 0),
								// -40 dB gives 86 (icon 4).
								msg.arg1 = 100 - (volume + 42) * 7; // 由分贝值换算音量图标等级
								volumeHandler.sendMessage(msg);
								lastVolumeTime = System.currentTimeMillis();
							}
							// A tick fires when more than 1000 ms have passed since the last one,
							// and the new count is sent as the message code.
							if (time - prevSecond > 1000 && recording) {
								prevSecond = time;
								recordSeconds++;
								if (mainHandler != null) {
									mainHandler.sendEmptyMessage(recordSeconds);
								}
							}
							// A failed write is logged and recording continues.
							try {
								out.write(buf, 0, nbytes);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					out.close();
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
				} catch (Exception ex) {
					ex.printStackTrace();
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
				// Releases the recorder if an exception came before the normal release.
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
				}
			}
			return true;
		}

		protected void onRecordFinished(Boolean result) {
			// Clearing the field allows a new recording and lets downloadAndPlay run again.
			recordTask = null;
			if (!result) {
				CommonUtils.showToast("录音失败，请稍后重试！", 10);
				if (outputFile != null) {
					outputFile.delete();
				}
				mainHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
			}
			// onRecordEnd is called whether recording succeeded or failed.
			if (listener != null) {
				listener.onRecordEnd(currentTag);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Gets an audio file from the cache or downloads it in the background, then plays it on the
	 * main thread through playbackPlayer.
	 */
	private class PlayTask extends AsyncTask<Void, Void, Boolean> {
		private String url = "";
		private File tempFile = null;

		public PlayTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the download, so onDownloadRequired fires only when
			// the file is not cached.
			tempFile = CommonUtils.findCachedFile(url);
			if (tempFile == null && listener != null) {
				listener.onDownloadRequired(currentTag);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			playDownloadedFile(result);
		}

		protected Boolean downloadFile(Void... params) {
			if (tempFile == null) {
				tempFile = CommonUtils.downloadFileToCache(url);
			}
			return tempFile != null ? true : false;
		}

		public boolean cancelTask(boolean interrupt) {
			return super.cancel(interrupt);
		}

		private void failPlayback() {
			if (playbackPlayer != null) {
				playbackPlayer.release();
				playbackPlayer = null;
			}
			if (listener != null) {
				listener.onPlayError(currentTag);
			}
		}

		protected void playDownloadedFile(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				try {
					if (playbackPlayer != null) {
						if (playbackPlayer.isPlaying()) {
							playbackPlayer.stop();
						}
					}
					// The per-user setting picks speaker or earpiece routing, the volume-key
					// stream, the audio mode and the player's stream together.
					boolean useSpeaker = AppSettings.getUserScopedString(AppSettings.speakerphoneOnOffKey).equals("");
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setSpeakerphoneOn(useSpeaker);
					if (context instanceof Activity) {
						((Activity) context).setVolumeControlStream(useSpeaker ? AudioManager.STREAM_MUSIC
								: AudioManager.STREAM_VOICE_CALL);
					}
					audioManager.setMode(useSpeaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);

					playbackPlayer = new MediaPlayer();
					playbackPlayer.setAudioStreamType(useSpeaker ? AudioManager.STREAM_MUSIC
							: AudioManager.STREAM_VOICE_CALL);
					// Raises the chosen stream to at least 70% of its maximum before playback
					// starts.
					adjustVoiceVolume(useSpeaker);

					setPlayerListeners();

					playbackPlayer.setDataSource(tempFile.getAbsolutePath());
					playbackPlayer.prepare();
					playbackPlayer.start();

					// Started after start so the first poll sees a playing player.
					progressThread = new PlaybackProgressThread();
					progressThread.start();

					if (listener != null) {
						listener.onPlayStart(currentTag);
					}
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					failPlayback();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					failPlayback();
				} catch (IOException e) {
					e.printStackTrace();
					failPlayback();
				}
			} else {
				// The file was neither cached nor downloaded.
				if (listener != null) {
					listener.onPlayError(currentTag);
				}
				CommonUtils.showToast("下载失败，请稍后重试！", 10);
			}
		}
	}

	/**
	 * Runs on the main thread and turns the level from recordAudio into a microphone icon.
	 */
	private Handler volumeHandler = new Handler() {
		public void handleMessage(Message msg) {
			int volume = msg.arg1;
			updateVolumeIcon(volume);
		}

		;
	};

	/**
	 * Codes 1, 2 and 3 match the messages UploadThread sends; the thread carries the tag, result
	 * and AMR path.
	 */
	private Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UploadThread thread = (UploadThread) msg.obj;
			if (msg.what == 1 && thread != null) {
				if (listener != null) {
					listener.onUploadResult(thread.tag, thread.uploadResult, thread.amrPath);
				}
			} else if (msg.what == 2 && thread != null) {
				if (listener != null) {
					listener.onUploadFailed(thread.tag);
				}
			} else if (msg.what == 3 && thread != null) {
				if (listener != null) {
					listener.onUploadStart(thread.tag);
				}
			}
		};
	};

	/**
	 * Posted when a prompt sound ends or fails to load, so playback state is cleared after the
	 * sound.
	 */
	private Handler finishHandler = new Handler() {
		public void handleMessage(Message msg) {
			stopPlayback();
		}

		;
	};
}
