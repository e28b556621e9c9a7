package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tornero.ai.R;
import com.smart.base.CommonUtils;

/**
 * Settings row showing either an editable field or read-only text under a title, with an optional
 * option image. It needs an Activity context because bindViews casts to Activity. In the layout
 * editor nothing is inflated, so the other methods assume a real run.
 */
public class ApplicationCustomerSettingItemView extends SettingItemBaseView {
    private Context context;

    private int mode;
    private ImageView optionImage;

    private String hint = "";
    private String optionImageFlag = "1";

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
     * Copies the shown value to the clipboard and never copies an empty one. Edit mode reads the
     * field directly, untrimmed, while text mode uses the stored trimmed value.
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
        if (!isInEditMode()) {
            this.context = context;

            View view = bindViews(context, R.layout.view_customer_application_setting_item);
            optionImage = (ImageView) view.findViewById(R.id.setting_option_img);
            titleView.setTextColor(titleColor);
            editView.setTextColor(contentColor);
            editView.setHintTextColor(hintColor);
        }
    }

    /**
     * optionImageFlag must be non-null: "1" hides the option image, anything else shows it. In
     * text mode, refreshView replaces the hint set here when text is non-empty.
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

    public void setTextColor(int color) {
        contentColor = color;
        this.refreshView();
    }

    /**
     * Colours the read-only text only while it shows the hint. The field's own hint keeps
     * hintColor.
     */
    public void setTextHintColor(int color) {
        placeholderColor = color;
        this.refreshView();
    }

    public void setTitleColor(int color) {
        titleColor = color;
        titleView.setTextColor(titleColor);
    }

    /**
     * TYPE_SELECT takes neither branch, so only the option image changes. text must be non-null
     * for text mode.
     */
    public void refreshView() {

        if (mode == TYPE_EDIT) {
            textRoot.setVisibility(View.GONE);
            editView.setText(text);

        } else if (mode == TYPE_TEXT) {

            editView.setVisibility(View.GONE);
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

    public void showKeyboard() {
        if (mode == TYPE_EDIT) {
            editView.requestFocus();
            CommonUtils.showKeyboardDelayed((Activity) context, editView);
        }
    }

    /**
     * Only stores the value; call refreshView to show it.
     */
    public void setTextContent(String text) {
        this.text = text;
    }

}
