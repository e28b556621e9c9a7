/*
 * Shows a draggable 50dp animated image that calls ActivityNavigator.startAi when tapped. A
 * ViewDragHelper handles the drag: touches reach it through onInterceptTouchEvent and
 * onTouchEvent, positions are clamped to this layout's bounds, and on release the image settles to
 * the nearer left or right edge while computeScroll drives the settle animation. The settled
 * position is saved in AppSettings and restored on the first layout.
 */
package com.smart.custom;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;

import pl.droidsonroids.gif.GifImageView;

public class FloatViewBall extends RelativeLayout{
	private final GifImageView gifView;
	private boolean firstLayout = true;
	/**
	 * tryCaptureView returning true lets any child be dragged.
	 */
	private ViewDragHelper dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

		@Override
		public boolean tryCaptureView(View view, int i) {
			return true;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			final int leftBound = getPaddingLeft();
			// The right limit subtracts the left padding again, so both sides keep the same inset;
			// e.g. width 400, child 100 and no padding allow left from 0 to 300.
			final int rightBound = getWidth() - child.getWidth() - leftBound;

			final int newLeft = Math.min(Math.max(left, leftBound), rightBound);

			return newLeft;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			final int topBound = getPaddingTop();
			// The bottom limit ignores padding.
			final int bottomBound = getHeight() - child.getHeight();

			final int newTop = Math.min(Math.max(top, topBound), bottomBound);

			return newTop;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return getMeasuredWidth() - child.getMeasuredWidth();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return getMeasuredHeight() - child.getMeasuredHeight();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel)
		{
			snapToEdge(releasedChild);
			invalidate();

			Log.e("moving","11");

		}
	});

	public FloatViewBall(Context context, AttributeSet attrs) {
		super(context, attrs);
		gifView = new GifImageView(context);
		gifView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startAi(GroupsBaseActivity.topActivity);
			}
		});
		gifView.setImageResource(R.drawable.bot);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(50.0f), CommonUtils.dpToPx(50.0f));
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);

		addView(gifView,layoutParams);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean ret = dragHelper.shouldInterceptTouchEvent(event);
		return ret;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dragHelper.processTouchEvent(event);
		return false;
	}

	@Override
	public void computeScroll() {
		// Keeps redrawing until the settle begun by settleCapturedViewAt finishes.
		if (dragHelper.continueSettling(true)) {
			invalidate();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Affects children from inflated XML; the constructor's image is already clickable through
		// its click listener.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setClickable(true);
		}
	}
	// Moves the ball to the nearer side and stores its position
	private void  snapToEdge(View child){
		// Picks the edge with the smaller gap: in a 1000px parent, a child spanning 300 to 450 has
		// gaps 300 and 550, so it snaps to 0. The position is stored as "left-top" at release,
		// which is where the settle ends.
		int finalLeft = 0;
		final float newLeft = child.getLeft();
		final float newRight = getMeasuredWidth()-child.getRight();

		if (newLeft < newRight) {
			finalLeft = 0;
		} else {
			finalLeft = getMeasuredWidth() - child.getMeasuredWidth();
		}

		final int newTop = child.getTop();
		dragHelper.settleCapturedViewAt(finalLeft, newTop);

		AppSettings.setFlowBallLocation(finalLeft+"-"+newTop);

	}


	/**
	 * super is not called, so after the first pass children keep their current positions and
	 * RelativeLayout rules such as ALIGN_PARENT_RIGHT are not applied; a later layout therefore
	 * does not move a dragged ball.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the first layout places the ball, at its saved position if there is one
		if (firstLayout)
		{
			String []location = AppSettings.getFlowBallLocation();
			if(location!=null) {
				// Each part falls back to 0 if it does not parse.
				int realLeft = CommonUtils.parseIntOrDefault(location[0],0);
				int realTop = CommonUtils.parseIntOrDefault(location[1],0);
				Log.e("moving","21");

				gifView.layout(realLeft, realTop, realLeft + gifView.getMeasuredWidth(), realTop + gifView.getMeasuredHeight());
			}
			else{
				// Without a saved location, the ball is placed using this view's right and bottom
				// edges.
				gifView.layout(getRight() - gifView.getMeasuredWidth(), getBottom() - gifView.getMeasuredHeight(), getRight(), getBottom());
			}
			firstLayout = false;
		}
	}
}
