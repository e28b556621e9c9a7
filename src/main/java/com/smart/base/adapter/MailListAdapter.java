/*
 * Binds rows of a message cursor from the local mail store into list rows, and turns SwipeListView
 * drags into visual feedback and mail actions. newView inflates a row and stores a MailViewHolder
 * on its tag; bindView fills it and records the holder under the cursor position in viewHolders.
 * onMove reads those holders to recolor and slide the back views while a row is dragged, and
 * onSwipeEnd applies the same distance thresholds to call MailItemSwipeListener. Positions from
 * the list include header views and are shifted by the header count before the cursor is read. A
 * tap opens drafts in the compose screen and any other message in the detail screen, together with
 * references for every row.
 */
package com.smart.base.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mailstore.LocalFolder;
import com.melletix.k9.mailstore.MessageReference;
import com.smart.activity.mail.MailComposeActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class MailListAdapter extends CursorAdapter implements AdapterView.OnItemClickListener,
        com.fortysevendeg.swipelistview.SwipeListViewListener {

    /**
     * Default account taken at construction; its inbox, drafts and sent folder names decide how
     * rows are shown and which swipe action fires.
     */
    private Account account;
    private GroupsBaseActivity activity;
    private com.melletix.k9.Preferences preferences;
    private ListView listView;
    private boolean selectMode = false;

    @SuppressLint("NewApi")
    public MailListAdapter(Context context, ListView listView, Cursor c, int flags) {
        super(context, c, flags);
        this.listView = listView;
        // The context must be a GroupsBaseActivity, otherwise this cast throws.
        activity = (GroupsBaseActivity) context;
        preferences = com.melletix.k9.Preferences.getPreferences(context);
        account = preferences.getDefaultAccount();
    }

    /**
     * Maps a cursor position, as a boxed Integer, to the holder last bound there; it holds only
     * rows bound since the last notifyDataSetChanged.
     */
    public HashMap<Object, Object> viewHolders = new HashMap<Object, Object>();

    /**
     * Column indices into the supplied cursor, which must list its columns in exactly this order.
     */
    public static final int ID_COLUMN = 0;
    public static final int UID_COLUMN = 1;
    public static final int INTERNAL_DATE_COLUMN = 2;
    public static final int SUBJECT_COLUMN = 3;
    public static final int DATE_COLUMN = 4;
    public static final int SENDER_LIST_COLUMN = 5; // 发件人地址
    public static final int TO_LIST_COLUMN = 6; // 接收人地址
    public static final int CC_LIST_COLUMN = 7;
    public static final int READ_COLUMN = 8; // 是否已读
    public static final int FLAGGED_COLUMN = 9;
    public static final int ANSWERED_COLUMN = 10;
    public static final int FORWARDED_COLUMN = 11;
    public static final int ATTACHMENT_COUNT_COLUMN = 12; // 是否包含附件
    public static final int FOLDER_ID_COLUMN = 13; // 文件夹ID
    public static final int PREVIEW_COLUMN = 14; // 邮件预览
    public static final int THREAD_ROOT_COLUMN = 15;
    public static final int ACCOUNT_UUID_COLUMN = 16; // 邮箱帐号ID
    public static final int FOLDER_NAME_COLUMN = 17; // 文件夹简要名
    public static final int COLUMN_18 = 18;

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public void onSwipeEnd(int position, float value,
            SwipeListView.SwipeDecision swipeAction) {
        // Both set to false so the row springs back instead of being removed; the actual action is
        // left to the listener.
        swipeAction.dismiss = false;
        swipeAction.leaveTowardsSwipe = false;

        // Header rows have no cursor row behind them, so swipes on them are ignored.
        if (position < listView.getHeaderViewsCount()) {
            return;
        }

        position = position - listView.getHeaderViewsCount();

        Cursor c = (Cursor) getItem(position);
        if (c != null) {
            long folderId = c.getLong(FOLDER_ID_COLUMN);

            boolean isRead = c.getInt(READ_COLUMN) == 1;

            String folderName = getFolderName(folderId);

            // getFolderName returns an empty string when the folder cannot be opened, and such a
            // row is treated as outside the inbox.
            boolean isInbox = folderName.equals(account.getInboxFolderName());

            if (value > 0) {
                // 向右滑
                if (value > CommonUtils.dpToPx(120)) {
                    if (listener != null) {
                        if (isInbox) {
                            // 收件箱需要判断是否已读
                            listener.onSwipeFarRight(c, !isRead);
                        } else {
                            // Outside the inbox, a far right swipe fires the same action as a
                            // short one.
                            listener.onSwipeRight(c);
                        }
                    }

                } else if (value > CommonUtils.dpToPx(90)) {
                    if (listener != null) {
                        listener.onSwipeRight(c);
                    }
                }
            } else {
                // 向左滑
                if (value < -CommonUtils.dpToPx(80)) {
                    if (listener != null) {
                        listener.onSwipeLeft(c);
                    }
                }
            }
        }
    }

    @Override
    public void onMove(int position, float value) {
        if (position < listView.getHeaderViewsCount()) {
            return;
        }

        position = position - listView.getHeaderViewsCount();

        Cursor c = (Cursor) getItem(position);
        if (c != null) {
            long folderId = c.getLong(FOLDER_ID_COLUMN);

            boolean isRead = c.getInt(READ_COLUMN) == 1;

            String folderName = getFolderName(folderId);

            // A row not bound since the last notifyDataSetChanged has no holder, and its feedback
            // is skipped.
            MailViewHolder viewHolder = (MailViewHolder) viewHolders.get(c
                    .getPosition());

            if (viewHolder == null)
                return;

            boolean isInbox = folderName.equals(account
                    .getInboxFolderName());

            if (value > 0) {
                // 向右滑
                if (value > CommonUtils.dpToPx(120)) {
                    // Uses the same tiers as onSwipeEnd, so the color shown while dragging matches
                    // the action taken on release.
                    if (isInbox) {
                        // 收件箱需要判断是否已读
                        viewHolder.backLeft
                                .setBackgroundColor(-12597899);

                        if (!isRead) {
                            viewHolder.backLeftText.setText("");
                        } else {
                            viewHolder.backLeftText.setText("");
                        }
                    } else {
                        viewHolder.backLeft
                                .setBackgroundColor(-15217922);
                        viewHolder.backLeftText.setText("");
                    }

                    // The button moves by however far the drag exceeds dpToPx(90), so past the far
                    // threshold it follows the finger.
                    ViewHelper.setTranslationX(viewHolder.backLeftBtn,
                            value - CommonUtils.dpToPx(90));
                } else if (value > CommonUtils.dpToPx(90)) {
                    viewHolder.backLeft
                            .setBackgroundColor(-15217922);
                    viewHolder.backLeftText.setText("");
                    ViewHelper.setTranslationX(viewHolder.backLeftBtn,
                            value - CommonUtils.dpToPx(90));
                } else {
                    viewHolder.backLeft
                            .setBackgroundColor(-6710887);

                    viewHolder.backLeftText.setText("");
                    // Below the first threshold the button returns to its resting offset of 0.
                    ViewHelper.setTranslationX(viewHolder.backLeftBtn, 0);
                }
            } else {
                // 向左滑
                if (value < -CommonUtils.dpToPx(80)) {
                    viewHolder.back.setBackgroundColor(-889777);
                    viewHolder.backText.setText("");

                    // The button rests at getScreenWidthMinusDp(activity, 68); a drag 20 px past
                    // the left threshold gives value + dpToPx(80) = -20, which moves it 20 px
                    // left.
                    ViewHelper.setTranslationX(viewHolder.backBtn, CommonUtils
                            .getScreenWidthMinusDp(activity, 68)
                            + (value + CommonUtils.dpToPx(80)));
                } else {
                    viewHolder.back.setBackgroundColor(-6710887);
                    viewHolder.backText.setText("");
                    ViewHelper.setTranslationX(viewHolder.backBtn,
                            CommonUtils.getScreenWidthMinusDp(activity, 68));
                }
            }
        }
    }

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean toRight) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean toRight) {
    }

    @Override
    public void onStartClose(int position, boolean toRight) {
    }

    @Override
    public void onVisibilityChanged(int position, boolean toRight) {
    }

    @Override
    public boolean onLongClick(int position) {
        return false;
    }

    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }

    @Override
    public boolean canSwipe(int position) {
        return true;
    }

    @Override
    public boolean canOpenToRight(int position) {
        return true;
    }

    @Override
    public boolean canOpenToLeft(int position) {
        return true;
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the rebind, because after a data change a position may show a different
        // message or a recycled row.
        viewHolders.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Opens the folder to read its name. On MessagingException it logs the error and returns an
     * empty string, which matches no account folder name.
     */
    private String getFolderName(long id) {
        String name = "";
        try {
            LocalFolder f = account.getLocalStore().getFolderById(id);
            f.open(1);
            name = f.getName();
        } catch (MessagingException e1) {
            e1.printStackTrace();
        }

        return name;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder was stored on the tag in newView; bindView only fills it.
        MailViewHolder viewHolder = (MailViewHolder) view.getTag();

        String fromStr = cursor.getString(SENDER_LIST_COLUMN);
        String toStr = cursor.getString(TO_LIST_COLUMN);

        Address[] froms = Address.unpack(fromStr);
        Address[] tos = Address.unpack(toStr);

        boolean isRead = false;
        boolean hasAttachment = false;

        String folderName = getFolderName(cursor.getLong(FOLDER_ID_COLUMN));

        isRead = cursor.getInt(READ_COLUMN) == 1;

        // The raw recipient list is the starting value. Inbox rows then show senders, and other
        // folders show recipients.
        String from = toStr;
        if (folderName.equals(account.getInboxFolderName())) {
            if (froms.length > 0) {
                from = joinAddresses(froms);
            } else {
                // When unpacking gives no address, the raw packed sender string is shown as it is.
                from = fromStr;
            }

            if (isRead) {
                viewHolder.newIcon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.newIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (tos.length > 0) {
                from = joinAddresses(tos);
            }

            // Outside the inbox, a row with no recipient shows a fixed placeholder instead of a
            // blank field.
            if (from.equals("")) {
                from = "(未填写收件人)";
            }

            // The unread marker only appears in the inbox.
            viewHolder.newIcon.setVisibility(View.INVISIBLE);
        }

        Long date = cursor.getLong(DATE_COLUMN);
        String subject = cursor.getString(SUBJECT_COLUMN);
        if (null == subject || subject.equals("")) {
            subject = "";
        }

        String preview = cursor.getString(PREVIEW_COLUMN);

        if (cursor.getInt(ATTACHMENT_COUNT_COLUMN) > 0) {
            hasAttachment = true;
        } else {
            hasAttachment = false;
        }

        if (TextUtils.isEmpty(preview)) {
            if (hasAttachment) {
                preview = "";
            } else {
                preview = "";
            }
        }

        viewHolder.subject.setText(subject);
        // The preview is parsed as HTML, so markup in the stored preview is rendered rather than
        // shown as tags.
        viewHolder.preview.setText(Html.fromHtml(preview));
        viewHolder.time.setText(formatDate(date));
        viewHolder.from.setText(from);

        if (hasAttachment) {
            viewHolder.fileIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.fileIcon.setVisibility(View.GONE);
        }

        // Records the holder so onMove can find this row's views from its cursor position.
        viewHolders.put(cursor.getPosition(), viewHolder);

    }

    /**
     * Returns an empty string for time 0. Within the same day, or under a minute either way, it
     * uses relative time; otherwise it uses a same-year pattern or the full "YYYY-MM-DD hh:mm"
     * form.
     */
    private String formatDate(Long time) {
        String strTime = "";
        if (time != 0) {
            DateTime now = DateTime.now(TimeZone.getDefault());
            DateTime nowTime = DateTime.forInstant(time, TimeZone.getDefault());
            long now_time = System.currentTimeMillis() - time;
            // Integer division truncates toward zero, so anything from 59 seconds ahead to 59
            // seconds ago gives 0 minutes.
            int dif_min = (int) (now_time / 1000 / 60);
            if (dif_min == 0 || now.isSameDayAs(nowTime)) {
                strTime = CommonUtils.formatRelativeTime(now_time, true);
            } else {
                boolean isSameYear = now.getYear().intValue() == nowTime.getYear().intValue();
                if (isSameYear) {
                    strTime = nowTime.format("");
                } else {
                    strTime = nowTime.format("YYYY-MM-DD hh:mm");
                }
            }
        }
        return strTime;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the row and caches every view, including the two swipe back panels, that
        // bindView and onMove use later.
        MailViewHolder viewHolder = new MailViewHolder();

        View view = activity.getLayoutInflater().inflate(
                R.layout.listarray_mail_item, null);

        viewHolder.from = (TextView) view.findViewById(R.id.mail_from);
        viewHolder.subject = (TextView) view.findViewById(R.id.mail_subject);
        viewHolder.preview = (TextView) view.findViewById(R.id.mail_preview);
        viewHolder.time = (TextView) view.findViewById(R.id.mail_time);

        viewHolder.fileIcon = (ImageView) view.findViewById(R.id.mail_file_icon);
        viewHolder.newIcon = (ImageView) view.findViewById(R.id.mail_new_icon);

        viewHolder.back = (RelativeLayout) view.findViewById(R.id.back);
        viewHolder.backBtn = (LinearLayout) view.findViewById(R.id.back_btn);
        viewHolder.backText = (TextView) view.findViewById(R.id.back_text);

        viewHolder.backLeft = (RelativeLayout) view.findViewById(R.id.back_left);
        viewHolder.backLeftBtn = (LinearLayout) view.findViewById(R.id.back_left_btn);
        viewHolder.backLeftText = (TextView) view.findViewById(R.id.back_left_text);

        view.setTag(viewHolder);

        return view;
    }

    class MailViewHolder {
        TextView from;
        TextView subject;
        TextView preview;
        TextView time;

        ImageView newIcon;
        ImageView fileIcon;

        RelativeLayout back;
        LinearLayout backBtn;
        TextView backText;

        RelativeLayout backLeft;
        LinearLayout backLeftBtn;
        TextView backLeftText;
    }

    /**
     * Returns the workmate's nickname or the customer's name for an email, or null when the lookup
     * finds nothing or an object of another type.
     */
    private String lookupContactName(String email) {
        Object obj = ChatDataManager.getInstance().findUserOrCustomerByEmail(
                email);
        if (obj != null) {
            if (obj instanceof GroupInfoContent.GroupUser) {
                // 联系人/当前用户/同事
                return ((GroupInfoContent.GroupUser) obj).getNickname();
            } else if (obj instanceof CustomerListContent.CustomerItemContent) {
                // 客户
                return ((CustomerListContent.CustomerItemContent) obj).getName();
            }
        }

        return null;
    }

    private String joinAddresses(Address[] addresses) {
        StringBuilder response = new StringBuilder();
        String name = null;
        for (int i = 0; i < addresses.length; i++) {
            name = lookupContactName(addresses[i].getAddress());

            if (name != null) {
                response.append(name);
                response.append(",");
            } else if (addresses[i].getPersonal() != null
                    && !addresses[i].getPersonal().equals("")) {
                response.append(addresses[i].getPersonal());
                response.append(",");
            } else {
                response.append(addresses[i].getAddress());
                response.append(",");
            }
        }
        // Removes the trailing comma left by the loop; an empty array returns an empty string.
        if (response.length() > 0) {
            response.replace(response.length() - 1, response.length(), "");
        }

        return response.toString();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        openMessage(position);
    }

    @Override
    public void onClickFrontView(int position) {
        openMessage(position);
    }

    private void openMessage(int position) {
        // Converts a list position to a cursor position; header rows and out-of-range positions
        // open nothing.
        int p = position - listView.getHeaderViewsCount();

        int cnt = getCount();
        String title = "";
        if (p >= 0 && p < cnt) {
            ArrayList<MessageReference> messageRefs = null;

            Cursor cursor = (Cursor) getItem(p);
            MessageReference ref = toMessageReference(cursor);

            // 打开草稿箱中的邮件，直接转至邮件编辑界面
            if (ref.getFolderName().equals(account.getDraftsFolderName())) {
                MailComposeActivity.editDraft(activity, ref);
            } else {
                if (selectMode) {
                    title = "";
                } else if (ref.getFolderName().equals(account.getInboxFolderName())) {
                    title = "";
                } else if (ref.getFolderName().equals(account.getSentFolderName())) {
                    title = "";
                }

                // Builds a reference for every row and passes p as the index of the tapped one.
                messageRefs = new ArrayList<MessageReference>();

                for (int i = 0; i < cnt; i++) {
                    // getItem moves the shared cursor, so the tapped row's reference is taken
                    // before this loop runs.
                    cursor = (Cursor) getItem(i);

                    messageRefs.add(toMessageReference(cursor));
                }

                ActivityNavigator.startEmailDetail(activity, title, p, messageRefs);
            }
        }
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onLastListItem() {
    }

    /**
     * Null until setListener is called; onSwipeEnd checks for null before each call.
     */
    private MailItemSwipeListener listener = null;

    /**
     * @return the listener
     */
    public MailItemSwipeListener getListener() {
        return listener;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(MailItemSwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Identifies a message by account UUID, folder name and UID, all read from the cursor's
     * current row.
     */
    private MessageReference toMessageReference(Cursor cursor) {
        String account = cursor.getString(ACCOUNT_UUID_COLUMN);
        String folder = cursor.getString(FOLDER_NAME_COLUMN);
        String uid = cursor.getString(UID_COLUMN);

        return new MessageReference(account, folder, uid, null);
    }

    /**
     * Each callback receives the cursor positioned on the swiped row.
     */
    public interface MailItemSwipeListener {
        void onSwipeLeft(Cursor cursor);

        void onSwipeRight(Cursor cursor);

        void onSwipeFarRight(Cursor cursor, boolean setRead);
    }

    /**
     * selectMode only changes which title openMessage passes to the detail screen.
     */
    public boolean getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

}
