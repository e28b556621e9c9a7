/*
 * Coordinates a chat screen's layout as input switches between the soft keyboard and an emoji
 * panel, resizing the chat list so it sits above whichever one is open. The list height is
 * getContentHeight minus the top bar, minus the panel height while the keyboard or the panel is
 * showing. The panel and a blank spacer are both sized to the keyboard height, which comes from
 * saved settings in init or from setKeyboardHeight. The flags faceVisible, keyboardShowing and
 * skipNextHide are shared by showFace, hideFace and switchInput. The window's soft-input mode
 * switches between resize and nothing, so the keyboard either shrinks the window or closes behind
 * the open panel without moving it.
 */
package com.smart.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;

public class KeyboardPanel extends RelativeLayout {

    private boolean faceVisible;
    private boolean heightKnown;
    private Context context;
    /**
     * The panel height defaults to 291 dp until a saved or measured keyboard height replaces it.
     */
    private int keyboardHeight = CommonUtils.dpToPx(291f);
    private View chatList;
    private View topBar;
    private View faceView;
    private View blankView;
    private Activity activity;
    private EditText inputEdit;
    private ImageView emojiButton;
    private InputMethodManager inputMethodManager;
    private boolean keyboardShowing = false;
    private boolean chatInputMode = false;
    /**
     * showFace sets this flag so that the next switchInput(true) call is skipped rather than
     * closing the panel it just opened. switchInput(false) and setKeyboardHeight clear it.
     */
    private boolean skipNextHide;

    public KeyboardPanel(Context ctx, View cl, View tb, View fv, View bv, Activity act, EditText inputEditText, ImageView emojiButton) {
        super(ctx);
        context = ctx;
        activity = act;
        chatList = cl;
        topBar = tb;
        faceView = fv;
        blankView = bv;
        this.inputEdit = inputEditText;
        this.emojiButton = emojiButton;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setChatInputMode(boolean hasChatInputMode) {
        chatInputMode = hasChatInputMode;
    }

    public boolean isHeightKnown() {
        return heightKnown;
    }

    public void setKeyboardShowing(boolean show) {
        keyboardShowing = show;
    }

    public boolean isFaceShowing() {
        return faceVisible;
    }

    public void init() {
        // A non-empty saved value becomes the keyboard height and marks the height as known. An
        // empty value keeps the 291 dp default, and toggleFace then cannot switch back from the
        // panel until setKeyboardHeight is called.
        String keyBoardHeight = AppSettings.getConfigString("KEY_BOARD_HEIGHT_KEY");
        if (!keyBoardHeight.equals("")) {
            keyboardHeight = Integer.valueOf(keyBoardHeight);
            heightKnown = true;
        }
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
        RelativeLayout.LayoutParams faceParams = (RelativeLayout.LayoutParams) faceView.getLayoutParams();

        // At this point neither the keyboard nor the panel is open, so the list takes the full
        // content height below the top bar. topBar.getHeight() returns 0 if the bar has not been
        // laid out yet.
        listParams.height = getContentHeight() - topBar.getHeight();
        chatList.setLayoutParams(listParams);
        faceView.setLayoutParams(faceParams);
        faceView.setVisibility(View.INVISIBLE);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The recompute is posted 50 ms later rather than run inside the watcher, so it
                // reads sizes after this edit has been handled.
                inputEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateChatListHeight();
                    }
                }, 50);
            }
        });
    }

    public void hideFace() {
        faceView.setVisibility(View.INVISIBLE);
        blankView.setVisibility(View.GONE);
        // The keyboard is hidden 200 ms after the panel and spacer have already been removed.
        blankView.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.hideKeyboard(activity, inputEdit);
            }
        }, 200);
        emojiButton.setImageResource(R.drawable.chat_tmoji_btn);
        // Returning to resize mode means a later keyboard shrinks the window instead of covering
        // the list.
        setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
        listParams.height = getContentHeight() - topBar.getHeight();
        // Both flags are cleared, which matches the case in updateChatListHeight where neither the
        // keyboard nor the panel is open: the list gets the full height.
        faceVisible = false;
        keyboardShowing = false;
        chatList.setLayoutParams(listParams);
    }


    /**
     * The panel height is subtracted whether the keyboard or the panel is open, because showFace
     * and setKeyboardHeight size the panel to keyboardHeight. For example, a content height of
     * 1695, a top bar of 150 and a panel of 800 give 745 while either is open, and 1545 otherwise.
     */
    private void updateChatListHeight() {
        RelativeLayout.LayoutParams faceParams = (RelativeLayout.LayoutParams) faceView.getLayoutParams();
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
        listParams.height = getContentHeight() - topBar.getHeight();
        if (keyboardShowing || faceVisible) {
            listParams.height -= faceParams.height;
        }
        Log.v("updateChatListHeight = ", listParams.height + "");
        chatList.setLayoutParams(listParams);
    }


    public void showFace() {
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
        RelativeLayout.LayoutParams faceParams = (RelativeLayout.LayoutParams) faceView.getLayoutParams();
        LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) blankView.getLayoutParams();
        // Only a height above 200 dp that also differs from the panel's current height is adopted.
        // Any other value leaves the panel and spacer at their existing size.
        if (keyboardHeight > CommonUtils.dpToPx(200f) && keyboardHeight != faceParams.height) {
            faceParams.height = keyboardHeight;
            blankParams.height = keyboardHeight;
        }
        // The height is written into the params object the list already holds, without a
        // setLayoutParams call.
        listParams.height = getContentHeight() - topBar.getHeight() - faceParams.height;
        Log.v("FaceShowing, List Height = ", listParams.height + "");
        skipNextHide = true;
        keyboardShowing = false;
        blankView.setLayoutParams(blankParams);
        faceVisible = true;
        faceView.setLayoutParams(faceParams);
        // This runs 150 ms later. The panel and spacer appear, the icon changes to the keyboard
        // image, and the window is set to stop resizing for input. Only after that is the keyboard
        // hidden, so hiding it does not resize the window.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                faceView.setVisibility(View.VISIBLE);
                emojiButton.setImageResource(R.drawable.chat_keyboard_btn);
                blankView.setVisibility(View.VISIBLE);
                setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); //设置内容界面不移动
                inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            }
        };
        blankView.postDelayed(r, 150);
        Log.v("blankParams.height", blankParams.height + "");
        Log.v("faceParams.height", faceParams.height + "");
        Log.v("faceParams.topMargin", faceParams.topMargin + "");
    }

    public void showKeyboard(View ed) {
        // showSoftInput returns false when the request is not handled. In that case the forced
        // toggle is used to bring the keyboard up.
        if (!inputMethodManager.showSoftInput(ed, InputMethodManager.SHOW_FORCED)) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void setSoftInputMode(Activity activity, int mode) {
        // Does nothing for a finishing activity, and skips setAttributes when the requested mode
        // is already in place.
        if (activity.isFinishing()) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (lp.softInputMode != mode) {
            lp.softInputMode = mode;
            activity.getWindow().setAttributes(lp);
        }
    }


    /**
     * Records a measured keyboard height, sizes the panel and spacer to it, and shrinks the list
     * by that amount as if the keyboard were open, while hiding the panel. The value is not saved
     * to settings here.
     */
    public void setKeyboardHeight(int height) {
        RelativeLayout.LayoutParams faceParams = (RelativeLayout.LayoutParams) faceView.getLayoutParams();
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
        LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) blankView.getLayoutParams();
        keyboardHeight = height;
        blankParams.height = keyboardHeight;
        blankView.setLayoutParams(blankParams);
        faceParams.height = keyboardHeight;

        heightKnown = true;
        Log.v("KeyBoardHeight", keyboardHeight + "");
        listParams.height = getContentHeight() - topBar.getHeight() - faceParams.height;
        faceView.setLayoutParams(faceParams);
        chatList.setLayoutParams(listParams);
        faceVisible = false;
        skipNextHide = false;
        faceView.setVisibility(View.INVISIBLE);
        blankView.setVisibility(View.GONE);
    }


    public void toggleFace() {
        // When the panel is open but no keyboard height is known yet, the call does nothing.
        if (!faceVisible) {
            showFace();
        } else if (heightKnown) {
            switchInput(false);
        }
    }

    public void switchInput(boolean isHideToShowFace) {
        // A true argument is a hide request. It is skipped once after showFace, and otherwise
        // hideFace closes both the panel and the keyboard.
        if (isHideToShowFace) {
            Log.v("isHideToShowFace", skipNextHide + "");
            if (skipNextHide) {
                skipNextHide = false;
            } else {
                hideFace();
            }
        } else {
            // In chat input mode the keyboard is not requested and the spacer is shown. With both
            // flags false, the list then gets the full content height.
            if (!chatInputMode) {
                inputEdit.requestFocus();
                Log.v("editVisibility", inputEdit.getVisibility() + "");
                showKeyboard(inputEdit);
                keyboardShowing = true;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        blankView.setVisibility(View.GONE);
                    }
                };
                // The spacer keeps the panel-sized gap for 200 ms while the keyboard comes up. It
                // is then removed as the window returns to resize mode.
                blankView.postDelayed(r, 200);
            } else {
                keyboardShowing = false;
                blankView.setVisibility(View.VISIBLE);
            }
            faceVisible = false;
            skipNextHide = false;
            faceView.setVisibility(View.INVISIBLE);
            updateChatListHeight();
        }
    }

    public int getContentHeight() {
        // The height is the screen height minus 0 dp, minus the status bar, minus a fixed 50 dp.
        // For example, a 1920 px screen with a 75 px status bar at 3x density gives 1920 - 75 -
        // 150 = 1695. Callers subtract the top bar separately.
        return CommonUtils.getScreenHeightMinusDp(context, 0) - CommonUtils.getStatusBarHeight(activity) - CommonUtils.dpToPx(50f);
    }
}
