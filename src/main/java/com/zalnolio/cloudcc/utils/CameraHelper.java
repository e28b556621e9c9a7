package com.zalnolio.cloudcc.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * 摄像头的最大拍照分辨率；没有该摄像头或打不开时为{0, 0}
 */
@SuppressWarnings("deprecation")
public class CameraHelper {

	public static int[] getFrontCameraResolution() {
		return getResolution(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static int[] getBackCameraResolution() {
		return getResolution(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private static int[] getResolution(int facing) {
		int[] size = new int[]{0, 0};
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing != facing) {
				continue;
			}
			Camera camera = null;
			try {
				camera = Camera.open(i);
				List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
				if (sizes != null) {
					for (Camera.Size s : sizes) {
						if (s.width * s.height > size[0] * size[1]) {
							size[0] = s.width;
							size[1] = s.height;
						}
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (camera != null) {
					camera.release();
				}
			}
			break;
		}
		return size;
	}
}
