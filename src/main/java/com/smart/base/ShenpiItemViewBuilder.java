/*
 * Turns a list of ShenpiCustomItemContent items into rows inside itemContainer, choosing a row
 * kind from each item's value type code and its can_edit flag, and writes user input back into the
 * same item objects. Each row view is tagged with its item, and the update helpers find a row
 * again by comparing tags by identity, looking inside table rows when an item carries
 * ARRAY_ITEM_HINT. Editors that open another screen first store the item in currentItem; the host
 * must then pass its results to onActivityResult, which fills that item and refreshes its row.
 * Voice recording spans two entry points: the voice button's touch-down starts it, and
 * handleVoiceTouch, fed by the host, tracks slide-to-cancel and the release. Numeric text changes
 * trigger refreshDependents, which recomputes auto-computed items that reference the changed key.
 */
package com.smart.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.CheckinListContent.CheckinItemContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomItemContent.OptionRefContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds the container, item list and scroll view passed to the constructor, plus per-interaction
 * fields (currentItem, fileAttachHelper, the voice press fields and cameraImagePath) that link a
 * started action to its later result. Each of those fields holds only the most recent action, so
 * one instance serves one form at a time.
 */
public class ShenpiItemViewBuilder {
    /**
     * Marker written into check_hint of every cell inside a table row; updateItemTextInChildren
     * and refreshMultipleItem search inside tables only when an item carries it, because table
     * cells are not direct children of itemContainer.
     */
    private static final String ARRAY_ITEM_HINT = "TYPE_ARRAY_ITEM";
    /**
     * Upward slide in pixels, converted from 80dp, beyond which handleVoiceTouch switches to
     * release-to-cancel; on a screen density of 2 it is 160 pixels.
     */
    private static final int CANCEL_DISTANCE = CommonUtils.dpToPx(80);
    /**
     * Opaque grey ARGB color applied to titles, texts and hints of items that cannot be edited.
     */
    private static int disabledTextColor = 0xff999999;
    private GroupsBaseActivity activity;
    private LinearLayout itemContainer;
    private VoiceRecordHelper voiceRecorder;
    private ArrayList<ShenpiCustomItemContent> items;
    private ScrollView scrollView;
    /**
     * True while the finger sits more than CANCEL_DISTANCE above the press point; on release it
     * decides whether the recording is cancelled or finished.
     */
    private boolean voiceCancelled = false;
    /**
     * Set on touch-down of a voice button and cleared on release; handleVoiceTouch ignores every
     * event while it is false.
     */
    private boolean voicePressed = false;
    /**
     * Reference Y for the slide-to-cancel check, computed on touch-down from the voice row's
     * position minus the current scroll offset.
     */
    private float touchStartY = 0;
    /**
     * The label and button of the voice row being pressed, kept so that handleVoiceTouch can reset
     * their text and background on release before dropping them.
     */
    private TextView voiceHintText = null;
    private LinearLayout voiceButtonLayout = null;
    /**
     * Output path handed to the camera in takePhoto; onActivityResult reads it back for request
     * code 8, so it must still hold that path when the result arrives.
     */
    private String cameraImagePath = "";
    /**
     * Attachment list of the file or voice row that last started an action; attachPhotos,
     * attachFile and attachVoiceFile add their new entries to it, so it must be set before any of
     * them runs.
     */
    private AttachmentListController fileAttachHelper = null;
    /**
     * Item that the next activity result or attachment belongs to; each picker and attachment path
     * assigns it before leaving the screen, and onActivityResult writes into it directly, so it
     * must be set before such a result comes back.
     */
    private ShenpiCustomItemContent currentItem = null;
    private ApplicationConfigItem applicationConfig = null;

    /**
     * Only stores references; nothing is drawn until renderItems runs. The items list is the
     * caller's own, so input written by the rows and values set by refreshDependents land in those
     * same objects.
     */
    public ShenpiItemViewBuilder(GroupsBaseActivity activity,
                                 ApplicationConfigItem config,
                                 ArrayList<ShenpiCustomItemContent> items,
                                 VoiceRecordHelper voiceRecorder,
                                 LinearLayout itemContainer,
                                 ScrollView scrollView) {
        this.activity = activity;
        this.applicationConfig = config;
        this.items = items;
        this.voiceRecorder = voiceRecorder;
        this.itemContainer = itemContainer;
        this.scrollView = scrollView;
    }

    /**
     * 生成控件
     */
    public void renderItems() {
        // Builds one view per item in list order. The checks run in a fixed order, so an
        // auto-computed item gets the read-only row whatever its type, and an item whose type
        // matches none of the branches adds no view. Each check reads getValue().getType(), so
        // every item needs a non-null value.
        for (ShenpiCustomItemContent item : items) {
            if (item.isAutoComputeValue()) {
                addNormalItem(item, itemContainer);
            } else if (item.getValue().getType().equals("4")
                    || item.getValue().getType().equals("19")) {

                // Types "4" and "19" share the attachment row; showChooseDialog is where they
                // differ, offering one extra option for "4".
                addFileItem(item, itemContainer);
            } else if (item.getValue().getType().equals("18")) {
                // Voice row; its add button records while it is held.
                addVoiceItem(item, itemContainer);
            } else if (item.getValue().getType().equals("17")) {
                // 间距
                addSeparator(item, itemContainer);
            } else if (isMultiValueType(item)) {
                // Types "7", "8" and "16" per isMultiValueType; selected values appear as one row
                // each.
                addMultipleItem(item, itemContainer);
            } else if (isLinkType(item)
                    || isTextInputType(item)
                    || isDateType(item)
                    || isUserListType(item)) {

                // Link, text input, date and user-list types all use the one-line setting row, and
                // addSelectableItem branches on the same predicates inside it.
                addSelectableItem(item, itemContainer);
            } else if (isArrayType(item)) {
                // Type "26" table; its rows are built from the item's table list, and each cell
                // reuses the builders above.
                addArrayItem(item, itemContainer);
            }
        }
    }

    /**
     * Builds one table row inside root. Every cell's can_edit is overwritten with the table's
     * flag, so a cell's own setting is lost, and check_hint is replaced by ARRAY_ITEM_HINT so the
     * later text updates can find the cell inside the table.
     */
    private void addArrayChildRow(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem row, final ViewGroup root, boolean enabled) {
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_array_child_root, null);
        final LinearLayout tableDeleteButton = view.findViewById(R.id.setting_array_delete);
        final LinearLayout tableChildRoot = view.findViewById(R.id.setting_array_child_root);

        tableDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes both the row view and the row object from the item's table list, keeping
                // screen and data in step; List.remove(Object) finds the row by equals and removes
                // the first match.
                root.removeView(view);

                // 删除数据
                item.getValue().getTable().remove(row);
            }
        });

        // Each row is as wide as its content and fills the height of the table area.
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the delete button's space, so the row keeps the same
        // layout width in read-only mode.
        if (enabled) {
            tableDeleteButton.setVisibility(View.VISIBLE);
        } else {
            tableDeleteButton.setVisibility(View.INVISIBLE);
        }

        // Each cell's view goes into this row's setting_array_child_root, which the update helpers
        // later scan cell by cell.
        for (ShenpiCustomItemContent rowItem : row.getExcel_content_list()) {
            rowItem.setCan_edit(enabled);
            rowItem.setCheck_hint(ARRAY_ITEM_HINT);

            if (rowItem.getValue().getType().equals("4")
                    || rowItem.getValue().getType().equals("19")) {
                // 附件

                addFileItem(rowItem, tableChildRoot);
            } else if (rowItem.getValue().getType().equals("18")) {
                // 语音

                addVoiceItem(rowItem, tableChildRoot);
            } else if (rowItem.getValue().getType().equals("17")) {
                // 间距

                addSeparator(rowItem, tableChildRoot);
            } else if (isMultiValueType(rowItem)) {
                // 多选、多选选择器、单选

                addMultipleItem(rowItem, tableChildRoot);
            } else if (isLinkType(rowItem)
                    || isTextInputType(rowItem)
                    || isDateType(rowItem)) {
                // 其它所有单列数据

                addSelectableItem(rowItem, tableChildRoot);
            } else if (isArrayType(rowItem)) {
                // 表格
                addArrayItem(rowItem, tableChildRoot);
            }
        }
    }

    /**
     * Builds the table block: title, required marker, add-row button and the existing rows. The
     * add button and refreshTableRows share the same tableRoot, so rows added later appear after
     * the ones already drawn.
     */
    private void addArrayItem(final ShenpiCustomItemContent item, final ViewGroup root) {
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);

        root.addView(view);

        /**
         * 分隔线
         */
        ImageView divider = view.findViewById(R.id.divider);
        ImageView optionImageView = view.findViewById(R.id.setting_option_img);

        TextView settingTitle = view.findViewById(R.id.setting_title);
        settingTitle.setText(item.getName());

        final LinearLayout tableRoot = view.findViewById(R.id.setting_array_root);
        LinearLayout settingRoot = view.findViewById(R.id.setting_root);
        LinearLayout addTableButton = view.findViewById(R.id.setting_array_add);

        // Read once; later changes to the item's can_edit do not affect rows added by the button
        // below.
        final boolean enabled = item.isCan_edit();

        addTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row is built by deepCopy of table_tpl and appended to the item's table
                // list, which is created on the first add while it is still null, then drawn with
                // the table's edit flag.
                ExcelAppModuleContent.ExcelAppApproverItem newRow = (ExcelAppModuleContent.ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
                if (item.getValue().getTable() == null) {
                    item.getValue().setTable(new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>());
                }
                item.getValue().getTable().add(newRow);

                addArrayChildRow(item, newRow, tableRoot, enabled);
            }
        });


        /**
         * 不可编辑状态，隐藏添加按钮
         */
        if (!enabled) {
            addTableButton.setVisibility(View.GONE);
        } else {
            addTableButton.setVisibility(View.VISIBLE);
        }

        // 保存数据，方便在Callback中更新UI
        view.setTag(item);

        /**
         * 设置不可编辑状态
         */
        if (!enabled) {
            settingTitle.setTextColor(disabledTextColor);
        }

        // The required marker shows only for editable items whose is_option is not "1": can_edit
        // true with is_option "0" gives "1" and a visible marker, while a read-only item never
        // shows it.
        String require = item.isCan_edit() && !item.getIs_option().equals("1") ? "1" : "0";
        if (require.equals("1")) {
            optionImageView.setVisibility(View.VISIBLE);
        } else {
            optionImageView.setVisibility(View.GONE);
        }

        /**
         * 刷新表格行
         */
        refreshTableRows(item, tableRoot, enabled);
    }

    /**
     * Hint text for empty rows comes straight from the item's hint field; every builder and every
     * empty-state row uses this one source.
     */
    private String getHintText(ShenpiCustomItemContent content) {
        return content.getHint();
    }

    /**
     * 自动计算值的只读项
     */
    private void addNormalItem(final ShenpiCustomItemContent item, final ViewGroup root) {
        // Row for auto-computed items: always read-only and greyed, with no arrow and no click,
        // its text filled from value_name by updateItemText. refreshDependents later calls
        // updateItemText again to show recomputed values.
        final View view = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_normal_item, null);

        final ApplicationCustomerSettingItemView settingItem = view.findViewById(R.id.application_item);

        /**
         * 分隔线
         */
        ImageView divider = view.findViewById(R.id.divider);
        ImageView arrow = view.findViewById(R.id.application_arrow);

        RelativeLayout layout = view.findViewById(R.id.setting_root);

        root.addView(view);

        // Long press hands the row to ApplicationCustomerSettingItemView.submit; addSelectableItem
        // sets the same handler.
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.submit();
                return true;
            }
        });

        layout.setBackgroundResource(R.drawable.transparent);

        arrow.setVisibility(View.GONE);

        final String show_str = getHintText(item);
        // Mode 0 is used for every display-only row; addSelectableItem passes 1 only for editable
        // text inputs.
        settingItem.setData(0, item.getName(), show_str, "");

        // 保存数据，方便在Callback中更新UI
        view.setTag(item);

        /**
         * 更新文字及列表项
         */
        updateItemText(item);

        /**
         * 设置不可编辑状态
         */
        settingItem.setTextColor(disabledTextColor);
        settingItem.setTextHintColor(disabledTextColor);
        settingItem.setTitleColor(disabledTextColor);
    }

    /**
     * Builds the one-line row for link, text, date and user-list items. Editable items get a
     * handler that stores the item in currentItem and opens a picker whose result returns through
     * onActivityResult, while read-only items holding a value get a handler that opens a detail
     * screen instead. After the branches the row is greyed when read-only, tagged, and filled from
     * value_name.
     */
    private void addSelectableItem(final ShenpiCustomItemContent item, final ViewGroup root) {
        final View view = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_normal_item, null);

        final ApplicationCustomerSettingItemView settingItem = view.findViewById(R.id.application_item);

        /**
         * 分隔线
         */
        ImageView divider = view.findViewById(R.id.divider);
        ImageView arrow = view.findViewById(R.id.application_arrow);

        RelativeLayout layout = view.findViewById(R.id.setting_root);

        root.addView(view);

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.submit();
                return true;
            }
        });

        final String show_str = getHintText(item);

        String placeholder_str = !item.isCan_edit() && !item.isLogicDefaultValue()
                || item.getIs_option().equals("1") ? "" : "";

        // Link types are "9" to "15" and "20" per isLinkType; the arrow shows for all of them,
        // even when no click handler is attached later.
        if (isLinkType(item)) {
            // 链接类型

            arrow.setVisibility(View.VISIBLE);
            settingItem.setData(0, item.getName(), show_str, placeholder_str);

            if (item.isCan_edit()) {

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Selection limit passed to the member picker; it starts at 1 and may be
                        // replaced by check_hint or by value_ref4logic below.
                        int type = 1;

                        currentItem = item;

                        if (item.getValue().getType().equals("12")) {
                            // 成员

                            ArrayList<String> uids = new ArrayList<String>();
                            // Type "12" holds a single member id in value; a non-empty id is
                            // passed as the preselection.
                            if (!item.getValue().getValue().equals("")) {
                                uids.add(item.getValue().getValue());
                            }

                            ArrayList<String> userIds = new ArrayList<String>();
                            // check_hint "3" lifts the limit to -1 and "2" keeps it at 1; cells
                            // inside a table carry ARRAY_ITEM_HINT instead and stay at 1 unless
                            // value_ref4logic overrides it.
                            if (item.getCheck_hint().equals("3")) {
                                type = -1;
                            } else if (item.getCheck_hint().equals("2")) {
                                type = 1;
                            }

                            // When value_ref4logic's logic is "uids.from.uids_opts", the candidate
                            // list comes from uids_opts and the limit from select_num, parsed with
                            // -1 as the fallback; select_num "3" gives 3 and overrides check_hint.
                            if (item.getValue_ref4logic() != null
                                    && item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {

                                userIds = item.getValue_ref4logic().getUids_opts();
                                type = CommonUtils.parseIntOrDefault(item.getValue_ref4logic().getSelect_num(), -1);
                            }

                            //单选成员
                            ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
                                    activity,
                                    6,
                                    userIds,
                                    uids,
                                    type);
                        } else if (item.getValue().getType().equals("15")) {

                            // 部门
                            ActivityNavigator.startChooseOrganization(
                                    activity,
                                    21,
                                    currentItem.getValue().getValue(),
                                    null,
                                    currentItem.getValue_ref4logic());
                        } else if (item.getValue().getType().equals("9")) {

                            // 单选客户
                            ActivityNavigator.startCrmUserCustomerList(
                                    activity,
                                    GroupsBaseActivity.currentUser.getId(),
                                    1);
                        } else if (item.getValue().getType().equals("20")) {

                            // Type "20" opens the map search; type_extra "0" sets the flag passed
                            // as isLive and any other value clears it.
                            boolean isLive = item.getValue().getType_extra().equals("0")
                                    ? true : false;
                            ActivityNavigator.startSearchMapForExcel(activity, isLive);
                        } else {

                            // 可能是自定义的单选字段
                            ActivityNavigator.startApplicationChoose(
                                    activity,
                                    currentItem.getValue(),
                                    currentItem.getOptions_ref(),
                                    "");
                        }
                    }
                });
            } else {
                // Read-only link rows react only when a value is stored; each type opens its own
                // detail route with the stored id appended, so an empty value leaves the row with
                // no click handler.
                if (!item.getValue().getValue().equals("")) {
                    if (item.getValue().getType().equals("9")) {
                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Router.getInstance().open("customer/detail/" + item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("10")) {
                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Router.getInstance().open("opportunity/detail/" + item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("11")) {
                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Router.getInstance().open("project/detail/" + item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("14")) {
                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Router.getInstance().open("salegoal/detail/" + item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("13")) {
                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Router.getInstance().open("job/detail/" + item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("12")) {
                        // 成员

                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The member may no longer exist locally; when getGroupUser
                                // returns null, a toast saying the user was removed from the
                                // company appears instead of the profile.
                                GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(item.getValue().getValue());

                                if (null != groupUser) {
                                    ActivityNavigator.startUserInfo(activity, groupUser);
                                } else {
                                    CommonUtils.showToast("该用户已被移除公司", 10);
                                }
                            }
                        });
                    } else if (item.getValue().getType().equals("15")) {
                        // 部门

                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Type "15" stores one department id in value and opens that
                                // department's settings screen.
                                ActivityNavigator.startGroupSetting(activity, item.getValue().getValue());
                            }
                        });
                    } else if (item.getValue().getType().equals("20")) {

                        // 地图
                        arrow.setVisibility(View.VISIBLE);

                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Map values hold longitude at index 0 and latitude at index 1, as
                                // written by the request 53 branch of onActivityResult; the map is
                                // opened with index 1 then index 0, and only when exactly two
                                // entries exist.
                                if (null != item.getValue().getValues()
                                        && item.getValue().getValues().size() == 2) {

                                    CheckinItemContent checkinItem = null;
                                    ActivityNavigator.startUserMap(
                                            (Activity) activity,
                                            "",
                                            item.getValue().getValues().get(1),
                                            item.getValue().getValues().get(0),
                                            checkinItem);
                                }
                            }
                        });
                    }
                }
            }
        } else if (isTextInputType(item)) {
            // 文本输入框

            layout.setBackgroundResource(R.drawable.transparent);
            // Text-like types "1", "2", "3", "21", "22" and "23"; the arrow is hidden since the
            // row is edited in place.
            arrow.setVisibility(View.GONE);
            if (item.isCan_edit()) {

                settingItem.setData(
                        1,
                        item.getName(),
                        show_str,
                        placeholder_str);

                // Type "3" is numeric: one line with two decimal places, and its changes trigger
                // refreshDependents.
                if (item.getValue().getType().equals("3")) {
                    settingItem.setTextLines(1);
                    settingItem.setNumberDecima(2);
                }

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        settingItem.showKeyboard();
                    }
                });

                // Each change writes the text into both value and value_name, so the two carry the
                // same text for text items.
                settingItem.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {

                    @Override
                    public void onValueChanged(String value) {

                        item.getValue().setValue(value);
                        item.getValue().setValue_name(value);

                        // Only numeric input feeds auto-computed items here; editing other text
                        // types leaves dependents unchanged.
                        if (item.getValue().getType().equals("3")) {
                            // 数值
                            refreshDependents(item);
                        }
                    }
                });
            } else {
                // Read-only text rows use mode 0 and get no handlers.
                settingItem.setData(
                        0,
                        item.getName(),
                        show_str,
                        placeholder_str);
            }
        } else if (isDateType(item)) {
            // 日期

            arrow.setVisibility(View.GONE);

            // Date rows display as plain rows; the dialog, not the keyboard, changes the value.
            settingItem.setData(
                    0,
                    item.getName(),
                    show_str,
                    placeholder_str);

            if (item.isCan_edit()) {
                // 可编辑

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // "5" opens a date-only picker and "6" a date-and-time picker.
                        if (item.getValue().getType().equals("5")) {
                            showDatePicker(item, settingItem);
                        } else if (item.getValue().getType().equals("6")) {
                            showDateTimePicker(item, settingItem);
                        }
                    }
                });
            }
        } else if (isUserListType(item)) {
            // 多选成员、部门

            arrow.setVisibility(View.VISIBLE);

            // Types "24" and "25" keep their ids in the values list rather than in value.
            settingItem.setData(
                    0,
                    item.getName(),
                    show_str,
                    placeholder_str);

            if (item.isCan_edit()) {

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        currentItem = item;

                        if (item.getValue().getType().equals("24")) {

                            // Current member ids are copied into a fresh list for preselection, so
                            // the picker receives a separate list from the item's own.
                            ArrayList<String> members = new ArrayList<String>();

                            if (item.getValue().getValues() != null) {
                                members.addAll(item.getValue().getValues());
                            }

                            // The limit starts at -1 here; check_hint "2" narrows it to 1, and
                            // value_ref4logic with "uids.from.uids_opts" overrides both, as for
                            // type "12".
                            int type = -1;
                            ArrayList<String> userIds = new ArrayList<String>();
                            if (item.getCheck_hint().equals("3")) {
                                type = -1;
                            } else if (item.getCheck_hint().equals("2")) {
                                type = 1;
                            }

                            if (item.getValue_ref4logic() != null
                                    && item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {

                                userIds = item.getValue_ref4logic().getUids_opts();
                                type = CommonUtils.parseIntOrDefault(item.getValue_ref4logic().getSelect_num(), -1);
                            }

                            ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
                                    activity,
                                    6,
                                    userIds,
                                    members,
                                    type);
                        } else if (item.getValue().getType().equals("25")) {

                            // Stored department ids are resolved to GroupInfo objects; ids with no
                            // local group are dropped from the preselection.
                            ArrayList<Parcelable> groupInfos = new ArrayList<Parcelable>();
                            if (null != item.getValue().getValues()
                                    && !item.getValue().getValues().isEmpty()) {

                                for (String groupId : item.getValue().getValues()) {
                                    GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId);
                                    if (groupInfo != null) {
                                        groupInfos.add(groupInfo);
                                    }
                                }
                            }

                            ActivityNavigator.startChooseOrganization(
                                    activity,
                                    31,
                                    groupInfos);
                        }
                    }
                });
            } else {
                // Read-only user lists are clickable only when they hold at least one id.
                if (null != item.getValue().getValues()
                        && !item.getValue().getValues().isEmpty()) {
                    layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (item.getValue().getType().equals("24")) {

                                // One member opens that profile directly, with the same
                                // removed-user toast when unknown; two or more open the member
                                // list.
                                if (item.getValue().getValues().size() == 1) {
                                    GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(item.getValue().getValues().get(0));

                                    if (null != groupUser) {
                                        ActivityNavigator.startUserInfo(activity, groupUser);
                                    } else {
                                        CommonUtils.showToast("该用户已被移除公司", 10);
                                    }
                                } else {
                                    ActivityNavigator.startMemberList(
                                            activity,
                                            item.getValue().getValues(),
                                            "");
                                }
                            } else if (item.getValue().getType().equals("25")) {

                                // One department opens its settings screen; two or more open the
                                // department list.
                                if (item.getValue().getValues().size() == 1) {
                                    ActivityNavigator.startGroupSetting(
                                            activity,
                                            item.getValue().getValues().get(0));
                                } else {
                                    ActivityNavigator.startDepartmentList(activity, item.getValue().getValues());
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * 设置不可编辑状态
         */
        if (!item.isCan_edit()) {

            // Greys title, text and hint after all branches, so every read-only kind looks the
            // same.
            settingItem.setTextColor(disabledTextColor);
            settingItem.setTextHintColor(disabledTextColor);
            settingItem.setTitleColor(disabledTextColor);
        }

        // 保存数据，方便在Callback中更新UI
        view.setTag(item);

        /**
         * 更新文字及列表项
         */
        updateItemTextInChildren(item);
    }

    /**
     * 多选、多选选择器、单选
     */
    private void addMultipleItem(final ShenpiCustomItemContent item, final ViewGroup root) {
        // Builds a multi-value block: title, required marker and a column of value rows in
        // setting_mutiple_root. A hint row is added first, then the view is tagged and
        // refreshMultipleItem replaces the rows with the stored values; the tag must be set before
        // that call because the refresh finds the view by its tag.
        View view = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_item, null);

        root.addView(view);

        ImageView arrow = view.findViewById(R.id.application_arrow);
        ImageView optionImageView = view.findViewById(R.id.setting_option_img);

        TextView settingTitle = view.findViewById(R.id.setting_title);
        settingTitle.setText(item.getName());

        LinearLayout multipleRoot = view.findViewById(R.id.setting_mutiple_root);
        RelativeLayout settingRoot = view.findViewById(R.id.setting_root);

        final boolean enabled = item.isCan_edit();

        if (enabled) {

            // Editable: stores the item and opens the choose screen with the item's value,
            // options_ref and name as title.
            settingRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentItem = item;

                    ActivityNavigator.startApplicationChoose(
                            activity,
                            currentItem.getValue(),
                            currentItem.getOptions_ref(),
                            currentItem.getName());
                }
            });
        } else {
            // Read-only type "8" shows no arrow and gets no block-level click; its value rows may
            // still open detail screens through addMultipleSelectRow.
            if (item.getValue().getType().equals("8")) {
                arrow.setVisibility(View.GONE);
            } else {
                // Other read-only types open the detail of the first stored value in the
                // options_ref app, provided options_ref exists and the first value is non-empty.
                if (null != item.getOptions_ref()
                        && null != item.getValue().getValues()
                        && !item.getValue().getValues().isEmpty()
                        && !item.getValue().getValues().get(0).equals("")) {

                    arrow.setVisibility(View.VISIBLE);

                    settingRoot.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Router.getInstance().open(
                                    "table/detail/" + item.getOptions_ref().getApp_id() + "/" + item.getValue().getValues().get(0));
                        }
                    });
                } else {
                    arrow.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 提示文字
         */
        addMultipleSelectRow(getHintText(item), "", true, false, multipleRoot, enabled, null);
        // 保存数据，方便在Callback中更新UI
        view.setTag(item);

        /**
         * 设置不可编辑状态
         */
        if (!enabled) {
            settingTitle.setTextColor(disabledTextColor);
        }

        // Same required-marker rule as in addArrayItem.
        String require = item.isCan_edit() && !item.getIs_option().equals("1") ? "1" : "0";
        if (require.equals("1")) {
            optionImageView.setVisibility(View.VISIBLE);
        } else {
            optionImageView.setVisibility(View.GONE);
        }

        refreshMultipleItem(item, enabled);
    }


    /**
     * Rebuilds the value rows of a multi-value item from its data. It scans the direct children of
     * itemContainer for the view tagged with this item, and a table cell is instead looked for
     * inside each table's rows. values and getShowValue_names are read at the same index, so the
     * names list needs at least as many entries as values.
     */
    private void refreshMultipleItem(final ShenpiCustomItemContent item, boolean enabled) {
        boolean isMutiple = item.getValue().getType().equals("8");
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View view = itemContainer.getChildAt(i);
            if (view.getTag() == item) {
                // 找到数据，更新UI
                LinearLayout multipleRoot = view.findViewById(R.id.setting_mutiple_root);

                /**
                 * 清空已有项
                 */
                multipleRoot.removeAllViews();

                // Type "7" shows only the first value as a plain row without icon; other types add
                // one row per value, with the icon only for type "8". Example: type "8" with
                // values ["a","b"] and names ["A","B"] gives rows A and B, both with icons.
                if (null != item.getValue().getValues() && !item.getValue().getValues().isEmpty()) {
                    if (item.getValue().getType().equals("7")) {
                        // 单选，只取第一个
                        addPlainSelectRow(
                                item.getValue().getShowValue_names().get(0),
                                item.getValue().getValues().get(0),
                                false,
                                multipleRoot,
                                enabled,
                                item.getOptions_ref());
                    } else {
                        for (int ii = 0; ii < item.getValue().getValues().size(); ii++) {
                            addMultipleSelectRow(
                                    item.getValue().getShowValue_names().get(ii),
                                    item.getValue().getValues().get(ii),
                                    false,
                                    isMutiple,
                                    multipleRoot,
                                    enabled,
                                    item.getOptions_ref());
                        }
                    }
                } else {
                    // No values: a single grey hint row restores the empty state.
                    addMultipleSelectRow(getHintText(item), "", true, isMutiple, multipleRoot, enabled, null);
                }
                // Stops at the first matching view, since each item is tagged on one view.
                break;
            } else {
                // Tables are searched only for cells marked in addArrayChildRow; an item without
                // the marker that matches no top-level view is left unchanged, and a match inside
                // a table ends the whole method through the return below.
                if (item.getCheck_hint().equals(ARRAY_ITEM_HINT)) {
                    LinearLayout tableRoot = view.findViewById(R.id.setting_array_root);
                    if (null != tableRoot) {

                        for (int jj = 0; jj < tableRoot.getChildCount(); jj++) {
                            LinearLayout childRoot = tableRoot.getChildAt(jj).findViewById(R.id.setting_array_child_root);

                            for (int ii = 0; ii < childRoot.getChildCount(); ii++) {
                                View rowItemView = childRoot.getChildAt(ii);
                                if (rowItemView.getTag() == item) {

                                    // 更新UI
                                    ApplicationCustomerSettingItemView settingItem = rowItemView.findViewById(R.id.application_item);
                                    settingItem.setTextContent(item.getValue().getValue_name());
                                    settingItem.refreshView();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the table area and re-adds one row view per entry of the item's table list; a null
     * list leaves the area empty.
     */
    private void refreshTableRows(final ShenpiCustomItemContent item, final LinearLayout tableRoot, boolean isTableEnabled) {
        tableRoot.removeAllViews();

        if (item.getValue().getTable() != null) {

            for (ExcelAppModuleContent.ExcelAppApproverItem item2add : item.getValue().getTable()) {
                addArrayChildRow(item, item2add, tableRoot, isTableEnabled);
            }
        }
    }

    /**
     * Refreshes the shown text from value_name for an item whose row is a direct child of
     * itemContainer; unlike updateItemTextInChildren it does not look inside tables. Used for
     * auto-computed rows, both at build time and from refreshDependents.
     */
    private void updateItemText(ShenpiCustomItemContent item) {
        // 列表数据
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View view = itemContainer.getChildAt(i);
            if (view.getTag() == item) {
                // 找到数据，更新UI

                // 更新UI
                ApplicationCustomerSettingItemView settingItem = view.findViewById(R.id.application_item);
                settingItem.setTextContent(item.getValue().getValue_name());
                settingItem.refreshView();
                break;
            }
        }
    }

    /**
     * Same refresh, extended to table cells: when the item carries ARRAY_ITEM_HINT, each
     * non-matching top-level view is checked for a table root, and every cell in every row is
     * compared by identity until the match is found. Only tables that are direct children of
     * itemContainer are searched.
     */
    private void updateItemTextInChildren(ShenpiCustomItemContent item) {
        // 列表数据
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View view = itemContainer.getChildAt(i);
            if (view.getTag() == item) {
                // 找到数据，更新UI

                // 更新UI
                ApplicationCustomerSettingItemView settingItem = view.findViewById(R.id.application_item);
                settingItem.setTextContent(item.getValue().getValue_name());
                settingItem.refreshView();
                break;
            } else {
                if (item.getCheck_hint().equals(ARRAY_ITEM_HINT)) {
                    LinearLayout tableRoot = view.findViewById(R.id.setting_array_root);
                    if (null != tableRoot) {

                        for (int jj = 0; jj < tableRoot.getChildCount(); jj++) {
                            LinearLayout childRoot = tableRoot.getChildAt(jj).findViewById(R.id.setting_array_child_root);

                            for (int ii = 0; ii < childRoot.getChildCount(); ii++) {
                                View rowItemView = childRoot.getChildAt(ii);
                                if (rowItemView.getTag() == item) {

                                    // 更新UI
                                    ApplicationCustomerSettingItemView settingItem = rowItemView.findViewById(R.id.application_item);
                                    settingItem.setTextContent(item.getValue().getValue_name());
                                    settingItem.refreshView();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Value row for single-choice items; it never shows an icon. When read-only, a row with a
     * non-empty value and an options_ref opens that value's table detail; editable rows only get
     * the dark text color.
     */
    private void addPlainSelectRow(final String text,
                                   final String value,
                                   final boolean isHint,
                                   ViewGroup root,
                                   boolean enabled,
                                   final OptionRefContent optionRef) {
        View view = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView imageView = view.findViewById(R.id.mutiple_icon);
        TextView settingText = view.findViewById(R.id.mutiple_text);
        RelativeLayout layout = view.findViewById(R.id.mutiple_root);
        settingText.setText(text);
        root.addView(view);

        imageView.setVisibility(View.GONE);

        if (!enabled) {
            settingText.setTextColor(disabledTextColor);

            if (!value.equals("") && null != optionRef) {

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Router.getInstance().open("table/detail/" + optionRef.getApp_id() + "/" + value);
                    }
                });
            }
        } else {
            settingText.setTextColor(0xff333333);
        }
    }

    /**
     * Value row for multi-value items and for the hint. The hint is light grey without icon, while
     * real values are dark with the icon set by showIcon. Read-only then overrides the color with
     * grey, and a click to the table detail is added only when showIcon is true, value is
     * non-empty and optionRef exists, so read-only type "16" rows and hint rows stay inert.
     */
    private void addMultipleSelectRow(final String text,
                                      final String value,
                                      final boolean isHint,
                                      boolean showIcon,
                                      ViewGroup root,
                                      boolean enabled,
                                      final OptionRefContent optionRef) {
        View view = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView imageView = view.findViewById(R.id.mutiple_icon);
        TextView settingText = view.findViewById(R.id.mutiple_text);
        RelativeLayout layout = view.findViewById(R.id.mutiple_root);
        settingText.setText(text);
        root.addView(view);

        if (isHint) {
            settingText.setTextColor(0xffaaaaaa);

            imageView.setVisibility(View.GONE);
        } else {
            settingText.setTextColor(0xff333333);
            if (showIcon) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        if (!enabled) {
            settingText.setTextColor(disabledTextColor);

            if (showIcon && !value.equals("")
                    && null != optionRef) {

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Router.getInstance().open("table/detail/" + optionRef.getApp_id() + "/" + value);
                    }
                });
            }
        }
    }

    /**
     * Types shown as value rows by addMultipleItem; this and the other predicates compare the type
     * string exactly, so a code with extra spaces matches nothing.
     */
    public static boolean isMultiValueType(ShenpiCustomItemContent item) {

        return (item.getValue().getType().equals("7")
                || item.getValue().getType().equals("8")
                || item.getValue().getType().equals("16"));
    }

    /**
     * Types whose selections live in the values list and are edited through member or department
     * pickers.
     */
    public static boolean isUserListType(ShenpiCustomItemContent item) {

        return item.getValue().getType().equals("25")
                || item.getValue().getType().equals("24");
    }

    /**
     * && binds before ||, so check_hint "3" qualifies on its own: type "24" with hint "3" is true,
     * type "12" with hint "2" is true, and type "12" with hint "1" is false. onActivityResult uses
     * it to store picked members as a list.
     */
    public static boolean isSingleUserType(ShenpiCustomItemContent item) {

        return (item.getValue().getType().equals("12") && item.getCheck_hint().equals("2"))
                || item.getCheck_hint().equals("3");
    }

    /**
     * Types opened as pickers or detail screens from addSelectableItem; onActivityResult also uses
     * it to decide that a request 79 result only needs a text refresh.
     */
    public static boolean isLinkType(ShenpiCustomItemContent item) {

        return item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10")
                || item.getValue().getType().equals("11")
                || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13")
                || item.getValue().getType().equals("14")
                || item.getValue().getType().equals("15")
                || item.getValue().getType().equals("20");
    }

    /**
     * Table type built by addArrayItem.
     */
    public static boolean isArrayType(ShenpiCustomItemContent item) {

        return item.getValue().getType().equals("26");
    }

    /**
     * "5" is date only and "6" is date and time.
     */
    public static boolean isDateType(ShenpiCustomItemContent item) {

        return item.getValue().getType().equals("5")
                || item.getValue().getType().equals("6");
    }

    /**
     * Attachment and voice types, the same codes renderItems routes to addFileItem and
     * addVoiceItem.
     */
    public static boolean isAttachmentType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("4")
                || item.getValue().getType().equals("19")
                || item.getValue().getType().equals("18");
    }

    /**
     * Text types edited in place by addSelectableItem.
     */
    public static boolean isTextInputType(ShenpiCustomItemContent item) {

        return item.getValue().getType().equals("1")
                || item.getValue().getType().equals("2")
                || item.getValue().getType().equals("3")
                || item.getValue().getType().equals("21")
                || item.getValue().getType().equals("23")
                || item.getValue().getType().equals("22");
    }

    /**
     * Adds each non-null path as an attachment of type "1" to both the attachment list view and
     * currentItem's files, creating the files list on first use, then empties setting_text of
     * currentItem's row so the hint disappears.
     */
    private void attachPhotos(List<String> files) {
        for (String file : files) {
            if (file != null) {
                FileItemContent fileItem = new FileItemContent();
                fileItem.setFile_path(file);

                // The file name is the text after the last slash: "/x/y/pic.jpg" gives index 4 and
                // "pic.jpg", while a path with no slash or ending in one keeps no name.
                int index = file.lastIndexOf('/');
                if (index != -1 && index + 1 < file.length()) {

                    fileItem.setFile_name(file.substring(index + 1));
                }

                fileItem.setType("1");
                fileAttachHelper.add(fileItem);

                if (null == currentItem.getValue().getFiles()) {

                    currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
                }

                currentItem.getValue().getFiles().add(fileItem);
            }
        }

        // Only direct children of itemContainer are searched, so rows inside tables keep their
        // hint text.
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View view = itemContainer.getChildAt(i);
            if (view.getTag() == currentItem) {
                TextView settingText = view.findViewById(R.id.setting_text);
                settingText.setText("");
                break;
            }
        }
    }

    /**
     * Same as attachPhotos for one non-image file, marked with type "3" and named by the chooser
     * result.
     */
    private void attachFile(String file, String filename) {
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(file);
        fileItem.setType("3");
        fileItem.setFile_name(filename);

        fileAttachHelper.add(fileItem);

        if (null == currentItem.getValue().getFiles()) {

            currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }

        currentItem.getValue().getFiles().add(fileItem);

        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View view = itemContainer.getChildAt(i);
            if (view.getTag() == currentItem) {
                TextView settingText = view.findViewById(R.id.setting_text);
                settingText.setText("");
                break;
            }
        }
    }

    /**
     * Records an uploaded voice clip as type "2" with its size as length; it runs from the voice
     * row's upload callback and relies on currentItem and fileAttachHelper still pointing at that
     * row.
     */
    private void attachVoiceFile(String file, String size) {
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(file);
        fileItem.setType("2");
        fileItem.setLength(size);
        fileAttachHelper.add(fileItem);

        if (null == currentItem.getValue().getFiles()) {

            currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }

        currentItem.getValue().getFiles().add(fileItem);

        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View view = itemContainer.getChildAt(i);
            if (view.getTag() == currentItem) {
                TextView settingText = view.findViewById(R.id.setting_text);
                settingText.setText("");
                break;
            }
        }
    }

    private void showDateTimePicker(
            final ShenpiCustomItemContent item,
            final ApplicationCustomerSettingItemView view) {

        // The picker starts at the current local date and time; MONTH is zero-based, so it is
        // raised by one and lowered again before initDateTime.
        final GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDateTime(year, month - 1, day, hour, minute);

        final AlertDialog dialog = DialogUtils2.createTitledDialog(activity, "").setView(
                picker.getView()).setPositiveButton("",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmed month is treated as one-based: month 3 becomes Calendar
                        // month 2 and formats as "03".
                        int pm = picker.getMonth();
                        int pd = picker.getDay();
                        int ph = picker.getHour();
                        int pmi = picker.getSecond();
                        int py = picker.getYear();

                        GregorianCalendar end = new GregorianCalendar(py, pm - 1, pd, ph, pmi);
                        // Formatting uses the device's default locale and time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String str = sdf.format(end.getTime());

                        // Writes the same text to value and value_name and pushes it straight into
                        // the row view passed in, so no tag search is needed and cells inside
                        // tables update too.
                        item.getValue().setValue(str);
                        item.getValue().setValue_name(str);

                        view.setTextContent(str);
                        view.refreshView();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
        // The listener is attached after show so the dialog exists; each picker change retitles
        // the dialog with the picker's text.
        picker.setListener(new DateTimePicker.DateChangeListener() {

            @Override
            public void onDateChanged(int year, int mon, int day, int h, int min) {
                dialog.setTitle(picker.getDateTimeText());
            }
        });

        // Sets the title once for the starting value, before any change fires.
        dialog.setTitle(picker.getDateTimeText());
    }

    /**
     * Date-only variant of the picker, with the time fixed at midnight.
     */
    private void showDatePicker(
            final ShenpiCustomItemContent item,
            final ApplicationCustomerSettingItemView view) {

        final GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDate(year, month - 1, day);

        final AlertDialog dialog = DialogUtils2.createTitledDialog(activity, "").setView(
                picker.getView()).setPositiveButton("",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int pm = picker.getMonth();
                        int pd = picker.getDay();
                        int py = picker.getYear();

                        GregorianCalendar end = new GregorianCalendar(py, pm - 1, pd, 0, 0);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String str = sdf.format(end.getTime());

                        // value gets "yyyy-MM-dd HH:mm" ending in "00:00", while value_name and
                        // the row show only "yyyy-MM-dd", so stored and shown text differ for
                        // dates.
                        item.getValue().setValue(sdf2.format(end.getTime()));
                        item.getValue().setValue_name(str);

                        view.setTextContent(str);
                        view.refreshView();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
        picker.setListener(new DateTimePicker.DateChangeListener() {

            @Override
            public void onDateChanged(int year, int mon, int day, int h, int min) {
                // Retitles with the date-only text on each change.
                dialog.setTitle(picker.getDateText());
            }
        });

        dialog.setTitle(picker.getDateText());
    }

    /**
     * Stores the attachment list and item first, so the later camera, gallery or file result lands
     * in this row. The option list has one more entry for type "4" than for other types; the click
     * handler dismisses the dialog and picks the action by comparing the chosen label with the
     * fixed labels.
     */
    public void showChooseDialog(AttachmentListController ac,
                                 ShenpiCustomItemContent item) {
        fileAttachHelper = ac;
        currentItem = item;

        ArrayList<CharSequence> cs = new ArrayList<CharSequence>();
        cs.add("");
        cs.add("");
        if (item.getValue().getType().equals("4")) {
            cs.add("");
        }
        cs.add("");

        final CharSequence[] options = cs.toArray(new CharSequence[cs.size()]);

        DialogUtils2.createTitledDialog(activity, "").setItems(options,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        CharSequence c = options[arg1];
                        if (c.equals("")) {
                            takePhoto();
                        } else if (c.equals("")) {
                            openChooser();
                        } else if (c.equals("")) {

                            ActivityNavigator.startFileChooser(activity);
                        }
                    }
                }).setTitle("").create().show();
    }

    public void takePhoto() {
        // The output file is named by the current time in milliseconds under IMAGE_DIR;
        // onActivityResult reads this path back for request code 8.
        cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
        activity.startActivityForResult(intent, 8);
    }

    /**
     * Opens the photo selector screen.
     */
    public void openChooser() {
        ActivityNavigator.startPhotoSelector(activity, false);
    }

    private void addSeparator(ShenpiCustomItemContent item, final ViewGroup root) {

        // Plain spacer, full width and 20dp tall in light grey, tagged with its item like the
        // other rows.
        LinearLayout sep = new LinearLayout(activity);
        sep.setBackgroundColor(0xffeeeeee);
        sep.setTag(item);
        root.addView(sep, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dpToPx(20)));
    }

    /**
     * Builds an attachment row whose AttachmentListController draws the file list and reports
     * deletions. Editable rows get an add button that opens showChooseDialog; read-only rows hide
     * it and grey their text. The status text is emptied when files exist and shows the hint
     * otherwise, both at build time and after each delete.
     */
    private void addFileItem(final ShenpiCustomItemContent item, final ViewGroup root) {
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);

        TextView settingTitle = view.findViewById(R.id.setting_title);
        final TextView settingText = view.findViewById(R.id.setting_text);

        /**
         * 分隔线
         */
        ImageView divider = view.findViewById(R.id.divider);

        ImageView optionImageView = view.findViewById(R.id.setting_option_img);

        settingTitle.setText(item.getName());

        LinearLayout layout = view.findViewById(R.id.root);

        final HorizontalScrollView scrollView2 = view.findViewById(R.id.create_announcement_scrollview);
        final LinearLayout attachmentRoot = view.findViewById(R.id.create_announcement_attachment);
        final LinearLayout recordRoot = view.findViewById(R.id.create_announcement_files_root);

        // The controller gets the editable flag and the row's scroll, attachment and record
        // containers; the voice recorder slot stays null for plain files.
        final AttachmentListController ac = new AttachmentListController(
                activity,
                item.isCan_edit(),
                scrollView2,
                attachmentRoot,
                recordRoot,
                null,
                null);

        ac.setListener(new AttachmentListController.ActionListener() {

            @Override
            public void onDelete(Object data) {

                // Removing from the controller and from the item's files keeps screen and data in
                // step.
                ac.remove(data);
                item.getValue().getFiles().remove(data);

                if (item.getValue().getFiles() != null
                        && !item.getValue().getFiles().isEmpty()) {
                    settingText.setText("");
                } else {
                    settingText.setText(getHintText(item));
                }
            }

            // Upload results leave file items unchanged here; the voice row uses this callback to
            // record the result.
            @Override
            public void onUploadResult(Object data, UploadFileResultContent result, String filename) {
            }
        });

        LinearLayout addFileButton = view.findViewById(R.id.setting_add_file_btn);
        if (!item.isCan_edit()) {

            addFileButton.setVisibility(View.GONE);

            settingTitle.setTextColor(disabledTextColor);
            settingText.setTextColor(disabledTextColor);
        } else {

            addFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChooseDialog(ac, item);
                }
            });
            // Editable rows get a white background; read-only ones keep the layout's own.
            layout.setBackgroundColor(0xffffffff);
        }

        if (item.getValue().getFiles() != null
                && !item.getValue().getFiles().isEmpty()) {
            settingText.setText("");
        } else {
            settingText.setText(getHintText(item));
        }

        String require = item.isCan_edit() && !item.getIs_option().equals("1") ? "1" : "0";
        if (require.equals("1")) {
            optionImageView.setVisibility(View.VISIBLE);
        } else {
            optionImageView.setVisibility(View.GONE);
        }

        // Existing files are handed to the controller before the view is attached and tagged.
        ac.setFileItems(item.getValue().getFiles());
        root.addView(view);
        view.setTag(item);
    }

    /**
     * Builds a voice row like the file row, but its controller gets the voice recorder and its add
     * button records while held. The upload callback turns each finished recording into a file
     * entry through attachVoiceFile.
     */
    private void addVoiceItem(final ShenpiCustomItemContent item, final ViewGroup root) {
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);

        TextView settingTitle = view.findViewById(R.id.setting_title);
        final TextView settingText = view.findViewById(R.id.setting_text);
        final TextView settingAddText = view.findViewById(R.id.setting_add_file_btn_text);

        /**
         * 分隔线
         */
        ImageView divider = view.findViewById(R.id.divider);

        ImageView optionImageView = view.findViewById(R.id.setting_option_img);

        settingTitle.setText(item.getName());

        LinearLayout layout = view.findViewById(R.id.root);

        final HorizontalScrollView scrollView2 = view.findViewById(R.id.create_announcement_scrollview);
        final LinearLayout attachmentRoot = view.findViewById(R.id.create_announcement_attachment);
        final LinearLayout recordRoot = view.findViewById(R.id.create_announcement_files_root);

        final AttachmentListController ac = new AttachmentListController(
                activity,
                item.isCan_edit(),
                scrollView2,
                attachmentRoot,
                recordRoot,
                voiceRecorder,
                null);

        ac.setListener(new AttachmentListController.ActionListener() {

            @Override
            public void onDelete(Object data) {

                ac.remove(data);
                item.getValue().getFiles().remove(data);

                if (item.getValue().getFiles() != null
                        && !item.getValue().getFiles().isEmpty()) {
                    settingText.setText("");
                } else {
                    settingText.setText(getHintText(item));
                }
            }

            @Override
            public void onUploadResult(Object data, UploadFileResultContent result, String filename) {
                // Stores the uploaded URL and size on currentItem, which the touch-down handler
                // set to this row.
                attachVoiceFile(result.getData().getUrl(), result.getData().getSize());
            }
        });

        final LinearLayout addButton = view.findViewById(R.id.setting_add_file_btn);
        if (!item.isCan_edit()) {

            addButton.setVisibility(View.GONE);

            settingTitle.setTextColor(disabledTextColor);
            settingText.setTextColor(disabledTextColor);
        } else {

            addButton.setVisibility(View.VISIBLE);
            // Touch-down starts a local recording and records which item, label and button are
            // active. The listener returns true for every event, so the button consumes the whole
            // gesture and its release is handled by handleVoiceTouch instead.
            addButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // 录音期间禁止滚动
                        scrollView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Consuming every touch on the scroll view stops scrolling while
                                // the button is held; handleVoiceTouch swaps in a listener
                                // returning false on release.
                                return true;
                            }
                        });

                        voicePressed = true;

                        fileAttachHelper = ac;
                        currentItem = item;
                        voiceHintText = settingAddText;
                        voiceButtonLayout = addButton;
                        // Start Y = row top + row height + 50dp minus the current scroll offset.
                        // At density 1, top 400, height 100 and scroll 150 give 400 + 100 + 50 -
                        // 150 = 400.
                        touchStartY = view.getY() + view.getHeight() + CommonUtils.dpToPx(50) - scrollView.getScrollY();

                        voiceRecorder.startRecordingLocal(0);
                        settingAddText.setText("");
                        addButton.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
                        // Reset so that a cancelled previous press does not carry over.
                        voiceCancelled = false;
                        System.out.println("onTouch y=" + touchStartY);
                    }

                    return true;
                }
            });

            layout.setBackgroundColor(0xffffffff);
        }

        // Same status-text rule as in addFileItem.
        if (item.getValue().getFiles() != null
                && !item.getValue().getFiles().isEmpty()) {
            settingText.setText("");
        } else {
            settingText.setText(getHintText(item));
        }

        String require = item.isCan_edit() && !item.getIs_option().equals("1") ? "1" : "0";
        if (require.equals("1")) {
            optionImageView.setVisibility(View.VISIBLE);
        } else {
            optionImageView.setVisibility(View.GONE);
        }

        ac.setFileItems(item.getValue().getFiles());
        root.addView(view);
        view.setTag(item);
    }

    /**
     * Applies the result of a screen started by this builder; request code and result code
     * together select the branch. Every branch writes into currentItem, which must be the item
     * that started the screen, and most end by refreshing the row with updateItemTextInChildren.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Camera result: the captured file is turned into an upload copy by createTempUploadImage,
        // and a null or empty path attaches nothing.
        if (requestCode == 8
                && resultCode == activity.RESULT_OK) {
            String tmpPath = CommonUtils.createTempUploadImage(cameraImagePath);
            if (tmpPath != null && !tmpPath.equals("")) {

                List<String> files = new ArrayList<String>();
                files.add(tmpPath);
                attachPhotos(files);
            }
        } else if (requestCode == 11
                && resultCode == activity.RESULT_OK) {
            // Photo selector result: the list under "key_photos" is attached as photos, with null
            // entries skipped inside attachPhotos.
            @SuppressWarnings("unchecked")
            List<String> files = (List<String>) data.getExtras().getSerializable(
                    "key_photos");
            attachPhotos(files);
        } else if (requestCode == 31
                && resultCode == activity.RESULT_OK) {

            // File chooser result: image files go through attachPhotos and others through
            // attachFile with the chooser's file name; a null or empty path is ignored.
            String file = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String filename = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

            if (file != null && !file.equals("")) {

                if (CommonUtils.isImageFile(file)) {
                    List<String> files = new ArrayList<String>();
                    files.add(file);
                    attachPhotos(files);
                } else {

                    attachFile(file, filename);
                }
            }
        } else if (requestCode == 79
                && resultCode == activity.RESULT_OK) {
            // A chosen value replaces the item's whole value object; link items only need their
            // text refreshed, and multi-value items have their rows rebuilt as editable. A null
            // value changes nothing.
            ShenpiCustomValueContent value = (ShenpiCustomValueContent) data
                    .getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");

            if (null != value) {
                currentItem.setValue(value);
                if (isLinkType(currentItem)) {

                    updateItemTextInChildren(currentItem);
                } else if (isMultiValueType(currentItem)) {

                    // 多选
                    refreshMultipleItem(currentItem, true);
                }
            }
        } else if (requestCode == 36
                && resultCode == 3) {

            // Member picker result, with result code 3; the department branch below shares request
            // code 36 but needs RESULT_OK, which Android defines as -1, so the two never overlap.
            ArrayList<GroupUser> users = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");

            if (null != users && !users.isEmpty()) {
                // List-style members (type "24", or isSingleUserType) store all ids in values plus
                // the joined names; other type "12" items store only the first user, and only when
                // ChatDataManager still knows that user.
                if (currentItem.getValue().getType().equals("24")
                        || isSingleUserType(currentItem)) {

                    ArrayList<String> userIds = new ArrayList<String>();
                    for (GroupUser user : users) {
                        userIds.add(user.getUser_id());
                    }

                    currentItem.getValue().setValues(userIds);
                    currentItem.getValue().setValue_name(CommonUtils.joinUserNames(users));
                } else if (currentItem.getValue().getType().equals("12")) {
                    GroupUser user = users.get(0);

                    GroupUser groupUser = ChatDataManager.getInstance().getGroupUser(user.getUser_id());
                    if (null != groupUser) {

                        currentItem.getValue().setValue(groupUser.getUser_id());
                        currentItem.getValue().setValue_name(groupUser.getNickname());
                    }
                }

                updateItemTextInChildren(currentItem);
            } else {
                // An empty or missing selection clears the item: type "12" empties value, other
                // kinds get an empty values list, and value_name is blanked.
                if (currentItem.getValue().getType().equals("12")) {

                    currentItem.getValue().setValue("");
                } else {
                    currentItem.getValue().setValues(new ArrayList<String>());
                }

                currentItem.getValue().setValue_name("");

                updateItemTextInChildren(currentItem);
            }
        } else if (requestCode == 36
                && resultCode == Activity.RESULT_OK) {

            // Department picker result: type "15" keeps the first group's id and name, while type
            // "25" stores every id and the joined names; an empty selection clears them the same
            // way.
            ArrayList<GroupInfo> groupInfoList = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");

            if (null != groupInfoList && !groupInfoList.isEmpty()) {
                if (currentItem.getValue().getType().equals("15")) {

                    currentItem.getValue().setValue(groupInfoList.get(0).getGroup_id());
                    currentItem.getValue().setValue_name(groupInfoList.get(0).getGroup_name());
                } else if (currentItem.getValue().getType().equals("25")) {

                    ArrayList<String> values = new ArrayList<String>();
                    for (GroupInfo groupInfo : groupInfoList) {
                        values.add(groupInfo.getGroup_id());
                    }

                    currentItem.getValue().setValues(values);
                    currentItem.getValue().setValue_name(CommonUtils.joinGroupNames(groupInfoList));
                }

                updateItemTextInChildren(currentItem);
            } else {
                if (currentItem.getValue().getType().equals("15")) {

                    currentItem.getValue().setValue("");
                } else if (currentItem.getValue().getType().equals("25")) {

                    currentItem.getValue().setValues(new ArrayList<String>());
                }

                currentItem.getValue().setValue_name("");

                updateItemTextInChildren(currentItem);
            }
        } else if (requestCode == 61
                && resultCode == Activity.RESULT_OK) {
            // 客户联动

            String customer_id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
            // Customer result: the id is looked up locally, and a customer unknown there clears
            // the value instead of storing the bare id.
            CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(customer_id);
            if (null != customer) {

                currentItem.getValue().setValue_name(customer.getName());
                currentItem.getValue().setValue(customer.getId());
            } else {

                currentItem.getValue().setValue("");
                currentItem.getValue().setValue_name("");
            }

            updateItemTextInChildren(currentItem);
        } else if (requestCode == 53
                && resultCode == Activity.RESULT_OK) {
            // Location result: the address goes to both value and value_name, and values is
            // rebuilt as [longitude, latitude], the order the read-only map click reads back.
            String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
            String lon = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
            String address = data.getStringExtra("INTENT_LOCATION_NAME_KEY");

            currentItem.getValue().setValue_name(address);
            currentItem.getValue().setValue(address);
            currentItem.getValue().setValues(new ArrayList<String>());
            currentItem.getValue().getValues().add(lon);
            currentItem.getValue().getValues().add(lat);

            updateItemTextInChildren(currentItem);
        }
    }

    /**
     * 语音按钮按下后：上滑超过距离提示取消，松开时结束或取消录音
     */
    public void handleVoiceTouch(MotionEvent event) {

        // Acts only between a voice button's touch-down and the following release; the button's
        // own listener ignores the release, so the host must deliver these events here.
        if (voicePressed) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                voicePressed = false;
                // Restores scrolling by replacing the blocking listener with one that consumes
                // nothing.
                scrollView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                // The release cancels or finishes depending on where the finger ended up; the
                // button label and background then reset, and the remembered views are dropped.
                if (voiceCancelled) {
                    voiceRecorder.cancelRecording();
                } else {
                    voiceRecorder.finishRecording();
                }

                voiceHintText.setText("");
                voiceButtonLayout.setBackgroundResource(R.drawable.chat_voice_input_bg);

                voiceHintText = null;
                voiceButtonLayout = null;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // Negative differences mean the finger moved up. With CANCEL_DISTANCE at 80 pixels
                // and a start of 600, a move to 510 gives -90 and switches to release-to-cancel,
                // and moving back to 530 gives -70 and switches back. The flag checks show each
                // prompt once per crossing, and exactly -80 keeps the current state.
                if (event.getY() - touchStartY < -CANCEL_DISTANCE && !voiceCancelled) {

                    voiceCancelled = true;
                    voiceRecorder.showReleaseToCancel();
                } else if (event.getY() - touchStartY > -CANCEL_DISTANCE && voiceCancelled) {

                    voiceCancelled = false;
                    voiceRecorder.showSlideToCancel();
                }

                System.out.println("" + event.getY());
            }
        }
    }

    private ShenpiCustomItemContent findItemByKey(String key, ArrayList<ShenpiCustomItemContent> items) {

        if (items != null) {
            for (ShenpiCustomItemContent item : items) {
                if (item.getKey().equals(key)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     *
     * 若该控件的值影响其它控件，递归计算其它控件的值
     */
    private void refreshDependents(final ShenpiCustomItemContent item) {
        // A fresh manager per call; its callback redraws each recomputed item through
        // updateItemText, which refreshes top-level rows only.
        AutoComputeManager computeManager = new AutoComputeManager();
        computeManager.setListener(new AutoComputeManager.ComputeCallback() {

            @Override
            public void onComputed(AutoComputeManager manager, ShenpiCustomItemContent result) {
                updateItemText(result);
            }
        });

        // An item depends on the changed one when it is auto-computed and its logic text contains
        // the changed key as a substring. Each such item is recomputed from the full list and then
        // treated as changed itself, so chains of dependents update in turn. Auto-computed items
        // need a non-null value_ref4logic for this check, and the loop variable here shadows the
        // currentItem field.
        for (ShenpiCustomItemContent currentItem : items) {
            if (currentItem.isAutoComputeValue()
                    && currentItem.getValue_ref4logic().getLogic().contains(item.getKey())) {
                computeManager.computeAutoValue(currentItem, items);

                // 递归重算
                refreshDependents(currentItem);
            }
        }
    }

}
