/*
 * Hosts a three-tab search screen made of a title-bar text field, a tab strip and a ViewPager
 * whose pages are search fragments. A keyword entered through the title-bar button or the
 * keyboard's search action is passed to the visible page's search method, then recorded in a
 * search history kept by ChatDataManager. onCreate reads an optional keyword and tab name from the
 * intent, and initViews wires the views before calling initPager to build the adapter. If a
 * keyword arrived, a posted runnable switches to the requested tab and searches once the pager is
 * attached. The tab strip and the pager keep each other in step through their listeners.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.ContactSearchFragment;
import com.smart.activity.fragment.FileSearchFragment;
import com.smart.activity.fragment.SearchResultFragment;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.custom.IndicateTabView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchActivity extends GroupsBaseActivity {

    private ViewPager searchPager;
    private TabFragmentAdapter pagerAdapter;
    private IndicateTabView indicateTab;
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private String keyword = "";
    /**
     * onCreate overwrites this default from the intent, so it can be null; indexOf then yields -1,
     * which selectTab turns into the first tab.
     */
    private String searchKind= TAB_NAME_FIRST;
    private EditText searchEdit;
    private LinearLayout clearButton;

    public static final String ACTION_NOTIFY_SEARCH = "action.notify.ai.search";

    public static final String TAB_NAME_FIRST = "任务";
    public static final String TAB_NAME_SECOND = "同事";
    public static final String TAB_NAME_THIRD = "文件";
    /**
     * Holds the page classes in the same order as tabTitles, so index i of one list matches index
     * i of the other.
     */
    private ArrayList<Object> pageClasses = new ArrayList<Object>();

    /**
     * The activity casts the adapter's current fragment to this type before calling search, so a
     * page class that does not extend it fails with a ClassCastException.
     */
    public static abstract class SearchPageBaseImpl extends BaseFragment {
        public abstract void search(String keyword);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Either extra may be missing; initViews resets a null keyword to an empty string.
        keyword = getIntent().getStringExtra("INTENT_SEARCH_KEY");
        searchKind = getIntent().getStringExtra("INTENT_SEARCH_KIND");
        initViews();
    }

    private void initViews() {
        LinearLayout divider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
        if (divider != null) {
            divider.setVisibility(View.INVISIBLE);
        }

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout sureBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);

        sureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blank or all-space input only shows a toast. Only the visible page receives the
                // search; other pages get the keyword through bindData when they are bound.
                String key = searchEdit.getText().toString().trim();
                if (key.equals("")) {
                    CommonUtils.showToast("请输入搜索关键词",
                            10);
                } else {
                    keyword = key;
                    CommonUtils.hideKeyboard(SearchActivity.this, searchEdit);
                    ((SearchPageBaseImpl) pagerAdapter.getCurrentFragment()).search(keyword);

                    setLabel(keyword);
                }
            }
        });

        clearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);

        // The clear button stays hidden until the text watcher sees non-empty text.
        clearButton.setVisibility(View.INVISIBLE);

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field fires the text watcher, which hides this button again.
                if (!searchEdit.getText().toString().equals("")) {
                    searchEdit.setText("");
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.title_bar_search_edit);

        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Repeats the title-bar button's steps. Returning true consumes the search
                        // action, and any other action returns false so default handling still
                        // runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String key = searchEdit.getText().toString().trim();
                            if (key.equals("")) {
                                CommonUtils.showToast("请输入搜索关键词",
                                        10);
                            } else {
                                keyword = key;
                                CommonUtils.hideKeyboard(SearchActivity.this,
                                        searchEdit);
                                ((SearchPageBaseImpl) pagerAdapter.getCurrentFragment())
                                        .search(keyword);

                                setLabel(keyword);
                            }
                            return true;
                        }
                        return false;
                    }
                });

        searchEdit.requestFocus();

        searchEdit.addTextChangedListener(new TextWatcher() {

            // Keeps the latest text from onTextChanged so afterTextChanged can decide whether the
            // clear button is shown.
            private CharSequence currentText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                currentText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (currentText.toString().equals("")) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        indicateTab = (IndicateTabView) findViewById(R.id.search_indicate_tab);
        tabTitles.add(TAB_NAME_FIRST);
        tabTitles.add(TAB_NAME_SECOND);
        tabTitles.add(TAB_NAME_THIRD);
        indicateTab.addTabs(tabTitles);
        indicateTab
                .setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
                    public void onTabChanged(String intentTag) {
                        // The strip reports a tab title, and its position in tabTitles picks the
                        // pager page.
                        selectTab(tabTitles.indexOf(intentTag));
                    }
                });

        searchPager = (ViewPager) findViewById(R.id.search_page);

        // initPager runs only after indicateTab and searchPager are found, because its callbacks
        // use both.
        initPager();
        // This block needs pagerAdapter, so it comes after initPager. Setting the text also makes
        // the clear button visible through the watcher. The runnable is posted so it runs after
        // the pager is attached, and the null check covers a page that does not exist yet.
        if (keyword != null && !keyword.equals("")) {
            searchEdit.setText(keyword);
            searchPager.post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.hideKeyboard(SearchActivity.this, searchEdit);
                    selectTab(tabTitles.indexOf(searchKind));

                    Log.i("fragment", "tab " + tabTitles.indexOf(searchKind));
                    SearchPageBaseImpl pg = (SearchPageBaseImpl) pagerAdapter
                            .getCurrentFragment();
                    if (pg != null) {
                        pg.search(keyword);
                    }
                }
            });
        } else {
            // Replaces a null keyword with an empty string, so restoreConnection and bindData
            // receive "" instead of null.
            keyword = "";
            CommonUtils.showKeyboardDelayed(this, searchEdit);
        }
    }

    // Stores the keyword in the search history (at most 20 entries, no duplicates)
    private void setLabel(String key) {
        // With a full history of 20 the oldest entry at index 0 is dropped first, then every copy
        // of the key is removed and the key is appended last. For example, [a, b, c] with key b
        // becomes [a, c, b]; a full list that already holds the key ends with 19 entries.
        ArrayList<String> list = ChatDataManager.getInstance().getSearchTextHistory();
        if (list.size() >= 20) {
            list.remove(0);
        }
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (name.equals(key)) {
                it.remove();
            }
        }
        list.add(key);
        // The stored history is cleared and then rewritten with the whole list.
        ChatDataManager.getInstance().clearSearchText();
        ChatDataManager.getInstance().saveSearchText(list);
    }

    public String restoreConnection() {
        // Returns the keyword of the last search, or the one the screen was opened with.
        return keyword;
    }

    public void selectTab(int index) {
        // The requested index is compared with the strip's current selection before clamping, so
        // -1 from an unknown title becomes page 0.
        if (index != indicateTab.getCurSelectTab()) {
            if (index < 0) index = 0;
            searchPager.setCurrentItem(index, true);
        }
    }

    public void initPager() {
        pageClasses.add(SearchResultFragment.class);
        pageClasses.add(ContactSearchFragment.class);
        pageClasses.add(FileSearchFragment.class);

        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), searchPager);
        pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {

            @Override
            public void onPageSelected(int index) {
                // Handles the pager-to-strip direction: when a page is selected, the matching
                // title is highlighted in the strip.
                indicateTab.selectTab(tabTitles.get(index));
            }

            @Override
            public void bindFragment(BaseFragment page, int index) {
                // Each page receives the activity, the keyword current at bind time, its own index
                // and the adapter.
                page.bindData(SearchActivity.this, keyword, index, pagerAdapter);
            }

            @Override
            public BaseFragment createFragment(int index) {
                // Returns null; the adapter receives the page classes through setItems instead.
                return null;
            }
        });

        pagerAdapter.setItems(pageClasses);
        searchPager.setAdapter(pagerAdapter);
        // Starts on the first page; a tab requested by the intent is applied later by the posted
        // runnable in initViews.
        pagerAdapter.selectTab(0);
        Log.i("fragment", "tab 44");
    }

    @Override
    public void onUserChanged(boolean changed) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the pager's current position whenever the screen pauses.
        setSelectedIndex(pagerAdapter.getCurrentPosition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the visible page receives the result; other pages never see it.
        Fragment currFragment = pagerAdapter.getCurrentFragment();
        if (currFragment != null) {
            currFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
