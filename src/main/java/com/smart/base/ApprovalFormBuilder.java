/*
 * Builds a read-only display of an approval form's fields inside the given container. renderItems
 * walks the field list once and picks one row builder per field. The choice depends first on the
 * auto-compute flag and then on the value's type code. Each built row is tagged with its field
 * object. Later refreshes, from the Handler or from an auto-compute callback, find a row by
 * comparing that tag by identity against the container's children. Link, table and option rows get
 * click handlers that open detail screens through Router or ActivityNavigator, or start a call,
 * SMS or email.
 */
package com.smart.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.CheckinListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class ApprovalFormBuilder {
    /**
     * Used for inflating every row and as the context for all navigation, dialogs and intents.
     */
    private GroupsBaseActivity activity;
    /**
     * Passed unchanged to the table-row detail screen.
     */
    private String flowId;
    /**
     * May be null; addArrayRow checks it before reading the flow type.
     */
    private ExcelAppModuleContent appModule;
    /**
     * The view whose direct children refreshItemValue searches. renderItems also adds rows to it,
     * so rows must be direct children for refreshes to find them.
     */
    private LinearLayout container;

    /**
     * The whole form. The full list is handed to each auto-compute run, so computed fields can
     * read other fields.
     */
    private ArrayList<ShenpiCustomItemContent> items;
    /**
     * Handed to every AttachmentListController built for file fields.
     */
    public VoiceRecordHelper callback;

    /**
     * 收到消息后刷新消息中字段的显示值
     */
    Handler handler = new Handler() {
        // Expects msg.obj to be a ShenpiCustomItemContent. Any other object fails the cast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) msg.obj;
            // Only rows built by addSettingItem can be updated this way, because refreshItemValue
            // looks for the setting-item view inside the matched row.
            refreshItemValue(item);
        }
    };

    public ApprovalFormBuilder(GroupsBaseActivity activity, String flowId,
                               ExcelAppModuleContent appModule,
                               ArrayList<ShenpiCustomItemContent> items,
                               VoiceRecordHelper callback,
                               LinearLayout container) {
        this.activity = activity;
        this.flowId = flowId;
        this.appModule = appModule;
        this.items = items;
        this.callback = callback;
        this.container = container;

    }

    /**
     * Runs each field through the checks in order, and the first match wins. An auto-compute field
     * always becomes a setting row, whatever its type. For example, type "8" goes to
     * addMultipleItem and type "26" goes to addArrayItem. A type found in none of the lists, and
     * not auto-computed, adds no row at all.
     */
    public void renderItems() {
        for (ShenpiCustomItemContent item : items) {
            // 自动计算字段按设置字段显示
            if (item.isAutoComputeValue()) {
                // Checked before any type test, so a computed field of type "8" still shows as
                // plain text rather than as options.
                addSettingItem(item, container);
            } else if (item.getValue().getType().equals("4") || item.getValue().getType().equals("19") || item.getValue().getType().equals("18")) {
                addFileItem(item, container);
            } else if (item.getValue().getType().equals("17")) {//分割符
                addDividerItem(item, container);
            } else if (item.getValue().getType().equals("8")
                    || item.getValue().getType().equals("7")
                    || item.getValue().getType().equals("16")) {
                addMultipleItem(item, container);
            } else if (isLinkType(item)) {//关联字段
                addLinkItem(item, container);
            } else if (isFormTableType(item)) {
                addArrayItem(item, container);
            }
        }
    }

    /**
     * 自动计算字段显示
     *
     * @param item
     * @param parent
     */
    private void addSettingItem(final ShenpiCustomItemContent item, ViewGroup parent) {
        // Inflated with a null root and added to parent afterwards, so the row's layout params
        // come from parent's addView.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
        ImageView divider = (ImageView) view.findViewById(R.id.divider);
        ImageView arrow = (ImageView) view.findViewById(R.id.application_arrow);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.setting_root);

        parent.addView(view);
        // A long press on the row calls the item view's submit.
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.submit();
                return true;
            }
        });
        String editable = "0";
        if (item.isCan_edit() && !item.getIs_option().equals("1")) {
            editable = "0";
        } else {
            editable = "1";
        }
        // The background is made transparent and the arrow hidden, so the computed value reads as
        // plain, non-clickable text.
        root.setBackgroundResource(R.drawable.transparent);
        arrow.setVisibility(View.GONE);

        settingItem.setData(
                0, item.getName(),
                getHintText(item),
                editable);
        // The tag must be set before refreshItemValue runs, because that method finds this row
        // only through the tag. It also lets later compute callbacks find the row.
        view.setTag(item);
        // Starts a compute whose callback may arrive later. The direct refresh below shows
        // whatever value the field holds right now.
        startAutoCompute(item);
        refreshItemValue(item);
    }

    /**
     * Does a linear scan of the container's direct children and stops at the first one whose tag
     * is this exact object. It then copies the field's value_name into the setting view and
     * redraws it. If no child matches, nothing changes. Non-setting rows are never passed here in
     * the shown code, because the cast needs an application_item view inside the row.
     */
    private void refreshItemValue(ShenpiCustomItemContent item) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v.getTag() == item) {
                ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) v.findViewById(R.id.application_item);
                itemView.setTextContent(item.getValue().getValue_name());
                itemView.refreshView();
                break;
            }
        }
    }

    /**
     * Creates a new AutoComputeManager for every field, with no shared instance. Its callback
     * refreshes whichever field the manager reports, which is not necessarily the captured one.
     */
    private void startAutoCompute(ShenpiCustomItemContent item) {
        AutoComputeManager autoComputeManager = new AutoComputeManager();
        autoComputeManager.setListener(new AutoComputeManager.ComputeCallback() {
            @Override
            public void onComputed(AutoComputeManager manager, ShenpiCustomItemContent item) {
                refreshItemValue(item);
            }
        });

        // Always true when called from addSettingItem. The check only guards other callers.
        if (item.isAutoComputeValue()) {
            autoComputeManager.computeAutoValue(item, items);
        }
    }

    private ShenpiCustomItemContent findItemByKey(String key, ArrayList<ShenpiCustomItemContent> items) {
        if (items != null) {
            for (ShenpiCustomItemContent item : items) {
                if (item.getKey().equals(key))
                    return item;
            }
        }
        return null;
    }


    /**
     * 分割线字段显示
     *
     * @param item
     * @param parent
     */
    private void addDividerItem(ShenpiCustomItemContent item, ViewGroup parent) {
        // A 20 dp strip in light grey with no content, used as a section gap. It is tagged like
        // the other rows so each field keeps a tagged view.
        LinearLayout line = new LinearLayout(activity);
        line.setBackgroundColor(0xffeeeeee);
        line.setTag(item);
        parent.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F)));
    }

    /**
     * Shows a field's attachments in a horizontal strip through AttachmentListController. The
     * add-file button is hidden, so files can only be viewed or removed, never added here.
     */
    private void addFileItem(final ShenpiCustomItemContent item, ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
        TextView title = (TextView) view.findViewById(R.id.setting_title);
        final TextView textView = (TextView) view.findViewById(R.id.setting_text);
        title.setText(item.getName());
        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
        root.setBackgroundColor(0xffffffff);
        HorizontalScrollView scrollview = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
        // This local shadows the container field. Attachments go into the row's own layout, not
        // the form container.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
        LinearLayout files_root = (LinearLayout) view.findViewById(R.id.create_announcement_files_root);
        final AttachmentListController controller = new AttachmentListController(activity, false, scrollview, container, files_root, this.callback, null);
        controller.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object data) {
                // Removes the entry from both the controller and the field's file list, so the
                // stored value matches what is shown. The hint then returns once the list is
                // empty.
                controller.remove(data);
                item.getValue().getFiles().remove(data);
                if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
                    textView.setText("");
                } else {
                    textView.setText(getHintText(item));
                }
            }

            @Override
            public void onUploadResult(Object key, UploadFileResultContent result, String fileid) {

            }
        });
        ((LinearLayout) view.findViewById(R.id.setting_add_file_btn)).setVisibility(View.GONE);
        // The side text stays blank while at least one file exists and shows the hint when the
        // list is null or empty. onDelete repeats this same rule.
        if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
            textView.setText("");
        } else {
            textView.setText(getHintText(item));
        }
        controller.setFileItems(item.getValue().getFiles());
        parent.addView(view);
        view.setTag(item);
    }

    /**
     * Every placeholder text in this class goes through here. Changing it changes the empty state
     * of every row type.
     */
    private String getHintText(ShenpiCustomItemContent item) {
        return item.getHint();
    }

    /**
     * 关联类型字段显示
     *
     * @param item
     * @param parent
     */
    private void addLinkItem(final ShenpiCustomItemContent item, ViewGroup parent) {
        //同设置字段的样子，只是右侧有详情
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        // Shares the setting-row layout but passes an empty editable flag. The arrow is shown only
        // if a click target is attached below.
        final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
        ImageView arrow = (ImageView) view.findViewById(R.id.application_arrow);

        parent.addView(view);
        arrow.setVisibility(View.GONE);
        settingItem.setData(0, item.getName(),
                getHintText(item),
                "");
        // Sets value_name before any click handler, so the row shows text even for types that get
        // no handler (1, 2, 3, 5 and 6).
        settingItem.setTextContent(item.getValue().getValue_name());
        settingItem.refreshView();

        final RelativeLayout root = (RelativeLayout) view.findViewById(R.id.setting_root);
        view.setTag(item);
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.submit();
                return true;
            }
        });
        // A non-empty single value selects a one-record target by type. For example, type "10"
        // with value "abc" opens "opportunity/detail/abc". An empty value falls through to the
        // multi-value branch, which uses getValues instead.
        if (!item.getValue().getValue().equals("")) {
            if (item.getValue().getType().equals("9")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The value is inserted into the path as-is, with no encoding.
                        Router.getInstance().open("customer/detail/" + item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("10")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("opportunity/detail/" + item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("11")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("project/detail/" + item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("14")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("salegoal/detail/" + item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("13")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("job/detail/" + item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("12")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the user on each click rather than once at build time. If the
                        // user is found, the row text is also replaced with the user's current
                        // nickname.
                        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValue());
                        if (user != null) {
                            ActivityNavigator.startUserInfo(activity, user);
                            settingItem.setTextContent(user.getNickname());
                        } else {
                            // Shown when the lookup returns null. The second argument is passed
                            // through to CommonUtils.showToast.
                            CommonUtils.showToast("\u8be5\u7528\u6237\u5df2\u88ab\u79fb\u9664\u516c\u53f8", 10);
                        }
                    }
                });
            } else if (item.getValue().getType().equals("15")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startGroupSetting(activity, item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("20")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation happens only when exactly two values exist. Element 1 is
                        // passed before element 0. Any other size makes the click do nothing, even
                        // though the arrow is shown.
                        if (item.getValue().getValues() != null && item.getValue().getValues().size() == 2) {
                            ActivityNavigator.startUserMap((Activity) activity, "", item.getValue().getValues().get(1), item.getValue().getValues().get(0), (CheckinListContent.CheckinItemContent) null);
                        }
                    }
                });
            } else if (item.getValue().getType().equals("22") || item.getValue().getType().equals("23")) {//电话
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhoneDialog(item.getValue().getValue());
                    }
                });
            } else if (item.getValue().getType().equals("21")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new EmailSender(activity, "", item.getValue().getValue()).send();
                    }
                });
            }



        } else {
            // Used when the single value is empty but a value list exists. Only types 24, 12 and
            // 25 get a handler, and any other type leaves the row inert.
            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                if (item.getValue().getType().equals("24")) {//用户列表
                    arrow.setVisibility(View.VISIBLE);
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With one id, the user's profile opens directly. With two or more,
                            // the whole list goes to the member-list screen.
                            if(item.getValue().getValues().size() == 1){
                                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValues().get(0));
                                if (user != null) {
                                    ActivityNavigator.startUserInfo(activity, user);
                                } else {
                                    CommonUtils.showToast("\u8be5\u7528\u6237\u5df2\u88ab\u79fb\u9664\u516c\u53f8", 10);
                                }
                            }else{
                                ActivityNavigator.startMemberList(activity, item.getValue().getValues(), "");
                            }

                        }
                    });
                } else if (item.getValue().getType().equals("12")) {
                    arrow.setVisibility(View.VISIBLE);
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same rule as type 24: one id opens the profile, or a toast shows if
                            // the user is gone, and more ids open the member list.
                            if(item.getValue().getValues().size() == 1){
                                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValues().get(0));
                                if (user != null) {
                                    ActivityNavigator.startUserInfo(activity, user);
                                } else {
                                    CommonUtils.showToast("\u8be5\u7528\u6237\u5df2\u88ab\u79fb\u9664\u516c\u53f8", 10);
                                }
                            }else{
                                ActivityNavigator.startMemberList(activity, item.getValue().getValues(), "");
                            }

                        }
                    });
                } else if (item.getValue().getType().equals("25")) {
                    arrow.setVisibility(View.VISIBLE);
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A single id opens that group's settings, and several ids open the
                            // department list.
                            if(item.getValue().getValues().size() == 1){
                                ActivityNavigator.startGroupSetting(activity, item.getValue().getValues().get(0));
                            }else{
                                ActivityNavigator.startDepartmentList(activity, item.getValue().getValues());
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Offers a choice list for the given number in a titled dialog.
     */
    public void showPhoneDialog(final String phone) {
        ArrayList<CharSequence> item = new ArrayList<CharSequence>();
        item.add("" + "");
        item.add("" + "");
        item.add("");
        final CharSequence[] items = item.toArray(new CharSequence[item.size()]);
        DialogUtils2.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before acting, so it closes even when no intent is
                // started.
                dialog.dismiss();
                CharSequence type = items[which];
                if (type.equals("" + "")) {
                    Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("" + phone));
                    // The call intent starts only if CommonUtils.checkCallPermission approves.
                    // Otherwise the tap does nothing more here.
                    if (CommonUtils.checkCallPermission(activity))
                        activity.startActivity(intent);
                } else if (type.equals("" + "")) {
                    // The smsto scheme with ACTION_SENDTO targets messaging apps and pre-fills the
                    // recipient. The body extra is set empty.
                    Uri uri = Uri.parse("smsto:" + phone);
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", "");
                    activity.startActivity(it);
                }
            }
        }).create().show();
    }

    /**
     * 展示数组类型的字段
     *
     * @param item
     * @param parent
     */
    private void addArrayItem(final ShenpiCustomItemContent item, ViewGroup parent) {
        // Shows a table field as a titled block of sub-rows. The add button is always hidden, so
        // no rows can be added from this screen.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
        parent.addView(view);
        ImageView line = (ImageView) view.findViewById(R.id.divider);
        ImageView img = (ImageView) view.findViewById(R.id.setting_option_img);
        TextView title = (TextView) view.findViewById(R.id.setting_title);
        title.setText(item.getName());
        LinearLayout array_root = (LinearLayout) view.findViewById(R.id.setting_array_root);
        LinearLayout add_btn = (LinearLayout) view.findViewById(R.id.setting_array_add);
        add_btn.setVisibility(View.GONE);
        view.setTag(item);
        String editable = "";
        // Editable only when the field allows editing and is_option is not "1". That flag only
        // controls whether the option image is shown.
        if (item.isCan_edit() && !item.getIs_option().equals("1")) {
            editable = "1";
        } else {
            editable = "0";
        }
        if (editable.equals("1")) {
            img.setVisibility(View.VISIBLE);
        } else {
            img.setVisibility(View.GONE);
        }
        // Rebuilds all sub-rows from the table, so calling it again on the same root will not
        // duplicate rows.
        fillArrayRows(item, array_root);
    }

    private void fillArrayRows(final ShenpiCustomItemContent item, LinearLayout array_root) {
        // Clears the root first. A null or empty table leaves it empty.
        array_root.removeAllViews();
        if (item.getValue().getTable() != null && !item.getValue().getTable().isEmpty()) {
            for (int i = 0; i < item.getValue().getTable().size(); i++) {
                ExcelAppModuleContent.ExcelAppApproverItem arrayItem = item.getValue().getTable().get(i);
                addArrayRow(item, arrayItem, array_root);
            }
        }
    }

    private void addArrayRow(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem arrayItem, final ViewGroup parent) {
        final View view = activity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);
        // Each sub-row shows a title and a text and opens a detail screen when tapped.
        LinearLayout delete = (LinearLayout) view.findViewById(R.id.setting_array_delete);
        TextView title = (TextView) view.findViewById(R.id.setting_title);
        TextView text = (TextView) view.findViewById(R.id.setting_text);
        ImageView arrow = (ImageView) view.findViewById(R.id.arrow_img);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(view);
                item.getValue().getOptions().remove(arrayItem);
            }
        });
        // The row is added with wrap-content width and match-parent height inside the array root.
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        delete.setVisibility(View.GONE);
        arrow.setVisibility(View.VISIBLE);
        // Modules whose flow type is FLOW_APP_TYPE_CAIGOU read the row's title and text from two
        // fixed sub-item keys. If either key is missing, that text view keeps its inflated
        // content. Every other module, or a null module, uses the row's own title and value
        // accessors.
        if (appModule != null && appModule.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
            ShenpiCustomItemContent Fitem = arrayItem.findItem("item_448");
            if (Fitem != null) {
                title.setText(Fitem.getValue().getValue_name());
            }
            ShenpiCustomItemContent Fitem2 = arrayItem.findItem("item_456");
            if (Fitem2 != null) {
                text.setText(Fitem2.getValue().getValue_name());
            }
        } else {
            title.setText(arrayItem.getArraySubItemTitle());
            text.setText(arrayItem.getArraySubItemValue());
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at click time, so it reflects the row's current position
                // in the table. It is -1 when the table is null or the row is no longer in it.
                int index = -1;
                if (item.getValue().getTable() != null) {
                    index = item.getValue().getTable().indexOf(arrayItem);
                }
                ActivityNavigator.startCustomFlowArrayDetail(activity, flowId, appModule, arrayItem, index, item.getKey(), "");
            }
        });
    }

    /**
     * 单选和多选字段的显示
     *
     * @param item
     * @param parent
     */
    private void addMultipleItem(final ShenpiCustomItemContent item, ViewGroup parent) {
        // Type "8" lists its options with an icon. Types "7" and "16" list them without an icon
        // and may link the whole row.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        parent.addView(view);
        final ImageView arrow = (ImageView) view.findViewById(R.id.application_arrow);
        arrow.setVisibility(View.GONE);
        TextView title = (TextView) view.findViewById(R.id.setting_title);
        final RelativeLayout root = (RelativeLayout) view.findViewById(R.id.setting_root);
        title.setText(item.getName());
        LinearLayout options = (LinearLayout) view.findViewById(R.id.setting_mutiple_root);
        fillMultipleValues(item, options);

        // This whole-row link applies only to non-"8" types that have an options_ref and a
        // non-empty first value. For example, app_id "A" with values ["x","y"] opens
        // "table/detail/A/x". Type "8" links each option separately in addSelectOption instead.
        if (!item.getValue().getType().equals("8") && item.getOptions_ref() != null) {
            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty() && !item.getValue().getValues().get(0).equals("")) {
                arrow.setVisibility(View.VISIBLE);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("table/detail/" + item.getOptions_ref().getApp_id() + "/" + item.getValue().getValues().get(0));
                    }
                });
            }
        }
        view.setTag(item);
    }

    /**
     * Builds one option row per stored value, with labels read from getShowValue_names at the same
     * index. That list must be at least as long as the values list, or the loop fails.
     */
    private void fillMultipleValues(final ShenpiCustomItemContent item, LinearLayout options) {
        boolean isSingle = item.getValue().getType().equals("8") ;
        options.removeAllViews();
        if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
            for (int i = 0; i < item.getValue().getValues().size(); i++) {
                addSelectOption(item.getValue().getShowValue_names().get(i),
                        item.getValue().getValues().get(i), false, isSingle, options, item.getOptions_ref());
            }
        } else {
            // With no values, a single grey placeholder with the hint is added. Its empty value
            // and null ref mean it never gets a click handler.
            addSelectOption(getHintText(item), "", true, isSingle, options, null);
        }
    }

    private void addSelectOption(String str, final String value, boolean hidden, boolean isSingle, LinearLayout options,final ShenpiCustomItemContent.OptionRefContent optionContent) {
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        final ImageView icon = (ImageView) view.findViewById(R.id.mutiple_icon);
        final TextView textView = (TextView) view.findViewById(R.id.mutiple_text);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.mutiple_root);
        textView.setText(str);
        options.addView(view);

        // Placeholder rows are grey with no icon. Real values are dark, and the icon appears only
        // for single-choice type "8".
        if (hidden) {
            icon.setVisibility(View.GONE);
            textView.setTextColor(0xffaaaaaa);

        } else {
            textView.setTextColor(0xff333333);
            if(isSingle){
                icon.setVisibility(View.VISIBLE);
            }else{
                icon.setVisibility(View.GONE);
            }

        }

        // A per-option link is added only for single-choice rows that have a real value and an
        // options_ref. Each option then opens "table/detail/<app_id>/<its own value>".
        if (isSingle && !value.equals("") && optionContent!= null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Router.getInstance().open("table/detail/" + optionContent.getApp_id() + "/" + value);
                }
            });
        }
    }

    /**
     * The type codes that go to addLinkItem. Of these, 1, 2, 3, 5 and 6 only display text, because
     * addLinkItem attaches no handler for them.
     */
    private boolean isLinkType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("1")
                || item.getValue().getType().equals("2")
                || item.getValue().getType().equals("3")
                || item.getValue().getType().equals("5")
                || item.getValue().getType().equals("6")
                || item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10")
                || item.getValue().getType().equals("11")
                || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13")
                || item.getValue().getType().equals("14")
                || item.getValue().getType().equals("15")
                || item.getValue().getType().equals("20")
                || item.getValue().getType().equals("21")
                || item.getValue().getType().equals("22")
                || item.getValue().getType().equals("23")
                || item.getValue().getType().equals("25")
                || item.getValue().getType().equals("24");
    }

    /**
     * Type "26" is the only code sent to addArrayItem, and only if no earlier check in renderItems
     * matched first.
     */
    private boolean isFormTableType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("26");
    }
}
