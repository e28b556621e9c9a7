package com.smart.custom.DatePick;

/**
 * Told when the selected item of a wheel changes.
 */
public interface WheelChangeListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
