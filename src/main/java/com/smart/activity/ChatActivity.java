/*
 * Hosts one chat conversation, either a group chat or a one-to-one chat whose id carries the
 * "p2p_" prefix, inside a ChatViewPager whose single page is a GroupChatFragment built by the
 * inner ChatPagerAdapter. onCreate reads the conversation id, name, pending share file or text and
 * message id from the intent, then initViews wires the title bar and setupPager builds the pager.
 * The attachment dialog starts camera, album, attachment and video actions from here. Activity
 * results, custom and broadcast events and the back key are forwarded to the fragment the adapter
 * has cached for currentPage, and the conversation's new-message count is reset on create and on
 * every pause.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.BaseFragmentPagerAdapter;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.GroupChatFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.ChatViewPager;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息主页面
 *
 */
public class ChatActivity extends GroupsBaseActivity {

    /**
     * Public, static and not final, so any class can read or reassign this action string.
     */
    public static String ACTION_NOTIFY_AI_CHAT = "action.notify.ai.chat";
    private final static int TAB_FILES = 1;

    private LinearLayout titleBarLeftBtnContainer;
    private LinearLayout titleBarRightBtn;
    private LinearLayout titleBarRightBtn2;

    private ImageView titleBarRightImg;
    private ImageView titleBarRightImg2;

    private TextView titleText;

    /**
     * Conversation id from the intent; a "p2p_" prefix marks a one-to-one chat, and getPeerId
     * strips that prefix to get the other user's id.
     */
    private String groupId3 = "";
    /**
     * Passed unchanged to the chat fragment when the adapter creates it.
     */
    private String chatContent = "";

    /**
     * Title text; onUserChanged overwrites it with the latest group name or peer nickname, so
     * getGroupName stays in step with the title bar.
     */
    private String groupName = "";
    /**
     * Set by suspendConnection just before the camera starts and read back through
     * getTempImagePath, so it names the file the latest capture was told to write.
     */
    private String tempImagePath = "";
    private ChatViewPager chatViewPager;
    private ChatPagerAdapter pagerAdapter;

    /**
     * True unless the id starts with "p2p_"; decided once in onCreate.
     */
    private boolean isGroup = true;

    /**
     * Only ever set for group chats whose stored info has is_temp equal to "1".
     */
    private boolean isTempGroup = false;

    private RelativeLayout pageRoot;

    /**
     * Index of the selected page; set in onPageSelected and used as the key into the adapter's
     * fragment cache.
     */
    private int currentPage = 0; //当前页面

    /**
     * Pending share file and text from the intent; both are handed to the fragment once, when the
     * adapter creates it.
     */
    private GroupFileListContent.GroupFileContent shareFile = null; //待发送文件
    private String shareText = null; //待发送文字

    /**
     * Fragment classes, one per pager page, instantiated by reflection; initViews adds only
     * GroupChatFragment, so the pager has a single page.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<>();

    private String messageId = "";

    /**
     * Static, so the flag stored by setFromAlarm is shared by every ChatActivity instance and
     * outlives any single one.
     */
    private static boolean sInForeground = false;

    @Override
    public void setFromAlarm(boolean isFromAlarm) {
        sInForeground = isFromAlarm;
    }

    @Override
    public boolean isFromAlarm() {
        return sInForeground;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareFile = getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
        shareText = getIntent().getStringExtra("INTENT_SHARE_TEXT_KEY");
        groupId3 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        chatContent = getIntent().getStringExtra("INTENT_CHAT_CONTENT_KEY");
        groupName = getIntent().getStringExtra("INTENT_GROUP_NAME_KEY");
        messageId = getIntent().getStringExtra("INTENT_MESSAGEID");

        // For example "p2p_123" marks a one-to-one chat; any id without this prefix is treated as
        // a group.
        if (groupId3.startsWith("p2p_")) {
            isGroup = false;
        }

        if (isGroup) {
            // Temp status comes from the locally held group info; if none is found the chat stays
            // a normal group.
            GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId3);
            if (groupInfo != null && groupInfo.getIs_temp().equals("1")) {
                isTempGroup = true;
            }
        }

        NotificationHelper.getInstance().clearChatMessages();

        setContentView(R.layout.activity_groups_chat);

        // A one-to-one chat whose peer id equals the signed-in user's id is a chat with oneself;
        // the activity finishes before initViews runs, so no pager, adapter or fragment is
        // created.
        if (!isGroup && getPeerId().equals(currentUser.getId())) {
            finish();
        } else {
            initViews();
            setGroupId(groupId3);

            // Resets the conversation's new-message count on open; onPause does the same for
            // messages that arrive while the screen is visible.
            ChatDataManager.getInstance().clearNewMessageCount(groupId3);
        }
    }

    /**
     * Returns whether this is a group chat; false for any "p2p_" conversation.
     */
    public boolean restoreConnection() { //是否为群聊
        return isGroup;
    }

    public boolean isTempGroup() {
        return isTempGroup;
    }

    /**
     * Membership is checked against getCurrentGroupInfo().getDepartment, not findGroupInfo; the
     * user counts as a member only when that info exists and getUserRole returns a role for them.
     * One-to-one chats always return false.
     */
    public boolean isCurrentUserMember() {
        if (restoreConnection()) {
            GroupInfoContent.GroupInfo info = ChatDataManager.getInstance().getCurrentGroupInfo().getDepartment(groupId3);
            if (info == null) {
                return false;
            }
            if (info.getUserRole(currentUser.getId()) == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public String getGroupName() {
        return groupName;
    }

    private void initViews() {
        pageRoot = (RelativeLayout) findViewById(R.id.groups_chat_page_root);
        ((LinearLayout) findViewById(R.id.groups_titlebar_left_btn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text); //标题字段
        titleText.setText(groupName);// 设置对话名称

        // 右侧第一个按钮
        titleBarLeftBtnContainer = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleBarRightImg = (ImageView) findViewById(R.id.groups_titlebar_right_img);

        //右侧第二个按钮
        titleBarRightImg2 = (ImageView) findViewById(R.id.groups_titlebar_right_img2);
        titleBarRightImg2.setImageResource(R.drawable.ic_chat_add_user); //第二个按钮图标
        titleBarRightBtn2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);

        // The add-member button is hidden for this one fixed peer id.
        if (getPeerId().equals("52396ae0f5b787a72000000c")) {
            titleBarRightBtn2.setVisibility(View.GONE);
        }

        // 添加成员
        titleBarRightBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<GroupInfoContent.GroupUser> userList = new ArrayList<>();
                GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId3);
                // Since isTempGroup can only be true for groups, this branch is the one-to-one
                // case: the picker is seeded with the current user and the peer. Group chats seed
                // it with all current group users, and a missing group info leaves only what was
                // added, possibly nothing.
                if (!isTempGroup() && !restoreConnection()) {
                    GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(currentUser.getId());
                    if (user != null) {
                        userList.add(user);
                    }
                    if (groupInfo != null) {
                        userList.add(groupInfo.getP2puser());
                    }
                } else if (groupInfo != null) {
                    userList.addAll(groupInfo.getGroup_users());
                }

                ActivityNavigator.startSelectGroupUser(ChatActivity.this,
                        3,"",userList);

            }
        });

        // One-to-one: the button opens the peer's profile, and does nothing while the group info
        // or its peer user is not known locally.
        if (!isGroup) {
            titleBarLeftBtnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupInfoContent.GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId3);
                    if (groupInfo == null || groupInfo.getP2puser() == null) {
                        return;
                    }
                    ActivityNavigator.startUserInfo(ChatActivity.this, groupInfo.getP2puser());
                }
            });
            titleBarRightImg.setImageResource(R.drawable.ic_p2p_chat);
        } else { // 群聊
            titleBarLeftBtnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startGroupSetting(ChatActivity.this, groupId3);
                }
            });
            // Temporary groups also hide the add-member button, leaving only the settings button
            // on the right.
            if (isTempGroup()) {
                titleBarRightImg.setImageResource(R.drawable.ic_temp_group_chat);
                titleBarRightBtn2.setVisibility(View.GONE);
            } else {
                titleBarRightImg.setImageResource(R.drawable.ic_group_chat);
            }

        }

        chatViewPager = (ChatViewPager) findViewById(R.id.groups_chat_page);

        //聊天界面主体
        fragmentClasses.add(GroupChatFragment.class);

        setupPager();
    }

    /**
     * Builds a fresh adapter, passing the current time to the base adapter, and registers it as
     * both adapter and page-change listener so onPageSelected keeps currentPage and the cache
     * lookup in step.
     */
    public void setupPager() {
        pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(),
                System.currentTimeMillis());
        chatViewPager.setAdapter(pagerAdapter);
        chatViewPager.setOnPageChangeListener(pagerAdapter);
        chatViewPager.setOffscreenPageLimit(1);
        // Posted so it runs after the pager has laid out and created its fragment. Re-selecting
        // page 0 would not report a page change, so for page 0 onPageSelected is called directly
        // to refresh the chat; for any other page setCurrentItem triggers it.
        chatViewPager.post(new Runnable() {
            @Override
            public void run() {
                if (currentPage != 0) {
                    chatViewPager.setCurrentItem(currentPage, false);
                } else {
                    pagerAdapter.onPageSelected(0);
                }
            }
        });
    }




    @Override
    public void onUserChanged(boolean isInTransaction) {
        if (restoreConnection()) {
            GroupInfoContent.GroupInfo info = ChatDataManager.getInstance()
                    .findGroupInfo(groupId3);
            if (info != null) {
                titleText.setText(info.getGroup_name());
                groupName = info.getGroup_name();
            }
        } else {
            GroupInfoContent.GroupUser user = ChatDataManager
                    .getInstance().getGroupUser(getPeerId());
            if (user != null) {
                titleText.setText(user.getNickname());
                groupName = user.getNickname();
            }
        }
    }

    @Override
    public boolean onCustomEvent(Object event) {
        // The chat fragment sees the event first, then membership is rechecked, and the base class
        // handles the event last and decides the return value.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment instanceof GroupChatFragment) {
            ((GroupChatFragment) currentFragment).onCustomEvent(event);
        }

        checkGroupMembership();

        return super.onCustomEvent(event);
    }

    @Override
    public void onBroadcastEvent(int eventType, Object event) {
        // Only the event type is passed on; the event object itself is not used.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment instanceof GroupChatFragment) {
            ((GroupChatFragment) currentFragment).onRefreshEvent(eventType);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the count again so messages that arrived while the chat was open are not left
        // counted, then hands the current page index to the base class.
        ChatDataManager.getInstance().clearNewMessageCount(groupId3);
        setSelectedIndex(currentPage);
    }

    /**
     * 拍照
     */
    public void suspendConnection(boolean canSnap) {
        // The file name is the current time in milliseconds under AppConstants.IMAGE_DIR; the
        // camera is told to write there and the fragment reads the path back through
        // getTempImagePath when the result arrives.
        tempImagePath = AppConstants.IMAGE_DIR
                + System.currentTimeMillis();
        Intent openCameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = Uri.fromFile(new File(tempImagePath));
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // canSnap only selects which request code the result comes back with; the camera is
        // started either way.
        if (canSnap) {
            startActivityForResult(openCameraIntent,
                    14);
        } else {
            startActivityForResult(openCameraIntent,
                    15);
        }
    }

    /**
     * 从相册选取图片
     */
    public void pickPhotoFromAlbum(boolean canSnap) {
        // The album picker opens only when canSnap is true; otherwise the call does nothing.
        if (canSnap) {
            ActivityNavigator.startPhotoSelector(this, false,
                    16);
        }
    }

    public void showAttachmentDialog(final boolean canSnap) {
        ArrayList<String> itemList = new ArrayList<String>();
        itemList.add("相机");
        itemList.add("从相册选择");
        itemList.add("附件");
        // The click handler matches on label text, so each string added here must equal its check
        // below. A group chat lists camera, album, attachment, multi-person video and cancel; a
        // one-to-one chat inserts video call before multi-person video.
        if (!isGroup) {
            itemList.add("视频通话");
        }
        itemList.add("多人视频");
        itemList.add("取消");
        final CharSequence[] items = itemList
                .toArray(new CharSequence[itemList.size()]);
        DialogUtils2.createTitledDialog(this, "")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int item) {
                        // The dialog closes before acting; "取消" matches no branch, so choosing it
                        // only closes the dialog.
                        dialog.dismiss();
                        if (items[item].equals("相机")) {
                            suspendConnection(canSnap);
                        } else if (items[item].equals("从相册选择")) {
                            pickPhotoFromAlbum(canSnap);
                        } else if (items[item].equals("附件")) {
                            // The file chooser opens only when checkProfessionalAccess allows it.
                            if (CommonUtils.checkProfessionalAccess(ChatActivity.this, "")){
                                ActivityNavigator.startFileChooser(ChatActivity.this);
                            }
                        } else if (items[item].equals("视频通话")){
                            // The call goes to the peer id; this label exists only in one-to-one
                            // chats.
                            ActivityNavigator.startVideoCall(ChatActivity.this,"",getPeerId(),false);
                        } else if (items[item].equals("多人视频")) {
                            ActivityNavigator.startMultiVideoConference(ChatActivity.this,"","",false);
                        }
                    }
                }).setTitle("请选择").create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of the camera, album and file requests are passed to the chat fragment; if no
        // fragment is cached for the current page, nothing receives them.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getTempImagePath() {
        return tempImagePath;
    }

    public String getGroupId() {
        return groupId3;
    }

    public String getPeerId() {
        // replaceFirst removes only the first "p2p_", so "p2p_abc" gives "abc" and a group id
        // without the prefix comes back unchanged.
        return groupId3.replaceFirst("p2p_", "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is first offered to the chat fragment; when handleBackKey returns true the
        // key is consumed here, otherwise it and every other key go to the base class.
        if (!fragmentClasses.isEmpty()) {
            if (keyCode != KeyEvent.KEYCODE_BACK || !((GroupChatFragment)pagerAdapter.getCurrentFragment()).handleBackKey(keyCode,event)) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Null before setupPager has created the adapter; afterwards whatever the cache holds for
     * currentPage.
     */
    public GroupChatFragment getCurrentFragment() {
        if (pagerAdapter != null) {
            return (GroupChatFragment) pagerAdapter.getCurrentFragment();
        }

        return null;
    }

    public class ChatPagerAdapter extends BaseFragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {

        /**
         * Maps page index to the fragment createFragment built for it; getCurrentFragment looks up
         * currentPage here and returns null until that page's fragment exists.
         */
        private HashMap<Integer, Fragment> fragmentCache;

        public ChatPagerAdapter(FragmentManager fm, long time) {
            super(fm, time);
            fragmentCache = new HashMap<Integer, Fragment>();
            fragmentCache.clear();
        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = null;
            try {
                // Each class is built through its public no-argument constructor; a
                // GroupChatFragment then receives the activity, conversation id, page root, share
                // file and text, message id and chat content before it is cached.
                fragment = ((Class<Fragment>)fragmentClasses.get(position)).getConstructor().newInstance();
                if (fragment instanceof GroupChatFragment) {
                    ((GroupChatFragment)fragment).setChatArgs(ChatActivity.this, groupId3, pageRoot, 0, shareFile, shareText, messageId, chatContent);
                }
                fragmentCache.put(position, fragment);
            } catch (SecurityException e){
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

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            CommonUtils.hideKeyboard(ChatActivity.this,chatViewPager);
            currentPage = position;
            resetSelectedIndex();
            // When the new page's fragment exists it is refreshed if it is a chat page and the
            // method ends; setSelectedIndex runs only while no fragment is cached for the page.
            Fragment fragment = getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof GroupChatFragment) {
                    ((GroupChatFragment)fragment).refreshChatPage();
                }
                return;
            }
            setSelectedIndex(currentPage);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        public Fragment getCurrentFragment() {
            return fragmentCache.get(currentPage);
        }

    }
}
