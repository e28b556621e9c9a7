/*
 * Adds a pull-down refresh header on top of a swipe list. init inflates and measures the header,
 * hides it with a negative top padding equal to its height, and registers the view as its own
 * scroll listener so that onScroll can track the first visible position. onTouchEvent runs a
 * four-state machine (done, pull, release, refreshing) only while the list is at its first item,
 * and moves the header by the halved drag distance. Lifting the finger in the release state shows
 * the full header, and scheduleRefreshCallback calls RefreshListener.onRefresh one second later.
 * The caller must then call finishRefreshing or resetHeader to hide the header and leave the
 * refreshing state.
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

import com.tornero.ai.R;

public class PullToRefreshSwipeListView extends SwipeListView
            implements AbsListView.OnScrollListener{

	private static final String TAG = "PullToRefreshSwipeListView";

   /**
    * Gesture states. DONE means the header is hidden and idle. PULL means the header is partly out
    * and lifting cancels. RELEASE means it is pulled at least one header height and lifting starts
    * a refresh. REFRESHING shows the whole header and ignores drags until finishRefreshing or
    * resetHeader.
    */
   private static final int STATE_RELEASE = 0;
   private static final int STATE_PULL = 1;
   private static final int STATE_REFRESHING = 2;
   private static final int STATE_DONE = 3;

   private LayoutInflater inflater;

   private View headerView;
   private ImageView headerImage;
	/**
	 * Set on each move in the pull and release states, and equal to the drag distance because the
	 * header height added back cancels the one subtracted. For example, distance 50 with height 80
	 * gives -30 + 80 = 50.
	 */
	int headerOffset = -9999;

   /**
    * Finger y where the current gesture started; it means something only while hasRecordedStart is
    * true.
    */
   private int startY;

   private int headerWidth;
   /**
    * Measured once in init before layout; used as the hidden padding and as the drag distance that
    * switches pull to release.
    */
   private int headerHeight;

   /**
    * Last first-visible position from onScroll; a gesture is tracked only while it is 0.
    */
   private int firstVisibleItem;
   /**
    * Outside listener given to setOnScrollListener; onScroll and onScrollStateChanged forward to
    * it after updating firstVisibleItem.
    */
   private OnScrollListener scrollListener;
   /**
    * When false, onTouchEvent passes every event straight to the superclass and the state never
    * changes.
    */
   private boolean pullToRefreshEnabled = true;

   /**
    * Starts as 3, STATE_DONE, so the header begins hidden.
    */
   private int state = 3;
   /**
    * True once startY is recorded for the current gesture. It is cleared on ACTION_UP and by
    * startRefreshing, so the next gesture records a new start.
    */
   private boolean hasRecordedStart;

   public RefreshListener refreshListener;

	public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);

       inflater = LayoutInflater.from(context);
       // Inflated with no parent, so the header has no layout params and measureView falls back to
       // match-parent width and wrap-content height.
       headerView = (LinearLayout)inflater.inflate(R.layout.pull_to_refresh_header, null);
       
       headerImage = (ImageView)headerView.findViewById(R.id.head_pull_refresh_img);
       measureView(headerView);
       headerHeight = headerView.getMeasuredHeight();
       headerWidth = headerView.getMeasuredWidth();

       // A top padding of minus the header height moves the content above the header's top edge,
       // so the header stays hidden until a drag shrinks the padding.
       headerView.setPadding(0, -1* headerHeight, 0, 0);
       headerView.invalidate();

       Log.v("size", "width:" + headerWidth + " height:" + headerHeight);
       addHeaderView(headerView);
		
		// super is called because this class's setOnScrollListener only stores the listener;
		// registering itself lets onScroll record firstVisibleItem and forward events.
		super.setOnScrollListener(this);		
	}


   public void disablePullToRefresh(){
       pullToRefreshEnabled = false;
   }

   public void setPullToRefresh(boolean flag){
	   this.pullToRefreshEnabled = flag;
   }
   
   public void setTextColor(int color) {

	}

   @Override
   public void setOnScrollListener(OnScrollListener l) {
       // Only stores the listener. The list keeps this view registered, and the overrides below
       // call the stored listener.
       this.scrollListener = l;
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
       // Saved before forwarding so onTouchEvent can tell whether the list is at its top.
       this.firstVisibleItem = firstVisibleItem;
       if(this.scrollListener != null){
           this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
       }
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
       if(this.scrollListener != null){
           this.scrollListener.onScrollStateChanged(view, scrollState);
       }
   }

   @Override
   protected void onAttachedToWindow() {
       super.onAttachedToWindow();
   }

   /**
    * Starts a refresh without a gesture: the header is fully shown, onRefresh is scheduled a
    * second later, and any recorded gesture start is dropped.
    */
   public void startRefreshing(){
       this.state = STATE_REFRESHING;
       this.updateHeaderState();
       this.scheduleRefreshCallback();
       this.hasRecordedStart = false;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
       // True while the header state machine consumes the event. When it is true the superclass
       // never sees the event, so the list does not scroll during a header drag.
       boolean handled = false;

       if (!pullToRefreshEnabled) {
           handled = super.onTouchEvent(event);
       } else {
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                   // Only a touch that lands while the first item is visible can start a pull
                   // here; otherwise ACTION_MOVE can still record the start later, once the list
                   // reaches its top.
                   if (this.firstVisibleItem == 0 && !this.hasRecordedStart) {
                       this.startY = (int)event.getY();
                       this.hasRecordedStart = true;
                       Log.v(TAG, "在down时候记录当前位置‘");
                   }
                   break;
               case MotionEvent.ACTION_UP:
                   // Lifting in PULL hides the header again, and lifting in RELEASE switches to
                   // REFRESHING. The PULL branch sets DONE first, so the RELEASE check after it
                   // cannot also fire for the same event.
                   if(this.state != STATE_REFRESHING && this.state != STATE_DONE){
                       if (this.state == STATE_PULL){
                           this.state = STATE_DONE;
                           this.updateHeaderState();
                           Log.v(TAG, "由下拉刷新状态，到done状态");
                       }
                       if (this.state == STATE_RELEASE){
                           this.state = STATE_REFRESHING;
                           this.updateHeaderState();
                           this.scheduleRefreshCallback();
                           Log.v(TAG, "由松开刷新状态，到done状态");
                       }
                   }
                   this.hasRecordedStart = false;
                   break;
               case MotionEvent.ACTION_MOVE:
                   // Halve the drag distance so the header follows the finger more slowly
                   int currentY = (int) (this.startY + ((int)event.getY() - this.startY)*0.5f);
                   // currentY is the halved position. For example, with startY 100 and the finger
                   // at 300, currentY = 100 + 200 * 0.5 = 200, a distance of 100. A start captured
                   // here uses the raw finger position.
                   if(!this.hasRecordedStart && this.firstVisibleItem == 0){
                       Log.v(TAG, "在move时候记录下位置");
                       this.hasRecordedStart = true;
                       this.startY = (int)event.getY();
                       currentY = this.startY;
                   }
                   // No state changes happen while refreshing. A gesture also needs a recorded
                   // start, so drags that began lower in the list pass through until the first
                   // item shows.
                   if(this.state != STATE_REFRESHING && this.hasRecordedStart) {
                       if(this.state == STATE_RELEASE) {
                           // Dragging back under the release threshold (header height minus the
                           // header's top) returns to PULL; dragging up to or past the start hides
                           // the header.
                           if (currentY - this.startY < this.headerHeight -this.headerView.getTop() && currentY - this.startY > 0) {
                               this.state = STATE_PULL;
                               this.updateHeaderState();
                               Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
                           }else if (currentY - this.startY <= 0) {
                               this.state = STATE_DONE;
                               this.updateHeaderState();
                               Log.v(TAG, "由松开刷新状态转变到done状态");
                           }
                       }
                       if (this.state == STATE_PULL) {
                           // With headerHeight 80, a halved distance of 80 or more switches to
                           // RELEASE; for example, startY 100 and currentY 185 give 85.
                           if(currentY - this.startY >= this.headerHeight) {
                               this.state = STATE_RELEASE;
                               this.updateHeaderState();
                               Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");
                           }else if (currentY - this.startY <= 0) {
                               this.state = STATE_DONE;
                               this.updateHeaderState();
                               Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");
                           }
                       }
                       // A positive distance from the idle state begins a pull. The threshold
                       // checks above have already run for this event, so PULL can become RELEASE
                       // only on a later move.
                       if (this.state == STATE_DONE && currentY - this.startY > 0) {
                           this.state = STATE_PULL;
                           this.updateHeaderState();
                       }
                       if (this.state == STATE_PULL) {
                           // Padding is the distance minus the header height: distance 30 with
                           // height 80 gives -50, which shows 30 pixels. Once the distance passes
                           // the height, the padding turns positive and pushes the header down.
                           this.headerView.setPadding(0, currentY - this.startY - this.headerHeight, 0, 0);
                           this.headerView.invalidate();
                           headerOffset = (currentY - this.startY - this.headerHeight) + headerHeight;
                       }
                       if(this.state == STATE_RELEASE){
                           this.headerView.setPadding(0, currentY - this.startY - this.headerHeight, 0, 0);
                           headerOffset = (currentY - this.startY - this.headerHeight) + headerHeight;
                           this.headerView.invalidate();
                       }
                       // Only PULL and RELEASE consume the move; in DONE and REFRESHING the list
                       // scrolls normally.
                       handled = this.state != STATE_DONE && this.state != STATE_REFRESHING;
                   }
           }

           // Because of short-circuit evaluation, super.onTouchEvent runs only when the event was
           // not consumed here.
           if(handled || super.onTouchEvent(event)){
               handled = true;
           }
       }
       return handled;
   }
   
   /**
    * Only REFRESHING and DONE change the layout. REFRESHING sets the top padding to 0 so the whole
    * header shows and calls cancelSwipe, and DONE hides the header again. PULL and RELEASE only
    * log, because onTouchEvent sets their padding itself.
    */
   private void updateHeaderState(){
       switch (this.state){
           case STATE_RELEASE:
               Log.v(TAG, "当前状态，松开刷新");
               break;
           case STATE_PULL:
               Log.v(TAG, "当前状态，下拉刷新");
               break;
           case STATE_REFRESHING:
               this.headerView.setPadding(0, 0, 0, 0);
               this.headerView.invalidate();
               Log.v(TAG, "当前状态,正在刷新...");
               cancelSwipe();
               break;
           case STATE_DONE:
               this.headerView.setPadding(0, -1*this.headerHeight, 0, 0);
               this.headerView.invalidate();
               Log.v(TAG, "当前状态，done");
               break;
       }
   }

   public void setOnRefreshListener(RefreshListener refreshListener){
       this.refreshListener = refreshListener;
   }

   /**
    * Must be called when the onRefresh work ends; until then the state stays REFRESHING and header
    * drags are ignored.
    */
   public void finishRefreshing(){
       this.state = STATE_DONE;
       this.updateHeaderState();
   }
   
   public void resetHeader(){
	   this.state  = STATE_DONE;
	   this.updateHeaderState();
   }

   /**
    * Posts onRefresh to the header image's message queue, so it runs on the UI thread one second
    * after the switch to REFRESHING. With no listener set, nothing is posted.
    */
   private void scheduleRefreshCallback(){
       if(this.refreshListener != null){

	        //传入延迟的时间要传入一个long型
	        headerImage.postDelayed(new Runnable() {
	        	public void run() {
	        		refreshListener.onRefresh();
	        	}
	        },1000);			    	

       }
   }

   /**
    * Measures a view before layout so its height is known in init. A zero parent spec is
    * UNSPECIFIED with size 0, so the width is exact only for a fixed p.width. The height is exact
    * for a positive fixed height and otherwise unconstrained, which yields the header's natural
    * height.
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
    * Implemented by the list's owner. onRefresh runs once for each switch to REFRESHING, after the
    * one-second delay.
    */
   public interface RefreshListener{
       public void onRefresh();
   }

}
