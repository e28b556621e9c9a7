/*
 * Coordinates two-way voice audio: a send thread repeatedly pulls encoded microphone frames from
 * the recorder and passes them to the data listener, while a play thread drains the frame queue
 * into the player. Bytes given to queueSendData go into that playback queue. The current mode
 * decides which side runs. startThreads stops and recreates both threads, while switchMode and
 * setRecordEnabled pause or resume them, and each pause stops the matching device first.
 * initComponents must run before startThreads, getMode or setMode, and again after destroy, which
 * releases the devices and drops the queue.
 */
package com.zalnolio.cloudcc.audio;

import com.zalnolio.cloudcc.Logger2;
import com.zalnolio.cloudcc.thread.AudioPlayThread;
import com.zalnolio.cloudcc.thread.AudioSendThread;

public class AudioController {
	private Logger2 logger = Logger2.getInstance();

	private static AudioController instance = null;

	private AudioSendThread sendThread;
	private AudioPlayThread playThread;

	private AudioRecorder recorder;
	private AudioPlayer player;
	private AudioFrameQueue frameQueue;
	private AudioMode audioMode;

	// 0: send only, 1: receive only, 2: send and receive
	private int currentMode = 0;
	/**
	 * Only gates the send side; reset sets it back to true.
	 */
	private boolean recordEnabled = true;

	/**
	 * Receives each encoded microphone frame; while it is null, frames that are read are dropped.
	 */
	private AudioDataListener dataListener;

	/**
	 * onSendReady blocks inside readEncodedFrame until a full buffer is read or recording stops.
	 * onPlayReady plays at most one queued 32-byte frame per call; with none queued it waits one frame's time (20
	 * ms), so the play thread doesn't spin while nothing arrives.
	 */
	private AudioTaskListener taskListener = new AudioTaskListener() {

		@Override
		public void onSendReady() {
			if (recorder != null && recorder.isRecording()) {
				byte[] frame = recorder.readEncodedFrame();
				if (frame != null && frame.length != 0
						&& dataListener != null) {
					dataListener.onAudioData(frame);
				}
			}
		}

		@Override
		public void onPlayReady() {
			if (frameQueue != null && !frameQueue.isEmpty()) {
				byte[] frame = frameQueue.dequeue();
				if (player != null && player.isPlaying()) {
					player.playData(frame);
				}
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}

	};

	public interface AudioDataListener {
		public void onAudioData(byte[] data);
	}

	private AudioController() {

	}

	public void setDataListener(AudioDataListener listener) {
		if (dataListener != listener) {
			dataListener = listener;
		}
	}

	/**
	 * The class-level lock keeps lazy creation to a single instance across threads.
	 */
	public static AudioController getInstance() {
		synchronized (AudioController.class) {
			if (instance == null) {
				instance = new AudioController();
			}
			return instance;
		}
	}

	public void initComponents() {
		recorder = new AudioRecorder();
		player = new AudioPlayer();
		frameQueue = new AudioFrameQueue();
		audioMode = new AudioMode();
	}

	public void destroy() {
		reset();

		releaseDevices();

		if (frameQueue != null) {
			frameQueue.clear();
			frameQueue = null;
		}
	}

	public void reset() {
		// The mode goes back to 0 without calling applyMode, so a later switchMode(0) does
		// nothing.
		currentMode = 0;
		recordEnabled = true;

		// Devices are stopped before their threads, so the isRecording loop in readEncodedFrame
		// sees recording end.
		stopRecorder();
		stopPlayer();
		stopSendThread();
		stopPlayThread();
	}

	/**
	 * Returns the stored AudioMode value, which is separate from currentMode and is not read when
	 * switching.
	 */
	public int getMode() {
		return audioMode.getMode();
	}

	public void setMode(int mode) {
		audioMode.setMode(mode);
	}

	/**
	 * Nothing happens when mode equals currentMode; a value other than 0, 1 or 2 is stored, but
	 * applyMode does nothing for it.
	 */
	public void switchMode(int mode) {
		if (currentMode != mode) {
			currentMode = mode;
			applyMode(mode);
		}
	}

	public void startThreads() {
		startSendThread();
		startPlayThread();
	}

	/**
	 * Feeds the playback queue that onPlayReady drains.
	 */
	public void queueSendData(byte[] data) {
		if (frameQueue != null) {
			frameQueue.enqueue(data);
		}
	}

	private void releaseDevices() {
		releasePlayer();
		releaseRecorder();
	}

	/**
	 * Only touches the send thread in modes 0 and 2; in mode 1 the flag is just stored for later
	 * mode changes.
	 */
	public void setRecordEnabled(boolean enabled) {
		recordEnabled = enabled;

		if (recordEnabled) {
			if (currentMode == 0
					|| currentMode == 2) {
				resumeSendThread();
			}
		} else {
			if (currentMode == 0
					|| currentMode == 2) {
				pauseSendThread();
			}
		}
	}

	private void applyMode(int mode) {
		logger.logDebug("switchAudioMode:" + mode);
		switch (mode) {
		case 0:
			if (recordEnabled) {
				resumeSendThread();
			}
			pausePlayThread();
			break;
		case 1:
			// With recording disabled the send thread is already paused, so nothing is done.
			if (recordEnabled) {
				pauseSendThread();
			}
			resumePlayThread();
			break;
		case 2:
			// Only threads that are actually paused are resumed, so entering mode 2 neither
			// restarts a running recorder nor clears a queue that is being played.
			if (sendThread != null && sendThread.isPaused()) {
				if (recordEnabled) {
					resumeSendThread();
				}
			}

			if (playThread != null && playThread.isPaused()) {
				resumePlayThread();
			}
			break;
		default:
			break;
		}
	}

	private void startRecorder() {
		if (recorder != null) {
			recorder.startRecording();
		}
	}

	private void stopRecorder() {
		if (recorder != null) {
			recorder.stopRecording();
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	private void startSendThread() {
		// Any live send thread is stopped first, so only one exists. In mode 1 the new thread
		// starts paused and the microphone stays off; otherwise recording starts before the thread
		// runs.
		stopSendThread();
		sendThread = new AudioSendThread();
		if (1 != currentMode) {
			startRecorder();
		} else {
			sendThread.pauseWork();
		}
		sendThread.setAudioTask(taskListener);
		sendThread.start();
	}

	private void stopSendThread() {
		if (sendThread != null && sendThread.isAlive()) {
			// The task is cleared before stopping, and the interrupt breaks the 30 ms sleep in
			// readEncodedFrame.
			sendThread.setAudioTask(null);
			sendThread.stopWork();
			sendThread.interrupt();
			sendThread = null;
		}
	}

	private void pauseSendThread() {
		if (sendThread != null && sendThread.isAlive()) {
			logger.logDebug("pauseAudioSendThread start->"
					+ System.currentTimeMillis());
			// Stopping the recorder first ends the isRecording loop in readEncodedFrame; the
			// interrupt then breaks its sleep.
			stopRecorder();

			logger.logDebug("pauseAudioSendThread start1->"
					+ System.currentTimeMillis());
			sendThread.pauseWork();

			logger.logDebug("pauseAudioSendThread start2->"
					+ System.currentTimeMillis());
			sendThread.interrupt();
			logger.logDebug("pauseAudioSendThread end->"
					+ System.currentTimeMillis());
		}
	}

	private void resumeSendThread() {
		if (sendThread != null && sendThread.isAlive()) {
			startRecorder();
			sendThread.resumeWork();
		}
	}

	private void resumePlayback() {
		// Queued frames are dropped, so playback resumes without the backlog that built up while
		// paused.
		if (frameQueue != null) {
			frameQueue.clear();
		}

		if (player != null) {
			player.startPlayback();
		}
	}

	private void stopPlayer() {
		if (player != null) {
			player.stopPlayback();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void startPlayThread() {
		stopPlayThread();
		playThread = new AudioPlayThread();
		// Mirrors startSendThread: in mode 0 the thread starts paused; otherwise the queue is
		// cleared and playback is started.
		if (0 != currentMode) {
			resumePlayback();
		} else {
			playThread.pauseWork();
		}
		playThread.setAudioTask(taskListener);
		playThread.start();
	}

	private void stopPlayThread() {
		if (playThread != null && playThread.isAlive()) {
			playThread.setAudioTask(null);
			playThread.stopWork();
			playThread.interrupt();
			playThread = null;
		}
	}

	private void pausePlayThread() {
		if (playThread != null && playThread.isAlive()) {
			stopPlayer();
			playThread.pauseWork();
			playThread.interrupt();
		}
	}

	private void resumePlayThread() {
		if (playThread != null && playThread.isAlive()) {
			logger.logDebug("resumeAudioPlayThread:"
					+ System.currentTimeMillis());
			resumePlayback();
			playThread.resumeWork();
		}
	}
}
