package com.smart.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.a_2.a_3;
import com.d.c.a_2;
import com.d.c.b_2;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class NewTaskButton extends RelativeLayout {

    public interface OnActionListener {
        public void onActionSelected(String action);
    }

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

    private OnActionListener listener;

    /**
     * This flag is read on every setExpanded call. When opening, it decides whether moreButton is
     * shown. It defaults to true.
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

    private void initViews() {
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
                // Every action collapses the panel before notifying. With no listener set, a click
                // only collapses. The string literal is the whole value onActionSelected receives,
                // so editing it changes what listeners get.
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
        // The tag must be a Boolean before any click or isExpanded call, because both unbox it.
        // Every constructor reaches this line through initViews.
        addButton.setTag(new Boolean(false));
        // The toggle uses the stored tag rather than the views, so it follows the last requested
        // state.
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isExpanded = (Boolean) addButton.getTag();
                setExpanded(!isExpanded);
            }
        });
        maskRoot.setVisibility(View.INVISIBLE);
        maskRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(false);
            }
        });
        addImage = (ImageView) this.findViewById(R.id.add_image);
        addImage.setImageResource(R.drawable.new1);
        addTitle = (TextView) this.findViewById(R.id.add_title);
        addTitle.setText("");
        // This start state must match the end of setExpanded(false): tag false, new1 drawable,
        // empty title, and the mask and all five buttons invisible.
        maskRoot.setVisibility(INVISIBLE);
        moreButton.setVisibility(INVISIBLE);
        applicationButton.setVisibility(INVISIBLE);
        writeLogButton.setVisibility(INVISIBLE);
        createButton.setVisibility(INVISIBLE);
        messageButton.setVisibility(INVISIBLE);
    }

    public boolean isExpanded() {
        return (Boolean) addButton.getTag();
    }

    public void setExpanded(boolean expanded) {
        // At API level 11 and above, every visible change runs inside the c callbacks of a_3
        // chains. Below it, the same end states are set directly through visibility, drawable and
        // text.
        if (Build.VERSION.SDK_INT >= 11) {

            if (expanded) {
                // 打开 页面蒙板 取消按钮 四个常用功能图标 更多功能图标
                b_2.a(addImage)
                        .e(45.0f).a(100L)
                        .a(new a_3() {
                            @Override
                            public void a(com.d.a.a_2 animation) {

                            }

                            @Override
                            public void b(com.d.a.a_2 animation) {

                            }

                            @Override
                            public void d(com.d.a.a_2 animation) {

                            }

                            @Override
                            public void c(com.d.a.a_2 animation) {
                                a_2.d(addImage, 0);
                                addImage.setImageResource(R.drawable.cancel);
                                addTitle.setText("取消");

                                maskRoot.setVisibility(View.VISIBLE);
                                a_2.a(maskRoot, 0);

                                a_2.a(addTitle, 0);
                                a_2.a(moreHint, 0);
                                a_2.a(messageHint, 0);
                                a_2.a(createHint, 0);
                                a_2.a(applicationHint, 0);
                                a_2.a(writeLogHint, 0);


                                if (showMore) {
                                    // 下移到取消按钮
                                    moreButton.setVisibility(View.VISIBLE);
                                    // moreButton gets 240 dp from a_2.l and then 0 through c. 240
                                    // dp is also the value every button is sent back to on
                                    // collapse.
                                    a_2.l(moreButton, CommonUtils.dpToPx(240f));
                                    // 向上滑出
                                    b_2.a(moreButton)
                                            .c(0).a(160L);
                                }

                                // 下移到取消按钮
                                applicationButton.setVisibility(View.VISIBLE);
                                writeLogButton.setVisibility(View.VISIBLE);
                                createButton.setVisibility(View.VISIBLE);
                                messageButton.setVisibility(View.VISIBLE);
                                // These four share the 240 dp used for moreButton and for the
                                // collapse targets.
                                a_2.l(createButton, CommonUtils.dpToPx(240f));
                                a_2.l(messageButton, CommonUtils.dpToPx(240f));
                                a_2.l(applicationButton, CommonUtils.dpToPx(240f));
                                a_2.l(writeLogButton, CommonUtils.dpToPx(240f));

                                b_2.a(addTitle).s(1f).a(160L);
                                b_2.a(moreHint).s(1f).a(160L);
                                b_2.a(messageHint).s(1f).a(160L);
                                b_2.a(createHint).s(1f).a(160L);
                                b_2.a(applicationHint).s(1f).a(160L);
                                b_2.a(writeLogHint).s(1f).a(160L);

                                b_2.a(maskRoot).s(0.9f).a(160L);
                                // Each button gets its own value: 38, 83, 130 and 179 dp, while
                                // moreButton gets 0. The gaps are 45, 47 and 49 dp.
                                b_2.a(applicationButton).c(CommonUtils.dpToPx(38f)).a(160L);
                                b_2.a(writeLogButton).c(CommonUtils.dpToPx(83f)).a(160L);
                                b_2.a(messageButton).c(CommonUtils.dpToPx(130f)).a(160L);
                                // The null goes on createButton's chain, the same chain that
                                // receives the hiding a_3 in the collapse branch, so keep the two
                                // branches in step.
                                b_2.a(createButton).c(CommonUtils.dpToPx(179f)).a(160L)
                                        .a((a_3) null);
                            }
                        });
            } else {

                // 关闭效果
                b_2.a(addImage)
                        .e(-45.0f).a(100L)
                        .a(new a_3() {
                            @Override
                            public void a(com.d.a.a_2 animation) {

                            }

                            @Override
                            public void b(com.d.a.a_2 animation) {

                            }

                            @Override
                            public void d(com.d.a.a_2 animation) {

                            }

                            @Override
                            public void c(com.d.a.a_2 animation) {
                                a_2.d(addImage, 0);
                                addImage.setImageResource(R.drawable.new1);
                                addTitle.setText("");

                                // 降的底部后 取消蒙板
                                if (showMore)
                                    b_2.a(moreButton).c(CommonUtils.dpToPx(240f)).a(160L);
                                b_2.a(addTitle).s(0f).a(160L);
                                b_2.a(moreHint).s(0f).a(160L);
                                b_2.a(messageHint).s(0f).a(160L);
                                b_2.a(createHint).s(0f).a(160L);
                                b_2.a(applicationHint).s(0f).a(160L);
                                b_2.a(writeLogHint).s(0f).a(160L);
                                b_2.a(maskRoot).s(0f).a(160L);
                                b_2.a(messageButton).c(CommonUtils.dpToPx(240f)).a(160L);
                                b_2.a(applicationButton).c(CommonUtils.dpToPx(240f)).a(160L);
                                b_2.a(writeLogButton).c(CommonUtils.dpToPx(240f)).a(160L);
                                // Only this chain carries the a_3 whose c hides the mask and all
                                // five buttons. The other chains get none, so dropping or moving
                                // this one leaves them visible after closing.
                                b_2.a(createButton).c(CommonUtils.dpToPx(240f)).a(160L)
                                        .a(new a_3() {
                                            @Override
                                            public void a(com.d.a.a_2 animation) {

                                            }

                                            @Override
                                            public void b(com.d.a.a_2 animation) {

                                            }

                                            @Override
                                            public void d(com.d.a.a_2 animation) {

                                            }

                                            @Override
                                            public void c(com.d.a.a_2 animation) {
                                                maskRoot.setVisibility(View.INVISIBLE);
                                                // moreButton is hidden here whatever showMore is.
                                                // Turning showMore off while open still hides it on
                                                // close.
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
                // Alpha byte 0xE5 is 229, about 0.9 of 255, over white. The other branch passes
                // 0.9 to maskRoot.
                maskRoot.setBackgroundColor(0xE5FFFFFF);
                maskRoot.setVisibility(View.VISIBLE);

                if (showMore)
                    moreButton.setVisibility(View.VISIBLE);
                createButton.setVisibility(View.VISIBLE);
                messageButton.setVisibility(View.VISIBLE);
                applicationButton.setVisibility(View.VISIBLE);
                writeLogButton.setVisibility(View.VISIBLE);

                addImage.setImageResource(R.drawable.cancel);
                addTitle.setText("取消");
            } else {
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
        // read it back. It is written before setExpanded returns, apart from anything in the a_3
        // callbacks, so it always holds the last requested state.
        addButton.setTag(new Boolean(expanded));
    }

    public OnActionListener getListener() {
        return listener;
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }
}
