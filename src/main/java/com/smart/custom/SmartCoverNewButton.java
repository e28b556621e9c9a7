/*
 * Renders an expandable plus button that, when opened, shows a dimming mask and a ViewPager of
 * shortcut icons in pages of nine, built from AppSettings' shortcut list. setOpen drives the flow:
 * it notifies the listener, sets static flags on the activity classes, rebuilds icons and pages on
 * open, and 100 ms later calls setAnimate. setAnimate either runs staggered child animations with
 * alpha fades or only switches visibility, then records the state in newButton's tag.
 * setLayoutInflater must supply the activity before any open or buildIconView call, since pages,
 * fragments and icon views use it.
 */
package com.smart.custom;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.SmartCoverActivity;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent;

import java.util.ArrayList;

public class SmartCoverNewButton extends RelativeLayout {

    /**
     * Column count of the icon grid; setAnimate uses the same value 3 inline to stagger exit
     * animations by column.
     */
    public static final int COLUMNS = 3;
    /**
     * Icons per pager page; loadIcons also derives its cap of six shortcuts from it as PAGE_SIZE -
     * COLUMNS.
     */
    public final static int PAGE_SIZE = 9;

    /**
     * Names matched against item names in buildIconView to pick built-in drawables for items with
     * an empty app URL; MORE_APPS_LABEL also names the synthetic item loadIcons appends.
     */
    public static final String CHECK_IN_LABEL = "签到", NEW_WORK_RECORD_LABEL = "新工作记录", NEW_SALES_OPPORTUNITY_LABEL = "新销售机会", NEW_TASK_LABEL = "新任务", SEND_MESSAGE_LABEL = "发消息", NEW_CUSTOMER_LABEL = "新客户", NEW_MAIL_LABEL = "新邮件", NEW_ANNOUNCEMENT_LABEL = "新公告", NEW_APPLICATION_LABEL = "新申请", CLOCK_IN_LABEL = "打考勤", MORE_APPS_LABEL = "更多应用";
    /**
     * buttonRoot is static, so every new instance replaces it. setViewPagerHeight then acts on the
     * view of the most recently constructed instance.
     */
    static private RelativeLayout buttonRoot;
    private int screenMetric;
    /**
     * One SmartCoverFragment.class entry per page, rebuilt by populatePages on every open.
     */
    private ArrayList<Object> pageClasses = new ArrayList<Object>();
    private ViewPager pager;
    private TabFragmentAdapter pagerAdapter;
    private IndicatePointView indicatorView;
    private LayoutInflater inflater;
    /**
     * newButton's tag holds the open state as a Boolean, read by toggle, isExpanded and the
     * delayed close runnable.
     */
    private RelativeLayout newButton, bottomMask, newMaskRoot;
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> iconList = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
    private GroupsBaseActivity activity;
    private ButtonListener listener;
    private ImageView addImage, plusIcon;
    /**
     * Image restored on the plus button when the non-animated close path runs.
     */
    int addImgRes = R.drawable.btn_plus_red;
    private Context context;

    public SmartCoverNewButton(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SmartCoverNewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SmartCoverNewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getIconList() {
        return iconList;
    }

    /**
     * Must run before setOpen(true) or buildIconView, because populatePages, the adapter's
     * fragment manager and the icon loader all use activity and inflater.
     */
    public void setLayoutInflater(GroupsBaseActivity activity) {
        this.activity = activity;
        inflater = this.activity.getLayoutInflater();
        screenMetric = CommonUtils.getScreenHeightMinusDp(activity, 0);
    }

    /**
     * Caps the shortcut list: under six entries all are kept; otherwise the first six plus a
     * MORE_APPS item are kept. Example: 10 shortcuts give 7 icons, exactly 6 also give 7, and 5
     * give 5, so the list never exceeds one page.
     */
    private void loadIcons() {
        iconList.clear();

        ArrayList<ApplicationConfigContent.ApplicationConfigItem> list = AppSettings.getShortcutApps();
        if (list.size() < PAGE_SIZE - 3) {
            iconList.addAll(list);
        } else {
            for (int i = 0; i < PAGE_SIZE - COLUMNS; i++) {
                iconList.add(list.get(i));
            }

            iconList.add(new ApplicationConfigContent.ApplicationConfigItem(MORE_APPS_LABEL));
        }
    }

    /**
     * Adds one page entry at each index that is a multiple of PAGE_SIZE, so the page count is
     * ceil(n / 9): 7 icons give one page and an empty list gives no pages. A fresh adapter is
     * built each time.
     */
    public void populatePages() {
        pageClasses.clear();

        for (int i = 0; i < iconList.size(); i++) {
            if (i % PAGE_SIZE == 0) {
                pageClasses.add(SmartCoverFragment.class);
            }
        }
        initPagerAdapter();
        pagerAdapter.setItems(pageClasses);
        pager.setAdapter(pagerAdapter);

        indicatorView.setVisibility(View.GONE);
    }

    /**
     * bindFragment hands each page the slice [page * 9, min(page * 9 + 9, size)) of iconList; for
     * 7 icons, page 0 gets subList(0, 7). It also gives the fragment this button so its icons can
     * call back into it.
     */
    public void initPagerAdapter() {
        pagerAdapter = new TabFragmentAdapter(activity.getSupportFragmentManager(), pager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public BaseFragment createFragment(int page) {
                return null;
            }

            @Override
            public void bindFragment(BaseFragment f, int page) {
                f.bindData(
                        SmartCoverNewButton.this.activity,
                        iconList.subList(page * PAGE_SIZE, page * PAGE_SIZE + PAGE_SIZE > iconList.size() ? iconList.size() : page * PAGE_SIZE + PAGE_SIZE),
                        page,
                        pagerAdapter);
                ((SmartCoverFragment) f).setCoverButton(SmartCoverNewButton.this);
            }
        });
    }

    public void toggle() {
        if (newButton != null) {
            setOpen(!(Boolean) newButton.getTag());
        }
    }

    public void close() {
        setOpen(false);
    }

    public interface ButtonListener {
        void onOpen();

        void onIconClick(ApplicationConfigContent.ApplicationConfigItem item);

        void onClose();
    }

    RelativeLayout itemView;

    /**
     * Inflates one grid cell; the icon source depends on the item's type string. Type "3" and "6"
     * look up a table or iflow app by app id and load its add-new icon URL, clearing the image
     * when the lookup returns null. Type "1" loads the item's own icon URL. Any other type with an
     * empty app URL is matched by name to a built-in drawable. Each call overwrites the itemView
     * field.
     */
    public RelativeLayout buildIconView(final ApplicationConfigContent.ApplicationConfigItem item) {
        itemView = (RelativeLayout) inflater.inflate(R.layout.listarray_smart_cover_new_button, null, false);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.smart_cover_new_img);
        TextView textView = (TextView) itemView.findViewById(R.id.smart_cover_new_text);
        textView.setText(item.getName());
        itemView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing first means the panel begins collapsing before the listener reacts to
                // the chosen item.
                setOpen(false);
                if (listener != null) {
                    listener.onIconClick(item);
                }
            }
        });

        // getType() and, in the last branch, getApp_url() must not be null, or equals throws.
        if (item.getType().equals("3")) {
            ApplicationConfigContent.ApplicationConfigItem tableAddNewItem = AppSettings.getTableAppById(item.getApp_id());
            if (tableAddNewItem != null) {
                ImageLoader.getInstance().displayImage(tableAddNewItem.getAddNewIconUrl(),
                        iconView,
                        DefaultBitmaps.getAvatarNull(),
                        activity.resourceHolder);

            } else {
                iconView.setImageResource(0);
            }
        } else if (item.getType().equals("6")) {
            ApplicationConfigContent.ApplicationConfigItem iFlowAddNewItem = AppSettings.getIflowAppById(item.getApp_id());
            if (iFlowAddNewItem != null) {
                ImageLoader.getInstance().displayImage(iFlowAddNewItem.getAddNewIconUrl(),
                        iconView,
                        DefaultBitmaps.getAvatarNull(),
                        activity.resourceHolder);
            } else {
                iconView.setImageResource(0);
            }
        } else if (item.getType().equals("1")) {
            ImageLoader.getInstance().displayImage(item.getIcon_url(),
                    iconView,
                    DefaultBitmaps.getAvatarNull(),
                    activity.resourceHolder);
        } else if (item.getApp_url().equals("")) {
            if (item.getName().equals(CHECK_IN_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_register);
            } else if (item.getName().equals(NEW_WORK_RECORD_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_notes);
            } else if (item.getName().equals(NEW_TASK_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_assignment);
            } else if (item.getName().equals(SEND_MESSAGE_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_messages);
            } else if (item.getName().equals(NEW_CUSTOMER_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_custom);
            } else if (item.getName().equals(NEW_SALES_OPPORTUNITY_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_create_sale);
            } else if (item.getName().equals(MORE_APPS_LABEL)) {
                // The MORE_APPS cell shows no picture and gets its label in blue text instead.
                iconView.setImageResource(R.drawable.transparent);
                textView.setTextColor(0xff4385f5);
            } else if (item.getName().equals(NEW_ANNOUNCEMENT_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_create_announcement);
            } else if (item.getName().equals(NEW_APPLICATION_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_create_application);
            } else if (item.getName().equals(CLOCK_IN_LABEL)) {
                iconView.setImageResource(R.drawable.smart_cover_create_checkin);
            }
        }

        // The cast relies on the inflated cell being a RelativeLayout; every icon ends up a 60 dp
        // square whatever its source.
        RelativeLayout.LayoutParams ivParams = (LayoutParams) iconView.getLayoutParams();
        ivParams.width = CommonUtils.dpToPx(60);
        ivParams.height = CommonUtils.dpToPx(60);
        iconView.setLayoutParams(ivParams);

        return itemView;
    }

    /**
     * Inflates the layout into this view and wires three click targets: the plus button toggles,
     * and both masks close. The panel starts collapsed, with mask, pager and bottom mask invisible
     * and the tag false.
     */
    private void initViews() {
        inflate(context, R.layout.smart_cover_new_button, this);

        loadIcons();

        indicatorView = (IndicatePointView) this.findViewById(R.id.indicate_point_view);
        newButton = (RelativeLayout) this.findViewById(R.id.smart_cover_new_btn);
        addImage = (ImageView) this.findViewById(R.id.smart_cover_new_btn_img);
        pager = (ViewPager) this.findViewById(R.id.smart_cover_new_btn_pager);
        bottomMask = (RelativeLayout) this.findViewById(R.id.smart_cover_bottom_mask);
        newMaskRoot = (RelativeLayout) this.findViewById(R.id.smart_cover_new_mask_root);
        buttonRoot = (RelativeLayout) this.findViewById(R.id.smart_cover_btn_root);
        plusIcon = (ImageView) this.findViewById(R.id.smart_cover_plus_icon);

        // The tag must be a non-null Boolean before any toggle, isExpanded or setAnimate call,
        // since each unboxes it.
        newButton.setTag(new Boolean(false));
        newButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Boolean isOpen = (Boolean) newButton.getTag();
                setOpen(!isOpen);
            }
        });
        bottomMask.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setOpen(false);
            }
        });
        newMaskRoot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setOpen(false);
            }
        });

        addImage.setImageResource(R.drawable.btn_plus_red);
        AppConstants.ThemeStyle ts = AppConstants.getThemeStyle(UserSession.getThemeName());
        // The theme's plus image replaces the default straight away. addImgRes takes the theme's
        // image and is reapplied only by the non-animated close path.
        addImgRes = ts.plusButtonRes;
        addImage.setImageResource(addImgRes);

        newMaskRoot.setVisibility(INVISIBLE);
        pager.setVisibility(INVISIBLE);
        bottomMask.setVisibility(INVISIBLE);
    }

    public void setAddImgRes(int resId) {
        addImgRes = resId;
        addImage.setImageResource(addImgRes);
    }


    /**
     * Reflects the tag, which changes only when setAnimate runs, 100 ms after setOpen.
     */
    public boolean isExpanded() {
        return (Boolean) newButton.getTag();
    }

    /**
     * Throws if no instance has been constructed yet, since buttonRoot is assigned only in
     * initViews.
     */
    public static void setViewPagerHeight(int height) {
        LayoutParams params = (LayoutParams) buttonRoot.getLayoutParams();
        params.height = height;
        buttonRoot.setLayoutParams(params);
    }

    /**
     * Takes the animated path only on API 11 or later and once the adapter has a current fragment;
     * otherwise it only changes visibility. Both paths end by writing open into newButton's tag.
     */
    private void setAnimate(boolean open) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && pagerAdapter != null && pagerAdapter.getCurrentFragment() != null) {
            if (open) {
                newButton.setVisibility(View.INVISIBLE);

                RelativeLayout rootLayout = ((SmartCoverFragment) pagerAdapter.getCurrentFragment()).getRootLayout();
                newMaskRoot.setVisibility(View.VISIBLE);
                pager.setVisibility(View.VISIBLE);
                // 使动画生效
                for (int i = 0; i < rootLayout.getChildCount(); i++) {
                    // Restarts whatever animation each child already carries, so the icons replay
                    // their entry motion each time the panel opens.
                    View button = rootLayout.getChildAt(i);
                    Animation animation = button.getAnimation();
                    button.startAnimation(animation);
                }
                ViewHelper.setAlpha(newMaskRoot, 0.0f);
                ViewHelper.setAlpha(buttonRoot, 0.0f);
                // The mask fades to half opacity while the icon area fades fully in, both over 330
                // ms.
                ViewPropertyAnimator.animate(newMaskRoot).alpha(0.5f).setDuration(330);
                ViewPropertyAnimator.animate(buttonRoot).alpha(1.0f).setDuration(330);
            } else {
                newButton.setVisibility(View.VISIBLE);
                RelativeLayout rootLayout = ((SmartCoverFragment) pagerAdapter.getCurrentFragment()).getRootLayout();
                // 按列错开播放退出动画
                for (int i = 0; i < rootLayout.getChildCount(); i++) {
                    View child = rootLayout.getChildAt(i);
                    // Children are laid out row by row, so i % 3 is the column. Child 4 is column
                    // 1 and starts 30 ms late, and column 2 starts 60 ms late.
                    int column = i % 3;
                    RelativeLayout.LayoutParams causeParams = (LayoutParams) child.getLayoutParams();
                    // The slide distance is rootLayout height minus the child's top margin; with
                    // height 600 and topMargin 200 the icon drops 400 px, below the layout's
                    // bottom edge.
                    rootLayout.getChildAt(i).setAnimation(CoverAnimations.createExitAnimation(context, column * 30, causeParams.leftMargin, rootLayout.getHeight() - causeParams.topMargin));
                    rootLayout.getChildAt(i).startAnimation(rootLayout.getChildAt(i).getAnimation());
                }

                final RelativeLayout exitLayout = rootLayout;
                // The 260 ms delay equals the largest start offset, 60, plus the 200 ms exit
                // duration, so hiding waits for the last column to finish.
                newButton.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // If the panel was reopened during the delay, the tag is already true and
                        // the hide is skipped.
                        if ((Boolean) newButton.getTag()) {
                            return;
                        }
                        newMaskRoot.setVisibility(View.INVISIBLE);
                        for (int i = 0; i < exitLayout.getChildCount(); i++) {
                            exitLayout.getChildAt(i).clearAnimation();
                        }
                        pager.setVisibility(View.GONE);
                        SmartCoverNewButton.this.setVisibility(View.GONE);
                    }
                }, 60 + 200);

            }
        } else {
            // Fallback without fades; only the close branch restores addImgRes and hides this view
            // here.
            if (open) {
                newButton.setVisibility(View.INVISIBLE);
                newMaskRoot.setVisibility(View.VISIBLE);
                pager.setVisibility(View.VISIBLE);
            } else {
                newButton.setVisibility(View.VISIBLE);
                newMaskRoot.setVisibility(View.INVISIBLE);
                pager.setVisibility(View.GONE);
                addImage.setImageResource(addImgRes);
                setVisibility(View.GONE);
            }
        }
        // The state is recorded only here, after the delay, so isExpanded still returns the old
        // value while an open or close is pending.
        newButton.setTag(new Boolean(open));
    }

    /**
     * The side effects happen at once: listener, static expanded flag, tab bar, this view's
     * visibility on open and the presentation dialog, and opening also rebuilds the icons and pages. The
     * animation and tag update run 100 ms later on newButton's queue, so two calls within that
     * window both read the old tag.
     */
    public void setOpen(final boolean open) {

        if (open) {
            if (listener != null)
                listener.onOpen();

            SmartCoverActivity.isExpanded = true;
            SmartCoverTabActivity.hideTabRoot();
            this.setVisibility(View.VISIBLE);
            PresentationDialog.hide();
            // Reloading on every open picks up any change in AppSettings' shortcut list.
            loadIcons();
            populatePages();
        } else {
            if (listener != null)
                listener.onClose();

            SmartCoverActivity.isExpanded = false;
            SmartCoverTabActivity.showTabRoot();
            PresentationDialog.show(false);
        }
        // setAnimate needs pagerAdapter.getCurrentFragment(); if it is still null when the delayed
        // call runs, the plain visibility path is taken.
        newButton.postDelayed(new Runnable() {

            @Override
            public void run() {
                setAnimate(open);
            }
        }, 100);
    }

    public ButtonListener getListener() {
        return listener;
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Builds vertical slide animations for the icon cells; fill before but not after means a view
     * returns to its layout position when its animation ends.
     */
    public static class CoverAnimations {
        // 从下方减速移入到原位置
        public static Animation createEnterAnimation(Context context, int offset, int x, int y) {
            // Slides from y pixels below up to the resting place over 460 ms, after the given
            // offset.
            TranslateAnimation trans = new TranslateAnimation(0, 0, y, 0);
            trans.setDuration(460);
            trans.setStartOffset(offset);
            trans.setInterpolator(new Interpolator() {
                float a = 20;

                public float getInterpolation(float input) {
                    if (a == 1.0f) {
                        return (1 - (1.0f - input) * (1.0f - input));
                    } else {
                        // With a fixed at 20 this is 1 - (1 - t)^40, a very sharp slowdown: at t =
                        // 0.1 about 98.5% of the distance is already covered.
                        return (float) (1.0 - Math.pow((1 - input), 2 * a));
                    }
                }
            });
            AnimationSet set = new AnimationSet(false);
            set.setFillAfter(false);
            set.setFillBefore(true);
            set.setFillEnabled(true);
            set.addAnimation(trans);
            set.setStartOffset(0);
            set.start();
            set.startNow();
            return set;
        }

        // 从原位置加速向下移出
        public static Animation createExitAnimation(Context context, int offset, int x, int y) {
            // Slides from the resting place down by y over 200 ms after the offset.
            TranslateAnimation trans = new TranslateAnimation(0, 0, 0, y);
            trans.setStartOffset(offset);
            trans.setDuration(200);
            trans.setInterpolator(new Interpolator() {
                float a = 2;

                public float getInterpolation(float input) {
                    if (a == 1.0f) {
                        return input * input;
                    } else {
                        // With a fixed at 2 this is t squared, so halfway through the time only a
                        // quarter of the distance is covered, and the icon speeds up as it leaves.
                        return (float) Math.pow(input, a);
                    }
                }
            });
            AnimationSet set = new AnimationSet(false);
            set.setFillAfter(false);
            set.setFillBefore(true);
            set.setFillEnabled(true);
            set.addAnimation(trans);
            set.setStartOffset(0);
            return set;
        }
    }
}
