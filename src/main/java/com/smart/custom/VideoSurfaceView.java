/*
 * A SurfaceView that plays one media Uri on its surface once that surface exists. surfaceCreated
 * builds a fresh MediaPlayer and calls startPlayback, which resets, configures, prepares
 * synchronously and starts it. surfaceDestroyed stops and releases the player and clears the path.
 * setPath, setLoop and setFrequency therefore need to be called before the surface is created, or
 * startPlayback must be called afterwards. Without looping, the completion listener seeks to 0 and
 * each finished seek increments the static playCount. With frequency above 0, the same player
 * restarts until playCount reaches frequency and is then released; otherwise startPlayback runs
 * again.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 用来播放录音和视频的{@link SurfaceView}.<br/>
 * 本类负责底层播放动作.<br/>
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Static, so all instances share this count; initPlayer resets it.
	 */
	private static int playCount = 0;

	/**
	 * Taken from getHolder; also the player's display.
	 */
	private SurfaceHolder surfaceHolder = null;
	private Uri path = null;
	/**
	 * Created anew on each surfaceCreated; null after surfaceDestroyed or once the play count is
	 * reached.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Number of plays before release when loop is false; 0 or less means replay without end
	 * through startPlayback.
	 */
	private int frequency = 0;
	private boolean loop = true;
	/**
	 * Keeps startPlayback from running before surfaceCreated or after surfaceDestroyed.
	 */
	private boolean surfaceReady = false;

	private Context context;

	public VideoSurfaceView(Context context) {
		super(context);
		this.initHolder();
		this.context = context;
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initHolder();
		this.context = context;
	}

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initHolder();
		this.context = context;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * 当用于播放的SurfaceView可以使用的时候会触发本事件.<br/>
	 * 我们把{@link MediaPlayer#setDisplay(SurfaceHolder)}的初始化动作放在这里进行.<br/>
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Set before initPlayer so the following startPlayback call passes its guard.
		this.surfaceReady = true;
		// 为准备好播放器.
		this.initPlayer();
		this.startPlayback();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * 当用于播放的SurfaceView将要被销毁的时候会触发本事件.<br/>
	 * 我们在此释放播放器的实例.<br/>
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.surfaceReady = false;
		// 先置空播放文件路径.
		this.path = null;

		if (this.mediaPlayer != null) {
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.stop();
			}
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			Log.d("VideoSurfaceView", "退出视频播放");
		}
	}

	/**
	 * 开始播放.
	 */
	public void startPlayback() {
		if (this.path == null || this.surfaceReady == false) {
			return;
		}
		try {
			// reset returns the player to the idle state, so setDataSource can be called again on
			// every restart.
			this.mediaPlayer.reset();
			this.mediaPlayer.setLooping(this.isLoop());
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// 拿到SurfaceView上的SurfaceHolder
			this.mediaPlayer.setDisplay(surfaceHolder);
			this.mediaPlayer.setDataSource(this.context, this.path);
			// Blocks until the source is ready; any failure is printed and playback simply does
			// not start.
			this.mediaPlayer.prepare();
			this.mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化视频播放器.
	 */
	private void initPlayer() {
		this.mediaPlayer = new MediaPlayer();
		// The count is static, so every new player restarts it for all instances.
		playCount = 0;
		// 设置是否需要循环播放
		this.mediaPlayer.setLooping(this.isLoop());

		// 监听定位完成的事件
		// 说明：
		// 我们统计播放的次数，并且进行逻辑判断是否需要继续播放.<br/>
		// 如果播放次数达到了我们设定的值就会停止.<br/>
		this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				// Plays are counted on seek completion; the completion listener seeks back to the start.
				playCount++;
				Log.d("VideoSurfaceView", "已经播放了" + playCount + "次.");
				if (isLoop()) {
					// 本次播放是需要循环的.
				} else {
					// Example: frequency 3 means the first two completion seeks call mp.start, and
					// the third finds playCount 3 and releases the player, giving three plays in
					// total.
					if (getFrequency() > 0) {
						// 设定了播放次数但是却不要循环.达到次数后只能让其停止.<br/>
						if (playCount >= getFrequency()) {
							setLoop(false);
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
								Log.d("VideoSurfaceView", "已经播入了" + playCount + "次.退出.");
							}
						} else {
							mp.start();
						}
					} else {
						// No count set: restart from scratch through reset and prepare.
						startPlayback();
					}
				}
			}
		});

		this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mediaPlayer.reset();
				Log.d("VideoSurfaceView", "播放中发生错误!");
				// Returning true marks the error handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});

		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Seeking back to the start fires the seek-complete listener, which counts the
				// play and decides what happens next.
				mp.seekTo(0);
			}
		});
	}

	private void initHolder() {
		// 默认不可循环播放
		this.loop = false;
		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.addCallback(this);
		this.surfaceHolder.setFixedSize(this.getWidth(), this.getHeight());
		// 指定自己用于保存缓冲数据,所以自己的SurfaceHolder就不会维持调色板和像素格式
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public Uri getPath() {
		return path;
	}

	/**
	 * 设置播放的文件路径.<br/>
	 * 注意需要配合{@link #setFrequency(int)}使用.<br/>
	 * 说明如下：<br/>
	 * {@link #setFrequency(int)}需要传入一个int型的值，如果这个值大于0则播放次数达到后,<br/>
	 * 停止播放，并且释放{@link MediaPlayer}的实例资源.<br/>
	 * @param path
	 */
	public void setPath(final Uri path) {
		// Only stores the Uri; playback starts on the next surfaceCreated or startPlayback call.
		this.path = path;
	}

	public int getFrequency() {
		return frequency;
	}

	/**
	 * 设置播放次数.<br/>
	 * 视频播放器将以这个次数进行播放.如果传入的值大于0则视频播放完毕后会停止继续播放.如果不大于0那么会一直循环播放.<br/>
	 * @param frequency
	 */
	public void setFrequency(int frequency) {
		// Read only when loop is false.
		this.frequency = frequency;
	}

	public boolean isLoop() {
		return loop;
	}

	/**
	 * 设置是否需要循环播放.<br/>
	 * @param loop
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
}
