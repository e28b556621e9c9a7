/*
 * Holds received encoded audio as 32-byte chunks for the play thread, keeping at most 16 and
 * discarding the oldest when full. The list is synchronized, so enqueue and dequeue can run on
 * different threads.
 */
package com.zalnolio.cloudcc.audio;

import com.zalnolio.cloudcc.Logger2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioFrameQueue {
	private Logger2 logger = Logger2.getInstance();

	private List<byte[]> frames;

	public AudioFrameQueue() {
		frames = Collections.synchronizedList(new LinkedList<byte[]>());
	}

	public void enqueue(byte[] frame) {
		if (frame != null && frame.length != 0) {
			// Trailing bytes beyond a multiple of 32 are dropped: 70 bytes give two chunks and
			// lose 6.
			int cycle = frame.length / 32;
			for (int i = 0; i < cycle; i++) {
				byte[] temp = new byte[32];
				System.arraycopy(frame, i
						* 32, temp, 0,
						32);
				if (frames.size() >= 16) {
					logger.logDebug("skip received it!!!!");
					try {
						frames.remove(0);
					} catch (Exception e) {
						e.printStackTrace();
						logger.logError("mTrackQueue removeFirst Error");
					}
				}
				frames.add(temp);
			}
		}
	}

	public byte[] dequeue() {
		return frames.isEmpty() ? null : frames.remove(0);
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	public void clear() {
		frames.clear();
	}
}
