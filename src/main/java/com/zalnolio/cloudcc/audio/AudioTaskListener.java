/*
 * A pair of callbacks that AudioController hands to its send and play threads through
 * setAudioTask.
 */
package com.zalnolio.cloudcc.audio;

public interface AudioTaskListener {

	public void onSendReady();

	public void onPlayReady();
}
