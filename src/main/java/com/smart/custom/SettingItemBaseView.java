package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;

/**
 * What the two settings rows share: a title, an edit field whose value is kept trimmed in text
 * (a decimal entry cut to the allowed places) and a read-only text. Needs an Activity context,
 * as bindViews casts it.
 */
public abstract class SettingItemBaseView extends RelativeLayout {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_SELECT = 2;

    protected TextView titleView, textView;
    protected EditText editView;
    protected LinearLayout textRoot;

    protected String text = "";

    private ApplicationEditTextListener applicationEditTextListener = null;

    private boolean decimalEnabled = false;
    private int decimalPlaces = 2;

    public SettingItemBaseView(Context context) {
        super(context);
    }

    public SettingItemBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the row's layout and finds its title, field and text. Inflated without a parent, so
     * the layout's root params are dropped and MATCH_PARENT is given explicitly in addView.
     */
    protected View bindViews(Context context, int layoutId) {
        View view = ((Activity) context).getLayoutInflater().inflate(layoutId, null);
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
                    // With 2 places, "12.3456" has its dot at 2 and 4 digits after it, so
                    // delete(5, 7) leaves "12.34". posDot > 0 leaves a leading-dot input such
                    // as ".123" untouched. The delete re-enters this watcher, so the listener
                    // also receives the cut value from the nested call.
                    if (posDot > 0 && temp.length() - posDot - 1 > decimalPlaces) {
                        s.delete(posDot + decimalPlaces + 1, temp.length());
                    }
                }
                // text is always stored trimmed. Every setText on the field passes through
                // here and notifies the listener.
                text = s.toString().trim();
                if (applicationEditTextListener != null) {
                    applicationEditTextListener.onValueChanged(text);
                }
            }
        });

        textRoot = (LinearLayout) view.findViewById(R.id.setting_text_root);
        textView = (TextView) view.findViewById(R.id.setting_text);
        return view;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }


    public void setTitle(String title) {
        titleView.setText(title);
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

    public void setNumberDecima(int decimaPlaces) {
        decimalEnabled = true;
        decimalPlaces = decimaPlaces;
        setNumericInput();
    }

    public void setNumericInput() {
        editView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_TEXT | InputType.TYPE_NUMBER_FLAG_DECIMAL);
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
