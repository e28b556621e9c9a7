/*
 * Button bar for a job, inflated from job_handle_btn_view: a start/stop button and a complete
 * button whose area switches between a not-completed and a completed layout. Clicks on the three
 * clickable roots go to one listener, together with the trimmed text of the matching label and
 * that label view. The listener therefore tells actions apart by text, for example by comparing it
 * with startLabel or stopLabel. setStartBtnOrStopBtnText and setCompleteBtn change that text and
 * the visible state.
 */
package com.smart.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;

public class JobHandleBtnView extends RelativeLayout implements View.OnClickListener {

    private RelativeLayout doingRoot;
    private RelativeLayout completeRoot;
    private RelativeLayout uncompleteRoot;
    private RelativeLayout hadCompletedRoot;
    private RelativeLayout completedRoot;

    /**
     * These labels are public static and not final, so reassigning one affects every instance and
     * the comparisons in the setters below.
     */
    public static String startLabel = "开始";
    public static String stopLabel = "停止";
    public static String completeLabel = "完成";
    public static String completedLabel = "已完成";

    private TextView doingText;
    private TextView completeText;
    private TextView completedText;

    public JobHandleBtnView(Context context) {
        super(context);
        initView(context);
    }

    public JobHandleBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public JobHandleBtnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        // inflate attaches the layout to this view, so the findViewById lookups below search the
        // inflated children.
        inflate(context, R.layout.job_handle_btn_view, this);

        doingRoot = (RelativeLayout) findViewById(R.id.job_doing_root);
        doingText = (TextView) findViewById(R.id.job_doing_text);

        completeRoot = (RelativeLayout) findViewById(R.id.job_complete_root);
        completeText = (TextView) findViewById(R.id.job_complete_text);

        uncompleteRoot = (RelativeLayout) findViewById(R.id.job_uncompelte_root);
        hadCompletedRoot = (RelativeLayout) findViewById(R.id.job_hadcompleted_root);
        completedRoot = (RelativeLayout) findViewById(R.id.job_completed_root);
        completedText = (TextView) findViewById(R.id.job_completed_text);

        // uncompleteRoot and hadCompletedRoot only have their visibility toggled and get no click
        // listener.
        doingRoot.setOnClickListener(this);
        completedRoot.setOnClickListener(this);
        completeRoot.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; while no listener is set, clicks are ignored.
        switch (v.getId()) {
        case R.id.job_doing_root:
            if (clickListener != null) {
                clickListener.onJobButtonClick(doingText.getText().toString().trim(), doingText);
            }
            break;
        case R.id.job_complete_root:
            if (clickListener != null) {
                clickListener.onJobButtonClick(completeText.getText().toString().trim(), completeText);
            }
            break;
        case R.id.job_completed_root:
            if (clickListener != null) {
                clickListener.onJobButtonClick(completedText.getText()
                        .toString().trim(), completedText);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The text is shown as given. Only an exact match with stopLabel gets the stop background; any
     * other text gets the start background.
     */
    public void setStartBtnOrStopBtnText(String text) {
        doingText.setText(text);
        if(text.equals(stopLabel)){//"停止"
            doingText.setBackgroundResource(R.drawable.mission_stop_btn);
        }else{
            doingText.setBackgroundResource(R.drawable.mission_start_btn);
        }
    }

    /**
     * The argument is only compared with completedLabel, and the shown text is one of the two
     * labels, not the argument itself. Passing "done", for example, shows completeLabel in the
     * not-completed layout.
     */
    public void setCompleteBtn(String text) {
        if(text.equals(completedLabel)){
            uncompleteRoot.setVisibility(View.GONE);
            hadCompletedRoot.setVisibility(View.VISIBLE);
            completedText.setText(completedLabel);
        }else{
            uncompleteRoot.setVisibility(View.VISIBLE);
            hadCompletedRoot.setVisibility(View.GONE);
            completeText.setText(completeLabel);
        }
    }

    private OnJobButtonClickListener clickListener;

    public interface OnJobButtonClickListener {
        public void onJobButtonClick(String text, TextView view);
    }

    /**
     * Replaces any earlier listener; null stops forwarding clicks.
     */
    public void setOnclickJobBtnListener(OnJobButtonClickListener listener) {
        this.clickListener = listener;
    }

}
