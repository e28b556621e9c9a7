package com.smart.custom.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops a picture (the intent's data) to a frame of the proportions asked for (aspectX,
 * aspectY): the frame is dragged over the picture; saving scales the part inside it to outputX
 * by outputY and writes it as JPEG to the "output" uri.
 */
public class CropImage extends Activity {

	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmap = load(getIntent().getData());
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF000000);
		cropView = new CropView(this, bitmap, aspectX <= 0 ? 1 : aspectX, aspectY <= 0 ? 1 : aspectY);
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.END);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText("保存");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(cancel);
		buttons.addView(save);
		root.addView(buttons);
		setContentView(root);
	}

	private Bitmap load(Uri uri) {
		if (uri == null) {
			return null;
		}
		try (InputStream input = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(input);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void save() {
		RectF frame = cropView.getCropInBitmap();
		int left = Math.max(0, (int) frame.left);
		int top = Math.max(0, (int) frame.top);
		int width = Math.max(1, Math.min(bitmap.getWidth() - left, (int) frame.width()));
		int height = Math.max(1, Math.min(bitmap.getHeight() - top, (int) frame.height()));
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
		int outputX = getIntent().getIntExtra("outputX", width);
		int outputY = getIntent().getIntExtra("outputY", height);
		if (outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		Uri output = getIntent().getParcelableExtra("output");
		Intent result = new Intent();
		if (output != null) {
			try (OutputStream out = "file".equals(output.getScheme())
					? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			result.setData(output);
		} else {
			result.putExtra("data", cropped);
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/** The picture, fitted into the view, under a frame of fixed proportions that can be moved. */
	private static class CropView extends View {

		private final Bitmap bitmap;
		private final float aspect;
		private final RectF imageRect = new RectF();
		private final RectF frame = new RectF();
		private final Paint shade = new Paint();
		private final Paint border = new Paint();
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
			super(context);
			this.bitmap = bitmap;
			this.aspect = aspectX / (float) aspectY;
			shade.setColor(0x99000000);
			border.setColor(0xFFFFFFFF);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(3);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			float iw = bitmap.getWidth() * scale;
			float ih = bitmap.getHeight() * scale;
			imageRect.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
			float fw = Math.min(iw, ih * aspect) * 0.8f;
			float fh = fw / aspect;
			frame.set(imageRect.centerX() - fw / 2f, imageRect.centerY() - fh / 2f,
					imageRect.centerX() + fw / 2f, imageRect.centerY() + fh / 2f);
		}

		/** The frame in the picture's own pixels. */
		RectF getCropInBitmap() {
			float scale = bitmap.getWidth() / imageRect.width();
			return new RectF((frame.left - imageRect.left) * scale, (frame.top - imageRect.top) * scale,
					(frame.right - imageRect.left) * scale, (frame.bottom - imageRect.top) * scale);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, null, imageRect, null);
			canvas.drawRect(0, 0, getWidth(), frame.top, shade);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
			canvas.drawRect(frame, border);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = event.getX() - lastX;
				float dy = event.getY() - lastY;
				dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, dx));
				dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, dy));
				frame.offset(dx, dy);
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
