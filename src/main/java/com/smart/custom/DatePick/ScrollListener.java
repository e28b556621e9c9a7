/*
 * A wheel calls these methods when its scrolling starts and when it finishes.
 */
package com.smart.custom.DatePick;

/**
 * Wheel scrolling listener
 */
public interface ScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
