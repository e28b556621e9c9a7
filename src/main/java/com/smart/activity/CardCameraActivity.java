/*
 * Gets a card photo either from a live CameraPreview or from the photo selector, and returns its
 * file path under "INTENT_CARD_CAMERA_PATH_KEY" with RESULT_OK. The result is set to
 * RESULT_CANCELED in onCreate, so leaving without a photo reports a cancel. A frame overlay is
 * sized to a 9:16 ratio within the screen, less margins.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.custom.CameraPreview;

import java.util.List;

public class CardCameraActivity extends GroupsBaseActivity {

	private CameraPreview cameraPreview;
	private LinearLayout previewLayout;
	private Button takePhotoButton;
	private Button choosePhotoButton;
	private LinearLayout photoBgLayout;

	@Override
	public void onUserChanged(boolean firstLogin) {

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_camera);

		initViews();
		// Default result if the user backs out; both success paths overwrite it before finish.
		setResult(Activity.RESULT_CANCELED);
	}

	private void initViews() {
		cameraPreview = new CameraPreview(this,
				CommonUtils.getScreenWidthMinusDp((Context) this, 0),
				CommonUtils.getScreenHeightMinusDp((Context) this, 0),
				new CameraPreview.CaptureListener() {
					@Override
					public void onCameraReady() {
						cameraPreview.getCurrentCamera().autoFocus(null);
						// A null list of flash modes means the camera has no flash, so auto flash
						// is only set when the list exists.
						if(cameraPreview.getCurrentCamera().getParameters().getSupportedFlashModes() != null) {
							cameraPreview.setFlashAuto();
						}
					}

					@Override
					public void onPhotoSaved(String path, Bitmap previewBitmap) {
						// Stops the preview, then hands the saved path back to the caller and
						// closes.
						cameraPreview.getCurrentCamera().stopPreview();

						Intent intent = new Intent();
						intent.putExtra("INTENT_CARD_CAMERA_PATH_KEY", path);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
		cameraPreview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each finger-down refocuses; returning false leaves the touch unconsumed for
				// other handlers.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					cameraPreview.getCurrentCamera().autoFocus(null);
				}
				return false;
			}
		});
		previewLayout = (LinearLayout) findViewById(R.id.surfaceViewLayout);
		// Emptying the container first keeps the new preview as its only child.
		previewLayout.removeAllViews();
		previewLayout.addView(cameraPreview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		takePhotoButton = (Button) findViewById(R.id.take_photo);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraPreview.takePhoto();
			}
		});

		choosePhotoButton = (Button) findViewById(R.id.choose_photo);
		choosePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selector's result comes back through onActivityResult, which handles request
				// code 11.
				restoreConnection();
			}
		});

		photoBgLayout = (LinearLayout) findViewById(R.id.photo_bg);
		int bgHeight = 0;
		int bgWidth = 0;

		int height = CommonUtils.getScreenHeightMinusDp((Context) this, 40);
		int width = CommonUtils.getScreenWidthMinusDp((Context) this, 80);

		// keep the frame at a 9:16 ratio inside the available area
		if (height * 9 / 16 < width) {
			bgHeight = height;
			bgWidth = height * 9 / 16;

		} else {
			bgWidth = width;
			bgHeight = width / 9 * 16;
		}
		// The cast requires photoBgLayout's parent to be a RelativeLayout in the layout file.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoBgLayout.getLayoutParams();
		params.width = bgWidth;
		params.height = bgHeight;
		photoBgLayout.setLayoutParams(params);
	}

	public void restoreConnection() {
		ActivityNavigator.startPhotoSelector(this, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful selection under request 11 is handled; the first path in the
		// "key_photos" list is returned.
		if (requestCode == 11
				&& resultCode == Activity.RESULT_OK) {
			Bundle resultBundle = data.getExtras();
			@SuppressWarnings("unchecked")
			List<String> photos = (List<String>) resultBundle
					.getSerializable("key_photos");

			String photoPath = photos.get(0);
			// A null or empty path shows a toast and returns without a new result, so the caller
			// still receives RESULT_CANCELED.
			if (photoPath == null || photoPath.equals("")) {
				Log.v("TAG",
						"" + (photoPath == null));
				CommonUtils.showToast("选择的图片不存在",
						10);
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("INTENT_CARD_CAMERA_PATH_KEY", photoPath);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
