/*
 * Pages through three appraisal views of another group member, who is looked up by the ID passed
 * in the intent; if that member is not found, a toast is shown and the activity finishes. Fragment
 * classes are kept in a list. AppraisePagerAdapter instantiates them by reflection, binds each one
 * to this activity, the user and its position, and caches it by position. The same adapter listens
 * for page changes: it records currentPage, updates the dot indicators and the "n/3" progress
 * text, and either refreshes the cached fragment or records the selected index.
 */
package com.smart.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.BaseFragmentPagerAdapter;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.activity.fragment.AppraiseChartFragment;
import com.smart.activity.fragment.BaseAppraiseFragment;
import com.smart.activity.fragment.GroupUserScoreFragment;
import com.smart.activity.fragment.UserCompanyTotalFragment;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.content.GroupInfoContent;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class UserCompanyAppraiseActivity extends GroupsBaseActivity {
    /**
     * PAGE_COUNT must equal the length of pointIds and of pointViews, because updatePoints and
     * initViews index both arrays up to it.
     */
    private static final int PAGE_COUNT = 3;
    private static final int[] pointIds = new int[] { R.id.user_guide_point_1,
            R.id.user_guide_point_2, R.id.user_guide_point_3, };
    private AppraisePagerAdapter pagerAdapter = null;
    private ViewPager viewPager;
    /**
     * This holds Class objects typed as Object; createFragment casts each entry back to Class<?>
     * before instantiating it.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    /**
     * The page index is shared by the posted startup runnable, onPageSelected and the fragment
     * cache lookup.
     */
    private int currentPage = 0;
    private LinearLayout pointRoot;
    private ImageView[] pointViews = new ImageView[PAGE_COUNT];

    private CircleAvatar userAvatar = null;
    private TextView userNameView = null;
    private TextView progressText;
    private TextView finishButton;
    private String anotherUserId;
    private GroupInfoContent.GroupUser appraiseUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user_appraise);
        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        appraiseUser = ChatDataManager.getInstance().getGroupUser(anotherUserId);
        // When the member is not found, initViews is skipped, so the view fields stay null until
        // the activity finishes.
        if (appraiseUser == null) {
            CommonUtils.showToast("该成员不存在", 10);
            finish();
        } else {
            resetSelectedIndex();
            initViews();
            UmengEvents.recordEvent(this, "TASK_APPRAISE");
        }
    }

    /**
     * Returns the pager, which is null until initViews has run.
     */
    public ViewPager restoreConnection() {
        return viewPager;
    }

    public int getFragmentCount() {
        return fragmentClasses.size();
    }

    private void initViews() {
        // 设置用户信息
        userAvatar = (CircleAvatar) findViewById(R.id.user_avatar);
        ImageLoader.getInstance().displayImage(appraiseUser.getAvatar(),
                userAvatar, DefaultBitmaps.getTransparent(), resourceHolder);
        userNameView = (TextView) findViewById(R.id.user_name);
        userNameView.setText(appraiseUser.getNickname() + "的贡献");
        progressText = (TextView) findViewById(R.id.point_progress);
        finishButton = (TextView) findViewById(R.id.appraise_finish_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.appraise_page);
        pointRoot = (LinearLayout) findViewById(R.id.point_root);
        // The dots stay hidden unless there is more than one page.
        pointRoot.setVisibility(View.INVISIBLE);
        for (int i = 0; i < PAGE_COUNT; ++i) {
            pointViews[i] = (ImageView) findViewById(pointIds[i]);
        }
        fragmentClasses.add(UserCompanyTotalFragment.class);
        fragmentClasses.add(AppraiseChartFragment.class);
        fragmentClasses.add(GroupUserScoreFragment.class);

        // With all three classes registered every dot is visible; with only two, the third dot
        // would be set to GONE.
        if (fragmentClasses.size() > 1) {
            pointRoot.setVisibility(View.VISIBLE);
            for (int i = 0; i < PAGE_COUNT; ++i) {
                if (i < fragmentClasses.size()) {
                    pointViews[i].setVisibility(View.VISIBLE);
                } else {
                    pointViews[i].setVisibility(View.GONE);
                }
            }
        }

        pagerAdapter = new AppraisePagerAdapter(getSupportFragmentManager(),
                System.currentTimeMillis());
        // The adapter is registered both as the page-change listener and as the pager's adapter,
        // so selection and fragment creation share its cache.
        viewPager.setOnPageChangeListener(pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        // The code is posted so it runs after the pager has its adapter attached. The pager does
        // not report its initial page through onPageSelected, so page 0 is selected by a direct
        // call.
        viewPager.post(new Runnable() {

            // 停在第一页时手动触发选中回调，否则跳转到记录的页面
            @Override
            public void run() {
                if (currentPage != 0) {
                    viewPager.setCurrentItem(currentPage, false);
                } else {
                    pagerAdapter.onPageSelected(0);
                }
            }
        });
    }

    @Override
    public void onUserChanged(boolean primary) {
    }

    public void updatePoints(int index) {
        for (int i = 0; i < PAGE_COUNT; ++i) {
            if (i == index) {
                pointViews[i].setImageResource(R.drawable.appraise_light_point);
            } else {
                pointViews[i]
                        .setImageResource(R.drawable.appraise_normal_point);
            }
        }
        // Java evaluates index + 1 numerically before concatenating, so index 1 highlights the
        // second dot and gives "2/3".
        progressText.setText(index + 1 + "/" + PAGE_COUNT);
    }

    public class AppraisePagerAdapter extends BaseFragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {
        // 按页码缓存已创建的fragment
        private HashMap<Integer, BaseAppraiseFragment> fragmentCache = new HashMap<Integer, BaseAppraiseFragment>();

        public AppraisePagerAdapter(FragmentManager fm, long baseId) {
            super(fm, baseId);
            fragmentCache.clear();
        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // currentPage must be set first, because updatePoints and getCurrentFragment both read
            // it.
            currentPage = position;
            // 重置选择状态
            resetSelectedIndex();
            updatePoints(currentPage);
            BaseAppraiseFragment fragment = getCurrentFragment();
            // When the page's fragment has not been created yet, the index is recorded through
            // setSelectedIndex instead of refreshing data.
            if (fragment != null) {
                fragment.refreshData(false);
            } else {
                setSelectedIndex(currentPage);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Reflection requires a public no-argument constructor. If any of the caught reflection
         * failures occurs, the stack trace is printed, nothing is cached and null is returned.
         */
        @Override
        public Fragment createFragment(int position) {
            // 创建新的fragment
            BaseAppraiseFragment fragment = null;
            try {
                fragment = (BaseAppraiseFragment) ((Class<?>) fragmentClasses.get(position))
                        .getConstructor().newInstance();
                fragment.bindData(UserCompanyAppraiseActivity.this, appraiseUser, position);
                // 加入缓存
                fragmentCache.put(position, fragment);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            return fragment;
        }

        /**
         * Returns null for a page whose fragment the adapter has not created yet.
         */
        public BaseAppraiseFragment getCurrentFragment() {
            return fragmentCache.get(currentPage);
        }

        public Object getCurrentItem() {
            // Returns the registered class object for the current page, not a fragment instance.
            return fragmentClasses.get(currentPage);
        }
    }
}
