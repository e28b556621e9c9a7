/*
 * Captures microphone audio at 8000 Hz, 16-bit, and returns it encoded by the native codec. Each
 * readEncodedFrame call waits for a full 2560-byte block, which is eight 320-byte frames or 160
 * ms. It encodes that block in one pass into an output of at most 256 bytes. Recording must be
 * started first. release drops the AudioRecord, and startRecording recreates it.
 */
package com.zalnolio.cloudcc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.zalnolio.cloudcc.Logger2;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AudioRecorder {
	private Logger2 logger = Logger2.getInstance();

	private int frameSize = 320;
	private int encodedFrameSize = 32;

	private AudioRecord recorder;
	private int minBufferSize;
	private byte[] buffer;
	private int bufferSize;
	private byte[] encodedBuffer;

	private NativeAudioProxy codec;

	public AudioRecorder() {
		initRecorder();
	}

	private void initRecorder() {
		minBufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT);
		logger.logError("mRecordMinBufferSize is " + minBufferSize);
		// The device buffer is raised to at least the 2560-byte block: a reported minimum of 640
		// becomes 2560, while a larger value is kept and only logged.
		if (minBufferSize < frameSize * 8) {
			minBufferSize = frameSize * 8;
		} else {
			logger.logError("mRecordMinBufferSize is error " + minBufferSize);
		}
		bufferSize = frameSize * 8;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		buffer = new byte[bufferSize];
		encodedBuffer = new byte[encodedFrameSize * 8];
		codec = new NativeAudioProxy();
	}

	/**
	 * Recreates the recorder after release and reports whether it initialized; startRecording does
	 * nothing if it did not.
	 */
	private boolean ensureRecorder() {
		boolean ready = true;
		if (recorder == null) {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		}
		return (AudioRecord.STATE_INITIALIZED == recorder.getState() ? ready
				: !ready);
	}

	public boolean isRecording() {
		return recorder != null
				&& (AudioRecord.RECORDSTATE_RECORDING == recorder
						.getRecordingState());
	}

	public void startRecording() {
		if (ensureRecorder() && !isRecording()) {
			recorder.startRecording();
		}
	}

	public void stopRecording() {
		if (isRecording()) {
			if (recorder != null) {
				recorder.stop();
			}
		}
	}

	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	public synchronized byte[] readEncodedFrame() {
		byte[] data = null;
		if (isRecording()) {
			while (isRecording()) {
				// Each pass reads from offset 0, so the next try overwrites a short read. A
				// negative result, or an interrupt during the 30 ms sleep, returns null.
				int length = recorder.read(buffer, 0, this.bufferSize);
				if (length < 0) {
					return data;
				} else if (length == this.bufferSize) {
					break;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return data;
				}
			}
			int encodedSize = codec.encodeNb(buffer, bufferSize, encodedBuffer,
					encodedBuffer.length);
			// Only as many bytes as the encoder reports are copied out; a result below 1 yields
			// null.
			if (encodedSize < 1) {
				return data;
			}
			data = new byte[encodedSize];
			System.arraycopy(encodedBuffer, 0, data, 0, encodedSize);
		}
		return data;
	}
}
