/*
 * Builds a floating add button that opens a translucent mask and five action buttons over the
 * screen, and reports the chosen action through OnActionListener. initViews inflates the layout,
 * looks up every child, wires the click handlers and leaves everything collapsed. Clicks on an
 * action button, the add button or the mask all go through setExpanded. On API 11 and above it
 * animates with the nineoldandroids helpers; below that it flips visibility directly. The expanded
 * state lives only in the add button's view tag, which setExpanded writes and which isExpanded and
 * the add button's handler read, while showMore is consulted on each setExpanded call.
 */
package com.smart.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class NewTaskButton extends RelativeLayout {

    /**
     * Callback for a chosen action; it receives the fixed label string of the tapped button, after
     * the menu has already started collapsing.
     */
    public interface OnActionListener {
        public void onActionSelected(String action);
    }

    /**
     * Kept so initViews can inflate the layout into this view; all three constructors set it
     * before calling initViews.
     */
    private Context context;

    private LinearLayout addButton;
    private ImageView addImage;
    private TextView addTitle;

    private RelativeLayout maskRoot;

    private TextView moreHint;
    private TextView createHint;
    private TextView messageHint;
    private TextView applicationHint;
    private TextView writeLogHint;

    private LinearLayout moreButton;
    private LinearLayout createButton;
    private LinearLayout messageButton;
    private LinearLayout applicationButton;
    private LinearLayout writeLogButton;

    /**
     * May be null; action taps then still collapse the menu but report nothing.
     */
    private OnActionListener listener;

    /**
     * Defaults to true and is read only inside setExpanded, so a change takes effect on the next
     * expand or collapse.
     */
    private boolean showMore = true;

    public NewTaskButton(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public NewTaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public NewTaskButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Must run once from a constructor, because every other method uses the views found here and
     * the tag seeded below.
     */
    private void initViews() {
        // Inflates into this view itself, so the ids looked up next resolve among its own
        // children.
        inflate(context, R.layout.new_task_btn, this);
        moreHint = (TextView) this.findViewById(R.id.more_hint);
        messageHint = (TextView) this.findViewById(R.id.message_hint);
        createHint = (TextView) this.findViewById(R.id.create_hint);
        applicationHint = (TextView) this.findViewById(R.id.application_hint);
        writeLogHint = (TextView) this.findViewById(R.id.write_log_hint);
        maskRoot = (RelativeLayout) this.findViewById(R.id.mask_root);
        messageButton = (LinearLayout) this.findViewById(R.id.message_btn);
        messageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses before notifying, so the listener runs while the close animation is
                // just starting and the tag already reads false.
                setExpanded(false);
                if (listener != null)
                    listener.onActionSelected("发消息");
            }
        });
        createButton = (LinearLayout) this.findViewById(R.id.create_btn);
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (listener != null)
                    listener.onActionSelected("新建任务");
            }
        });
        applicationButton = (LinearLayout) this.findViewById(R.id.application_btn);
        applicationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (listener != null)
                    listener.onActionSelected("发起申请");
            }
        });
        writeLogButton = (LinearLayout) this.findViewById(R.id.write_log_btn);
        writeLogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (listener != null)
                    listener.onActionSelected("写日志");
            }
        });
        moreButton = (LinearLayout) this.findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
                if (listener != null)
                    listener.onActionSelected("更多应用");
            }
        });
        addButton = (LinearLayout) this.findViewById(R.id.add_btn);
        // Seeds the tag with false to match the hidden layout set up below; the click handler
        // unboxes it without a null check, so it has to exist before the first tap.
        addButton.setTag(new Boolean(false));
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the last requested state, not the visible one, so a second tap
                // during the 100 ms icon rotation starts the opposite branch right away.
                Boolean isExpanded = (Boolean) addButton.getTag();
                setExpanded(!isExpanded);
            }
        });
        maskRoot.setVisibility(View.INVISIBLE);
        // Tapping the mask outside the buttons closes the menu without notifying the listener.
        maskRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
            }
        });
        addImage = (ImageView) this.findViewById(R.id.add_image);
        // new1 is the collapsed icon; setExpanded swaps in cancel on expand and restores new1 on
        // collapse.
        addImage.setImageResource(R.drawable.new1);
        addTitle = (TextView) this.findViewById(R.id.add_title);
        addTitle.setText("");
        // Everything starts hidden, matching the false tag, so the first tap on the add button
        // always runs the expand branch.
        maskRoot.setVisibility(INVISIBLE);
        moreButton.setVisibility(INVISIBLE);
        applicationButton.setVisibility(INVISIBLE);
        writeLogButton.setVisibility(INVISIBLE);
        createButton.setVisibility(INVISIBLE);
        messageButton.setVisibility(INVISIBLE);
    }

    /**
     * Reports the last requested state from the tag, which can differ from what is on screen while
     * an animation is still running.
     */
    public boolean isExpanded() {
        return (Boolean) addButton.getTag();
    }

    public void setExpanded(boolean expanded) {
        // At API level 11 and above, every visible change runs inside the onAnimationEnd callbacks of listener
        // chains. Below it, the same end states are set directly through visibility, drawable and
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Expanding runs in two stages: a 100 ms rotation of the add icon by 45 degrees, then,
            // in its end callback, the mask, title, hints and buttons all start 160 ms animations
            // together, so the whole opening takes about 260 ms.
            if (expanded) {
                // 打开 页面蒙板 取消按钮 四个常用功能图标 更多功能图标
                ViewPropertyAnimator.animate(addImage)
                        .rotation(45.0f).setDuration(100L)
                        .setListener(new AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Rotation goes back to 0 as the drawable changes to cancel, so
                                // the turn ends with the cancel icon upright rather than tilted.
                                ViewHelper.setRotation(addImage, 0);
                                addImage.setImageResource(R.drawable.cancel);
                                addTitle.setText("取消");

                                maskRoot.setVisibility(View.VISIBLE);
                                // Made visible and transparent in the same callback, so no frame
                                // shows the mask at full opacity before it fades in to 0.9 below.
                                ViewHelper.setAlpha(maskRoot, 0);

                                // The title and all hints start transparent and fade to 1
                                // alongside the buttons; the title has just been given its
                                // expanded text.
                                ViewHelper.setAlpha(addTitle, 0);
                                ViewHelper.setAlpha(moreHint, 0);
                                ViewHelper.setAlpha(messageHint, 0);
                                ViewHelper.setAlpha(createHint, 0);
                                ViewHelper.setAlpha(applicationHint, 0);
                                ViewHelper.setAlpha(writeLogHint, 0);


                                if (showMore) {
                                    // 下移到取消按钮
                                    moreButton.setVisibility(View.VISIBLE);
                                    // moreButton gets 240 dp from setTranslationY and then 0 through y. 240
                                    // dp is also the value every button is sent back to on
                                    // collapse.
                                    ViewHelper.setTranslationY(moreButton, CommonUtils.dpToPx(240f));
                                    // 向上滑出
                                    ViewPropertyAnimator.animate(moreButton)
                                            .y(0).setDuration(160L);
                                }

                                // 下移到取消按钮
                                applicationButton.setVisibility(View.VISIBLE);
                                writeLogButton.setVisibility(View.VISIBLE);
                                createButton.setVisibility(View.VISIBLE);
                                messageButton.setVisibility(View.VISIBLE);
                                // The four buttons are parked at the same offset the collapse
                                // branch sends them to, so all of them rise from one starting
                                // point.
                                ViewHelper.setTranslationY(createButton, CommonUtils.dpToPx(240f));
                                ViewHelper.setTranslationY(messageButton, CommonUtils.dpToPx(240f));
                                ViewHelper.setTranslationY(applicationButton, CommonUtils.dpToPx(240f));
                                ViewHelper.setTranslationY(writeLogButton, CommonUtils.dpToPx(240f));

                                ViewPropertyAnimator.animate(addTitle).alpha(1f).setDuration(160L);
                                ViewPropertyAnimator.animate(moreHint).alpha(1f).setDuration(160L);
                                ViewPropertyAnimator.animate(messageHint).alpha(1f).setDuration(160L);
                                ViewPropertyAnimator.animate(createHint).alpha(1f).setDuration(160L);
                                ViewPropertyAnimator.animate(applicationHint).alpha(1f).setDuration(160L);
                                ViewPropertyAnimator.animate(writeLogHint).alpha(1f).setDuration(160L);

                                ViewPropertyAnimator.animate(maskRoot).alpha(0.9f).setDuration(160L);
                                // y animates to an absolute position in the parent, so the
                                // translation set above only fixes the start; top to bottom the
                                // stops are more at 0, application 38, write log 83, message 130
                                // and create 179, each passed through CommonUtils.dpToPx.
                                ViewPropertyAnimator.animate(applicationButton).y(CommonUtils.dpToPx(38f)).setDuration(160L);
                                ViewPropertyAnimator.animate(writeLogButton).y(CommonUtils.dpToPx(83f)).setDuration(160L);
                                ViewPropertyAnimator.animate(messageButton).y(CommonUtils.dpToPx(130f)).setDuration(160L);
                                // The null goes on createButton's chain, the same chain that
                                // receives the hiding AnimatorListener in the collapse branch, so keep the two
                                // branches in step.
                                ViewPropertyAnimator.animate(createButton).y(CommonUtils.dpToPx(179f)).setDuration(160L)
                                        .setListener((AnimatorListener) null);
                            }
                        });
            } else {

                // 关闭效果
                ViewPropertyAnimator.animate(addImage)
                        .rotation(-45.0f).setDuration(100L)
                        .setListener(new AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Collapse mirrors expand: a 100 ms rotation the other way by 45
                                // degrees, then the icon resets to new1 and the title clears
                                // before the 160 ms slide and fade begin.
                                ViewHelper.setRotation(addImage, 0);
                                addImage.setImageResource(R.drawable.new1);
                                addTitle.setText("");

                                // 降的底部后 取消蒙板
                                if (showMore)
                                    ViewPropertyAnimator.animate(moreButton).y(CommonUtils.dpToPx(240f)).setDuration(160L);
                                // The title, hints and mask fade to 0 over the same 160 ms the
                                // buttons take to slide down; the mask stays VISIBLE at alpha 0
                                // until the create button's end callback hides it.
                                ViewPropertyAnimator.animate(addTitle).alpha(0f).setDuration(160L);
                                ViewPropertyAnimator.animate(moreHint).alpha(0f).setDuration(160L);
                                ViewPropertyAnimator.animate(messageHint).alpha(0f).setDuration(160L);
                                ViewPropertyAnimator.animate(createHint).alpha(0f).setDuration(160L);
                                ViewPropertyAnimator.animate(applicationHint).alpha(0f).setDuration(160L);
                                ViewPropertyAnimator.animate(writeLogHint).alpha(0f).setDuration(160L);
                                ViewPropertyAnimator.animate(maskRoot).alpha(0f).setDuration(160L);
                                // All four buttons return to the offset they started from on
                                // expand, with the same duration, so they finish together with the
                                // create button's chain.
                                ViewPropertyAnimator.animate(messageButton).y(CommonUtils.dpToPx(240f)).setDuration(160L);
                                ViewPropertyAnimator.animate(applicationButton).y(CommonUtils.dpToPx(240f)).setDuration(160L);
                                ViewPropertyAnimator.animate(writeLogButton).y(CommonUtils.dpToPx(240f)).setDuration(160L);
                                // Only this chain carries the AnimatorListener whose onAnimationEnd hides the mask and all
                                // five buttons. The other chains get none, so dropping or moving
                                // this one leaves them visible after closing.
                                ViewPropertyAnimator.animate(createButton).y(CommonUtils.dpToPx(240f)).setDuration(160L)
                                        .setListener(new AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Runs once the create button reaches the bottom;
                                                // the more button is hidden here even when showMore
                                                // is false, so it ends hidden either way.
                                                maskRoot.setVisibility(View.INVISIBLE);
                                                moreButton.setVisibility(View.INVISIBLE);

                                                createButton.setVisibility(View.INVISIBLE);
                                                messageButton.setVisibility(View.INVISIBLE);
                                                applicationButton.setVisibility(View.INVISIBLE);
                                                writeLogButton.setVisibility(View.INVISIBLE);
                                            }
                                        });
                            }
                        });

            }
        } else {

            // 不支持动画
            if (expanded) {
                // The alpha byte 0xE5 is 229 of 255, about 0.9, the same opacity the animated path
                // fades the mask to; the hints keep their layout alpha because this branch never
                // changes it.
                maskRoot.setBackgroundColor(0xE5FFFFFF);
                maskRoot.setVisibility(View.VISIBLE);

                // With showMore false the more button stays hidden, as in the animated path.
                if (showMore)
                    moreButton.setVisibility(View.VISIBLE);
                createButton.setVisibility(View.VISIBLE);
                messageButton.setVisibility(View.VISIBLE);
                applicationButton.setVisibility(View.VISIBLE);
                writeLogButton.setVisibility(View.VISIBLE);

                addImage.setImageResource(R.drawable.cancel);
                addTitle.setText("取消");
            } else {
                // Collapse hides everything at once, the more button included whatever showMore
                // holds.
                maskRoot.setVisibility(View.INVISIBLE);
                moreButton.setVisibility(View.INVISIBLE);
                createButton.setVisibility(View.INVISIBLE);
                messageButton.setVisibility(View.INVISIBLE);
                applicationButton.setVisibility(View.INVISIBLE);
                writeLogButton.setVisibility(View.INVISIBLE);

                addImage.setImageResource(R.drawable.new1);
                addTitle.setText("");
            }
        }


        // The tag is the only record of the expanded state; isExpanded and the add button both
        // read it back. It is written before setExpanded returns, apart from anything in the AnimatorListener
        // callbacks, so it always holds the last requested state.
        addButton.setTag(new Boolean(expanded));
    }

    /**
     * Returns whatever was last passed to setListener, possibly null.
     */
    public OnActionListener getListener() {
        return listener;
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves views already on screen as they are; the new value is used from the next setExpanded
     * call.
     */
    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }
}
