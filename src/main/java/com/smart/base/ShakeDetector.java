/*
 * Turns sensor events into shake callbacks: a low-pass filter tracks gravity, and the remainder is
 * tested against a threshold. Qualifying samples are counted in a window that opens at the first
 * of them, and the listener fires when enough arrive before the window closes.
 */
package com.smart.base;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

	/*
	 * 用来计算，多大的加速度值+多少次就算一次摇一摇
	 */
	private static final int SHAKE_THRESHOLD = 6;
	private static final int SHAKE_COUNT = 4; // 触发监听器的摇动频率(4次/700ms)
	private static final int SHAKE_WINDOW_MS = 700; // 检测时间窗口(ms)
	private static final int STATE_NONE = 0;
	private static final int STATE_START = 1;
	private static final int STATE_END = 2;

	public interface ShakeListener {
		public void onShake();
	}

	private ShakeListener listener;

	private float[] gravity = { 0, 0, 0 };
	private float[] linear_acceleration = { 0, 0, 0 };

	long firstShakeTime = 0;
	int shakeCount = 0;

	public ShakeDetector(ShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		filterAcceleration(event);
		float max = maxLinearAxis();

		if (max > SHAKE_THRESHOLD) {
			long currentTime = System.currentTimeMillis();
			if (firstShakeTime == 0) {
				firstShakeTime = currentTime;
			}

			// A late sample resets the window and is not itself counted.
			if (currentTime - firstShakeTime > SHAKE_WINDOW_MS) {
				resetShake();
			} else {
				shakeCount++;
				// With a limit of 4, the listener fires on the fifth qualifying sample in one
				// window.
				if (shakeCount > SHAKE_COUNT) {
					listener.onShake();
					resetShake();
				}
			}
		}
	}

	private void filterAcceleration(SensorEvent event) {
		// Gravity keeps 80% of its old value and takes 20% of each reading; what remains after
		// subtracting it is treated as linear acceleration.
		final float alpha = 0.8f;

		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

		linear_acceleration[0] = event.values[0] - gravity[0];
		linear_acceleration[1] = event.values[1] - gravity[1];
		linear_acceleration[2] = event.values[2] - gravity[2];

	}

	/**
	 * Signed maximum, so only positive values can pass the threshold.
	 */
	private float maxLinearAxis() {
		float max = linear_acceleration[0];
		max = linear_acceleration[1] > max ? linear_acceleration[1] : max;
		return linear_acceleration[2] > max ? linear_acceleration[2] : max;
	}

	private void resetShake() {
		firstShakeTime = 0;
		shakeCount = 0;
	}

}
