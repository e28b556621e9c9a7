/*
 * Overlays a guide view across the whole window's decor view, pushed down by the status bar
 * height, when the listener allows the current guide type. Tapping the top button removes the
 * overlay and calls onGuideFinished; tapping anywhere else on the overlay removes it and calls
 * onGuideReady. Call setListener before show: without a listener, canShowGuide is never asked and
 * nothing is shown. Removing the overlay detaches the view and drops the reference to it.
 */
package com.smart.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tornero.ai.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UserGuideBase {
    private UserGuideListener listener = null;
    private ArrayList<Integer> guideTypes = null;
    private USER_GUIDE_TYPE guideType = USER_GUIDE_TYPE.USER_GUIDE_NONE;
    private int guideIndex = 0;
    private ViewGroup decorContainer = null;
    private View guideView = null;
    private int statusBarHeight = 0;
    private Activity activity = null;

    public interface UserGuideListener {
        boolean canShowGuide(USER_GUIDE_TYPE type);
        void onGuideReady(UserGuideBase client, USER_GUIDE_TYPE type);
        void onGuideFinished();
    }

    public enum USER_GUIDE_TYPE {
        USER_GUIDE_NONE,
        USER_GUIDE_HOME
    }

    public UserGuideBase(ArrayList<Integer> guideTypes, USER_GUIDE_TYPE type, View guideView, Activity activity) {
        this.activity = activity;
        this.guideType = type;
        this.guideTypes = guideTypes;
        this.guideView = guideView;
        // When the activity is embedded in a parent, the parent's decor view is used so the
        // overlay covers the host window.
        if (this.activity.getParent() != null) {
            decorContainer = (ViewGroup) this.activity.getParent().getWindow().getDecorView();
        } else {
            decorContainer = (ViewGroup) activity.getWindow().getDecorView();
        }
        statusBarHeight = getStatusBarHeight();
    }

    public void setListener(UserGuideListener listener) {
        this.listener = listener;
    }

    /**
     * The system status bar dimension id is read by reflection; if any step fails, the height is 0
     * and the overlay gets no top padding.
     */
    private int getStatusBarHeight() {
        int statusBarHeight1 = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight1 = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight1;
    }

    /**
     * This only replaces the stored values; an overlay that is already showing is not changed.
     */
    public void updateGuide(ArrayList<Integer> guideTypes, USER_GUIDE_TYPE type) {
        this.guideTypes = guideTypes;
        this.guideType = type;
    }

    public void show() {
        boolean canShow = false;
        if (listener != null) {
            canShow = listener.canShowGuide(guideType);
        }
        // The view is attached only when a listener exists and returns true for the current type.
        if (canShow) {
            guideIndex = 0;
            attachGuideView();
        }
    }

    private void attachGuideView() {
        // The decor view also spans the status bar area, so the top padding keeps the guide
        // content below it.
        guideView.setPadding(0, statusBarHeight, 0, 0);
        LinearLayout topBtn = (LinearLayout)guideView.findViewById(R.id.top_btn);
        // The top button is optional; layouts without R.id.top_btn can only be closed by tapping
        // the overlay itself.
        if(topBtn != null) {
            topBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeGuideView();
                    if (listener != null) {
                        listener.onGuideFinished();
                    }
                }
            });
        }

        // A tap on the clickable top button is handled by that button, so only one of these two
        // listeners runs for each tap.
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeGuideView();
                if (listener != null) {
                    // Both arguments are passed as null, not this instance and its guide type.
                    listener.onGuideReady(null, null);
                }
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The decor view is the root of the window, so the full-size overlay sits on top of all
        // the activity's content.
        decorContainer.addView(guideView, params);
    }

    public void removeGuideView() {
        // Once the reference is cleared, later calls to show or removeGuideView have no view to
        // work with.
        decorContainer.removeView(guideView);
        guideView = null;
    }
}
