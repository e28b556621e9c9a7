/*
 * Wraps the android.hardware.Camera API. It reads the camera count once at construction and uses
 * it to bound id checks, to open cameras by index or by facing, and to find the first camera id
 * with a given facing.
 */
package com.smart.custom;

import android.app.Activity;
import android.hardware.Camera;

public class CameraHelper {
	private Activity activity;
	/**
	 * Cached at construction and never refreshed.
	 */
	private int cameraCount = 0;

	public CameraHelper(Activity activity) {
		this.activity = activity;
		cameraCount = Camera.getNumberOfCameras();
	}

	public int getCameraCount() {
		return cameraCount;
	}

	/**
	 * Returns null when id is at or above the count or when there are no cameras. Otherwise
	 * Camera.open may still throw.
	 */
	public Camera openCamera(int id) {
		if (id >= cameraCount || cameraCount <= 0)
			return null;
		Camera cam = Camera.open(id);
		return cam;
	}

	public Camera openDefaultCamera() {
		Camera cam = null;
		if (cameraCount > 0) {
			cam = Camera.open(0);
		}

		return cam;
	}

	public boolean hasCameraFacing(int facing) {
		return findCameraId(facing) == -1 ? false : true;
	}

	public Camera openCameraFacing(int facing) {
		return Camera.open(findCameraId(facing));
	}

	/**
	 * Copies only facing and orientation into the caller's object.
	 */
	public void getCameraInfo(int cameraId, Camera.CameraInfo outParams) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		outParams.facing = info.facing;
		outParams.orientation = info.orientation;
	}

	/**
	 * Scans ids upward from 0 and returns the first match, so the lowest matching id wins. Returns
	 * -1 when no camera has that facing.
	 */
	public int findCameraId(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = cameraCount;
		for (int id = 0; id < count; id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing)
				return id;
		}
		return -1;
	}
}
