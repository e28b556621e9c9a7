package com.tornero.ai;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.smart.base.UserSession;
import com.smart.content.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every layout the app names inflates, custom views included, as a signed-in user's screens do; the view that takes a
 * row's or a button's click holds that row's or button's texts and images, so a tap on them reaches it; on the start's
 * default screen every view with an id lies in the window or in a view that scrolls.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = signedInScreen();
        List<String> failed = new ArrayList<>();
        for (Field layout : R.layout.class.getFields()) {
            try {
                LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                failed.add(layout.getName() + ": " + e);
            }
        }
        assertEquals(Collections.emptyList(), failed);
    }

    /** A screen of a signed-in user's, as the custom views that read the user expect. */
    private static Activity signedInScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfile user = new UserProfile();
        user.setId("u1");
        UserSession.setCurrentUser(user, false);
        return activity;
    }

    /** Layout, the view its code gives the click, then the views a user taps on it. */
    private static final String[][] CLICK_TARGETS = {
        {"listarray_ai_match", "item_root", "content", "fav_star"},
        {"listarray_ai_feed_item", "content_root", "content", "time_text", "feed_count"},
        {"listarray_ai_feed_item", "fav_root", "fav_icon"},
        {"listarray_ai_task_item", "task_root", "task_content", "task_time"},
        {"listarray_ai_feed_new_item", "feed_root", "feed_content", "feed_count"},
        {"children_handle_item", "handle_root", "handle_name", "handle_count"},
        {"listarray_customer_service", "service_item_root", "service_type", "service_image"},
        {"group_member_listarry_ext", "info_root", "contact_name", "contact_avatar"},
        {"listarray_organization_tree", "tree_content_root", "tree_item_name"},
        {"listarray_crm_customer_tag", "tag_root", "tag_name"},
        {"listarray_crm_customer_item", "customer_root", "name", "info", "state"},
        {"listarray_shenpi_config_item", "config_root", "config_name", "config_catagory"},
        {"listarray_flow_list_approval", "flipper_root", "flow_list_approval_title", "flow_list_approval_status"},
        {"listarray_flow_list_promotion", "flipper_root", "flow_list_promotion_title", "flow_list_promotion_status"},
        {"activity_mail_setup_advanced", "groups_titlebar_right_btn", "groups_titlebar_right_text"},
        {"activity_mail_compose", "groups_titlebar_right_btn", "groups_titlebar_right_text"},
    };

    @Test
    public void aClickTargetHoldsTheViewsTappedOnIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> apart = new ArrayList<>();
        for (String[] target : CLICK_TARGETS) {
            View layout = LayoutInflater.from(activity).inflate(R.layout.class.getField(target[0]).getInt(null), null);
            View click = layout.findViewById(R.id.class.getField(target[1]).getInt(null));
            for (int i = 2; i < target.length; i++) {
                View view = layout.findViewById(R.id.class.getField(target[i]).getInt(null));
                while (view != null && view != click) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view == null) {
                    apart.add(target[0] + ": " + target[i] + " outside " + target[1]);
                }
            }
        }
        assertEquals(Collections.emptyList(), apart);
    }

    /**
     * Layout, then views its code gives a click, or animates the picture of, and sets no text or image on (the demo bar,
     * the widget's rows, a message's votes, a voice row's playing icon, ...).
     */
    private static final String[][] SHOWN_TARGETS = {
        {"dialog_presentation_button", "presentation_build_button", "presentation_exit_button"},
        {"activity_widget_config", "my_task_btn", "all_task_btn", "cancel_btn"},
        {"chat_list_dialog", "start_new_chat", "ssl_new_chat", "cancle"},
        {"activity_flow_flowlist", "flow_list_bottom"},
        {"activity_excel_filter", "add_btn", "confire_btn"},
        {"activity_job_detai", "groups_titlebar_right_btn2"},
        {"head_loadmore", "head_loadmore_root"},
        {"dialog_set_job_end", "set_job_time_btn1", "set_job_time_btn2"},
        {"dialog_task_delay", "set_job_time_btn1"},
        {"dialog_chat_operate", "chat_like_btn", "chat_middle_btn", "chat_dislike_btn"},
        {"temp_chat_person_add_item", "icon"},
        {"chat_other_voice_listarray", "chat_voice_playing_icon"},
        {"listarray_private_chat_other_voice", "chat_voice_playing_icon"},
        {"task_detail_chat_other_voice_listarray", "chat_voice_playing_icon"},
        {"dialog_repeat_select", "repeat_everyday", "repeat_workday", "repeat_week", "repeat_month", "repeat_year", "repeat_none"},
    };

    @Test
    public void aControlToTapShowsAWordOrAnImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> blank = new ArrayList<>();
        for (String[] target : SHOWN_TARGETS) {
            View layout = LayoutInflater.from(activity).inflate(R.layout.class.getField(target[0]).getInt(null), null);
            layout.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            for (int i = 1; i < target.length; i++) {
                View view = layout.findViewById(R.id.class.getField(target[i]).getInt(null));
                if (!showsSomething(view) || view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
                    blank.add(target[0] + ": " + target[i]);
                }
            }
        }
        assertEquals(Collections.emptyList(), blank);
    }

    /**
     * Each screen, dialog and popup laid out on the start's default 320x470 screen: a view with an id that shows lies
     * in the window, or in a view that scrolls (a list, a scroll view, a pager, a web page). A view pushed below the
     * window is squeezed to no height by its column, or laid out past the window's bottom. Rows, list headers and the
     * request pages are left out: the app shows them in a list or in their screen's scroll view.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void everyScreensViewLiesInTheDefaultWindowOrScrolls() throws Exception {
        Activity activity = signedInScreen();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        List<String> outside = new ArrayList<>();
        for (Field layout : R.layout.class.getFields()) {
            String name = layout.getName();
            if (name.contains("listarray") || name.startsWith("head_") || name.startsWith("page_create_application_")
                    || name.startsWith("page_detail_application_")) {
                continue;
            }
            FrameLayout window = new FrameLayout(activity);
            LayoutInflater.from(activity).inflate(layout.getInt(null), window, true);
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
            List<View> below = new ArrayList<>();
            collectBelow(window, 0, height, below);
            for (View view : below) {
                if (view.getHeight() == 0) {
                    // squeezed, or empty until the code fills it: only a view that would show something is squeezed
                    view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(view.getWidth(), 1), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    if (view.getMeasuredHeight() == 0) {
                        continue;
                    }
                }
                outside.add(name + ": " + activity.getResources().getResourceEntryName(view.getId()));
            }
        }
        assertEquals(Collections.emptyList(), outside);
    }

    /** Adds the shown views with an id, outside anything that scrolls, that start at the window's bottom or have no height. */
    private static void collectBelow(View view, int top, int height, List<View> below) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ScrollView || view instanceof AbsListView
                || view instanceof WebView || view instanceof android.support.v4.view.ViewPager) {
            return;
        }
        if (view.getId() != View.NO_ID && (top >= height || view.getHeight() == 0)) {
            below.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            collectBelow(child, top + child.getTop(), height, below);
        }
    }

    private static boolean showsSomething(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSomething(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
