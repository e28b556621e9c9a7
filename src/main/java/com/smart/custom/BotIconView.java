/*
 * Draws two pulsing concentric rings under whatever CircleAvatar draws, driven by a Handler
 * message loop. Each message shifts an outer and an inner radius in opposite directions, stores
 * them through setRadii and asks for a redraw. onDraw then paints a translucent band at the outer
 * radius and an opaque ring at the inner one. setBotToThink switches between a slow, narrow idle
 * swing and a fast, wide thinking swing. The loop starts in the constructor, restarts on attach
 * and stops on detach.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.smart.base.CommonUtils;

public class BotIconView extends CircleAvatar {

	
	public  static final float THINK_MAX_RADIUS = CommonUtils.dpToPx(20.0F);
	public  static final float THINK_INNER_START = CommonUtils.dpToPx(6.0F);
	public  static final float THINK_MIN_RADIUS = CommonUtils.dpToPx(17.0F);
	public  static final float IDLE_MAX_RADIUS = CommonUtils.dpToPx(15.0F);
	public  static final float IDLE_INNER_START = CommonUtils.dpToPx(11.0F);
	public  static final float THINK_MARK_RADIUS = CommonUtils.dpToPx(7.0F);
	public  static final float STROKE_WIDTH = CommonUtils.dpToPx(3.0F);

	int circleColor;
	int textColor;
	int backgroundColor;

	/**
	 * Shared by both modes, so after a switch the new mode continues in whatever direction the
	 * previous mode was moving.
	 */
	boolean growing = true;
	private int IDLE_MIN_RADIUS = CommonUtils.dpToPx(14.0F);
	float idleOuterRadius = IDLE_MAX_RADIUS;
	float thinkOuterRadius = THINK_MAX_RADIUS;
	float thinkInnerRadius = THINK_INNER_START;
	float idleInnerRadius = IDLE_INNER_START;
	float markRadius = THINK_MARK_RADIUS;
	private float innerRadius;
	boolean solid = false;
	boolean addBackground = false;
	float outerRadius = -1;
	String text ="";
	private boolean drawBackgroundRound = false;
	
	private final Context context;
	private final Paint paint;

	private boolean isThinking;

	/**
	 * Each message schedules the next one, so the loop keeps running while attached. At density 2,
	 * idle swings 30→28 px in 20 steps of 0.1, about 1 s each way. Thinking swings 40→34 px in 20
	 * steps of 0.3, about 200 ms.
	 */
	Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!isThinking) {
				if (growing) {
					idleOuterRadius += 0.1f;
					idleInnerRadius -= 0.1f;
					if (idleOuterRadius >= IDLE_MAX_RADIUS) {
						growing = false;
					}
				} else {
					idleOuterRadius -= 0.1f;
					idleInnerRadius += 0.1f;
					if (idleOuterRadius <= IDLE_MIN_RADIUS) {
						growing = true;
					}
				}
				// invalidate only schedules a redraw on this same thread, so onDraw still sees the
				// radii stored on the next line.
				invalidate();
				setRadii(idleOuterRadius, idleInnerRadius);
				animationHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				if (growing) {
					thinkOuterRadius += 0.3f;
					thinkInnerRadius -= 0.3f;
					if (thinkOuterRadius >= THINK_MAX_RADIUS) {
						growing = false;
					}
				} else {
					thinkOuterRadius -= 0.3f;
					thinkInnerRadius += 0.3f;
					if (thinkOuterRadius <= THINK_MIN_RADIUS) {
						growing = true;
					}
				}
				invalidate();
				setRadii(thinkOuterRadius, thinkInnerRadius);
				animationHandler.sendEmptyMessageDelayed(0, 10);
			}
		}
	};

	public BotIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		circleColor = Color.argb(205, 245, 2, 51);
		textColor = circleColor;
		backgroundColor = circleColor;
		startAnimation();
	}

	public BotIconView(Context context) {
		this(context, null);
	}

	public void setRadii(float outerRadius, float innerRadius) {
	    this.outerRadius = outerRadius;
	    this.innerRadius = innerRadius;
	}	

	public void setbDrawBGRound(boolean b)
	{
		this.drawBackgroundRound = b;
	}
	public void setColorCircle(int color) {
		this.circleColor = color;
	}

	public void setColorText(int color) {
		this.textColor = color;
	}

	public void setColorBackground(int color) {
		this.backgroundColor = color;
	}

	public void setText(String c) {
		this.text = c;
	}

	public void setSolid(boolean s) {
		solid = s;
	}

	public void startAnimation() {
		animationHandler.sendEmptyMessage(0);
	}

	/**
	 * Only idleInnerRadius is reset, on leaving thinking; the outer radii and thinkInnerRadius
	 * carry on from their last values.
	 */
	public void setBotToThink(boolean isThinking){
		if(isThinking){
			this.isThinking = true;
			markRadius = THINK_MARK_RADIUS;
		}else{
			this.isThinking = false;
			idleInnerRadius = IDLE_INNER_START;
		}
	}
	
	public void setAddBackground(boolean add) {
		addBackground = add;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clearing pending messages first keeps a single message chain alive, since the
		// constructor already started one.
		animationHandler.removeMessages(0);
		startAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		animationHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
	    // Half the width serves as both centre coordinates, so the rings sit in the middle only
	    // when the view is square.
	    int wid = getWidth() / 2;
	    if(drawBackgroundRound)
	    {
	    	// draw background round
		    paint.setStyle(Paint.Style.FILL);
		    paint.setColor(0x334385F5);
		    canvas.drawCircle(wid, wid, wid, paint);
	    }

	    paint.setStyle(solid ? Paint.Style.FILL : Paint.Style.STROKE);
	    paint.setColor(0x334385F5);
	    if (!solid) {
	        // A stroke is centred on its radius: at density 2 with the idle start values of 30 px
	        // and 22 px, the band is 8 px wide and spans 26 to 34 px from the centre.
	        paint.setStrokeWidth(outerRadius - innerRadius);
	    }
	    canvas.drawCircle(wid , wid , outerRadius, paint);	    
	    paint.setStyle(solid ? Paint.Style.FILL : Paint.Style.STROKE);
	    paint.setColor(0xFF4385F5);
	    if (!solid) {
	        paint.setStrokeWidth(STROKE_WIDTH);
	    }
	    canvas.drawCircle(wid , wid , innerRadius, paint);

	    // The parent's drawing runs last, so its content lands on top of the rings.
	    super.onDraw(canvas);
	}
}
