/*
 * Hosts a three-page chat screen (messages, members, organization) in a ViewPager driven by
 * TabFragmentAdapter, with a search bar that slides in over the title bar. The tab strip and the
 * pager are kept in step: a tab tap calls switchPage, and the adapter's onPageSelected callback
 * selects the tab, recolors the titles, rewires the title-bar buttons and rebuilds the search
 * adapter for that page. Each edit in the search box runs one of two searches, chosen by the
 * current page. On the messages page searchWithMessages fills four result lists shown in a
 * sectioned UITableView; on other pages setLabel filters groups and users into lists read by the
 * inner SearchResultAdapter. Both searches first reload the shared allUsers, groupInfos and
 * otherGroups lists, and restoreConnection must run after findViews because it uses the views that
 * findViews looks up.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.GroupChatListFragment;
import com.smart.activity.fragment.GroupMemberManageFragment;
import com.smart.activity.fragment.OrganizationTreeFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.Router;
import com.smart.base.DefaultBitmaps;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.base.SectionedListAdapter;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.SearchMessageContent;
import com.smart.content.UserProfile;
import com.smart.custom.IndicateTabView;
import com.smart.custom.UITableView;
import com.smart.service.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Relies on its parent activity being a SmartCoverTabActivity, which it casts in the add-button,
 * back-key and custom-event handlers. The fields below hold the looked-up views, the contact lists
 * shared by both searches and one result list per search category.
 */
public class NewChatActivity extends GroupsBaseActivity {
   private RelativeLayout titleBar;
   private ViewPager viewPager;
   private RelativeLayout chatListRoot;
   private RelativeLayout searchTitleBar;
   private LinearLayout searchCancelButton;
   private LinearLayout searchClearButton;
   private EditText searchEdit;
   private UITableView searchTable;  //消息列表
   private ListView searchListView; //联系人列表

   /**
    * Adapter for searchListView on the members and organization pages. It is null until
    * refreshSearchAdapter has run with such a page current, which is why setLabel checks it before
    * notifying.
    */
   private SearchResultAdapter searchResultAdapter;
   private RelativeLayout searchListRoot;

   private View searchButton;

   private IndicateTabView indicateTabView; //消息   成员    组织
   private LinearLayout titleLeftButton;
   private LinearLayout titleRightButton;
   private ImageView titleLeftImage;
   private ImageView titleRightImage;
   /**
    * Sectioned adapter for searchTable on the messages page. refreshSearchAdapter creates a new
    * one each time it runs with that page current, and searchWithMessages pushes its results into
    * it through setResults.
    */
   private com.smart.base.adapter.SearchResultAdapter contactsAdapter;


   /**
    * Member list handed to page 1 through bindFragment under KEY_MEMBER_LIST and refilled by
    * cacheMemberList on each bind of that page.
    */
   private ArrayList<GroupInfoContent.GroupUser> memberList = null;
   /**
    * Fragment classes in page order; an index here matches the same index in tabTitles and the
    * pager position.
    */
   private ArrayList<Object> pageFragmentClasses = new ArrayList<Object>();
   private TabFragmentAdapter pagerHelper;

   /**
    * Latest search-box text, stored by onTextChanged and read by afterTextChanged and by the
    * results handed to contactsAdapter.
    */
   private CharSequence currentQuery = "";
   /**
    * Titles in page order; the tab listener maps a title back to a page with indexOf, so the
    * titles must stay distinct.
    */
   private ArrayList<String> tabTitles = new ArrayList<String>();
   private static final String TAB_TITLE_1 = "消息";
   private static final String TAB_TITLE_2 = "成员";
   private static final String TAB_TITLE_3 = "组织";

   /**
    * Contact lists shared by both searches and by the adapter setup. loadContacts or
    * loadContactsExcludingSelf clears and refills all three from ChatDataManager before each use.
    */
   private ArrayList<GroupInfoContent.GroupUser> allUsers = new ArrayList<GroupInfoContent.GroupUser>();
   private ArrayList<GroupInfoContent.GroupInfo> otherGroups = new ArrayList<GroupInfoContent.GroupInfo>();
   private ArrayList<GroupInfoContent.GroupInfo> groupInfos = new ArrayList<GroupInfoContent.GroupInfo>();
   private ArrayList<HistoryChatListContentEx> recentChats = new ArrayList<HistoryChatListContentEx>();
   /**
    * 与人聊天的记录
    */
   private ArrayList<SearchMessageContent.PersonMessageContent> personMatches = new ArrayList<SearchMessageContent.PersonMessageContent>();
   /**
    * setLabel results; SearchResultAdapter reads matchedGroups, then matchedUsers, then
    * matchedOtherGroups as one flat list.
    */
   private ArrayList<GroupInfoContent.GroupUser> matchedUsers = new ArrayList<GroupInfoContent.GroupUser>();

   /**
    * searchWithMessages results for matching groups; together with personMatches,
    * otherGroupMessageMatches and chatRecordMatches it is cleared at the start of each message
    * search.
    */
   private ArrayList<SearchMessageContent.GroupMessageContent> groupMessageMatches = new ArrayList<SearchMessageContent.GroupMessageContent>();
   private ArrayList<GroupInfoContent.GroupInfo> matchedGroups = new ArrayList<GroupInfoContent.GroupInfo>();
   private ArrayList<SearchMessageContent.GroupMessageContent> otherGroupMessageMatches = new ArrayList<SearchMessageContent.GroupMessageContent>();
   private ArrayList<GroupInfoContent.GroupInfo> matchedOtherGroups = new ArrayList<GroupInfoContent.GroupInfo>();

   /**
    * 聊天记录
    */
   private ArrayList<SearchMessageContent.ChatRecordMessageContent> chatRecordMatches = new ArrayList<SearchMessageContent.ChatRecordMessageContent>();
   private RelativeLayout noSearchResultView;
   /**
    * Scratch reference to the message list most recently fetched during searchWithMessages; it is
    * overwritten for each matched group, user or chat.
    */
   private ArrayList<GroupChatContent> chatContents;

   /**
    * Ratio of two CommonUtils width values, called with 40 and 0 as the dp argument; it must be
    * set before any search-bar animation reads it.
    */
   private float slideDistanceRatio;
   /**
    * ARGB colors for the selected and unselected tab titles, passed to setTitleColors on every
    * page or tab change.
    */
   private int selectedTextColor = 0xFF333333;
   private int unselectedTextColor = 0xFFbfbfbf;
   /**
    * Set when the page-0 add button opens the parent's dialog fragment, so that the back key
    * closes that dialog before exiting.
    */
   private boolean addMenuOpened = false;
   /**
    * Page selected when the pager is first set up and after a user change.
    */
   private int initialPage = 0;


   @Override
   public void onUserChanged(boolean isReLogin) {
      NotificationHelper.getInstance().cancelChatNotification();
      initialPage = AppConstants.chatTabIndex;
      AppConstants.chatTabIndex = 0;

      switchPage(initialPage, false);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_new_chat);
      slideDistanceRatio = (float) CommonUtils.getScreenWidthMinusDp(this, 40) / CommonUtils.getScreenWidthMinusDp(this, 0);
      // findViews must come before restoreConnection, whose callbacks use the tab strip and title
      // buttons; setupSearchButton assigns searchButton, which both search-bar animations pass to
      // CommonUtils.
      findViews();
      restoreConnection();
      setupSearchButton(); //监听搜索事件
   }

   /**
    * Looks up the title, pager and search views, installs the search box listeners, and fills the
    * tab strip from tabTitles.
    */
   private void findViews() {
      titleBar = (RelativeLayout) findViewById(R.id.title_bar);
      viewPager = (ViewPager) findViewById(R.id.organization_page);     //页面容器
      chatListRoot = (RelativeLayout) findViewById(R.id.chat_list_root);

      searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);   //输入搜索条
      searchCancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);  //退出搜索
      searchClearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);  //清理搜索
      searchClearButton.setVisibility(View.INVISIBLE); //默认隐藏
      searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);   //搜索内容

      searchTable = (UITableView) findViewById(R.id.search_list);   //消息列表
      searchListView = (ListView) findViewById(R.id.search_list_org); //联系人部门列表
      noSearchResultView = (RelativeLayout) findViewById(R.id.no_search_result);
      searchListRoot = (RelativeLayout) findViewById(R.id.search_list_root);

      // The keyboard's search action only hides the keyboard and returns true to consume it, since
      // a search already runs on every text change; other actions return false and keep their
      // default handling.
      searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
               CommonUtils.hideKeyboard(NewChatActivity.this, searchEdit);
               return true;
            }
            return false;
         }

      });

      searchEdit.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            currentQuery = s;
         }

         @Override
         public void afterTextChanged(Editable s) {

            // Runs the search for the current page on every edit: the messages page searches
            // chats, the other pages filter groups and users. The clear button shows only for
            // non-blank text, so "  " keeps it hidden while the untrimmed "  " is still searched.
            if (currentQuery == null) {
               searchClearButton.setVisibility(View.INVISIBLE);
               return;
            } else {
               if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
                  searchWithMessages(currentQuery.toString());
               } else {
                  setLabel(currentQuery.toString());
               }
               if (currentQuery.toString().trim().equals("")) {
                  searchClearButton.setVisibility(View.INVISIBLE);
               } else {
                  searchClearButton.setVisibility(View.VISIBLE);
               }
            }
         }
      });

      searchCancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            hideSearchBar();
         }
      });

      searchClearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Emptying the box fires the text watcher, which runs an empty search that hides the
            // results and then hides this button.
            searchEdit.setText("");
         }
      });

      // The order added here fixes the page indices: 0 messages, 1 members, 2 organization.
      tabTitles.add(TAB_TITLE_1);
      tabTitles.add(TAB_TITLE_2);
      tabTitles.add(TAB_TITLE_3);

      indicateTabView = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
      indicateTabView.setPadding(IndicateTabView.defaultMargin);
      indicateTabView.setIndicateTextSize(15);
      indicateTabView.setIndicateTextType(Typeface.DEFAULT_BOLD);
      indicateTabView.addTabs(tabTitles);
      indicateTabView.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
         @Override
         public void onTabChanged(String tabTitle) {
            // A tap moves the pager with animation; the title colors are set here and again by the
            // adapter's page callback.
            switchPage(tabTitles.indexOf(tabTitle), true);
            Log.e("select2", "" + tabTitles.indexOf(tabTitle));
            indicateTabView.setTitleColors(tabTitles.indexOf(tabTitle), selectedTextColor, unselectedTextColor);
         }

      });

      indicateTabView.setSliderVisiable(true);
      indicateTabView.setBackgroudColor(Color.WHITE);

      titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
      titleLeftImage = (ImageView) findViewById(R.id.groups_titlebar_left_img);

      titleRightImage = (ImageView) findViewById(R.id.groups_titlebar_right_img);
      titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);


   }

   /**
    * Takes a page index in tabTitles order, as its callers pass, and only moves the pager.
    */
   public void switchPage(int titleId, boolean showAnimation) {
      viewPager.setCurrentItem(titleId, showAnimation);
   }

   private void hideSearchBar() {
      // Runs the shared slide animation with false as its first flag; once it reports the list
      // shown again, resetSearch clears the query and hides the search views.
      CommonUtils.animateTabSwitch(titleBar.getHeight(), chatListRoot, searchButton, slideDistanceRatio,
            false, false, this, new SmartCoverTabActivity.StateListener() {
         @Override
         public void onShown() {
            resetSearch();
         }

         @Override
         public void onHidden() {
         }
      });
   }

   /**
    * Setting empty text already triggers the watcher's empty search; the explicit empty search
    * that follows hides the result lists again before the bars are removed with GONE.
    */
   private void resetSearch() {
      searchEdit.setText("");
      if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
         searchWithMessages("");
      } else {
         setLabel("");
      }
      CommonUtils.hideKeyboard(this, searchEdit);
      searchTitleBar.setVisibility(View.GONE);
      searchListRoot.setVisibility(View.GONE);
   }

   /**
    * Switches which result list is visible. With showed true the messages page gets the sectioned
    * table and other pages get the plain list; with false both lists and their container become
    * INVISIBLE. The no-result view is hidden first in both cases.
    */
   private void suspendConnection(boolean showed) {
      noSearchResultView.setVisibility(View.GONE);
      if (showed) {
         if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
            searchTable.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.INVISIBLE);
         } else {
            searchTable.setVisibility(View.INVISIBLE);
            searchListView.setVisibility(View.VISIBLE);
         }
         searchListRoot.setVisibility(View.VISIBLE);
      } else {
         searchTable.setVisibility(View.INVISIBLE);
         searchListView.setVisibility(View.INVISIBLE);
         searchListRoot.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Filters groups, users and other groups by a case-insensitive substring test on the group name
    * or nickname; for example, filter "sa" matches nickname "Sam". An empty filter leaves all
    * three result lists empty and hides the results.
    */
   private void setLabel(String filterString) {
      matchedUsers.clear();
      matchedGroups.clear();
      matchedOtherGroups.clear();

      if (filterString.equals("")) {
         suspendConnection(false);
      } else {
         suspendConnection(true);
         // Reloads contacts without the entry whose id matches the signed-in user, so matched
         // users leave that entry out.
         loadContactsExcludingSelf();


         for (GroupInfoContent.GroupInfo groups : groupInfos) {
            if (groups.getGroup_name().toLowerCase().contains(filterString.toLowerCase())) {
               matchedGroups.add(groups);
            }
         }

         for (GroupInfoContent.GroupUser user : allUsers) {
            if (user.getNickname().toLowerCase().contains(filterString.toLowerCase())) {
               matchedUsers.add(user);
            }
         }

         for (GroupInfoContent.GroupInfo subGroups : otherGroups) {
            if (subGroups.getGroup_name().toLowerCase().contains(filterString.toLowerCase())) {
               matchedOtherGroups.add(subGroups);
            }
         }
      }

      // Rows are rebuilt from the matched lists just filled.
      if (searchResultAdapter != null) {
         searchResultAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Builds the four result lists of the messages page. Groups, people and other groups whose name
    * contains the query are paired with their newest stored message when they have one, and recent
    * chats are matched on the text of their messages.
    */
   private void searchWithMessages(String query) {
      personMatches.clear();
      groupMessageMatches.clear();
      otherGroupMessageMatches.clear();
      chatRecordMatches.clear();

      if (query.equals("")) {
         suspendConnection(false);
      } else {
         suspendConnection(true);

         loadContactsExcludingSelf();
         for (GroupInfoContent.GroupInfo groups : groupInfos) {
            if (groups.getGroup_name().toLowerCase().contains(query.toLowerCase())) {
               // The last element of the stored list is taken as the newest message. A matching
               // group with no stored messages is still listed, just without chat content.
               chatContents = com.smart.service.ChatDataManager.getInstance().getGroupMessages(groups.getGroup_id());
               SearchMessageContent.GroupMessageContent groupMessageContent = new SearchMessageContent.GroupMessageContent();
               groupMessageContent.setGroup(groups);
               if(chatContents != null && !chatContents.isEmpty()){
                  groupMessageContent.setChatContent(chatContents.get(chatContents.size()-1));
               }
               groupMessageMatches.add(groupMessageContent);
            }
         }
         for (GroupInfoContent.GroupUser user : allUsers) {
            if (user.getNickname().toLowerCase().contains(query.toLowerCase())) {
               // Person chats are looked up under "p2p_" plus the user id; for example, user id
               // "u1" gives key "p2p_u1".
               chatContents = com.smart.service.ChatDataManager.getInstance().getGroupMessages("p2p_"+user.getUser_id());
               SearchMessageContent.PersonMessageContent personMessageContent = new SearchMessageContent.PersonMessageContent();
               personMessageContent.setUser(user);
               if(chatContents != null && !chatContents.isEmpty()){
                  personMessageContent.setChatContent(chatContents.get(chatContents.size()-1));
               }
               personMatches.add(personMessageContent);
            }
         }

         for(GroupInfoContent.GroupInfo subGroups : otherGroups) {
            if(subGroups.getGroup_name().toLowerCase().contains(query.toLowerCase())) {
               chatContents = com.smart.service.ChatDataManager.getInstance().getGroupMessages(subGroups.getGroup_id());
               SearchMessageContent.GroupMessageContent subGroupMessageContent = new SearchMessageContent.GroupMessageContent();
               subGroupMessageContent.setGroup(subGroups);
               if(chatContents != null && !chatContents.isEmpty()){
                  subGroupMessageContent.setChatContent(chatContents.get(chatContents.size()-1));
               }
               otherGroupMessageMatches.add(subGroupMessageContent);
            }
         }

         // Only recent chats whose getSsl_chat() is null and that have a group id are searched by
         // message text; they are the chats the messages page lists.
         recentChats.clear();
         // recentChats is cleared and refilled from getValidChatHistory on each search.
         recentChats.addAll(com.smart.service.ChatDataManager.getInstance().getValidChatHistory());
         for(HistoryChatListContentEx chatEx: recentChats) {
            if(chatEx.getSsl_chat() == null) {
               if(chatEx.getGroupId() != null) {
                  chatContents = com.smart.service.ChatDataManager.getInstance().getGroupMessages(chatEx.getGroupId());
                  if(chatContents != null && !chatContents.isEmpty()) {
                     SearchMessageContent.ChatRecordMessageContent chatRecordMessageContent = null;
                     // Every message in the chat is scanned and each hit replaces the previous
                     // record, so a chat yields at most one record holding its last matching
                     // message. For example, with "hello" then "help" and query "hel", the record
                     // holds "help".
                     for (GroupChatContent groupChatContent : chatContents) {
                        if (groupChatContent.getContent() != null
                              && groupChatContent.getContent().toLowerCase().contains(query.toLowerCase())) {
                           chatRecordMessageContent = new SearchMessageContent.ChatRecordMessageContent();
                           chatRecordMessageContent.setChat(chatEx);
                           chatRecordMessageContent.setChatContent(groupChatContent);
                        }
                     }
                     if(chatRecordMessageContent != null) {
                        chatRecordMatches.add(chatRecordMessageContent);
                     }
                  }
               }
            }
         }

         // When all four lists are empty the table is hidden and the no-result view shown, and
         // contactsAdapter is not given new results in that case.
         if(groupMessageMatches.isEmpty() && personMatches.isEmpty() &&
               otherGroupMessageMatches.isEmpty() && chatRecordMatches.isEmpty()) {
            if(!query.equals("")) {
               searchTable.setVisibility(View.INVISIBLE);
               noSearchResultView.setVisibility(View.VISIBLE);
            }
         } else {
            // Needs contactsAdapter to exist; showSearchBar and the page callback create it
            // through refreshSearchAdapter while the messages page is current.
            contactsAdapter.setResults(groupMessageMatches, personMatches, otherGroupMessageMatches, chatRecordMatches, currentQuery.toString());
         }

      }

   }

   /**
    * Registers the three page classes, creates TabFragmentAdapter over the pager and supplies a
    * PageProvider whose callbacks react to page changes and bind data into each fragment. It then
    * attaches the adapter and calls onPageSelected for initialPage directly, so the tabs and title
    * buttons are set up before any swipe.
    */
   public void restoreConnection() {
      pageFragmentClasses.add(GroupChatListFragment.class);
      pageFragmentClasses.add(GroupMemberManageFragment.class);
      pageFragmentClasses.add(OrganizationTreeFragment.class);
      pagerHelper = new TabFragmentAdapter(getSupportFragmentManager(), viewPager);
      pagerHelper.setPageProvider(new TabFragmentAdapter.PageProvider() {
         @Override
         public BaseFragment createFragment(int index) {
            return null;
         }

         @Override
         public void onPageSelected(int index) {
            // The search adapter is rebuilt first, so a search opened afterwards fills the list
            // that belongs to the new page.
            refreshSearchAdapter();
            indicateTabView.selectTab(tabTitles.get(index));
            Log.e("select3", "" + tabTitles.get(index));
            indicateTabView.setTitleColors(index, selectedTextColor, unselectedTextColor);
            // Page 0 shows a mark-all-read left button and an add button that opens the parent's
            // dialog fragment. Other pages hide the left button, and their add button opens the
            // member/department menu instead.
            if (index == 0) {
               titleLeftButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
                        ((GroupChatListFragment) pagerHelper.getCurrentFragment()).markAllRead();
                     }
                  }
               });
               titleRightButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     addMenuOpened = true;
                     ((SmartCoverTabActivity) getParent()).showDialogFragment();
                  }
               });
               titleLeftButton.setVisibility(View.VISIBLE);
               titleRightImage.setImageResource(R.drawable.chat_add_btn);
               titleLeftImage.setImageResource(R.drawable.chat_read_btn);

            } else {
               titleLeftButton.setVisibility(View.GONE);

               titleRightImage.setImageResource(R.drawable.workmate_add_btn);

               titleRightButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     showAddMenu();
                  }
               });
            }
         }

         @Override
         public void bindFragment(BaseFragment fragment, int index) {
            HashMap<String, Object> conf = new HashMap<String, Object>();
            conf.put(AppConstants.KEY_SELECTABLE, false);
            conf.put(AppConstants.KEY_EDITABLE, false);

            if (index == 1) {
               cacheMemberList();
               conf.put(AppConstants.KEY_MEMBER_LIST, memberList);
               fragment.bindData(NewChatActivity.this, conf, index, pagerHelper);
            } else {
               fragment.bindData(NewChatActivity.this, conf, index, pagerHelper);
            }
         }

      });
      pagerHelper.setItems(pageFragmentClasses);
      viewPager.setAdapter(pagerHelper);
      pagerHelper.onPageSelected(initialPage);
   }

   /**
    * Offers two actions matched by their label text: "添加成员" opens the route "mate/create/0", and
    * "新建部门" goes through the permission check. The labels are compared with the same literals used
    * to build the list, so both places must change together.
    */
   private void showAddMenu() {
      ArrayList<String> items = new ArrayList<String>();
      items.add("添加成员");
      items.add("新建部门");
      final CharSequence[] labels = items.toArray(new CharSequence[items.size()]);
      DialogUtils2.createTitledDialog(NewChatActivity.this, "")
            .setItems(labels, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int index) {
                  dialogInterface.dismiss();
                  CharSequence buttonText = labels[index];
                  if (buttonText.equals("添加成员")) {
                     Router.getInstance().open("mate/create/0");
                  } else if (buttonText.equals("新建部门")) {
                     checkCreateGroupPermission();
                  }
               }
            })
            .setTitle("请选择")
            .create()
            .show();
   }

   /**
    * Allows department creation for an organization manager, or for a user who manages at least
    * one group in the current group info; anyone else gets the no-permission dialog.
    */
   private void checkCreateGroupPermission() {
      if (currentUser.isOrganizationManager()) {
         ActivityNavigator.startCreateDepartment(NewChatActivity.this, "");
      } else if (com.smart.service.ChatDataManager.getInstance().getCurrentGroupInfo().getManagerGroups(currentUser.getId()).size() > 0) {
         ActivityNavigator.startCreateDepartment(NewChatActivity.this, "");
      } else {
         showNoPermissionDialog();
      }
   }

   /**
    * Informational dialog built from string resources; its only button has an empty handler.
    */
   private void showNoPermissionDialog() {
      Resources resources = getResources();
      DialogUtils2.createTitledDialog(NewChatActivity.this, "")
            .setPositiveButton(resources.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
               }
            })
            .setTitle(resources.getString(R.string.alarm_notification))
            .setMessage(resources.getString(R.string.add_new_group_fail_prompt))
            .create()
            .show();
   }

   private void setupSearchButton() {
      searchButton = findViewById(R.id.search_button);
      searchButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // An empty query opens the search bar without filling the box or running a search.
            openSearch("");
         }
      });
   }

   /**
    * Runs the slide animation with true as its first flag. When the animation reports the list
    * hidden, it shows the search bar and, for a non-empty query, fills the box and runs the search
    * for the current page 50 ms later.
    */
   private void openSearch(final String query) {
      CommonUtils.animateTabSwitch(titleBar.getHeight(), chatListRoot, searchButton, slideDistanceRatio,
            true, false, this, new SmartCoverTabActivity.StateListener() {
         @Override
         public void onShown() {

         }

         @Override
         public void onHidden() {
            showSearchBar();
            if (query != null && !query.equals("")) {
               searchEdit.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     // setText fires the text watcher, which already searches this text; the
                     // explicit call below runs the same search once more.
                     searchEdit.setText(query);
                     if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
                        searchWithMessages(query);
                     } else {
                        setLabel(query);
                     }
                  }
               }, 50);
            }
         }
      });
   }

   /**
    * Makes the box focusable, focuses it and asks for the keyboard, then rebuilds the search
    * adapter so results land in the current page's list.
    */
   private void showSearchBar() {
      searchTitleBar.setVisibility(View.VISIBLE);
      searchEdit.setFocusable(true);
      searchEdit.setFocusableInTouchMode(true);
      searchEdit.requestFocus();
      CommonUtils.showKeyboardDelayed(this, searchEdit);
      refreshSearchAdapter();
   }

   /**
    * Creates a fresh adapter on each call. On the messages page it loads contacts without the
    * signed-in user and sets a sectioned adapter on searchTable; otherwise it loads all contacts
    * and sets a new SearchResultAdapter on searchListView.
    */
   private void refreshSearchAdapter() {
      if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
         loadContactsExcludingSelf();
         contactsAdapter = new com.smart.base.adapter.SearchResultAdapter(NewChatActivity.this, resourceHolder);
         searchTable.setSectionClass(SectionedListAdapter.Section.class);
         searchTable.setAdapter(contactsAdapter);
      } else {
         loadContacts();
         searchResultAdapter = new SearchResultAdapter();
         searchListView.setAdapter(searchResultAdapter);
      }
   }

   /**
    * Clears and refills the three shared contact lists from ChatDataManager. The user with the
    * fixed id is appended when no loaded user has that id, so that user is included in searches.
    */
   public void loadContacts() {
      allUsers.clear();
      otherGroups.clear();
      groupInfos.clear();
      allUsers.addAll(com.smart.service.ChatDataManager.getInstance().getAllGroupUsers());

      boolean exists = false;
      for (GroupInfoContent.GroupUser user : allUsers) {
         if (user.getUser_id().equals("52396ae0f5b787a72000000c")) {
            exists = true;
            break;
         }
      }
      if (!exists) {
         GroupInfoContent.GroupUser user = com.smart.service.ChatDataManager.getInstance().getGroupUser("52396ae0f5b787a72000000c");
         allUsers.add(user);
      }
      groupInfos.addAll(com.smart.service.ChatDataManager.getInstance().getAllGroups());
      otherGroups.addAll(com.smart.service.ChatDataManager.getInstance().getCachedGroups());
   }

   /**
    * Works like loadContacts, but first removes the entry whose id equals the signed-in user's id;
    * with no signed-in user nothing is removed. The fixed-id check runs after the removal, so that
    * user is added back even when it is the signed-in user.
    */
   public void loadContactsExcludingSelf() {
      allUsers.clear();
      otherGroups.clear();
      groupInfos.clear();
      allUsers.addAll(com.smart.service.ChatDataManager.getInstance().getAllGroupUsers());
      UserProfile user = UserSession.getCurrentUser();
      if (user != null) {
         for (int i = 0; i < allUsers.size(); i++) {
            if (allUsers.get(i).getUser_id().equals(user.getId())) {
               // The break stops the index loop right after the removal, so only one entry is
               // removed and no index is skipped.
               allUsers.remove(i);
               break;
            }
         }
      }
      boolean exists = false;
      for (GroupInfoContent.GroupUser user2 : allUsers) {
         if (user2.getUser_id().equals("52396ae0f5b787a72000000c")) {
            exists = true;
            break;
         }
      }
      if (!exists) {
         GroupInfoContent.GroupUser user2 = com.smart.service.ChatDataManager.getInstance().getGroupUser("52396ae0f5b787a72000000c");
         allUsers.add(user2);
      }
      groupInfos.addAll(com.smart.service.ChatDataManager.getInstance().getAllGroups());
      otherGroups.addAll(com.smart.service.ChatDataManager.getInstance().getCachedGroups());
   }

   /**
    * Leaves memberList referencing the list returned by getAllGroupUsers.
    */
   private void cacheMemberList() {
      if (memberList == null) {
         memberList = new ArrayList<GroupInfoContent.GroupUser>();
      } else {
         memberList.clear();
      }
      memberList = com.smart.service.ChatDataManager.getInstance().getAllGroupUsers();
   }

   @Override
   public boolean onCustomEvent(Object obj) {
      if (pagerHelper.getCurrentFragment() instanceof GroupChatListFragment) {
         ((GroupChatListFragment) pagerHelper.getCurrentFragment()).reloadChats();
      }
      ((SmartCoverTabActivity) getParent()).updateMsgCount();
      return super.onCustomEvent(obj);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (searchTitleBar.getVisibility() == View.VISIBLE) {
            hideSearchBar();
            return true;
         } else if (addMenuOpened) {
            addMenuOpened = false;
            ((SmartCoverTabActivity) getParent()).hideDialogFragment();
            return true;
         } else {
            AppExitHelper.exitApp();
            return true;
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * Shows the three setLabel result lists as one flat list: groups first, then users, then other
    * groups.
    */
   public class SearchResultAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         return matchedGroups.size() + matchedUsers.size() + matchedOtherGroups.size();
      }

      @Override
      public Object getItem(int position) {

         // Position is reduced by each earlier list's size. With 2 groups, 3 users and 1 other
         // group, position 4 gives 4-2=2, which is user 2; position 5 gives 5-2-3=0, which is
         // other group 0.
         if (position < matchedGroups.size()) {
            return matchedGroups.get(position);
         }

         position = position - matchedGroups.size();
         if (position < matchedUsers.size()) {
            return matchedUsers.get(position);
         }

         position = position - matchedUsers.size();
         if (position < matchedOtherGroups.size()) {
            return matchedOtherGroups.get(position);
         }

         // Reached only for positions at or past the combined size.
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Reuses the holder stored in the row's tag. The unused row parts are hidden once, at
         // inflation, so recycled rows keep that layout.
         ViewHolder holder;
         if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.organization_listarray, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.organization_avatar);
            holder.avatarRoot = (RelativeLayout) convertView.findViewById(R.id.organization_avatar_root);
            holder.adminIcon = (ImageView) convertView.findViewById(R.id.organization_avatar_admin_icon);
            holder.name = (TextView) convertView.findViewById(R.id.organization_name);
            holder.clickIcon = (RelativeLayout) convertView.findViewById(R.id.organization_click_icon);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.organization_select_icon);
            holder.operateHint = (TextView) convertView.findViewById(R.id.organization_operate_hint);
            holder.collectionRoot = (RelativeLayout) convertView.findViewById(R.id.organization_collection_root);
            holder.collectionImage = (ImageView) convertView.findViewById(R.id.organization_collection_image);
            holder.root = (RelativeLayout) convertView.findViewById(R.id.organization_root);
            holder.treeItemImage = (ImageView) convertView.findViewById(R.id.treeview_list_item_image);
            holder.operateRoot = (RelativeLayout) convertView.findViewById(R.id.organization_operate_root);
            convertView.setTag(holder);
            holder.adminIcon.setVisibility(View.GONE);
            holder.clickIcon.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(View.GONE);
            holder.operateHint.setVisibility(View.GONE);
            holder.collectionRoot.setVisibility(View.GONE);
            holder.collectionImage.setVisibility(View.GONE);
            holder.collectionRoot.setVisibility(View.GONE);
            holder.treeItemImage.setVisibility(View.INVISIBLE);
            holder.operateRoot.setVisibility(View.GONE);
            holder.name.setMaxWidth(1000);
            holder.root.setBackgroundResource(R.drawable.groups_item_btn_bg);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }

         final Object item = getItem(position);
         // Groups and other groups share GroupInfo, so both open group settings; users open their
         // profile. The click listener is rebound on each bind because a recycled row may now show
         // a different item.
         if (item instanceof GroupInfoContent.GroupInfo) {
            final GroupInfoContent.GroupInfo groupInfo = (GroupInfoContent.GroupInfo) item;
            holder.name.setText(groupInfo.getGroup_name());
            holder.root.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  ActivityNavigator.startGroupSetting(NewChatActivity.this, groupInfo.getGroup_id());
               }
            });
            // Groups fall back to the default group head, while users below fall back to a
            // transparent bitmap.
            ImageLoader.getInstance().displayImage(groupInfo.getGroup_pic(),
                  holder.avatar, DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
         } else if (item instanceof GroupInfoContent.GroupUser) {
            final GroupInfoContent.GroupUser groupUser = (GroupInfoContent.GroupUser) item;
            holder.name.setText(groupUser.getNickname());
            ImageLoader.getInstance().displayImage(groupUser.getAvatar(),
                  holder.avatar, DefaultBitmaps.getTransparent(), resourceHolder);
            holder.root.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  ActivityNavigator.startUserInfo(NewChatActivity.this, groupUser);
               }
            });
         }

         return convertView;
      }

      /**
       * Caches the row's child views so that findViewById runs only when a row is inflated.
       */
      public class ViewHolder {
         RelativeLayout avatarRoot;
         ImageView avatar;
         ImageView adminIcon;
         TextView name;
         TextView operateHint;
         RelativeLayout clickIcon;
         ImageView selectIcon;
         ImageView collectionImage;
         RelativeLayout collectionRoot;
         RelativeLayout root;
         ImageView treeItemImage;
         RelativeLayout operateRoot;
      }
   }


}
