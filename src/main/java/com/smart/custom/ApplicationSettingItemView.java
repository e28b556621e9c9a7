/*
 * Shows one setting row whose title first sits large over an empty body and, on the first tap,
 * shrinks and slides up like a floating label before the body appears. A tap goes through the
 * clickable flag. With an empty value, animateTitle(true) runs a 300 ms move and its end listener
 * calls updateView and handleClick; with a value, those two run at once. updateView reveals the
 * text view (TYPE_TEXT) or the edit field (TYPE_EDIT), filled from the shared text field, and
 * handleClick then opens the keyboard or calls the ItemClickListener. refresh and setTextMode set
 * title and body to match the stored value without animation.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class ApplicationSettingItemView extends RelativeLayout {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_SELECT = 2;

    private Context context;
    private LayoutInflater inflater;

    private int mode;
    private TextView titleView, textView;
    private EditText editView;
    private LinearLayout textRoot;

    private String text = "";

    /**
     * Title scale after it moves up, so the raised title is 70% of its size.
     */
    private static final float SCALE_HIDDEN = 0.7f;

    private ItemClickListener clickListener = null;
    private ApplicationEditTextListener applicationEditTextListener = null;
    /**
     * Checked by the row's tap handler; false makes taps do nothing.
     */
    private boolean clickable = true;

    private boolean decimalEnabled = false;
    private int decimalPlaces = 2;

    public interface ItemClickListener {
        void onItemClick();
    }

    public ApplicationSettingItemView(Context context) {
        super(context);
        initView(context);
    }

    public ApplicationSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private void initView(Context context) {
        if (!isInEditMode()) {
            this.context = context;
            // The cast means the view can only be built from an Activity context.
            inflater = ((Activity) this.context).getLayoutInflater();
            View view = inflater.inflate(R.layout.view_application_setting_item, null);
            addView(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            titleView = (TextView) view.findViewById(R.id.setting_title);
            editView = (EditText) view.findViewById(R.id.setting_edit);
            editView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (decimalEnabled) {
                        // cut off digits beyond the allowed decimal places
                        String temp = s.toString();
                        int posDot = temp.indexOf(".");
                        // With decimalPlaces 2, "3.1415" loses characters 4 to 6 and becomes
                        // "3.14". The delete runs this watcher again first, so the listener is
                        // called twice.
                        if (posDot > 0 && temp.length() - posDot - 1 > decimalPlaces) {
                            s.delete(posDot + decimalPlaces + 1, temp.length());
                        }
                    }
                    // Typing and updateView's setText both land here, so text always matches the
                    // field.
                    text = s.toString().trim();
                    if (applicationEditTextListener != null) {
                        applicationEditTextListener.onValueChanged(text);
                    }
                }
            });


            textRoot = (LinearLayout) view.findViewById(R.id.setting_text_root);
            textView = (TextView) view.findViewById(R.id.setting_text);

            // The listener sits on the inflated child, so taps are handled there and not through
            // this layout's own click state.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        // An empty value means the title still covers the body, so the title is
                        // moved first and the rest waits for the animation's end.
                        if (text.equals("")) {
                            animateTitle(true);
                        } else {
                            updateView();
                            handleClick();
                        }
                    }

                }
            });
        }
    }

    /**
     * Changes no visibility and no text; the body appears only after a tap or refresh.
     */
    public void setData(int type, String title, ItemClickListener clickListener) {
        mode = type;
        titleView.setText(title);
        this.clickListener = clickListener;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }


    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Pivot (0,0) keeps the title's top-left corner fixed while it shrinks, and it rises by 12 dp.
     * With false, the same end state is reached at once and no click action follows.
     */
    public void animateTitle(boolean animate) {
        if (animate) {
            com.nineoldandroids.view.ViewHelper.setPivotX(titleView, 0.0f);
            com.nineoldandroids.view.ViewHelper.setPivotY(titleView, 0.0f);
            com.nineoldandroids.view.ViewPropertyAnimator.animate(titleView).translationY(-CommonUtils.dpToPx(12.0f))
                    .scaleY(SCALE_HIDDEN)
                    .scaleX(SCALE_HIDDEN)
                    .setDuration(300L)
                    .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

                            // Runs only after the 300 ms move, so the body, keyboard or
                            // ItemClickListener come once the title has left the body.
                            updateView();
                            handleClick();
                        }

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                        }
                    });
        } else {
            animateOut();
        }
    }

    private void animateOut() {
        com.nineoldandroids.view.ViewHelper.setPivotX(titleView, 0.0f);
        com.nineoldandroids.view.ViewHelper.setPivotY(titleView, 0.0f);
        // Duration 0 jumps straight to the raised state. The null listener drops the end listener
        // that animateTitle(true) leaves on this view's animator, which would otherwise open the
        // body and run the click again.
        com.nineoldandroids.view.ViewPropertyAnimator.animate(titleView).translationY(-CommonUtils.dpToPx(12.0f)).scaleX(SCALE_HIDDEN).scaleY(SCALE_HIDDEN).setDuration(0L)
                .setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null);
    }

    public void showTitle() {
        com.nineoldandroids.view.ViewHelper.setPivotX(titleView, 0.0f);
        com.nineoldandroids.view.ViewHelper.setPivotY(titleView, 0.0f);
        // Back to full size in its resting place, also with the end listener cleared.
        com.nineoldandroids.view.ViewPropertyAnimator.animate(titleView).translationY(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(0L)
                .setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null);
    }

    /**
     * Call after setTextContent to show a stored value. Empty hides both bodies and lowers the
     * title; a value raises the title at once and fills the body of the current mode.
     */
    public void refresh() {
        if (text.equals("")) {
            editView.setVisibility(View.GONE);
            textRoot.setVisibility(View.GONE);
            showTitle();
        } else {
            animateTitle(false);
            updateView();
        }

    }

    /**
     * Makes the row a fixed read-only display: taps are ignored from now on, the title is raised
     * and the text view shows the current value even if it is empty.
     */
    public void setTextMode() {
        mode = TYPE_TEXT;
        clickable = false;
        animateOut();
        updateView();
    }

    /**
     * TYPE_SELECT or any other mode shows nothing. In TYPE_EDIT, setText runs the watcher, which
     * stores the trimmed value and notifies the listener.
     */
    private void updateView() {
        if (mode == TYPE_TEXT) {
            textRoot.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else if (mode == TYPE_EDIT) {
            editView.setVisibility(View.VISIBLE);
            editView.setText(text);
        }
    }

    /**
     * Edit mode focuses before the delayed keyboard so it opens for this field; text mode only
     * calls the click listener when one is set.
     */
    private void handleClick() {
        if (mode == TYPE_EDIT) {
            editView.requestFocus();
            CommonUtils.showKeyboardDelayed((Activity) context, editView);
        } else if (mode == TYPE_TEXT) {
            if (clickListener != null) {
                clickListener.onItemClick();
            }
        }
    }

    /**
     * Fills the text view at once but the edit field only on the next updateView; visibility and
     * title position change only through refresh.
     */
    public void setTextContent(String text) {
        this.text = text;
        textView.setText(text);
    }

    public void setSingleLine(boolean singleLine) {
        editView.setSingleLine(singleLine);
    }

    public void setTextLines(int maxLines) {
        editView.setMaxLines(maxLines);
        textView.setMaxLines(maxLines);
    }

    public String getTextContent() {
        return text.trim();
    }

    /**
     * Does not call the View implementation, so only the row's own tap handling is switched.
     */
    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setNumberDecima(int decimaPlaces) {
        decimalEnabled = true;
        decimalPlaces = decimaPlaces;
        setNumericInput();
    }

    public void setNumericInput() {
        editView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }


    public ApplicationEditTextListener getApplicationEditTextListener() {
        return applicationEditTextListener;
    }

    public void setApplicationEditTextListener(ApplicationEditTextListener applicationEditTextListener) {
        this.applicationEditTextListener = applicationEditTextListener;
    }

    public interface ApplicationEditTextListener {
        void onValueChanged(String text);
    }
}
