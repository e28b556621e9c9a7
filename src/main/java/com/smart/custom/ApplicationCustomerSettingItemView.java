/*
 * Shows one labelled setting row that either edits a value in an EditText (TYPE_EDIT) or shows it
 * read-only in a TextView, with the hint as placeholder (TYPE_TEXT). The layout is inflated once
 * in initView. setData then picks the mode, title, hint and icon flag and calls refreshView, which
 * reads the shared text field to decide what shows and in which color. text is filled from two
 * sides: the edit watcher writes each trimmed change into it, and setTextContent stores a value
 * that appears only on the next refreshView.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class ApplicationCustomerSettingItemView extends RelativeLayout {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_SELECT = 2;

    /**
     * Kept from initView for submit and showKeyboard.
     */
    private Context context;
    private LayoutInflater inflater;

    private int mode;
    private TextView titleView, textView;
    private EditText editView;
    private ImageView optionImage;
    private LinearLayout textRoot;

    /**
     * Current value; refreshView and getTextContent call methods on it, so it must not be set to
     * null.
     */
    private String text = "", hint = "";
    /**
     * "1" hides the option image in refreshView and any other value shows it, so the flag passed
     * to setData must not be null.
     */
    private String optionImageFlag = "1";

    private ApplicationEditTextListener applicationEditTextListener = null;


    /**
     * Turned on by setNumberDecima; the watcher then caps the digits after the first dot at
     * decimalPlaces.
     */
    private boolean decimalEnabled = false;
    private int decimalPlaces = 2;

    /**
     * contentColor and placeholderColor are read again on each refreshView, while hintColor is
     * applied only once in initView.
     */
    private int contentColor = 0xff333333;
    private int placeholderColor = 0xff999999;
    private int hintColor = 0xffaaaaaa;
    private int titleColor = 0xff333333;

    public interface ActionListener {
        void onAction();
    }

    public ApplicationCustomerSettingItemView(Context context) {
        super(context);
        initView(context);
    }

    public ApplicationCustomerSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Does nothing when the value is empty. TYPE_EDIT reads the live field content untrimmed,
     * while TYPE_TEXT uses the stored text.
     */
    public void submit() {
        if (mode == TYPE_EDIT) {
            if (!editView.getText().toString().equals("")) {
                CommonUtils.copyToClipboard(context, editView.getText().toString(), null);
            }
        } else if (mode == TYPE_TEXT) {
            if (text != null && !text.equals("")) {
                CommonUtils.copyToClipboard(context, text, null);
            }
        }
    }

    private void initView(Context context) {
        // In the layout editor nothing is inflated, so every view field stays null there.
        if (!isInEditMode()) {
            this.context = context;

            // The cast means the view can only be built from an Activity context.
            inflater = ((Activity) this.context).getLayoutInflater();
            View view = inflater.inflate(R.layout.view_customer_application_setting_item, null);
            addView(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            optionImage = (ImageView) view.findViewById(R.id.setting_option_img);
            titleView = (TextView) view.findViewById(R.id.setting_title);
            titleView.setTextColor(titleColor);
            editView = (EditText) view.findViewById(R.id.setting_edit);
            editView.setTextColor(contentColor);
            editView.setHintTextColor(hintColor);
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
                        // posDot > 0 skips a leading dot. With decimalPlaces 2, "12.345" has its
                        // dot at 2 and 3 digits after it, so characters 5 to 6 are deleted,
                        // leaving "12.34". The delete runs this watcher again before the outer
                        // call ends, so the listener hears the shortened value twice.
                        if (posDot > 0 && temp.length() - posDot - 1 > decimalPlaces) {
                            s.delete(posDot + decimalPlaces + 1, temp.length());
                        }
                    }
                    // Every change, including setText from refreshView, lands here, so text and
                    // the listener follow the field.
                    text = s.toString().trim();
                    if (applicationEditTextListener != null) {
                        applicationEditTextListener.onValueChanged(text);
                    }
                }
            });


            textRoot = (LinearLayout) view.findViewById(R.id.setting_text_root);
            textView = (TextView) view.findViewById(R.id.setting_text);
        }
    }

    /**
     * text is left as is, so a value stored earlier through setTextContent is shown by the
     * refreshView at the end.
     */
    public void setData(int type, String title, String hint, String optionImageFlag) {
        mode = type;
        this.hint = hint;
        this.optionImageFlag = optionImageFlag;

        titleView.setText(title);
        editView.setHint(hint);
        textView.setText(hint);
        this.refreshView();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }


    public void setTitle(String title) {
        titleView.setText(title);
    }


    public void setTextColor(int color) {
        contentColor = color;
        // Reaches only the read-only text in TYPE_TEXT mode with a non-empty value; the edit field
        // keeps the color set in initView.
        this.refreshView();
    }

    public void setTextHintColor(int color) {
        placeholderColor = color;
        this.refreshView();
    }

    public void setTitleColor(int color) {
        titleColor = color;
        titleView.setTextColor(titleColor);
    }

    public void refreshView() {

        if (mode == TYPE_EDIT) {
            textRoot.setVisibility(View.GONE);
            editView.setText(text);

        } else if (mode == TYPE_TEXT) {

            editView.setVisibility(View.GONE);
            // An empty value shows the hint in placeholderColor instead (0xff999999 unless
            // changed).
            if (!text.equals("")) {
                textView.setText(text);
                textView.setTextColor(contentColor);
            } else {
                textView.setText(hint);
                textView.setTextColor(placeholderColor);
            }
        }
        if (optionImageFlag.equals("1")) {
            optionImage.setVisibility(View.GONE);
        } else {
            optionImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing outside TYPE_EDIT; focusing first lets the delayed keyboard attach to this
     * field.
     */
    public void showKeyboard() {
        if (mode == TYPE_EDIT) {
            editView.requestFocus();
            CommonUtils.showKeyboardDelayed((Activity) context, editView);
        }
    }

    /**
     * Only stores the value. Call refreshView to show it, which in TYPE_EDIT also puts it into the
     * field.
     */
    public void setTextContent(String text) {
        this.text = text;
    }

    public void setSingleLine(boolean singleLine) {
        editView.setSingleLine(singleLine);
    }

    public void setTextLines(int maxLines) {
        editView.setMaxLines(maxLines);
        textView.setMaxLines(maxLines);
    }

    /**
     * Trims again because setTextContent stores values untrimmed.
     */
    public String getTextContent() {
        return text.trim();
    }

    /**
     * The cap applies to later edits only, since the watcher runs on changes and not on text
     * already in the field.
     */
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
