/*
 * Hosts a live camera preview on a SurfaceView and captures rotated JPEG photos. The surface
 * callbacks drive the lifecycle: surfaceCreated opens camera 0 and starts the preview,
 * surfaceChanged picks a size that preview and picture share and restarts the preview, and
 * surfaceDestroyed releases the camera. The fields camera and cameraId are the shared state that
 * switchCamera, the flash setters and takePhoto act on. CameraHelper supplies camera counts and
 * facing lookups. CaptureListener is told when the camera is ready and when a photo file has been
 * written.
 */
package com.smart.custom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solmevia.utility.UmengEvents;
import com.smart.base.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	private Activity activity;
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * The requested size drives size selection; the surface dimensions passed to surfaceChanged
	 * are not used for it.
	 */
	private int previewWidth, previewHeight;
	/**
	 * Index of the open camera. It is reset to 0 whenever the default camera is reopened and only
	 * changes otherwise in switchCamera.
	 */
	private int cameraId = 0;
	private CameraHelper cameraHelper;

	public CameraPreview(Activity activity, int previewWidth, int previewHeight,
			CaptureListener callback) {
		super(activity);

		this.activity = activity;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setKeepScreenOn(true);
		cameraHelper = new CameraHelper(activity);
		this.callback = callback;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Any exception from configuration is swallowed, including the one raised when no camera
		// was opened.
		try {
			configureCamera(holder, format, width, height);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera 0 is opened whatever its facing. onCameraReady fires only after the preview
			// has started.
			camera = cameraHelper.openDefaultCamera();
			cameraId = 0;
			if (camera != null) {
				startPreview(previewWidth, previewHeight);
				if (callback != null)
					callback.onCameraReady();
			}
		} catch (Exception e) {
			// On failure, any camera already opened is released and camera is set back to null.
			releaseCamera();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void releaseCamera() {
		// Returns at once when no camera is held, so repeated calls do nothing.
		if (camera == null)
			return;

		camera.stopPreview();
		// The preview is stopped and the callback cleared before release. camera is then nulled so
		// that later flash and preview calls see no camera.
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
	}

	public void startPreview(int width, int height) {
		try {
			// Orientation comes from getDisplayRotation for the current cameraId, and the holder
			// is attached before the preview starts.
			camera.setDisplayOrientation(getDisplayRotation(activity, cameraId));
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the preview sizes that also appear among the picture sizes, so the preview and
	 * the saved photo share one size. For example, preview sizes {1280x720, 800x480} with picture
	 * sizes {1280x720} leave only 1280x720. Returns null when no size is shared.
	 */
	private Camera.Size pickPreviewSize(List<Size> previewSizes,
			List<Size> pictureSizes, int width, int height) {
		List<Size> available = new ArrayList<Size>();
		for (int i = 0; i < previewSizes.size(); i++) {
			Size size = previewSizes.get(i);
			for (int j = 0; j < pictureSizes.size(); j++) {
				Size size2 = pictureSizes.get(j);
				if (size.equals(size2)) {
					available.add(size2);
					break;
				}
			}
		}
		if (available.isEmpty())
			return null;
		Size sel = findSizeWithTolerance(available, width, height);
		return sel;
	}

	/**
	 * Stops the preview, applies the chosen size to both preview and picture, then restarts the
	 * preview. If setParameters rejects the new size, the original preview and picture sizes are
	 * restored and set again. An exception from that second attempt propagates up to
	 * surfaceChanged.
	 */
	private void configureCamera(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			camera.stopPreview();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Camera.Parameters params = camera.getParameters();
		Size oripreview = params.getPreviewSize();
		Size oripicture = params.getPictureSize();
		List<Size> previewSizes = params.getSupportedPreviewSizes();
		List<Size> pictureSizes = params.getSupportedPictureSizes();
		Camera.Size sel = pickPreviewSize(previewSizes, pictureSizes,
				previewWidth, previewHeight);
		if (sel != null) {
			params.setPreviewSize(sel.width, sel.height);
			params.setPictureSize(sel.width, sel.height);
		}

		try {
			camera.setParameters(params);
		} catch (Exception ex) {
			params.setPreviewSize(oripreview.width, oripreview.height);
			params.setPictureSize(oripicture.width, oripicture.height);
			camera.setParameters(params);
			ex.printStackTrace();
		}
		camera.startPreview();
	}

	/**
	 * Returns -90 when the open camera is the first front-facing one and 90 otherwise, including
	 * on devices with no front camera.
	 */
	public int getPicDegree() {
		return (cameraId == cameraHelper.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) ? -90
				: 90);
	}

	/**
	 * Without a front camera findCameraId returns -1, which cameraId never equals because it stays
	 * non-negative, so the result is then false.
	 */
	public boolean isFrontCamera() {
		return cameraId == cameraHelper
				.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/**
	 * Each flash setter reads the current parameters, changes only the flash mode and writes them
	 * back. Nothing happens when no camera is open.
	 */
	public void turnFlashOff() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			String mode = Camera.Parameters.FLASH_MODE_OFF;
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
	}

	public void turnFlashOn() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			String mode = Camera.Parameters.FLASH_MODE_ON;
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
	}

	public void setFlashAuto() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			camera.setParameters(params);
		}
	}

	/**
	 * Cycles through camera ids: with two cameras, 0 becomes 1 and 1 becomes 0. If opening fails,
	 * camera stays null and no preview starts.
	 */
	public void switchCamera() {
		releaseCamera();
		cameraId = (cameraId + 1) % cameraHelper.getCameraCount();
		camera = openCamera(cameraId);
		if (camera != null)
			startPreview(previewWidth, previewHeight);
	}

	/**
	 * Reopens camera 0 but does not start the preview.
	 */
	public void openDefaultCamera() {
		if (cameraHelper != null) {
			releaseCamera();
			camera = cameraHelper.openDefaultCamera();
			cameraId = 0;
		}
	}

	/**
	 * Turns any exception thrown while opening into a null return.
	 */
	private Camera openCamera(int cameraId) {
		Camera cam = null;
		try {
			cam = cameraHelper.openCamera(cameraId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cam;
	}

	public Camera openFrontCamera() {
		return cameraHelper.openCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public Camera openBackCamera() {
		return (cameraHelper == null ? null : cameraHelper
				.openCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK));
	}

	public boolean hasFrontCamera() {
		return (cameraHelper == null ? false : cameraHelper
				.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT));
	}

	public boolean hasBackCamera() {
		return (cameraHelper == null ? false : cameraHelper
				.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK));
	}

	/**
	 * Swaps w and h so that w is always the longer side, then keeps only sizes within 0.05 of the
	 * w/h ratio. Returns null for a null list.
	 */
	public Camera.Size findOptimalSize(List<Size> list, int w, int h) {
		if (w < h) {
			int t = h;
			h = w;
			w = t;
		}
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		if (list == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// prefer the size with a matching aspect ratio whose height is closest to the shorter side
		for (Camera.Size size : list) {
			double nowRatio = (double) size.width / size.height;
			if (Math.abs(nowRatio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}

		// When no size matches the ratio, the size whose height is nearest to h wins regardless of
		// its shape.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : list) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

	public void setCameraDisplayOrientation(Activity activity, int cameraId,
			android.hardware.Camera camera) {
		camera.setDisplayOrientation(getDisplayRotation(activity, cameraId));
	}

	/**
	 * For a front camera, 180 is added to the sensor orientation, so 270 gives 90. A back camera
	 * keeps its orientation, except that 0 becomes 180.
	 */
	@SuppressLint("NewApi")
	public int getDisplayRotation(Activity activity, int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (180 + info.orientation) % 360;
		} else {
			int result;
			result = (info.orientation + 360) % 360;
			result = result == 0 ? 180 : result;

			return result;
		}
	}

	public Camera getCurrentCamera() {
		return camera;
	}

	/**
	 * Uses the same selection as findOptimalSize but with a looser ratio tolerance of 0.1. For
	 * example, a request of 800x1280 becomes w 1280 and h 800, ratio 1.6. Then 1280x768 (ratio
	 * 1.667) passes with a height gap of 32, while 1920x1080 (ratio 1.778) is skipped.
	 */
	private Size findSizeWithTolerance(List<Size> list, int w, int h) {
		if (w < h) {
			int t = h;
			h = w;
			w = t;
		}
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		if (list == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		for (Camera.Size size : list) {
			double nowRatio = (double) size.width / size.height;
			if (Math.abs(nowRatio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}

		// If no size is within tolerance, the size with the nearest height is chosen.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : list) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Set once in the constructor and may be null, so every call site checks it first.
	 */
	private CaptureListener callback = null;

	public interface CaptureListener {
		void onCameraReady();

		void onPhotoSaved(String path, Bitmap data);
	}

	public void pausePreview() {
		if (camera != null)
			camera.stopPreview();
	}

	public void resumePreview() {
		if (camera != null)
			camera.startPreview();
	}

	/**
	 * Records an analytics event, then captures a picture. The picture is rotated by getPicDegree,
	 * with front images also flipped, and written as JPEG at quality 100 to one fixed cache file,
	 * so each capture overwrites the last. The listener receives the path and the rotated bitmap
	 * only if the write succeeded; exceptions are printed and not reported.
	 */
	public void takePhoto() {
		UmengEvents.recordEvent(activity, "photo_count");
		System.gc();
		try {
			camera.takePicture(null, null, new PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					Matrix m = new Matrix();
					Bitmap rotated;
					if (isFrontCamera()) {
						// mirror the front camera picture before rotating it
						m.postScale(1.0f, -1.0f);
						m.postRotate(getPicDegree());
						rotated = Bitmap.createBitmap(bmp, 0, 0,
								bmp.getWidth(), bmp.getHeight(), m, true);
					} else {
						m.setRotate(getPicDegree());
						rotated = Bitmap.createBitmap(bmp, 0, 0,
								bmp.getWidth(), bmp.getHeight(), m, true);
					}
					// The decoded bitmap is recycled once the rotated copy exists. Only the
					// rotated bitmap is passed on to the listener.
					bmp.recycle();
					String path = CommonUtils
							.buildCacheDataPath("tmpUpload.jpg");
					BufferedOutputStream fos = null;
					try {
						fos = new BufferedOutputStream(
								new FileOutputStream(path));
						rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
						if (callback != null)
							callback.onPhotoSaved(path, rotated);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
