/*
 * Extends the list with a hidden header that the user drags down to ask for a refresh. The header
 * is measured once and hidden with top padding equal to minus its height; onTouchEvent then moves
 * among DONE, PULL, RELEASE and REFRESHING using half the finger travel. Letting go in RELEASE
 * switches to REFRESHING, shows the whole header and calls the OnRefreshListener one second later;
 * finishRefresh or cancelRefresh returns to DONE and hides it again. The list registers itself as
 * its own scroll listener to learn the first visible item and forwards scroll events to any
 * listener set through setOnScrollListener.
 */
package com.solmevia.utility;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.custom.BaseListView;

import pl.droidsonroids.gif.GifImageView;

public class PullToRefreshListView extends BaseListView implements OnScrollListener {
	
	/**
	 * Damped drag reached headerHeight; lifting the finger now starts a refresh.
	 */
	private static final int STATE_RELEASE = 0;
	/**
	 * Damped drag is positive but below headerHeight; lifting the finger collapses the header.
	 */
	private static final int STATE_PULL = 1;
	/**
	 * Header fully shown; touch moves leave this state alone until finishRefresh or cancelRefresh.
	 */
	private static final int STATE_REFRESHING = 2;
	/**
	 * Header hidden; also the starting state.
	 */
	private static final int STATE_DONE = 3;
	
	private static final String TAG = "PullToRefreshListView";
	
	private boolean isRefreshing = false;
	private boolean refreshEnabled = true;
	
	/**
	 * Y where tracking began; a move that starts tracking sets it to the damped position instead.
	 */
	private int startY;
	
	private OnScrollListener externalScrollListener;
	private int headerHeight;
	private int headerWidth;
	private LayoutInflater inflater;
	private LinearLayout headerView;
	private ImageView progressImage;
	/**
	 * Kept by onScroll; a pull is tracked only while this is 0, meaning the list is at its top.
	 */
	private int firstVisibleItem;
	private long lastUpdateTime;
	
	/**
	 * whether a pull gesture is being tracked
	 */
	private boolean touchTracking;
	
	private int currentState = STATE_DONE;
	
	public OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.createEmptyHintView(context);
	}
	
	/**
	 * Measures the header before any layout to learn its size, then sets top padding to minus its
	 * height, e.g. a height of 80 gives -80, so it is added to the list already hidden.
	 */
	private void createEmptyHintView(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header, null);
		progressImage = (GifImageView) headerView.findViewById(R.id.head_pull_refresh_img);
		
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();
		
		headerView.setPadding(0, headerHeight * -1, 0, 0);
		headerView.invalidate();
		
		Log.v("size", "width:" + headerWidth + " height:" + headerHeight);
		
        addHeaderView(headerView);
        
        // Goes to super because this class's setOnScrollListener only stores an outside listener
        // and would not register this one.
        super.setOnScrollListener(this);
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

	/**
	 * Keeps the caller's listener beside this one; onScroll and onScrollStateChanged forward to
	 * it.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.externalScrollListener = l;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		this.firstVisibleItem = firstVisibleItem;
		
		if(this.externalScrollListener != null) {
			this.externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(this.externalScrollListener != null) {
			this.externalScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Starts a refresh from code: jumps to the top, enters REFRESHING and schedules the callback;
	 * does nothing while refresh is disabled.
	 */
	public void addEmptyHintView() {
		
		if (!this.refreshEnabled) {
			return;
		}
		
		currentState = STATE_REFRESHING;
		setSelection(0);
		updateHeaderView();
		scheduleRefreshCallback();
		touchTracking = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean toContinue;
		
		// With refresh disabled the state is forced to DONE and the event goes straight to the
		// list.
		if (!this.refreshEnabled) {
			currentState = STATE_DONE;
			return super.onTouchEvent(ev);
		}
		
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking begins on touch down only at the top of the list and only if no pull is
				// already tracked.
				if (this.firstVisibleItem == 0 && !touchTracking) {
					startY = (int) ev.getY();
					touchTracking = true;
					
					Log.v(TAG, "在down时候记录当前位置‘");
				}
				
				break;
				
			case MotionEvent.ACTION_UP:
				// On release PULL collapses to DONE and RELEASE starts a refresh; REFRESHING and
				// DONE are left as they are, and tracking ends in every case.
				if (currentState != STATE_REFRESHING && 
						currentState != STATE_DONE) {
					if (currentState == STATE_PULL) {
						currentState = STATE_DONE; 
						updateHeaderView();
						Log.v(TAG, "由下拉刷新状态，到done状态");
					}
					else if (currentState == STATE_RELEASE) {
						currentState = STATE_REFRESHING;
						updateHeaderView();
						
						//回调刷新方法
						scheduleRefreshCallback();
						
						Log.v(TAG, "由松开刷新状态，到done状态");
					}
				}
				
				touchTracking = false;
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				//计算和开始移动的位置的距离
				int interval = (int) (ev.getY() - startY);
				// Halving damps the pull: with startY 100 and the finger at 300, interval is 200,
				// currentY is 200 and the drag used below is 100.
				int currentY = (int) (startY + interval * 0.5f);
				
				//如果还没开始计算（即还没按下），
				//则在这里重新定位
				if (!touchTracking && this.firstVisibleItem == 0) {
					Log.v(TAG, "在move时候记录下位置");
					touchTracking = true;
					// A pull that starts during a move is measured from this damped point, since
					// no down event at the top set startY.
					startY = currentY;
				}
				
				if (currentState != STATE_REFRESHING && touchTracking) {
					
					//设置状态
					if (currentState == STATE_RELEASE) {
						//由松开来刷新状态转变到下拉刷新状态
						if (currentY - startY < headerHeight &&
								(currentY - startY) > 0) {
							// Drag fell back under headerHeight but is still downward, so lifting
							// now would not refresh.
							currentState = STATE_PULL;
							updateHeaderView();
							Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
						}
						//一下子推到顶了
						else if (currentY - startY <= 0) {
							currentState = STATE_DONE;
							updateHeaderView();
							Log.v(TAG, "由松开刷新状态转变到done状态");
						}
					}
					//由done或者下拉刷新状态转变到松开刷新
					if (currentState == STATE_PULL) { 
						// The DONE check runs after this one, so a move that leaves DONE reaches
						// only PULL; getting to RELEASE takes a later move event.
						if (currentY - startY >= headerHeight) {
							currentState = STATE_RELEASE;
							updateHeaderView();
							Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
						}
						//上拉到顶了
						else if (currentY - startY <= 0) {
							currentState = STATE_DONE;
							updateHeaderView();
							Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
						}
					}
					
					// done状态下
					if (currentState == STATE_DONE) {
						if (currentY - startY > 0) {
							currentState = STATE_PULL;
							updateHeaderView();
						}
					}
					
					// 更新headView的size
					if (currentState == STATE_PULL) {
						// Reveals the header by the damped drag, e.g. height 80 and drag 30 give
						// padding -50.
						headerView.setPadding(0, -1 * headerHeight + (currentY - startY), 0, 0);
						headerView.invalidate();
					}
					// 更新headView的paddingTop
					else if (currentState == STATE_RELEASE) {
						// The drag is at least headerHeight here, so padding is zero or more and
						// extra drag becomes space above the header, e.g. drag 100 with height 80
						// gives 20.
						headerView.setPadding(0, currentY - startY - headerHeight, 0, 0);
						headerView.invalidate();
					}
				}
				
				break;
		}
		
		// Every event still reaches the list after the pull handling, so normal scrolling keeps
		// working.
		toContinue = super.onTouchEvent(ev);
		
		return toContinue;
	}
	
	
	
	/**
	 * start the loading animation of the header image
	 */
	private void showLoadingAnimation() {
		
		progressImage.setImageResource(R.drawable.waitanimation);
		progressImage.post(new Runnable() {
			public void run() {
				((AnimationDrawable) progressImage.getDrawable())
						.start();
			}
		});
	}
	
	/**
	 * change header view by current state
	 */
	private void updateHeaderView() {
		
		switch (currentState) {
		case STATE_RELEASE:
			Log.v(TAG, "当前状态，松开刷新");
			break;
		case STATE_PULL:
			Log.v(TAG, "当前状态，下拉刷新");
			break;
		case STATE_REFRESHING:
			// Zero padding shows the header at its natural height before removeEmptyHintView runs.
			headerView.setPadding(0, 0, 0, 0);
			headerView.invalidate();
			
			Log.v(TAG, "当前状态,正在刷新...");
			this.removeEmptyHintView();

			break;
		case STATE_DONE:
			headerView.setPadding(0, headerHeight * -1, 0, 0);
			headerView.invalidate();

			Log.v(TAG, "");

			break;
		}
	}
	
	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}
	
	/*
	 * 刷新数据完成
	 */
	public void finishRefresh() {
		// Acts only when not already DONE, so repeated calls do not reset the header again.
		if (currentState != STATE_DONE) {
			currentState = STATE_DONE;
			updateHeaderView();
		}
	}
	
	/*
	 * 取消数据刷新
	 */
	public void cancelRefresh() {
		if (currentState != STATE_DONE) {
			currentState = STATE_DONE;
			updateHeaderView();
		}
	}
	
	private void scheduleRefreshCallback() {
		if(refreshListener != null) {
			// The listener runs one second later through progressImage's message queue; if no
			// listener is set at this moment, nothing is scheduled.
			progressImage.postDelayed(new Runnable() {
                public void run() {
                	refreshListener.onRefresh();
                }
            }, 1000);
		}

	}
	
	/**
	 * Measures a view that has no parent yet: missing layout params default to match-parent width
	 * and wrap-content height, and the height spec is EXACTLY for a positive fixed height,
	 * otherwise UNSPECIFIED so the view takes its content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec
					.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setTextColor(int color) {
	}
	
	/**
	 * Disabling skips pull handling in onTouchEvent and makes addEmptyHintView do nothing.
	 */
	public void setEnableRefresh(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}
	
	/**
	 * 刷新监听接口
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}
}
