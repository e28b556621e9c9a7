/*
 * Floating bar with an exit button and a build button, added directly to the WindowManager as a
 * phone-type overlay as wide as the screen, with its top edge 140 dp above the bottom. show(true)
 * creates one static instance and remove tears it down, while hide and show(false) only toggle its
 * visibility. Taps on the buttons go to a static listener, and a vertical drag on either button
 * moves the window by changing the y of its layout params. Touches outside the buttons are sent on
 * to the top activity so the bar does not block the screen beneath it.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;

import java.lang.reflect.Field;

public class PresentationDialog extends LinearLayout {
	private LinearLayout exitButton, buildButton;

	/**
	 * Layout-param values of the button root from the layout, not measured sizes; each new
	 * instance overwrites them.
	 */
	public static int presentationButtonWidth, presentationButtonHeight;

	/**
	 * The same params object the window was added with; drags change its y and push it back
	 * through updateViewLayout, so setParams must be called before any touch arrives.
	 */
	private WindowManager.LayoutParams mParams;
	/**
	 * Static so the static show and remove methods can reach it; the constructor sets it.
	 */
	private static WindowManager mWindowManager;

	private static int statusBarHeight;

	/**
	 * Window y and the finger's raw y at ACTION_DOWN, plus the latest raw y; together they give
	 * the drag offset.
	 */
	private float startParamsY;
	private float downRawY;
	private float currentRawY;

	/**
	 * Becomes true after more than three move events. It makes onButtonTouch consume events so the
	 * button's click does not fire, and it keeps dispatchTouchEvent delivering to this view.
	 */
	private boolean dragging=false;

	private Context context;

	private static PresentationDialog instance = null;

	private int moveCount = 0;

	/**
	 * Static, so one listener serves whichever instance exists.
	 */
	private static PresentationListener listener;

	public interface PresentationListener {
		public void onExitClicked();

		public void onBuildClicked();
	}

	public PresentationDialog(Context context) {
		super(context);
		this.context = context;
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// 载入布局文件
		LayoutInflater.from(context).inflate(
				R.layout.dialog_presentation_button, this);
		View view = findViewById(R.id.presentation_button_root);
		presentationButtonWidth = view.getLayoutParams().width;
		presentationButtonHeight = view.getLayoutParams().height;

		// 初始化引导按钮.
		initButtons();
	}

	public static void hide() {
		if (instance != null) {
			instance.setVisibility(View.GONE);
		}
	}

	/**
	 * With firstShow true, the overlay is created and added only if none exists; with false, an
	 * existing overlay is just made visible again.
	 */
	public static void show(boolean firstShow) {
		if(firstShow){
			if(instance==null){
				// Called for its side effect of setting the static instance.
				getInstance();
				WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
				mParams.width = CommonUtils.getScreenWidthMinusDp(
						IKanApplication.appContext, 0);
				mParams.height = CommonUtils.dpToPx(40);
				mParams.gravity = Gravity.TOP;
				mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				mParams.format = PixelFormat.RGBA_8888;
				// Not focusable and not touch-modal, so keys and touches outside the window reach
				// the app beneath.
				mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

				mParams.y = CommonUtils.getScreenHeightMinusDp(
						IKanApplication.appContext, 0)-CommonUtils.dpToPx(140);

				// The params are handed over before addView so that drags change the same object
				// the window uses.
				instance.setParams(mParams);
				mWindowManager.addView(instance,mParams);
			}
		}else{
			if (instance != null) {
				instance.setVisibility(View.VISIBLE);
			}
		}
	}

	public static void remove() {
		if (instance != null) {
			// The instance is cleared after removal so the next show(true) builds a new one.
			mWindowManager.removeView(instance);
			instance = null;
		}
	}

	private static PresentationDialog getInstance() {
		if (instance == null) {
			instance = new PresentationDialog(IKanApplication.appContext);
		}
		return instance;
	}

	public static void setPresentationListener(PresentationListener listener) {
		PresentationDialog.listener = listener;
	}

	private void initButtons() {
		buildButton = (LinearLayout) findViewById(R.id.presentation_build_button);
		buildButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onBuildClicked();

				Log.v("PresentationDialog", "On Clicking Bulid Button");
			}
		});

		// Each button's touch listener runs the drag logic; returning true consumes the event so a
		// drag does not end as a click.
		buildButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return onButtonTouch(event);
			}

		});
		exitButton = (LinearLayout) findViewById(R.id.presentation_exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onExitClicked();

				Log.v("PresentationDialog", "On Clicking Exit Button");
			}
		});

		exitButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return onButtonTouch(event);
			}

		});


	}
	
	private boolean onButtonTouch(MotionEvent event){
		if(onDragTouch(event)){
			// The flag clears on release, so the next gesture starts out as a possible tap.
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				dragging = false;
			return true;
		}
		return false;
	}

	public boolean onDragTouch(MotionEvent event) {
		// getAction is not masked, so only DOWN and MOVE match; UP returns the current flag.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 按下的时候记录坐标
			dragging = false;
			moveCount = 0;
			downRawY = event.getRawY();
			startParamsY = mParams.y;
			currentRawY = event.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			moveCount++;
			// Example: the first three moves already move the window but return false, so the
			// button can still treat the gesture as a tap; the fourth move sets dragging.
			if(moveCount > 3){
				dragging = true;
			}
			Log.v("PresentationDialog", moveCount+"");
			currentRawY = event.getRawY();
			updatePosition();
			break;
		}
		return dragging;
	}

	private void updatePosition() {
		// The new y is the start y plus the finger's travel. Example: start y 1200, with the
		// finger moving from 1500 to 1400, gives 1100, so the bar moves up 100 px.
		mParams.y = (int) (currentRawY - downRawY + startParamsY);
		Log.v("PresentationDialog", "mParams.y = "+ mParams.y);
		Log.v("PresentationDialog", "yInScreen - yInView = "+ (currentRawY - downRawY));
		mWindowManager.updateViewLayout(this, mParams);
	}

	private int getStatusBarHeight() {
		// Looked up once and cached in the static field; a failed lookup leaves 0, so the next
		// call tries again.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	// Touches outside the buttons, while not dragging, are forwarded to the top activity
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean isHandled;
			Rect rect = new Rect();
			Rect rect2 = new Rect();
			exitButton.getGlobalVisibleRect(rect);
			buildButton.getGlobalVisibleRect(rect2);
			// Events inside either button's visible rectangle, and any event during a drag, go to
			// this view as usual.
			if (rect.contains((int) event.getX(), (int) event.getY()) || rect2.contains((int) event.getX(), (int) event.getY()) || dragging) {
				isHandled = super.dispatchTouchEvent(event);
			} else {
				if (GroupsBaseActivity.topActivity != null
						&& !GroupsBaseActivity.topActivity.isPaused()) {
					// The copy keeps the raw screen coordinates and the action but takes the
					// current time and meta state 0.
					isHandled = GroupsBaseActivity.topActivity
							.dispatchTouchEvent(MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									event.getAction(), event.getRawX(),
									event.getRawY(), 0));
				} else {
					isHandled = false;
				}

			}

		return isHandled;
	}

}
