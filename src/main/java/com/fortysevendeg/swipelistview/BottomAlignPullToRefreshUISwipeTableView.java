/*
 * Adds a pull-down header and a sliding bottom view to a UISwipeTableView. The header is hidden by
 * negative top padding. Touch events drive it through four states: done, pull, release and
 * refreshing. Scroll callbacks record the first visible position, so a pull only starts when the
 * list is at position 0. Releasing in the release state calls the RefreshListener, and the header
 * stays open until finishRefreshing or resetRefreshing is called. The same finger movement also
 * slides an externally supplied bottom view between y 0 and y threshold.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class BottomAlignPullToRefreshUISwipeTableView extends
        UISwipeTableView {

    private final static String TAG = "PullToRefreshUISwipeTopAlignTableView";


    private final static int STATE_RELEASE = 0;

    private final static int STATE_PULL = 1;

    private final static int STATE_REFRESHING = 2;

    private final static int STATE_DONE = 3;

    /**
     * 记录当前组件的状态
     * 0 为压缩，松开刷新
     * 1 为下拉刷新
     * 2 为刷新中
     * 3 为初始状态
     */
    private int state = 3;

    /**
     * 刷新的view的高度
     */
    private int headerHeight;
    /**
     * 刷新的view的宽度
     */
    private int headerWidth;

    /**
     * 刷新的回掉
     */
    public RefreshListener refreshListener;

    private LayoutInflater inflater;

    private View headerView;

    private TextView headerText;

    /**
     * 按下的Y
     */
    private int touchDownY;

    /**
     * Distance in pixels that the bottom view travels; half of it, measured in damped touch units,
     * is the movement that makes the bottom view switch position.
     */
    private int threshold = CommonUtils.dpToPx(50.0F);

    /**
     * Set once per gesture, on down or on the first move, so lastTouchY and touchDownY are seeded
     * only once; up and cancel clear it.
     */
    private boolean touching = false;


    /**
     * True while the current gesture counts as a pull, meaning it began or reached position 0; the
     * header state machine in onTouchEvent runs only while this is set.
     */
    private boolean pulling;

    private int firstVisibleItem;

    private FirstVisibleTracker scrollListener = new FirstVisibleTracker();

    /**
     * Receives the scroll callbacks that onScroll and onScrollStateChanged forward, and stores
     * only the first visible position read by onTouchEvent.
     */
    private final class FirstVisibleTracker implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            BottomAlignPullToRefreshUISwipeTableView.this.firstVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }



    private boolean animating = false;

    private boolean pullToRefreshEnabled = true;

    /**
     * Pixels of the header currently exposed: the damped drag distance while pulling, headerHeight
     * while refreshing, and 0 once done.
     */
    int headerOffset = -9999;

    /**
     * 底部的view
     */
    private View bottomView;
    /**
     * Reference Y for the bottom view, kept in the same damped units as tempY; it moves on only
     * after a switch or a refused animation.
     */
    private int lastTouchY;

    public BottomAlignPullToRefreshUISwipeTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBottomView(View bv) {
        this.bottomView = bv;
    }

    /**
     * Returns true when an animation was started or there is no bottom view. Returns false when
     * the view is already at the target or another animation is running, and onTouchEvent then
     * re-bases lastTouchY.
     */
    private boolean animateBottomView(boolean on) {

        boolean done = false;
        if (!animating) {
            if (bottomView != null) {

                // 已经在目标位置，不需要动画
                if (on == true) {

                    // Exact float comparison against the animation target, so a view stopped
                    // between 0 and threshold still animates.
                    if (ViewHelper.getY(bottomView) == threshold) {
                        return false;
                    }

                } else if (ViewHelper.getY(bottomView) == 0) {
                    return false;
                }

                if (on) {
                    ViewPropertyAnimator.animate(bottomView).y(threshold).setDuration(100).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Blocks further calls until this animation ends, so rapid moves
                            // cannot stack animations on the same view.
                            animating = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                } else {
                    ViewPropertyAnimator.animate(bottomView).y(0).setDuration(100).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }

            // Reached both when an animation was queued and when bottomView is null, so callers
            // see true in both cases.
            done = true;

        }
        return done;

    }


    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the view has no layout params yet; measureView supplies
        // defaults before the height is read.
        headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_create_job,null);
        headerText = (TextView) headerView.findViewById(R.id.head_text);

		/*
         * 这里的measureView 方法是辅助方法，用于调整headerView的大小
		 */
        measureView(headerView);
		/*
		 * 获取headerView 的高度
		 */
        headerHeight = headerView.getMeasuredHeight();
        headerWidth = headerView.getMeasuredWidth();
		/*
		 * 设置headerView 的内距，隐藏 headerView，即隐藏状态显示的区域和文字，如果需要的话，这里的headerHeight是可以改变的，使用负数就可以了
		 */
        headerView.setPadding(0, (-1) * headerHeight, 0, 0);
        headerView.invalidate();

        Log.v("size", "width:" + headerWidth + " height:" + headerHeight);

        addHeaderView(headerView);

    }


    /**
     * 不应用下拉刷新
     */
    public void isPastHeaderViews() {
        pullToRefreshEnabled = false;
    }

    public void setPullToRefresh(boolean useHeaderViews) {
        this.pullToRefreshEnabled = useHeaderViews;
    }

    /**
     * The superclass handles the scroll first, then the tracker stores firstVisibleItem for the
     * pull checks.
     */
    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {
        super.onScroll(arg0, firstVisibleItem, arg2, arg3);
        if (scrollListener != null) {
            scrollListener.onScroll(arg0, firstVisibleItem, arg2, arg3);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 开始刷新
     */
    public void startRefreshing() {

        // Opens the header and calls the listener without any touch. pulling is cleared, and
        // touches leave the refreshing state alone until finishRefreshing or resetRefreshing runs.
        state = STATE_REFRESHING;
        updateHeader();
        notifyRefresh();
        pulling = false;

    }


    // 实际的padding的距离与界面上偏移距离的比例
    private final static float RATIO = 0.5F;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {


        // With pull-to-refresh off, the bottom view logic is skipped as well, because it lives in
        // the same switch.
        if(!pullToRefreshEnabled){
            return super.onTouchEvent(ev);
        }

        boolean isupate = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull may begin on down only when the list shows position 0.
                if (firstVisibleItem == 0 && !pulling) {
                    touchDownY = (int) ev.getY();
                    pulling = true;
                    Log.v(TAG, "在down时候记录当前位置‘");
                }

                // touchDownY is overwritten here with the same raw Y, so both references start at
                // the finger position.
                if (!touching) {
                    lastTouchY = (int) ev.getY();
                    touchDownY = lastTouchY;
                    touching = true;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                int tempy = (int) ev.getY();
                // Damps the drag by RATIO: if touchDownY is 400 and the finger is at 640, tempY is
                // 400 + 0.5 × 240 = 520, so the header moves 120 px.
                int tempY = (int) (touchDownY + RATIO * (tempy - touchDownY));

                // If the list reaches the top during a move, the pull starts from the current
                // finger position, so the header does not jump.
                if (!pulling && firstVisibleItem == 0) {
                    Log.v(TAG, "在move时候记录下位置");
                    pulling = true;
                    // tempY jumps from the damped to the raw value below; adding the same
                    // difference to lastTouchY keeps tempY − lastTouchY unchanged, so the bottom
                    // view does not react to the jump.
                    lastTouchY += tempy - tempY;
                    tempY = tempy;
                    touchDownY = tempy;
                }


                if (state != STATE_REFRESHING && pulling) {


                    // From release, dragging back under the header height returns to pull, and
                    // dragging back to or above the start hides the header.
                    if (state == STATE_RELEASE) {

                        // 往上推的状态
                        if (tempY - touchDownY < headerHeight - headerView.getTop() && (tempY - touchDownY) > 0) {

                            state = STATE_PULL;
                            updateHeader();
                            Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");

                        } else if (tempY - touchDownY <= 0) {

                            state = STATE_DONE;
                            updateHeader();
                            Log.v(TAG, "由松开刷新状态转变到done状态");

                        }
                    }

                    // With headerHeight 120, a damped distance of 120 or more arms the refresh; a
                    // distance of 0 or less ends the pull.
                    if (state == STATE_PULL) {

                        if (tempY - touchDownY >= headerHeight) {

                            state = STATE_RELEASE;
                            updateHeader();
                            Log.v(TAG, "由done或者下拉刷新状态转变到松开刷新");

                        } else if (tempY - touchDownY <= 0) {

                            state = STATE_DONE;
                            updateHeader();
                            Log.v(TAG, "由DOne或者下拉刷新状态转变到done状态");

                        }
                    }

                    // Any positive distance reopens the pull. This block runs after the pull
                    // check, so one event cannot go from done straight to release.
                    if (state == STATE_DONE) {

                        if ((tempY - touchDownY) > 0) {
                            state = STATE_PULL;
                            updateHeader();
                        }
                    }


                    // The padding is the distance minus headerHeight: a distance of 30 with height
                    // 120 gives −90, showing 30 px of the header, and 150 gives +30, adding space
                    // above it.
                    if (state == STATE_PULL) {

                        int delay = tempY - touchDownY - headerHeight;
                        headerView.setPadding(0, delay, 0, 0);
                        headerView.invalidate();
                        headerOffset = delay + headerHeight;

                    } else if (state == STATE_RELEASE) {
                        int delay = tempY - touchDownY - headerHeight;
                        headerView.setPadding(0, delay, 0, 0);
                        headerView.invalidate();
                        headerOffset = delay + headerHeight;

                    }

                    // Only the pull and release states claim the event. The result is used at the
                    // end of the method.
                    if ((state == STATE_DONE) || (state == STATE_REFRESHING)) {
                        isupate = false;
                    } else {

                        isupate = true;
                    }
                }

                if (!touching) {
                    touching = true;
                    lastTouchY = tempY;
                }

                if (touching) {


                    // If threshold were 100 px, a damped downward move of more than 50 sends the
                    // bottom view to y 0, and an upward move of 50 or more sends it to y
                    // threshold.
                    if (tempY - lastTouchY > threshold / 2) {
                        lastTouchY = tempY;
                        if (animateBottomView(false)) {
                        } else {
                            lastTouchY = tempY;
                        }
                    } else if (lastTouchY - tempY >= threshold / 2) {

                        // On a queued move, lastTouchY stays put. It is reset only when the view
                        // is already in place or still animating.
                        if (animateBottomView(true)) {

                        } else {

                            lastTouchY = tempY;

                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:

                // Lifting in the pull state closes the header. Lifting in the release state starts
                // the refresh, and the header then stays open.
                if (state != STATE_REFRESHING && state != STATE_DONE) {

                    if (state == STATE_PULL) {
                        state = STATE_DONE;
                        updateHeader();
                        Log.v(TAG, "由下拉刷新状态，到done状态");

                    } else if (state == STATE_RELEASE) {
                        state = STATE_REFRESHING;
                        // 加载最新数据
                        updateHeader();
                        notifyRefresh();
                        Log.v(TAG, "由松开刷新状态，到done状态");
                    }

                }
                // Both gesture flags reset on every up, whatever the state, so the next down seeds
                // new reference points.
                pulling = false;
                touching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never triggers a refresh; any pull in progress simply
                // closes.
                if (state != STATE_REFRESHING && state != STATE_DONE) {
                    state = STATE_DONE;
                    updateHeader();
                }
                pulling = false;
                touching = false;
                break;

        }
        // The short-circuit skips super.onTouchEvent while the header is being pulled, so the list
        // does not scroll under the finger.
        if (isupate || super.onTouchEvent(ev)) {
            return true;
        }
        return false;
    }


    private void updateHeader() {

        // Release and pull change only the text; their padding is set by onTouchEvent as the
        // finger moves.
        switch (state) {

            case STATE_RELEASE:

                Log.v(TAG, "当前状态，松开刷新");
                headerText.setText("松开新建任务");
                break;
            case STATE_PULL:
                Log.v(TAG, "当前状态，下拉刷新");
                headerText.setText("下拉新建任务");
                break;
            case STATE_REFRESHING:


                // Zero padding shows exactly the header's full height while the refresh runs.
                headerView.setPadding(0, 0, 0, 0);
                headerView.invalidate();
                headerOffset = headerHeight;
                Log.v(TAG, "当前状态,正在刷新...");
                break;
            case STATE_DONE:
                // 得到0
                headerView.setPadding(0, -1 * headerHeight, 0, 0);
                headerView.invalidate();
                // The header is hidden again, so no part of it is counted as exposed.
                headerOffset = 0;
                Log.v(TAG, "当前状态，done");
                break;

        }

    }

    /**
     * 获取设置的刷新任务的回掉
     *
     * @param refreshListener
     */
    public void setOnRefreshListener(
            RefreshListener refreshListener) {

        this.refreshListener = refreshListener;
    }

    /**
     * 内部刷新的回掉接口
     */
    public interface RefreshListener {

        void onRefresh();
    }

    /**
     * 完成刷新
     */
    public void finishRefreshing() {

        // Hides the header, which is required before touches can start another pull.
        state = STATE_DONE;
        updateHeader();

    }

    public void resetRefreshing() {
        state = STATE_DONE;
        updateHeader();
    }

    /**
     * Without a listener, the state still changes to refreshing but nothing is called.
     */
    private void notifyRefresh() {
        if (refreshListener != null) {

            refreshListener.onRefresh();
        }
    }


    /**
     * 为了在padding的时候，第一次测量大小，因为android系统并没有在添加额外的view的时候，对其进行大小的初始化
     *
     * @param view 参数值为需要measure的view用于初始化
     */
    private void measureView(View view) {

        // Falls back to match-parent width and wrap-content height when the view was inflated
        // without a parent.
        ViewGroup.LayoutParams p = view.getLayoutParams();

        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Derives the width spec from a zero parent spec, so only the height result is relied on.
        int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);

        int lpHeight = p.height;

        int height;

        // A fixed positive height is measured exactly; any other value measures unconstrained, so
        // the view reports its content height.
        if (lpHeight > 0) {

            height = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);

        } else {

            height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        view.measure(width, height);
    }


    public void setTextColor(int color) {

    }



}
