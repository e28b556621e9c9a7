/*
 * Shows a search overlay with an edit box, a ListView and a voice-search footer. The list has two
 * header views: a title row and an absolutely positioned grid of app icons. Its adapter shows
 * either saved search history or three category rows for the current query. The fields
 * `searching`, `currentQuery`, `rowCount`, `filteredApps` and `keyboardDismissed` are shared by
 * the text watcher, the adapter and the height helpers, and each edit re-derives them. Picking a
 * category row or pressing the keyboard's search action stores the query in a history capped at 20
 * entries, starts a search, and then `closeSearch` removes the fragment. Every view field is
 * assigned in `onCreateView`, so the adapter, the grid builder and the layout helpers depend on it
 * having run first; the public setters check for null instead.
 */
package com.smart.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.SmartAppNewActivity;
import com.smart.activity.SmartCoverActivity;
import com.smart.activity.SmartCoverTabActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.DefaultBitmaps;
import com.smart.base.ImageCache;
import com.smart.base.CommonUtils;
import com.smart.content.ApplicationConfigContent;
import com.smart.custom.AppCustomTitleView;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.NotInterceptClickView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The host activity comes in through a non-default constructor, which lint flags on fragments. If
 * the fragment is built through the empty constructor, `hostActivity` stays null and every
 * `instanceof` test on it is false.
 */
@SuppressLint("ValidFragment")
public class DropdownSearchFragment extends Fragment implements KeyboardLayout.OnKeyboardStateListener {
    /**
     * Set in `onCreateView` and used later by `getView` and `populateGrid` to inflate rows and
     * grid cells.
     */
    private LayoutInflater inflater = null;

    /**
     * Registered as the keyboard-state source in `onCreateView`. Its background starts fully
     * transparent, and `setTitleBarAlpha` changes it afterwards.
     */
    public KeyboardLayout keyboardLayout;
    /**
     * Swaps between `emptyAdapter` and `historyAdapter`. Its two header views (title row, app
     * grid) and its footer (voice button) are added once in `onCreateView`.
     */
    private ListView applicationList;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String param1;
    private String param2;
    /**
     * Number of grid columns. `toRowCount` and the `i * 4 + j` indexing in `populateGrid` use the
     * literal 4, so all three must change together.
     */
    private static final int COLUMN_COUNT = 4;

    /**
     * Tested with `instanceof` to choose which static overlay flag to reset, which activity type
     * to open apps with, and where to get the image cache.
     */
    private Activity hostActivity;

    private EditText searchEdit;
    private LinearLayout cancelButton;
    private LinearLayout clearButton;

    /**
     * Both adapters read the fragment's `searching` and `keyboardDismissed` flags, so in search
     * mode each reports three category rows whatever list it wraps.
     */
    SearchHistoryAdapter historyAdapter;
    SearchHistoryAdapter emptyAdapter;

    /**
     * Stored history with the oldest entry first. New queries are appended at the end, and index 0
     * is dropped once 20 entries are reached.
     */
    ArrayList<String> searchHistory;
    /**
     * Newest-first copy of `searchHistory`, built once in `onCreateView`. The history rows of
     * `historyAdapter` are drawn from it.
     */
    ArrayList<String> reversedHistory;

    // UI members
    private RelativeLayout titleSearchLayout;
    RelativeLayout recentAppRoot;       // 最近应用网格布局
    TextView headerText;                // 最近应用/应用标题
    /**
     * Made clickable and given this fragment in `onCreateView`. `resetSearchState` makes it
     * non-clickable again.
     */
    NotInterceptClickView fullView;
    private RelativeLayout voiceLayout; // 语音识别布局
    View recentAppsView;                // 最近应用布局
    View voiceButtonView;               // 语音搜索
    private RelativeLayout headerLayout; // 最近应用和应用标题布局

    /**
     * Loaded from `ChatDataManager` and reversed in place, so the grid shows the last stored entry
     * first.
     */
    ArrayList<ApplicationConfigContent.ApplicationConfigItem> recentApps;
    /**
     * Read once, when the fragment object is constructed. `filterApps` searches this list.
     */
    ArrayList<ApplicationConfigContent.ApplicationConfigItem> allApps = AppSettings.getAllAppItems();
    /**
     * Apps whose name contains the current query. The grid and `showRecentAppsHeader` read it
     * while `searching` is true.
     */
    ArrayList<ApplicationConfigContent.ApplicationConfigItem> filteredApps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

    /**
     * Grid row count shared by `populateGrid`, `showRecentAppsHeader` and `resizeVoiceLayout`. For
     * example, 5 apps give `ceil(5 / 4.0)` = 2 rows.
     */
    int rowCount = 2;

    // 标题栏高度（最近应用/全部应用标题）
    int headerHeight = CommonUtils.dpToPx(40.0F);


    /**
     * Acts only when asked to and when no query is typed. The adapter swap and the height changes
     * are posted to the list's message queue, so they run after the current event finishes.
     */
    private void resetSearchState(boolean resetAdapter) {
        if (resetAdapter && !searching) {
            fullView.setClickable(false);
            applicationList.post(new Runnable() {
                @Override
                public void run() {
                    applicationList.setAdapter(historyAdapter);

                    hideRecentAppsHeader();
                    hideVoiceLayout();
                }
            });
        }
    }

    /**
     * Indexed by adapter position in search mode, where `getCount` returns 3, so only positions 0
     * to 2 are read.
     */
    private String[] categoryNames = {"任务", "文件", "同事"};
    /**
     * Indexed by the same position as `categoryNames`, so only the first three entries are
     * reached.
     */
    private int[] categoryIcons = {
            R.drawable.ic_task,
            R.drawable.ic_folder,
            R.drawable.ic_colleague,
            R.drawable.icon_message_feed};
    /**
     * Color resource ids for the category names, resolved through the activity's resources in
     * `getView`.
     */
    private int[] categoryColors = {R.color.task, R.color.file, R.color.colleague};
    /**
     * Passed to `ActivityNavigator.startSearch` as the category for the row that was clicked.
     */
    private String[] categoryKeys = {"任务", "文件", "同事"};

    /**
     * Replaced by the trimmed text on each edit whose text is not blank. Both the category rows
     * and the stored history use this value.
     */
    private String currentQuery = "搜索内容";
    /**
     * True while the trimmed edit text is non-empty. It selects the adapter's row layout, its row
     * count and the grid's data source.
     */
    private boolean searching = false;

    /**
     * Set by `onKeyboardStateChanged`. When history is empty, the adapter uses it to decide
     * whether to show the lone title row.
     */
    private boolean keyboardDismissed = false;

    /**
     * Feeds `applicationList` with either three "search in category" rows or a history block made
     * of a title row, the entries, and a clear row.
     */
    class SearchHistoryAdapter extends BaseAdapter {
        private ArrayList<String> historyItems;

        /**
         * Keeps the list it is given rather than a copy, so clearing `reversedHistory` elsewhere
         * also empties this adapter's rows.
         */
        public SearchHistoryAdapter(List<String> items) {
            historyItems = (ArrayList<String>) items;
        }

        @Override
        public int getCount() {
            // No rows at all when hosted by `SmartAppNewActivity`.
            if (hostActivity instanceof SmartAppNewActivity) {
                return 0;
            }

            if (searching) {
                return 3;
            } else {
                // A title row, then the entries, then a clear row. For example, 3 entries give 5
                // rows, with the clear row at position 4.
                if (historyItems.size() != 0) {
                    return historyItems.size() + 2;
                } else {
                    // With no history, only the title row shows, and only when `keyboardDismissed`
                    // is set.
                    if (keyboardDismissed) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            // Rows are recycled through the holder, so each branch below sets the visibility of
            // every view it relies on. Otherwise a reused row could keep views from the other
            // mode.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.dropdown_search_text_item, null);

                holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
                holder.titleView = (TextView) convertView.findViewById(R.id.text_head);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.text_content_1);
                holder.timeView = (TextView) convertView.findViewById(R.id.text_content_2);
                holder.countView = (TextView) convertView.findViewById(R.id.text_content_3);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            if (searching) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);

                // The row reads as three pieces of text: the "in" prefix, the colored category
                // name, and the "search:" suffix followed by the query.
                holder.titleView.setText("在");
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                holder.iconView.setImageResource(categoryIcons[position]);
                holder.subtitleView.setText(categoryNames[position]);
                holder.subtitleView.setTextColor(getActivity().getResources().getColor(categoryColors[position]));
                holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                holder.timeView.setText("中搜索：");
                holder.countView.setText(currentQuery);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);

                // Position 0 is the title, position `size + 1` is the clear row, and any other
                // position p shows `historyItems.get(p - 1)`.
                if (position == 0) {
                    holder.subtitleView.setText("最近搜索历史");
                    holder.subtitleView.setTextColor(getActivity().getResources().getColor(R.color.gray_66));
                    holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    holder.iconView.setVisibility(View.GONE);
                } else if (position == historyItems.size() + 1) {
                    holder.subtitleView.setTextColor(getActivity().getResources().getColor(R.color.dim_foreground_dark));
                    holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    holder.subtitleView.setText("清除搜索记录");

                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(R.drawable.android_search_input_clear_bg);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                    holder.subtitleView.setTextColor(getActivity().getResources().getColor(R.color.gray_33));
                    holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    holder.subtitleView.setText(historyItems.get(position - 1));
                }
            }

            // The listener is set again on every bind, so it captures this row's current position
            // rather than the position the view first had.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searching) {

                        // The oldest entry is dropped before duplicates are removed. For example,
                        // with 20 entries that already include the query, index 0 is removed, then
                        // the duplicate, and after the append there are 19 entries.
                        if (searchHistory.size() >= 20) {
                            searchHistory.remove(0);
                        }

                        // Every entry equal to the query is removed, so after the append the query
                        // appears once, at the newest end.
                        Iterator<String> iterator = searchHistory.iterator();
                        while (iterator.hasNext()) {
                            String item = iterator.next();

                            if (item.equals(currentQuery)) {
                                iterator.remove();
                            }
                        }
                        searchHistory.add(currentQuery);

                        // Stored history is cleared and then rewritten from the whole in-memory
                        // list.
                        ChatDataManager.getInstance().clearSearchText();
                        ChatDataManager.getInstance().saveSearchText(searchHistory);

                        // The row position picks the category, so position 2 searches the third
                        // key. `closeSearch` then removes this fragment.
                        ActivityNavigator.startSearch(getActivity(), currentQuery, categoryKeys[position]);
                        closeSearch();
                    } else {
                        // The title row ignores clicks.
                        if (position == 0) {
                            return;
                        } else if (position == historyItems.size() + 1) {
                            // Empties the stored history and both lists, then switches to
                            // `emptyAdapter`. With `searching` false, that adapter shows nothing,
                            // or only the title row when the keyboard flag is set.
                            ChatDataManager.getInstance().clearSearchText();
                            searchHistory.clear();
                            reversedHistory.clear();

                            historyAdapter.notifyDataSetChanged();
                            applicationList.setAdapter(emptyAdapter);
                        } else {
                            // Setting the text fires `onTextChanged`, which enters search mode
                            // with this entry as the query.
                            searchEdit.setText(historyItems.get(position - 1));
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Handles the keyboard's search action. It records history the same way row clicks do, but
     * always searches with the same key as `categoryKeys[0]`.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // Returns true only for the search action, so any other action falls through to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searching) {
                    if (searchHistory.size() >= 20) {
                        searchHistory.remove(0);
                    }

                    Iterator<String> iterator = searchHistory.iterator();
                    while (iterator.hasNext()) {
                        String item = iterator.next();

                        if (item.equals(currentQuery)) {
                            iterator.remove();
                        }
                    }
                    searchHistory.add(currentQuery);

                    ChatDataManager.getInstance().clearSearchText();
                    ChatDataManager.getInstance().saveSearchText(searchHistory);

                    ActivityNavigator.startSearch(getActivity(), currentQuery, "任务");
                    closeSearch();
                } else {
                    // With blank text there is no query, so only a short toast is shown and the
                    // overlay stays open.
                    CommonUtils.showToast("请输入搜索关键词", 10);
                }

                handled = true;
            }

            return handled;
        }
    };

    // 展开/隐藏“最近应用”
    private void hideRecentAppsHeader() {
        // Height 0 collapses both header views while they stay in the list, so the layout can open
        // again without re-adding them.
        RelativeLayout.LayoutParams params_text = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
        params_text.height = 0;
        headerLayout.setLayoutParams(params_text);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recentAppRoot.getLayoutParams();
        params.height = 0;
        recentAppRoot.setLayoutParams(params);
    }

    /**
     * Gives the title row its fixed height and sizes the grid at 80dp per row. For example, 5
     * matches give 2 rows and 160dp.
     */
    private void showRecentAppsHeader() {
        RelativeLayout.LayoutParams params_text = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
        params_text.height = headerHeight;
        headerLayout.setLayoutParams(params_text);

        int layoutheight;
        // Zero matches leave room for the 30dp "no app found" label that `populateGrid` adds in
        // that case.
        if (searching && toRowCount(filteredApps.size()) == 0) {
            layoutheight = CommonUtils.dpToPx(30);
        } else {
            layoutheight = CommonUtils.dpToPx(rowCount * 80);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recentAppRoot.getLayoutParams();
        params.height = layoutheight;
        recentAppRoot.setLayoutParams(params);
    }

    // 展开/隐藏“语音识别”
    private void hideVoiceLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceLayout.getLayoutParams();
        params.height = 0;
        voiceLayout.setLayoutParams(params);
    }

    /**
     * Height is `dpToPx(80 + rowCount * 80 + 10)` minus the status bar height in pixels. For
     * example, `rowCount` 2 gives `dpToPx(250)` minus the status bar.
     */
    private void resizeVoiceLayout() {
        int height = CommonUtils.dpToPx(40 * 2 + rowCount * 80 + 10);
        int statusBarHeight = CommonUtils.getStatusBarHeight(hostActivity);
        height -= statusBarHeight;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceLayout.getLayoutParams();
        params.height = height;
        voiceLayout.setLayoutParams(params);
    }

    public DropdownSearchFragment() {
        // Required empty public constructor
    }

    /**
     * Same object as `this`. It is handed to `fullView` and to the removal transaction in
     * `closeSearch`.
     */
    private DropdownSearchFragment self = this;

    /**
     * The only place `hostActivity` is assigned.
     */
    public DropdownSearchFragment(Activity activity) {
        hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list headers and footer, loads recent apps and history, and wires the listeners.
     * Every view field used elsewhere in this class is assigned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.mainpage_dropdownsearch, null);

        fullView = (NotInterceptClickView)rootView.findViewById(R.id.fullview);
        fullView.setVisibility(View.VISIBLE);
        fullView.setClickable(true);
        fullView.setFragment(self);

        titleSearchLayout = (RelativeLayout) rootView.findViewById(R.id.title_search_layout);
        // Inflated on its own so the grid can be added to the list as a header view.
        recentAppsView = inflater.inflate(R.layout.recent_app_rootlayout, null);

        voiceButtonView = inflater.inflate(R.layout.voice_buttonlayout, null);
        voiceLayout = (RelativeLayout) voiceButtonView.findViewById(R.id.voice_layout);

        // 如果是独立应用界面，去除底部语音搜索
        if (hostActivity instanceof SmartAppNewActivity) {
            voiceButtonView.setVisibility(View.GONE);
        } else {
            voiceButtonView.setVisibility(View.VISIBLE);
        }

        // The listener is attached whether or not the footer is visible.
        ImageButton voiceButton = (ImageButton) voiceButtonView.findViewById(R.id.voice_bt);
        voiceButton.setOnClickListener(voiceClickListener);

        keyboardLayout = (KeyboardLayout) rootView.findViewById(R.id.search_titlebar_root);
        keyboardLayout.setOnkbdStateListener(this);

        applicationList = (ListView) rootView.findViewById(R.id.application_list);

        recentAppRoot = (RelativeLayout) recentAppsView.findViewById(R.id.recent_app_root);

        View headerView = inflater.inflate(R.layout.textview_layout, null);
        headerLayout = (RelativeLayout) headerView.findViewById(R.id.text_rellayout);
        headerText = (TextView) headerView.findViewById(R.id.text);

        // Reversed in place before the row count and the grid are computed.
        recentApps = ChatDataManager.getInstance().getSearchApps();
        Collections.reverse(recentApps);

        // Headers and footer are added before `setAdapter`, which older Android versions require.
        // They stay in the list across later adapter swaps.
        applicationList.addHeaderView(headerView);
        // For example, 6 recent apps give `ceil(6 / 4.0)` = 2 rows.
        rowCount = toRowCount(recentApps.size());
        populateGrid(recentAppRoot, rowCount, true);
        applicationList.addHeaderView(recentAppsView);
        applicationList.addFooterView(voiceButtonView);

        // Depends on the `rowCount` just computed from the recent apps.
        resizeVoiceLayout();

        // 历史搜索记录，最近搜索的关键词排在前面
        searchHistory = ChatDataManager.getInstance().getSearchTextHistory();

        // `Collections.copy` needs a destination at least as long as the source, so a list of
        // nulls of equal size is created before copying and reversing.
        reversedHistory = new ArrayList<String>(Arrays.asList(new String[searchHistory.size()]));
        Collections.copy(reversedHistory, searchHistory);
        Collections.reverse(reversedHistory);

        historyAdapter = new SearchHistoryAdapter(reversedHistory);
        emptyAdapter = new SearchHistoryAdapter(new ArrayList<String>());
        // Starts on the empty adapter, so no history rows show until the text changes or the
        // keyboard state sets `keyboardDismissed`.
        applicationList.setAdapter(emptyAdapter);

        searchEdit = (EditText) rootView.findViewById(R.id.search_title_bar_search_edit);
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only trimmed text counts, so input made only of spaces behaves like an empty
                // box.
                if (s != null && !s.toString().trim().equals("")) {
                    searching = true;
                    currentQuery = s.toString().trim();
                    // The grid is rebuilt from the filtered apps, and `rowCount` follows the match
                    // count.
                    filteredApps = filterApps(currentQuery);
                    rowCount = toRowCount(filteredApps.size());

                    populateGrid(recentAppRoot, rowCount, false);
                    headerText.setText("应用");

                    // The height change is posted, so it runs after the current text event
                    // finishes.
                    applicationList.post(new Runnable() {
                        @Override
                        public void run() {
                            showRecentAppsHeader();
                        }
                    });
                } else {
                    // The grid keeps its last contents but is collapsed to zero height along with
                    // the voice layout.
                    searching = false;

                    applicationList.post(new Runnable() {
                        @Override
                        public void run() {
                            hideRecentAppsHeader();
                            hideVoiceLayout();
                        }
                    });
                }
                // Runs in both branches. Resetting the adapter makes the list redraw its rows for
                // the new mode.
                applicationList.setAdapter(historyAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after `onTextChanged`, so `searching` already reflects the new text.
                if (searching) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        clearButton = (LinearLayout) rootView.findViewById(R.id.search_title_bar_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through the blank branch of the text watcher, which
                // leaves search mode.
                searchEdit.setText("");
            }
        });

        cancelButton = (LinearLayout) rootView.findViewById(R.id.search_titlebar_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });


        // The title bar starts fully transparent until `setTitleBarAlpha` is called.
        keyboardLayout.getBackground().setAlpha(0);
        return rootView;
    }

    /**
     * The voice footer is hidden when the host is `SmartAppNewActivity`. This listener casts the
     * current activity to `SmartCoverActivity` before showing the record dialog.
     */
    View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((SmartCoverActivity)getActivity()).showRecordDialog();
            closeSearch();
        }
    };

    /**
     * Does nothing before `onCreateView` has assigned the layout.
     */
    public void setTitleSearchTranslation(int offset) {
        if (titleSearchLayout != null) {
            CommonUtils.setTopMargin(titleSearchLayout, offset);
        }
    }

    /**
     * Drawable alpha runs from 0 (transparent) to 255 (opaque). Calls made before the view exists
     * are ignored.
     */
    public void setTitleBarAlpha(int alpha) {
        if (keyboardLayout != null) {
            keyboardLayout.getBackground().setAlpha(alpha);
        }
    }

    public void showApplicationList() {
        if (applicationList != null) {
            applicationList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False both before the view is created and when the list is hidden.
     */
    public boolean isApplicationListVisible() {
        if (applicationList != null && applicationList.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rounds up: 0 gives 0, 4 gives 1, and 5 gives 2.
     */
    private int toRowCount(int appNum) {
        return (int) Math.ceil(appNum / 4.0);
    }

    /**
     * Case-sensitive substring match on the app name using `String.contains`, keeping the order of
     * `allApps`.
     */
    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> filterApps(String html) {
        ArrayList<ApplicationConfigContent.ApplicationConfigItem> result = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

        for (ApplicationConfigContent.ApplicationConfigItem item : allApps) {
            if (item.getName().contains(html)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Called after every search, app launch, voice tap and cancel. It removes this fragment, hides
     * the keyboard and resets the host's static overlay flag.
     */
    public void closeSearch() {
        SmartCoverTabActivity.showTabRoot();

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(self);
        ft.commit();

        CommonUtils.hideKeyboard(getActivity(), searchEdit);
        // Only the flag of the matching host type is reset. With a null host, neither flag
        // changes.
        if (hostActivity instanceof SmartCoverActivity) {
            SmartCoverActivity.isOverlayShown = false;
        } else if (hostActivity instanceof SmartAppNewActivity) {
            SmartAppNewActivity.coverShown = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Places cells absolutely through margins inside a `RelativeLayout`, reading `recentApps` when
     * `isRecent` is true and `filteredApps` otherwise.
     */
    public void populateGrid(RelativeLayout grid, int rowCount, boolean isRecent) {
        grid.removeAllViews();

        // With zero rows, a 30dp "no app found" label is added only in search mode. An empty
        // recent-apps grid stays blank.
        if (rowCount == 0) {
            TextView noResultView = new TextView(getActivity());

            if (searching) {
                noResultView.setText("没有找到应用");
                noResultView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                noResultView.setTextColor(getActivity().getResources().getColor(R.color.dim_foreground_dark));
                noResultView.setHeight(CommonUtils.dpToPx(30));
                grid.addView(noResultView);
            }

            return;
        }

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < COLUMN_COUNT; j++) {
                // Cells fill in index order, so the first index past the list ends the whole
                // method. For example, 5 apps in 2 rows stop at i=1, j=1 (index 5), leaving one
                // cell in the second row.
                if (isRecent && recentApps.size() - 1 < i * 4 + j) {
                    return;
                } else if (!isRecent && filteredApps.size() - 1 < i * 4 + j) {
                    return;
                } else {
                    RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.recenr_app_item, null, false);

                    final ImageView imgview = (ImageView) itemLayout.findViewById(R.id.item_img_search);
                    AppCustomTitleView titleview = (AppCustomTitleView) itemLayout.findViewById(R.id.item_title_search);
                    titleview.setAppTitleViewackground(0xFFF3F7FA);

                    itemLayout.setOnClickListener(null);

                    if (isRecent && recentApps.size() > i * 4 + j) {
                        final ApplicationConfigContent.ApplicationConfigItem item = recentApps.get(i * 4 + j);
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (hostActivity instanceof SmartCoverActivity) {
                                    ChatDataManager.getInstance().openApplication(((SmartCoverActivity) getActivity()), item);
                                } else if (hostActivity instanceof SmartAppNewActivity) {
                                    ChatDataManager.getInstance().openApplication(((SmartAppNewActivity) getActivity()), item);
                                }
                                closeSearch();
                            }
                        });


                        // An empty icon URL uses the bundled tab icon looked up by app name.
                        // Otherwise the image loader fetches the URL with a default bitmap.
                        if (recentApps.get(i * 4 + j).getIcon_url().equals("")) {
                            imgview.setImageResource(AppConstants.getTabIcon(recentApps.get(i * 4 + j).getName()));
                        } else {
                            // 从宿主界面中获取ImageCache
                            final ImageCache msgCache;
                            // The cache comes from whichever host type is present, and is null
                            // when there is no host or another type.
                            if (hostActivity != null && hostActivity instanceof SmartCoverActivity) {
                                msgCache = ((SmartCoverActivity)hostActivity).resourceHolder;
                            } else if (hostActivity != null && hostActivity instanceof SmartAppNewActivity) {
                                msgCache = ((SmartAppNewActivity)hostActivity).resourceHolder;
                            } else {
                                msgCache = null;
                            }

                            ImageLoader.getInstance().displayImage(recentApps.get(i * 4 + j).getIcon_url(), imgview, DefaultBitmaps.getAvatarNull(), msgCache);
                        }
                        // The app name is shown under the icon.
                        titleview.setText(recentApps.get(i * 4 + j).getName());
                    } else if (!isRecent && filteredApps.size() > i * 4 + j) {
                        final ApplicationConfigContent.ApplicationConfigItem item = filteredApps.get(i * 4 + j);
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (hostActivity instanceof SmartCoverActivity) {
                                    ChatDataManager.getInstance().openApplication(((SmartCoverActivity) getActivity()), item);
                                } else if (hostActivity instanceof SmartAppNewActivity) {
                                    ChatDataManager.getInstance().openApplication(((SmartAppNewActivity) getActivity()), item);
                                }
                                closeSearch();
                            }
                        });

                        // Filtered cells follow the same icon rule as recent cells.
                        if (filteredApps.get(i * 4 + j).getIcon_url().equals("")) {
                            imgview.setImageResource(AppConstants.getTabIcon(filteredApps.get(i * 4 + j).getName()));
                        } else {
                            final ImageCache msgCache;
                            if (hostActivity != null && hostActivity instanceof SmartCoverActivity) {
                                msgCache = ((SmartCoverActivity)hostActivity).resourceHolder;
                            } else if (hostActivity != null && hostActivity instanceof SmartAppNewActivity) {
                                msgCache = ((SmartAppNewActivity)hostActivity).resourceHolder;
                            } else {
                                msgCache = null;
                            }

                            ImageLoader.getInstance().displayImage(filteredApps.get(i * 4 + j).getIcon_url(), imgview, DefaultBitmaps.getAvatarNull(), msgCache);
                        }
                        titleview.setText(filteredApps.get(i * 4 + j).getName());
                    }

                    // Cell (i, j) sits at `j * 90`dp left and `i * 80`dp top. For example, index 6
                    // is i=1, j=2, placed at 180dp by 80dp.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = CommonUtils.dpToPx(90) * j;
                    layoutParams.topMargin = CommonUtils.dpToPx(80) * i;

                    itemLayout.setLayoutParams(layoutParams);

                    grid.addView(itemLayout);
                }
            }
        }
    }

    /**
     * State -3 sets `keyboardDismissed` and calls `resetSearchState(true)`. Any other state clears
     * the flag.
     */
    @Override
    public void onKeyboardStateChanged(int state) {
        if (state == -3) {
            keyboardDismissed = true;
            resetSearchState(true);
        } else {
            keyboardDismissed = false;
        }
    }



}
