/*
 * Shows the approval progress of one flow as a vertical timeline list, one row per approver step.
 * onCreate binds the views, reads the flow from the launching Intent and calls restoreConnection,
 * which copies the creation time, initiator name, step list and current step into fields that the
 * adapter reads while it draws rows. Each row takes its icons from the step status, lists the
 * step's approval records and then the users who have none, and puts approval buttons on the
 * signed-in user's entry at the current step. A result with code 63 replaces the flow, is passed
 * back to this activity's caller and rebuilds the list.
 */
package com.smart.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ApprovalPanel;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.AprInfoContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CustomFlowProgressListActivity extends GroupsBaseActivity{
    private TextView           titleText;
    private LinearLayout       titleLeftButton;
    private ListView           progressList;
    private ProgressAdapter    adapter;
    private ExcelAppModuleContent  flowContent;
    private ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> approverItems;
    private ExcelAppModuleContent.ExcelAppApproverItem  currentApprover;
    private String createdTime;
    /**
     * Read once when the activity object is built and never reassigned in this class, so a later
     * sign-in change does not reach it; its id decides which entries get approval buttons.
     */
    private UserProfile currentUser2 = UserSession.getCurrentUser();
    private String initiatorName = "";
    /**
     * Opaque ARGB grey for timestamps; nameColor below is the darker grey used for names and
     * descriptions.
     */
    private int timeColor = 0xFF999999;
    private int nameColor = 0xFF666666;

    /**
     * Draws one timeline row per entry of approverItems, reading currentApprover, flowContent,
     * initiatorName and createdTime, all of which restoreConnection must set before rows are
     * drawn.
     */
    class ProgressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as empty, so the list asks for no rows before restoreConnection
            // has run.
            return null != approverItems ? approverItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return approverItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0, so the list cannot tell rows apart by id.
            return 0;
        }

        /**
         * Caches the row's child views on the recycled row view, so findViewById runs only when a
         * row is first inflated.
         */
        class ProgressItemHolder {
            private TextView        title;
            private ImageView       statusIcon;
            private View            topLineLeft;
            private View            topLineRight;
            private View            bottomLineLeft;
            private View            bottomLineRight;
            private View            lastLine;
            private ImageView       roundImage;
            private ImageView       roundImageBig;
            private LinearLayout    bodyContainer;
            private View            dividerLine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProgressItemHolder holder;

            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.progress_list_item_head, null);

                holder = new ProgressItemHolder();

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.suggest_img);
                holder.topLineLeft = convertView.findViewById(R.id.view_1);
                holder.topLineRight = convertView.findViewById(R.id.view_2);
                holder.bottomLineLeft = convertView.findViewById(R.id.view_3);
                holder.bottomLineRight = convertView.findViewById(R.id.view_4);
                holder.lastLine = convertView.findViewById(R.id.view_5);
                holder.roundImage = (ImageView) convertView.findViewById(R.id.round_img);
                holder.roundImageBig = (ImageView) convertView.findViewById(R.id.round_img_big);
                holder.bodyContainer = (LinearLayout) convertView.findViewById(R.id.progress_list_body);
                holder.dividerLine = convertView.findViewById(R.id.item_head_divider_line);
                // The tag is what the else branch reads back when the list hands this view in
                // again for another position.
                convertView.setTag(holder);
            } else {
                holder = (ProgressItemHolder)convertView.getTag();
            }

            ExcelAppApproverItem approverItem = (ExcelAppApproverItem)getItem(position);

            // A recycled row still holds the body entries of the position it showed before;
            // without this clear, entries from both positions would pile up.
            holder.bodyContainer.removeAllViews();

            if (null != approverItem) {
                // Resets the marker images to the default small marker, since a recycled view may
                // still show the large one.
                holder.roundImageBig.setVisibility(View.GONE);
                holder.roundImage.setVisibility(View.VISIBLE);

                // A missing title blanks the text, so a recycled row never shows an earlier step's
                // title.
                if (null != approverItem.getTitle()) {
                    holder.title.setText(approverItem.getTitle());
                    holder.title.setTextColor(Color.BLACK);
                } else {
                    holder.title.setText("");
                }

                // The status string picks the marker and status icon; status "0" is split further
                // by whether this row is the flow's current step.
                if ("0".equals(approverItem.getStatus())) {
                    // Steps are matched by excel key; the current step shows the large marker and
                    // no status icon.
                    if (currentApprover.getExcel_key().equals(approverItem.getExcel_key())) {
                        holder.statusIcon.setImageBitmap(null);
                        holder.roundImageBig.setVisibility(View.VISIBLE);
                        holder.roundImage.setVisibility(View.INVISIBLE);
                    } else {
                        holder.statusIcon.setImageResource(R.drawable.icon_instruction);
                        holder.roundImageBig.setVisibility(View.INVISIBLE);
                        holder.roundImage.setVisibility(View.VISIBLE);
                        holder.roundImage.setImageResource(R.drawable.icon_subtask_02);
                    }
                } else if ("2".equals(approverItem.getStatus())) {
                    // Status "2" gets its own marker and status icon; statuses "9", and "1" with
                    // action "2", share the other marker and differ only in the status icon.
                    holder.roundImageBig.setVisibility(View.INVISIBLE);
                    holder.roundImage.setVisibility(View.VISIBLE);
                    holder.roundImage.setImageResource(R.drawable.check_in_late_button);

                    holder.statusIcon.setImageResource(R.drawable.icon_refused);
                } else if ("9".equals(approverItem.getStatus())) {
                    holder.roundImageBig.setVisibility(View.INVISIBLE);
                    holder.roundImage.setVisibility(View.VISIBLE);
                    holder.roundImage.setImageResource(R.drawable.check_in_ok_button);

                    holder.statusIcon.setImageResource(R.drawable.icon_turn);
                } else if ("1".equals(approverItem.getStatus())
                            && approverItem.containAction("2")) {
                    holder.roundImageBig.setVisibility(View.INVISIBLE);
                    holder.roundImage.setVisibility(View.VISIBLE);
                    holder.roundImage.setImageResource(R.drawable.check_in_ok_button);

                    holder.statusIcon.setImageResource(R.drawable.icon_accept);
                } else {
                    // Any other status, including "1" without action "2", a null status or an
                    // empty one, falls through to here.
                    holder.statusIcon.setImageResource(R.drawable.icon_processed);
                    holder.roundImageBig.setVisibility(View.INVISIBLE);
                    holder.roundImage.setVisibility(View.VISIBLE);
                    holder.roundImage.setImageResource(R.drawable.check_in_ok_button);
                }

                // body
                if (position == 0) {
                    // Row 0 always shows the initiator, with a label chosen by the flow type that
                    // replaces the title set above; an unlisted type gets the same label as the
                    // report and file types.
                    if (flowContent.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")) {
                        holder.title.setText("拟稿人");
                    } else if (flowContent.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO")
                            || flowContent.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) {
                        holder.title.setText("发起人");
                    } else if (flowContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
                        holder.title.setText("经办人");
                    } else {
                        holder.title.setText("发起人");
                    }

                    // Row 0 gets exactly one body entry: the initiator's name and the flow's
                    // creation time, with no description.
                    View bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);

                    TextView name = ((TextView) bodyView.findViewById(R.id.handler_name));
                    name.setText(initiatorName);
                    name.setTextColor(nameColor);

                    TextView time = ((TextView) bodyView.findViewById(R.id.handle_time));
                    time.setVisibility(View.VISIBLE);
                    time.setTextColor(timeColor);
                    time.setText(CommonUtils.toMinuteFormat(createdTime));

                    ((TextView) bodyView.findViewById(R.id.handle_desc)).setVisibility(View.GONE);


                    // The container was just cleared, so this entry is always first and its upper
                    // connector view is hidden.
                    if (0 == holder.bodyContainer.getChildCount()) {
                        bodyView.findViewById(R.id.body_view_1).setVisibility(View.INVISIBLE);
                    }

                    holder.bodyContainer.addView(bodyView);

                } else if (null != approverItem.getExcel_user_ids() && !approverItem.getExcel_user_ids().isEmpty()) {
                    // Later rows list the step's approval records first and then the step's users
                    // who have no record.
                    holder.dividerLine.setVisibility(View.VISIBLE);
                    // Ids of users whose records were drawn; the loop over the step's user ids
                    // below skips these, so no user appears twice.
                    ArrayList<String> firstUserIds = new ArrayList<String>();

                    if (null != approverItem.getAprs_info() && !approverItem.getAprs_info().isEmpty()) {
                        // Records are walked in the order returned by the time sort; a record
                        // whose user is not among this step's user ids is ignored.
                        for (AprInfoContent content : approverItem.getSortAprs_infoByTime()) {
                            if (null != content.getUser_id() && approverItem.getExcel_user_ids().contains(content.getUser_id())) {
                                firstUserIds.add(content.getUser_id());

                                if (null != content.getRets()) {
                                    // Each result of a record becomes its own body entry carrying
                                    // the same nickname, so a user with three results shows three
                                    // entries.
                                    for (int i = 0; i < content.getRets().size(); ++i) {
                                        AprInfoContent.AprResultInfo resultInfo = content.getRets().get(i);
                                        View bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);

                                        TextView name = ((TextView) bodyView.findViewById(R.id.handler_name));
                                        name.setText(content.getNickname());
                                        name.setTextColor(nameColor);

                                        TextView time = ((TextView) bodyView.findViewById(R.id.handle_time));
                                        time.setText(CommonUtils.toMinuteFormat(resultInfo.getDtime()));
                                        time.setTextColor(timeColor);
                                        time.setVisibility(View.VISIBLE);

                                        TextView desc = ((TextView) bodyView.findViewById(R.id.handle_desc));

                                        // A null or empty description hides the text; otherwise it
                                        // is wrapped in curly quotes.
                                        if (null != resultInfo.getDescr() && !resultInfo.getDescr().equals("")) {
                                            desc.setVisibility(View.VISIBLE);
                                            // When the record's status is "2", the description
                                            // inside the quotes is highlighted in opaque red
                                            // (0xFFFF0000) by CommonUtils.highlightText.
                                            if (content.getStatus().equals("2")) {
                                                desc.setTextColor(nameColor);
                                                String comment = '“' + resultInfo.getDescr() + '”';

                                                CommonUtils.highlightText(comment, resultInfo.getDescr(), 0xFFFF0000, desc);
                                            } else {
                                                desc.setTextColor(nameColor);
                                                desc.setText('“' + resultInfo.getDescr() + '”');
                                            }
                                        } else {
                                            desc.setVisibility(View.GONE);
                                        }

                                        // The upper connector is hidden on the container's first
                                        // entry and on every result after a record's first; e.g. a
                                        // second record with two results shows it only on its
                                        // first result.
                                        if (0 == holder.bodyContainer.getChildCount() || 0 != i) {
                                            bodyView.findViewById(R.id.body_view_1).setVisibility(View.INVISIBLE);
                                        }

                                        holder.bodyContainer.addView(bodyView);

                                    }
                                }

                                // A record still in status "0" adds one more entry after its
                                // results, with buttons or as a plain name.
                                if (content.getStatus().equals("0")) {
                                    View bodyView;
                                    // Buttons appear only when this row is the current step and
                                    // the record belongs to the signed-in user; everyone else gets
                                    // a name-only entry with no time or description.
                                    if (currentApprover.getExcel_key().equals(approverItem.getExcel_key())
                                            && null != currentUser2
                                            && currentUser2.getId().equals(content.getUser_id())) {
                                        bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_button, null);

                                        // name
                                        TextView name = ((TextView) bodyView.findViewById(R.id.handler_name));
                                        name.setText(content.getNickname());
                                        name.setTextColor(nameColor);
                                        ((TextView) bodyView.findViewById(R.id.handle_time)).setVisibility(View.GONE);

                                        LinearLayout buttonContainer = (LinearLayout) bodyView
                                                .findViewById(R.id.button_container);
                                        // The button layout is emptied first, so the ApprovalPanel
                                        // bound to flowContent is the only content in it.
                                        buttonContainer.removeAllViews();
                                        new ApprovalPanel(CustomFlowProgressListActivity.this, buttonContainer, CommonUtils
                                                .dpToPx(10.0F)).bind(flowContent);
                                    } else {
                                        bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);
                                        TextView name = ((TextView) bodyView.findViewById(R.id.handler_name));
                                        name.setText(content.getNickname());
                                        name.setTextColor(nameColor);
                                        ((TextView) bodyView.findViewById(R.id.handle_time)).setVisibility(View.GONE);
                                        ((TextView) bodyView.findViewById(R.id.handle_desc)).setVisibility(View.GONE);
                                    }

                                    // Unlike the other entries, this pending entry hides its upper
                                    // connector even when earlier entries exist.
                                    bodyView.findViewById(R.id.body_view_1).setVisibility(View.INVISIBLE);
                                    holder.bodyContainer.addView(bodyView);
                                }
                            }
                        }
                    }

                    // Users already drawn from records are skipped, so only step users with no
                    // record are listed here, in the order of the step's user ids.
                    for (String user_id : approverItem.getExcel_user_ids()) {
                        if (!firstUserIds.contains(user_id)) {
                            GroupUser approver = ChatDataManager.getInstance().getGroupUser(user_id);
                            // A user id that ChatDataManager cannot resolve still gets an entry,
                            // with a placeholder nickname instead of a real one.
                            if (null == approver) {
                                approver = new GroupInfoContent.GroupUser();
                                approver.setNickname("已删除用户");
                            }

                            // Buttons need the current step, a signed-in user with this id and a
                            // step status of "0" or empty; a null status always gives the plain
                            // entry.
                            if (currentApprover.getExcel_key().equals(approverItem.getExcel_key())
                                    && null != currentUser2
                                    && currentUser2.getId().equals(user_id)
                                    && null != approverItem.getStatus()
                                    && (approverItem.getStatus().equals("0")
                                            || approverItem.getStatus().equals(""))) {
                                View bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_button, null);

                                // name
                                TextView name = ((TextView) bodyView.findViewById(R.id.handler_name));
                                name.setText(approver.getNickname());
                                name.setTextColor(nameColor);
                                ((TextView) bodyView.findViewById(R.id.handle_time)).setVisibility(View.GONE);

                                LinearLayout buttonContainer = (LinearLayout) bodyView
                                        .findViewById(R.id.button_container);
                                buttonContainer.removeAllViews();
                                new ApprovalPanel(CustomFlowProgressListActivity.this, buttonContainer, CommonUtils
                                        .dpToPx(10.0F)).bind(flowContent);

                                // As with row 0, the upper connector is hidden only when this is
                                // the first entry in the container.
                                if (0 == holder.bodyContainer.getChildCount()) {
                                    bodyView.findViewById(R.id.body_view_1).setVisibility(View.INVISIBLE);
                                }

                                holder.bodyContainer.addView(bodyView);
                            } else {
                                View bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);
                                TextView name = ((TextView) bodyView.findViewById(R.id.handler_name));
                                name.setText(approver.getNickname());
                                name.setTextColor(nameColor);
                                ((TextView) bodyView.findViewById(R.id.handle_time)).setVisibility(View.GONE);
                                ((TextView) bodyView.findViewById(R.id.handle_desc)).setVisibility(View.GONE);

                                if (0 == holder.bodyContainer.getChildCount()) {
                                    bodyView.findViewById(R.id.body_view_1).setVisibility(View.INVISIBLE);
                                }

                                holder.bodyContainer.addView(bodyView);
                            }
                        }
                    }
                } else {
                    // A step with no user ids has no body entries and its divider is hidden.
                    holder.dividerLine.setVisibility(View.INVISIBLE);
                }

                // Copied into final locals so the Runnable below can use them after getView
                // returns.
                final LinearLayout container = holder.bodyContainer;
                final View bottomLine = holder.bottomLineRight;
                // After 50 ms the right bottom line is resized to the body container's height, by
                // then laid out with the entries added above; a height read at once would not
                // reflect them yet.
                holder.bottomLineRight.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = bottomLine.getLayoutParams();
                        params.height = container.getHeight();

                        bottomLine.setLayoutParams(params);
                    }
                }, 50);

                // Timeline connectors: the first row hides its top lines, the last row hides its
                // bottom lines and shows lastLine, and middle rows show all four; e.g. with 3
                // rows, row 0 hides the top, row 1 shows all, row 2 shows lastLine.
                if (position == 0) {
                    holder.topLineLeft.setVisibility(View.INVISIBLE);
                    holder.topLineRight.setVisibility(View.INVISIBLE);
                } else {
                    holder.topLineLeft.setVisibility(View.VISIBLE);
                    holder.topLineRight.setVisibility(View.VISIBLE);
                }
                // With a single row, position 0 is also the last, so both top and bottom lines are
                // hidden and only lastLine shows.
                if (position == approverItems.size() - 1) {
                    holder.bottomLineLeft.setVisibility(View.INVISIBLE);
                    holder.bottomLineRight.setVisibility(View.INVISIBLE);
                    holder.lastLine.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomLineLeft.setVisibility(View.VISIBLE);
                    holder.bottomLineRight.setVisibility(View.VISIBLE);
                    holder.lastLine.setVisibility(View.GONE);
                }
                // Middle rows, those strictly between the first and the last, set every line again
                // to the same state the two checks above give them.
                if (position > 0 && position < approverItems.size() - 1) {
                    holder.topLineLeft.setVisibility(View.VISIBLE);
                    holder.topLineRight.setVisibility(View.VISIBLE);
                    holder.bottomLineLeft.setVisibility(View.VISIBLE);
                    holder.bottomLineRight.setVisibility(View.VISIBLE);
                    holder.lastLine.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before the adapter is set, since it is what finds progressList.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_list);

        bindViews();

        // Null when the Intent has no such extra; restoreConnection then does nothing and the list
        // stays empty.
        flowContent = (ExcelAppModuleContent)getIntent().getSerializableExtra("INTNT_PROGRESS_DATA");
        // The adapter exists before restoreConnection runs, because that method calls
        // notifyDataSetChanged on it.
        adapter = new ProgressAdapter();
        progressList.setAdapter(adapter);

        restoreConnection();
    }

    /**
     * Copies data out of flowContent into the fields the adapter reads and redraws the list;
     * called on create and again after a new flow arrives.
     */
    private void restoreConnection(){
        if(null != flowContent){
            createdTime = flowContent.getCreated();

            String user_id = flowContent.getUser_id();
            GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(user_id);

            if(null != user) {
                // If the initiator cannot be found, initiatorName keeps its earlier value, an
                // empty string on first load.
                initiatorName = user.getNickname();
            }

            // The adapter reads the flow's user list itself, not a copy, so the status write below
            // changes the flow object.
            approverItems = flowContent.getUser_list();
            if (null != approverItems && 0 != approverItems.size()) {
                // Row 0 is forced to status "1", so it never takes the status "0" branches and is
                // drawn as a done step.
                approverItems.get(0).setStatus("1");
            }
            // An empty item stands in when no step matches the current position, so
            // currentApprover is never null while rows are drawn.
            currentApprover = flowContent.findBlockById(flowContent.getCurr_pos());
            if (null == currentApprover) {
                currentApprover = new ExcelAppModuleContent.ExcelAppApproverItem();
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the title text, makes the left title button close the activity and finds the list view.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("进度");
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    CustomFlowProgressListActivity.this.finish();
            }
        });

        progressList = (ListView)findViewById(R.id.progress_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with data and code 63 is handled; any other result leaves the flow
        // unchanged.
        if (null != data) {
            if (resultCode == 63) {
                ExcelAppModuleContent moduleContent = (ExcelAppModuleContent) data
                        .getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
                if (null != moduleContent) {
                    // The new flow takes the comments of the flow it replaces before it becomes
                    // flowContent.
                    moduleContent.setComments(flowContent.getComments());
                    flowContent = moduleContent;
                    // The same data is returned to this activity's caller with the same code
                    // before the list is rebuilt from it.
                    setResult(63, data);
                    restoreConnection();
                }
            }
        }
    }

    @Override
    public void onUserChanged(boolean isLogout) {
    }

}
