/*
 * Plays received audio: each 32-byte encoded frame is decoded through the native codec into 320
 * bytes of 16-bit mono PCM at 8000 Hz and written to a streaming AudioTrack. Playback must be
 * started before playData does anything. release drops the track, and startPlayback then builds a
 * new one.
 */
package com.zalnolio.cloudcc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.zalnolio.cloudcc.Logger2;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AudioPlayer {
	private Logger2 logger = Logger2.getInstance();

	/**
	 * 320 bytes are 160 samples of 16-bit audio, which is 20 ms at 8000 Hz.
	 */
	private int frameSize = 320;

	private AudioTrack track;
	private int minBufferSize;
	private byte[] playBuffer;
	private NativeAudioProxy codec;

	public AudioPlayer() {
		initTrack();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void initTrack() {
		minBufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);
		playBuffer = new byte[frameSize];
		codec = new NativeAudioProxy();
	}

	/**
	 * Recreates the track after release and reports whether it initialized; startPlayback plays
	 * nothing if it did not.
	 */
	private boolean ensureTrack() {
		boolean ready = true;
		if (track == null) {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
					AudioTrack.MODE_STREAM);
		}

		return (AudioTrack.STATE_INITIALIZED == track.getState()) ? ready
				: !ready;
	}

	public boolean isPlaying() {
		return track != null
				&& (AudioTrack.PLAYSTATE_PLAYING == track.getPlayState());
	}

	public void startPlayback() {
		if (ensureTrack() && !isPlaying()) {
			track.play();
		}
	}

	public void stopPlayback() {
		if (track != null) {
			track.stop();
		}
	}

	public void release() {
		if (track != null) {
			track.release();
			track = null;
		}
	}

	/**
	 * Decodes 32 input bytes into the shared playBuffer and returns a copy; null or empty input
	 * yields null.
	 */
	private byte[] encodeToBuffer(byte[] data) {
		byte[] audioData = null;
		if (data != null && data.length != 0) {
			codec.decodeNb(data, 32,
					playBuffer, frameSize);
			audioData = playBuffer.clone();
		}
		return audioData;
	}

	/**
	 * Synchronized so concurrent calls do not overwrite playBuffer mid-decode; frames that arrive
	 * while the track is stopped are discarded.
	 */
	public synchronized void playData(byte[] data) {
		logger.logDebug("playEncodeAudioData");
		if (isPlaying()) {
			logger.logDebug("playEncodeAudioData is playing");
			byte[] audioData = encodeToBuffer(data);
			if (audioData != null && audioData.length != 0) {
				track.write(audioData, 0, audioData.length);
				track.flush();
			}
		}
	}
}
