/*
 * A pull-to-refresh list built on the pinned-section table view. init inflates and measures a
 * header with a status label and places it above the rows, hidden by a negative top padding that
 * is offset by paddingOffset. onTouchEvent drives the same done, pull, release and refreshing
 * states as the plain swipe list. Here, though, the release threshold is 1.2 header heights, a
 * cancelled gesture falls back to done, and onRefresh is called at once instead of after a delay.
 * Scroll events reach the superclass's section caching first and then ScrollTracker, which records
 * the first visible position that gates each gesture.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

/**
 * 本类的头部需要显示视图在listview滑动时不被遮挡，只需要增加一个header的layout，
 * 然后在下拉刷新时改变状态即可
 */
public class PullToRefreshUISwipeTopAlignTableView extends UISwipeTableView{

	private static final String TAG = "PullToRefreshUISwipeTopAlignTableView";

    /**
     * The four drag states: DONE is hidden, PULL is partly shown, RELEASE is past 1.2 header
     * heights, and REFRESHING is fully shown until finishRefreshing or resetHeader.
     */
    private static final int STATE_RELEASE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_REFRESHING = 2;
    private static final int STATE_DONE = 3;

    private LayoutInflater inflater;

    private View headerView;

    private int startY;

    private int headerWidth;
    private int headerHeight;
    
    /**
     * Added to minus the header height to give the idle top padding, so this many pixels of the
     * header's lower part stay in view.
     */
    private int paddingOffset = CommonUtils.dpToPx(6.0F);
    
    private TextView headText,signTimeText,signText;
    private ImageView signIcon;
    private LinearLayout headRoot;

    private boolean hasRecordedStart;
    /**
     * Current drag state; starts at 3, STATE_DONE.
     */
    private int stateCount = 3;
    public RefreshListener refreshListener;

	/**
	 * Assigned by a field initializer, which Java runs only after the superclass constructor
	 * returns; the null checks in onScroll and onScrollStateChanged cover calls made before that.
	 */
	private ScrollTracker scrollTracker = new ScrollTracker();	

	public PullToRefreshUISwipeTopAlignTableView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Copies the first visible position into firstVisibleItem1 for onTouchEvent; scroll state
	 * changes are ignored.
	 */
	private final class ScrollTracker implements OnScrollListener
	{
	    @Override
	    public void onScroll(final AbsListView listView, final int firstVisibleItem,
	            final int visibleItemCount, final int totalItemCount)
	    {
	    	Log.i(TAG, "onScroll");
	        firstVisibleItem1 = firstVisibleItem;
	    }

	    @Override
	    public void onScrollStateChanged(final AbsListView view, final int scrollState)
	    {
	    	
	    }
	}

	/**
	 * Written by ScrollTracker.onScroll; a gesture start is recorded only while it is 0.
	 */
	private  int firstVisibleItem1;
	public void isPastHeaderViews(){
	}
	
	@Override
	protected void init(Context context, AttributeSet attrs) {
		// The parent's init registers this view as its own scroll listener, so the onScroll override
		// below receives scroll events.
		super.init(context, attrs);

       inflater = LayoutInflater.from(context);
       headerView = (LinearLayout)inflater.inflate(R.layout.top_align_refresh_header, null);
        
       // Label that updateHeaderState switches between the pull text and the release text.
       headText=(TextView) headerView.findViewById(R.id.head_text);
       
       signTimeText=(TextView) headerView.findViewById(R.id.home_task_sign_time);
       signText=(TextView) headerView.findViewById(R.id.home_task_sign_text);
       signIcon=(ImageView) headerView.findViewById(R.id.home_task_sign_icon);
       headRoot=(LinearLayout) headerView.findViewById(R.id.head_root);
       
       measureView(headerView);
       headerHeight = headerView.getMeasuredHeight();
       headerWidth = headerView.getMeasuredWidth();

       // For example, headerHeight 60 with a paddingOffset of 12 gives a padding of -48, which
       // hides all but the bottom 12 pixels.
       headerView.setPadding(0, -1* headerHeight+paddingOffset, 0, 0);
       headerView.invalidate();

       Log.v("size", "width:" + headerWidth + " height:" + headerHeight);
       addHeaderView(headerView);
	}
	
	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.i(TAG, "onScroll");
		
		// super runs first, so the section bitmaps and the current section are updated before the
		// position is recorded.
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if (scrollTracker != null) {
			scrollTracker.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

	}
	
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		if (scrollTracker != null) {
			scrollTracker.onScrollStateChanged(view, scrollState);
		}
	}
	
 
	
	

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Unlike the lift in the release state, this path calls onRefresh synchronously, before
     * startRefreshing returns.
     */
    public void startRefreshing(){
        this.stateCount = STATE_REFRESHING;
        this.updateHeaderState();
        this.notifyRefresh();
        this.hasRecordedStart = false;
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set only by ACTION_MOVE while PULL or RELEASE is active; when it is true the superclass
        // does not receive the event.
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.firstVisibleItem1 == 0 && !this.hasRecordedStart) {
                    this.startY = (int)event.getY();
                    this.hasRecordedStart = true;
                    Log.v(TAG, "在down时候记录当前位置‘");
                }
                break;
            case MotionEvent.ACTION_UP:
                // On lift, PULL falls back to DONE, and RELEASE goes to REFRESHING and calls
                // onRefresh at once. The PULL branch changes the state first, so only one branch
                // runs.
                if(this.stateCount != STATE_REFRESHING && this.stateCount != STATE_DONE){
                    if (this.stateCount == STATE_PULL){
                        this.stateCount = STATE_DONE;
                        this.updateHeaderState();
                        Log.v(TAG, "由下拉刷新状态，到done状态");
                    }
                    if (this.stateCount == STATE_RELEASE){
                        this.stateCount = STATE_REFRESHING;
                        this.updateHeaderState();
                        this.notifyRefresh();
                        Log.v(TAG, "由松开刷新状态，到done状态");
                    }
                }
                this.hasRecordedStart = false;
                break;
            // A cancelled gesture hides a partly pulled header instead of leaving it half open;
            // REFRESHING is left unchanged.
            case MotionEvent.ACTION_CANCEL:
                if (this.stateCount == STATE_PULL || this.stateCount == STATE_RELEASE) {
                    this.stateCount = STATE_DONE;
                    this.updateHeaderState();
                }
                this.hasRecordedStart = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Halve the drag distance so the header follows the finger more slowly
                int currentY = (int) (this.startY + (event.getY() - this.startY)*0.5f);
                // The start captured here is the finger position, so the drag distance is measured
                // from this point.
                if(!this.hasRecordedStart && this.firstVisibleItem1 == 0){
                    Log.v(TAG, "在move时候记录下位置");
                    this.hasRecordedStart = true;
                    this.startY = (int) event.getY();
                    currentY = this.startY;
                }
                // RELEASE goes back to PULL below the threshold, PULL goes to RELEASE at 1.2
                // header heights, DONE goes to PULL on any positive distance, and PULL or RELEASE
                // return to DONE when the distance drops to zero or below.
                if(this.stateCount != STATE_REFRESHING && this.hasRecordedStart) {
                    if(this.stateCount == STATE_RELEASE) {
                            if (currentY - this.startY < this.headerHeight*1.2 -this.headerView.getTop() && currentY - this.startY > 0) {
                            this.stateCount = STATE_PULL;
                            this.updateHeaderState();
                            Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
                        }else if (currentY - this.startY <= 0) {
                            this.stateCount = STATE_DONE;
                            this.updateHeaderState();
                            Log.v(TAG, "由松开刷新状态转变到done状态");
                        }
                    }
                    if (this.stateCount == STATE_PULL) {
                        // With headerHeight 60 the threshold is 72, so startY 200 and a finger at
                        // 350 give currentY 275 and a distance of 75, which switches to RELEASE.
                        if(currentY - this.startY >= this.headerHeight*1.2) {
                            this.stateCount = STATE_RELEASE;
                            this.updateHeaderState();
                            Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
                        }else if (currentY - this.startY <= 0) {
                            this.stateCount = STATE_DONE;
                            this.updateHeaderState();
                            Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }
                    if (this.stateCount == STATE_DONE && currentY - this.startY > 0) {
                        this.stateCount = STATE_PULL;
                        this.updateHeaderState();
                    }
                    if (this.stateCount == STATE_PULL) {
                        // Top padding is the distance minus the header height: distance 20 with
                        // height 60 gives -40, and past the header height the padding turns
                        // positive.
                        this.headerView.setPadding(0, currentY - this.startY - this.headerHeight, 0, 0);
                        this.headerView.invalidate();
                    }else if(this.stateCount == STATE_RELEASE){
                        this.headerView.setPadding(0, currentY - this.startY - this.headerHeight, 0, 0);
                        this.headerView.invalidate();
                    }
                    // Only PULL and RELEASE consume the move.
                    handled = this.stateCount != STATE_DONE && this.stateCount != STATE_REFRESHING;
                }
        }

        if(handled || super.onTouchEvent(event)){
            handled = true;
        }
        return handled;
    }

    /**
     * PULL and RELEASE only change the label. REFRESHING shows the whole header with zero padding,
     * and DONE restores the padding that leaves paddingOffset pixels showing.
     */
    private void updateHeaderState(){
        switch (this.stateCount){
            case STATE_RELEASE:
                Log.v(TAG, "当前状态，松开刷新");
                headText.setText("松开更新状态");
                break;
            case STATE_PULL:
                Log.v(TAG, "当前状态，下拉刷新");
                headText.setText("下拉更新状态");
                break;
            case STATE_REFRESHING:
                this.headerView.setPadding(0, 0, 0, 0);
                this.headerView.invalidate();
                Log.v(TAG, "当前状态,正在刷新...");
                break;
            case STATE_DONE:
                this.headerView.setPadding(0, -1*this.headerHeight+paddingOffset, 0, 0);
                this.headerView.invalidate();
                Log.v(TAG, "当前状态，done");
                break;
        }
    }

    public void setOnRefreshListener(RefreshListener refreshListener){
        this.refreshListener = refreshListener;
    }

    /**
     * Call this once the refresh work ends; until then drags are ignored because the state stays
     * REFRESHING.
     */
    public void finishRefreshing(){
        this.stateCount = STATE_DONE;
        this.updateHeaderState();
    }
    
    public void resetHeader(){
    	 this.stateCount = STATE_DONE;
         this.updateHeaderState();
    }

    /**
     * Calls the listener directly on the calling thread; with no listener set it does nothing.
     */
    private void notifyRefresh(){
        if(this.refreshListener != null){
            this.refreshListener.onRefresh();
        }
    }

    /**
     * Measures the header before layout. The height is exact only for a positive fixed height and
     * otherwise unconstrained, so getMeasuredHeight returns the header's natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,	0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }


    /**
     * onRefresh is called from startRefreshing, or when a gesture is lifted in the release state.
     */
    public interface RefreshListener{
        public void onRefresh();
    }

}
