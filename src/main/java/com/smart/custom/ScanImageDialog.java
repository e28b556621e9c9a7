/*
 * Full-screen viewer dialog that shows a bitmap in a ScanImageView and closes when the image is
 * tapped. showImage prefers the bitmap that ImageCache returns for the url. If it returns none,
 * the given bitmap is shown at once and ImageLoader is asked to fill the view from the url. The
 * cache is finalized when the dialog's window detaches.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.custom.cropimage.ScanImageView;

public class ScanImageDialog extends Dialog {
	private Context context = null;
	private long lastShowTime = 0;
	private ImageCache imageCache = new ImageCache();
	private int backgroundColor = 0;

	private ScanImageView imageView = null;
	private Window window = null;

	public ScanImageDialog(Context context) {
		super(context, R.style.scanImageDialog);
		this.context = context;
		setContentView(R.layout.dialog_groups_scan_image);
		imageView = (ScanImageView) getWindow().findViewById(
				R.id.groups_scan_imageview);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before closing so the colour applied after show does not stay on the
				// view.
				imageView.setBackgroundColor(Color.TRANSPARENT);
				ScanImageDialog.this.dismiss();
			}
		});
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.width = CommonUtils.getScreenWidthMinusDp(this.context, 0);
		// Fills the width and the screen height minus the status bar; the context must be an
		// Activity.
		layoutParams.height = CommonUtils.getScreenHeightMinusDp(this.context,
				0) - CommonUtils.getStatusBarHeight((Activity) context);
		imageView.setLayoutParams(layoutParams);

		window = getWindow();
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void showBitmap(Bitmap bitmap) {
		// The bitmap is set before show, and the background colour follows about 100 ms later.
		imageView.setBitmap(bitmap, true);

		applyWindowLayout();
		setCanceledOnTouchOutside(true);
		show();

		imageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				imageView.setBackgroundColor(backgroundColor);
			}
		}, 100);
	}

	public void showImage(Bitmap bitmap, String url) {
		long curTime = System.currentTimeMillis();
		// ignore repeated requests within 700 ms
		if (!isShowing() && curTime - lastShowTime >= 700) {
			// Requests are also skipped while the dialog is showing. Example: calls at 1000 and
			// 1500 ms show the image once, and a call at 1700 ms shows it again if the dialog has
			// closed.
			lastShowTime = curTime;
			Bitmap bitmapScal = imageCache.getOrLoadBitmap(url);
			if (bitmapScal == null) {
				// The given bitmap stays on screen until ImageLoader replaces it, and imageCache
				// is passed to the loader as well.
				showBitmap(bitmap);
				ImageLoader.getInstance().displayImage(url, imageView, null,
						imageCache);
			} else {
				showBitmap(bitmapScal);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void applyWindowLayout() {
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = CommonUtils.getScreenWidthMinusDp(context, 0);
		params.height = CommonUtils.getScreenHeightMinusDp(context, 0);
		window.setAttributes(params);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs each time the window detaches.
		imageCache.finalize();
	}
}
