/*
 * Builds one row per form item inside a LinearLayout and picks the row's layout from the item's
 * type code. It writes the user's edits back into each item's value object. Every top-level row is
 * tagged with its item, and later refreshes find the row by scanning the container for that tag by
 * identity. A picker started from a row parks the item in activity.shenpiItem, so the host must
 * forward onActivityResult and voice touch events here for results to land on that item. After
 * each change it rebuilds table rows and recomputes sums and dependent fields, and static helpers
 * compare, validate and test items for content.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.StringValidator;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CustomerListContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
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
import java.util.Iterator;
import java.util.List;

/**
 * Builds and manages custom application item views in the form/content layout.
 */
public class CustomItemViewBuilder {

    /**
     * Callback supplied by the host. Within this class it fires only after a non-empty group
     * selection has been written into an item.
     */
    public interface ItemChangeListener {
        void onItemChanged(ShenpiCustomItemContent item);
    }

    /**
     * Marker compared with an item's check_hint. When it matches, refreshItemViews and
     * refreshMultipleOptions also search inside table rows for a view tagged with the item.
     */
    private static final String ARRAY_ITEM_HINT = "TYPE_ARRAY_ITEM";
    /**
     * Upward distance in pixels, converted once from 80 dp when the class loads. During recording
     * the finger must pass this distance above voiceStartY to switch the gesture into cancel mode.
     */
    private static final int SWIPE_THRESHOLD = CommonUtils.dpToPx(80f);
    /**
     * Muted color used for titles, hints and read-only text. It is also the value text color
     * whenever textColorOverride is 0.
     */
    private static int DEFAULT_TEXT_COLOR = 0xff999999;

    /**
     * Host activity. Its shenpiItem field is shared state that records which item the most recent
     * picker, attachment dialog or recording belongs to.
     */
    private GroupsBaseActivity activity;
    /**
     * The very list object the caller passed in, held by reference. renderItems walks it in order,
     * onActivityResult uses contains to check that activity.shenpiItem belongs here, and
     * recomputation scans it for auto-computed items.
     */
    private ArrayList<ShenpiCustomItemContent> items;
    private ExcelAppModuleContent excelModule;
    private String moduleId;
    /**
     * Every top-level row is added here. Every lookup by tag scans only its direct children, so a
     * row placed under any other parent would never be found or refreshed.
     */
    private LinearLayout container;
    /**
     * Its touch listener is swapped around voice recording. While the button is held, a listener
     * consumes every event so the list cannot scroll; after release, a listener passes events on
     * again.
     */
    private ScrollView scrollView;
    private VoiceRecordHelper voiceController;
    private ItemChangeListener itemChangeListener;
    /**
     * Attachment row that the next image, file or audio is added to. It is set by showChoiceDialog
     * or by pressing a voice button, and the attach methods expect it to be non-null.
     */
    private AttachmentListController attachmentManager = null;
    private ApplicationConfigContent.ApplicationConfigItem configItem = null;
    /**
     * Output path of the most recent camera capture. The camera result is not read for a path, so
     * onActivityResult reads this field back for request code 8.
     */
    private String cameraImagePath = "";
    /**
     * Color for read-only value text. Zero means no override was given, and DEFAULT_TEXT_COLOR is
     * used instead.
     */
    private int textColorOverride;

    // Voice recording swipe state
    private boolean voiceCancelled = false;
    /**
     * Voice gesture state. voiceActive is true from the button's ACTION_DOWN until onVoiceTouch
     * handles ACTION_UP. voiceCancelled tracks whether the finger is past the swipe threshold, and
     * voiceStartY is the reference height. The two views are the pressed button and its label, and
     * both are cleared on release.
     */
    private boolean voiceActive = false;
    private float voiceStartY = 0;
    private TextView voiceHintView = null;
    private LinearLayout voiceButtonView = null;

    /**
     * Only stores collaborators and looks up the app configuration for moduleId. Nothing is drawn
     * until renderItems is called.
     */
    public CustomItemViewBuilder(GroupsBaseActivity activity, String moduleId,
                                 ExcelAppModuleContent excelModule, ArrayList<ShenpiCustomItemContent> items,
                                 VoiceRecordHelper voiceController,
                                 LinearLayout container, ScrollView scrollView,
                                 ItemChangeListener listener, int textColorOverride) {
        this.activity = activity;
        this.excelModule = excelModule;
        this.moduleId = moduleId;
        this.items = items;
        this.voiceController = voiceController;
        this.container = container;
        this.scrollView = scrollView;
        this.itemChangeListener = listener;
        this.configItem = AppSettings.getIflowAppById(this.moduleId);
        this.textColorOverride = textColorOverride;
    }

    /**
     * Renders all custom items into the container.
     */
    public void renderItems() {
        // The order of these checks decides the row kind. Auto-computed items always get a plain
        // display row whatever their type. Types 4 and 19 get a file row, 18 a voice row and 17 a
        // separator. List types get a multi-option row; reference, text, date and member-list
        // types get a selectable row; type 26 gets a table row. An item matching none of these
        // adds no row, so later tag lookups for it find nothing.
        for (ShenpiCustomItemContent item : items) {
            if (item.isAutoComputeValue()) {
                renderNormalItem(item, this.container);
            } else if (!item.getValue().getType().equals("4") && !item.getValue().getType().equals("19")) {
                if (item.getValue().getType().equals("18")) {
                    renderVoiceItem(item, this.container);
                } else if (item.getValue().getType().equals("17")) {
                    renderSeparator(item, this.container);
                } else if (isListType(item)) {
                    renderMultipleItem(item, this.container);
                } else if (!isReferenceType(item) && !isTextInputType(item) && !isDateType(item) && !isMemberListType(item)) {
                    if (isTableType(item)) {
                        renderArrayItem(item, this.container);
                    }
                } else {
                    renderSelectableItem(item, this.container);
                }
            } else {
                renderFileItem(item, this.container);
            }
        }
    }

    //region Table/Array rendering

    private void bindTableRow(ShenpiCustomItemContent item,
                              ExcelAppModuleContent.ExcelAppApproverItem tableItem,
                              final ViewGroup parentView,
                              boolean canEdit, View rowView) {
        // Fills one table row and wires its clicks. It serves both fresh rows and the rebinding of
        // an existing row view after an edit, so it sets every listener and text again instead of
        // assuming a new view. The row is tagged with its table entry, not with the parent item.
        LinearLayout deleteBtn = (LinearLayout) rowView.findViewById(R.id.setting_array_delete);
        RelativeLayout rootView = (RelativeLayout) rowView.findViewById(R.id.setting_array_child_root);
        TextView titleView = (TextView) rowView.findViewById(R.id.setting_title);
        TextView contentView = (TextView) rowView.findViewById(R.id.setting_text);

        rowView.setTag(tableItem);
        // The delete listener is installed in both cases; only its visibility below decides
        // whether the user can reach it.
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view and the table entry are removed together, which keeps view order equal
                // to list order. updateTableRow relies on that when it rebinds
                // tableRoot.getChildAt(rowIndex). Sums are recomputed because a row has left the
                // table.
                parentView.removeView(rowView);
                item.getValue().getTable().remove(tableItem);
                recalcSumItems();
            }
        });

        if (canEdit) {
            deleteBtn.setVisibility(View.VISIBLE);
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time rather than at bind time, because
                    // earlier deletions shift positions. It is -1 when the table is null or the
                    // entry is no longer in it.
                    int editIndex = item.getValue().getTable() != null ?
                            item.getValue().getTable().indexOf(tableItem) : -1;
                    ActivityNavigator.startCustomFlowArrayEdit(
                            activity, moduleId, excelModule,
                            tableItem, editIndex, item.getKey(), "");
                }
            });
        } else {
            deleteBtn.setVisibility(View.GONE);
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read-only rows open the detail screen with the same index lookup as the edit
                    // path, so both stay correct after deletions.
                    int detailIndex = item.getValue().getTable() != null ?
                            item.getValue().getTable().indexOf(tableItem) : -1;
                    ActivityNavigator.startCustomFlowArrayDetail(
                            activity, moduleId, excelModule,
                            tableItem, detailIndex, item.getKey(), "");
                }
            });
        }

        // For the module whose iFlowType equals FLOW_APP_TYPE_CAIGOU, the row shows the value
        // names of sub-items item_448 and item_456, each only if found. All other modules use the
        // entry's own summary title and value.
        if (excelModule != null && excelModule.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
            ShenpiCustomItemContent titleItem = tableItem.findItem("item_448");
            if (titleItem != null) {
                titleView.setText(titleItem.getValue().getValue_name());
            }
            ShenpiCustomItemContent valueItem = tableItem.findItem("item_456");
            if (valueItem != null) {
                contentView.setText(valueItem.getValue().getValue_name());
            }
        } else {
            titleView.setText(tableItem.getArraySubItemTitle());
            contentView.setText(tableItem.getArraySubItemValue());
        }
    }

    /**
     * Inflates, binds and appends one row. Calling it in list order keeps view order matching the
     * table list.
     */
    private void addTableRow(ShenpiCustomItemContent item,
                             ExcelAppModuleContent.ExcelAppApproverItem tableItem,
                             final ViewGroup parentView,
                             boolean canEdit) {
        View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_custom_flow_array_item, null);
        bindTableRow(item, tableItem, parentView, canEdit, rowView);

        // Width wraps the content; -1 is MATCH_PARENT for the height.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        parentView.addView(rowView, layoutParams);
    }

    /**
     * Table row for type 26. It holds a header with the item's name, an add button shown only when
     * the item is editable, and one child view per table entry built by refreshTable.
     */
    private void renderArrayItem(final ShenpiCustomItemContent item,
                                 final ViewGroup parentView) {
        View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_array_item, null);
        parentView.addView(rowView);

        ImageView iconView = (ImageView) rowView.findViewById(R.id.divider);
        ImageView optionIcon = (ImageView) rowView.findViewById(R.id.setting_option_img);
        TextView titleView = (TextView) rowView.findViewById(R.id.setting_title);
        titleView.setText(item.getName());

        LinearLayout tableRoot = (LinearLayout) rowView.findViewById(R.id.setting_array_root);
        LinearLayout addBtn = (LinearLayout) rowView.findViewById(R.id.setting_array_add);
        boolean canEdit = item.isCan_edit();

        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each add starts from a deep copy of the item's table template, so filling in a
                // new row cannot alter the template itself. The index -1 is the value
                // updateTableRow treats as an append when a result returns.
                ExcelAppModuleContent.ExcelAppApproverItem template =
                        (ExcelAppModuleContent.ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
                ActivityNavigator.startCustomFlowArrayEdit(
                        activity, moduleId, excelModule,
                        template, -1, item.getKey(), "");
            }
        });

        if (!canEdit) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }

        rowView.setTag(item);

        // The option icon shows only when the item is editable and is_option is not "1". The same
        // rule is repeated for the multi-option, file and voice rows.
        String showOption = (!item.isCan_edit() || item.getIs_option().equals("1")) ? "0" : "1";
        if (showOption.equals("1")) {
            optionIcon.setVisibility(View.VISIBLE);
        } else {
            optionIcon.setVisibility(View.GONE);
        }

        // Builds the child rows and, if a table exists, recomputes the sum items from it.
        refreshTable(item, tableRoot, canEdit);
    }

    //endregion

    //region Item view rendering

    private String getHintText(ShenpiCustomItemContent item) {
        // Hints appear only on editable items; read-only items get an empty string in place of a
        // hint.
        return item.isCan_edit() ? item.getHint() : "";
    }

    /**
     * Read-only display row used for every auto-computed item. It has no arrow and no click
     * action, only a long press that calls submit on the setting view. refreshItemValue fills its
     * text, and the same method is the callback of each recomputation.
     */
    private void renderNormalItem(final ShenpiCustomItemContent item, ViewGroup parentView) {
        View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView settingItem =
                (ApplicationCustomerSettingItemView) rowView.findViewById(R.id.application_item);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.divider);
        ImageView arrowIcon = (ImageView) rowView.findViewById(R.id.application_arrow);
        RelativeLayout rootView = (RelativeLayout) rowView.findViewById(R.id.setting_root);
        parentView.addView(rowView);

        // Long press calls submit on the setting view and consumes the event, so no click follows.
        rootView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.submit();
                return true;
            }
        });

        rootView.setBackgroundResource(R.drawable.transparent);
        arrowIcon.setVisibility(View.GONE);

        final String hint = getHintText(item);
        settingItem.setData(0, item.getName(), hint, "");
        // The tag must be set before refreshItemValue runs, because that method finds this row by
        // scanning the container for the tag. The row is found only because renderItems passes
        // this.container as parentView.
        rowView.setTag(item);
        refreshItemValue(item);

        // Value text takes the override when one is set. Title and hint stay muted either way,
        // marking the row as not editable.
        if (this.textColorOverride != 0) {
            settingItem.setTextColor(this.textColorOverride);
        } else {
            settingItem.setTextColor(DEFAULT_TEXT_COLOR);
        }

        settingItem.setTextHintColor(DEFAULT_TEXT_COLOR);
        settingItem.setTitleColor(DEFAULT_TEXT_COLOR);
    }

    /**
     * One row type serves reference, text input, date and member-list items. The branch decides
     * both what a click does and whether the row holds editable text. Editable picker branches
     * store the item in activity.shenpiItem before starting a screen, so the matching
     * onActivityResult branch knows which item to fill.
     */
    private void renderSelectableItem(final ShenpiCustomItemContent item, ViewGroup parentView) {
        View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_normal_item, null);

        final ApplicationCustomerSettingItemView settingItem =
                (ApplicationCustomerSettingItemView) rowView.findViewById(R.id.application_item);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.divider);
        final ImageView arrowIcon = (ImageView) rowView.findViewById(R.id.application_arrow);
        RelativeLayout rootView = (RelativeLayout) rowView.findViewById(R.id.setting_root);
        parentView.addView(rowView);

        rootView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                settingItem.submit();
                return true;
            }
        });

        String defaultValue = (item.isCan_edit() || item.isLogicDefaultValue())
                && !item.getIs_option().equals("1") ? "" : "";

        if (isReferenceType(item)) {
            // Reference rows always show the arrow while editable. Read-only branches below set it
            // again per type.
            arrowIcon.setVisibility(View.VISIBLE);
            settingItem.setData(0, item.getName(), getHintText(item), defaultValue);

            if (item.isCan_edit()) {
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.shenpiItem = item;
                        // For type 12, the current single value, if any, is passed as the
                        // preselected user. check_hint "3" gives a limit of -1, and the other
                        // hints give 1. When value_ref4logic has logic uids.from.uids_opts, its
                        // uids_opts list becomes the extra user list and select_num replaces the
                        // limit, parsed with -1 as its default.
                        if (item.getValue().getType().equals("12")) {
                            ArrayList<String> selectedUserIds = new ArrayList<>();
                            if (!item.getValue().getValue().equals("")) {
                                selectedUserIds.add(item.getValue().getValue());
                            }
                            ArrayList<String> extraUserIds = new ArrayList<>();
                            int maxSelectCount = item.getCheck_hint().equals("3") ? -1
                                    : (item.getCheck_hint().equals("2") ? 1 : 1);
                            if (item.getValue_ref4logic() != null
                                    && item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {
                                extraUserIds = item.getValue_ref4logic().getUids_opts();
                                maxSelectCount = CommonUtils.parseIntOrDefault(
                                        item.getValue_ref4logic().getSelect_num(), -1);
                            }
                            ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
                                    activity, 6, extraUserIds, selectedUserIds, maxSelectCount);
                        } else if (item.getValue().getType().equals("15")) {
                            // Type 15 opens the organization chooser with the current value and
                            // the item's logic settings. The group branch of onActivityResult
                            // keeps only the first returned group for this type.
                            ActivityNavigator.startChooseOrganization(
                                    activity, 21,
                                    activity.shenpiItem.getValue().getValue(),
                                    null,
                                    activity.shenpiItem.getValue_ref4logic());
                        } else if (item.getValue().getType().equals("9")) {
                            ActivityNavigator.startCrmUserCustomerList(
                                    activity, GroupsBaseActivity.currentUser.getId(), 1);
                        } else if (item.getValue().getType().equals("20")) {
                            // For type 20, includeAddress is true only when type_extra equals "0".
                            boolean includeAddress = item.getValue().getType_extra().equals("0");
                            ActivityNavigator.startSearchMapForExcel(activity, includeAddress);
                        } else {
                            // Every other reference type opens the generic choose screen with the
                            // item's value and option reference. Request code 79 in
                            // onActivityResult replaces the whole value with the chosen one.
                            ActivityNavigator.startApplicationChoose(
                                    activity, activity.shenpiItem.getValue(),
                                    activity.shenpiItem.getOptions_ref(), "");
                        }
                    }
                });
            } else if (!item.getValue().getValue().equals("")) {
                // Read-only reference rows become links only when they hold a value. Types 9, 10,
                // 11, 14 and 13 open a router path built from a prefix and the value, so value c42
                // on type 9 opens customer/detail/c42.
                if (item.getValue().getType().equals("9")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Router.getInstance().open("customer/detail/" + item.getValue().getValue());
                        }
                    });
                } else if (item.getValue().getType().equals("10")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Router.getInstance().open("opportunity/detail/" + item.getValue().getValue());
                        }
                    });
                } else if (item.getValue().getType().equals("11")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Router.getInstance().open("project/detail/" + item.getValue().getValue());
                        }
                    });
                } else if (item.getValue().getType().equals("14")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Router.getInstance().open("salegoal/detail/" + item.getValue().getValue());
                        }
                    });
                } else if (item.getValue().getType().equals("13")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Router.getInstance().open("job/detail/" + item.getValue().getValue());
                        }
                    });
                } else if (item.getValue().getType().equals("12")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GroupInfoContent.GroupUser user =
                                    ChatDataManager.getInstance().getGroupUser(item.getValue().getValue());
                            if (user != null) {
                                ActivityNavigator.startUserInfo(activity, user);
                            } else {
                                CommonUtils.showToast("该用户已被移除公司", 10);
                            }
                        }
                    });
                } else if (item.getValue().getType().equals("15")) {
                    // Type 15 keeps no link when read-only, and its arrow still takes up space.
                    arrowIcon.setVisibility(View.INVISIBLE);
                } else if (item.getValue().getType().equals("20")) {
                    arrowIcon.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The map opens only when exactly two values are stored. Request 53
                            // stores them as longitude then latitude, so index 1 is passed first
                            // here, followed by index 0.
                            if (item.getValue().getValues() != null && item.getValue().getValues().size() == 2) {
                                ActivityNavigator.startUserMap(
                                        (Activity) activity, "",
                                        item.getValue().getValues().get(1),
                                        item.getValue().getValues().get(0),
                                        (CheckinListContent.CheckinItemContent) null);
                            }
                        }
                    });
                }
            }
        } else if (isTextInputType(item)) {
            // Text input rows. Editable ones use setData mode 1 and show the keyboard when the row
            // is tapped; read-only ones use mode 0 like the other branches.
            rootView.setBackgroundResource(R.drawable.transparent);
            arrowIcon.setVisibility(View.GONE);
            if (item.isCan_edit()) {
                settingItem.setData(1, item.getName(), getHintText(item), defaultValue);
                // Type 3 is limited to one line and to two decimals by the setting view, and its
                // edits also recompute dependent items.
                if (item.getValue().getType().equals("3")) {
                    settingItem.setTextLines(1);
                    settingItem.setNumberDecima(2);
                }
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingItem.showKeyboard();
                    }
                });

                settingItem.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {
                    @Override
                    public void onValueChanged(String newValue) {
                        // Writes back only when the text really changed. It stores the same text
                        // as both value and value_name, so display and validation read the same
                        // content. Dependents are recalculated only for type 3, the only text type
                        // other items compute from here.
                        if (!item.getValue().getValue().equals(newValue)) {
                            item.getValue().setValue(newValue);
                            item.getValue().setValue_name(newValue);
                            if (item.getValue().getType().equals("3")) {
                                recalcDependents(item);
                            }
                        }
                    }
                });
            } else {
                settingItem.setData(0, item.getName(), getHintText(item), defaultValue);
            }
        } else if (isDateType(item)) {
            // Date rows. Type 5 opens a date-only picker and type 6 a date-and-time picker;
            // read-only date rows get no click action.
            arrowIcon.setVisibility(View.GONE);
            settingItem.setData(0, item.getName(), getHintText(item), defaultValue);
            if (item.isCan_edit()) {
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getValue().getType().equals("5")) {
                            showDatePicker(item, settingItem);
                        } else if (item.getValue().getType().equals("6")) {
                            showDateTimePicker(item, settingItem);
                        }
                    }
                });
            }
        } else if (isMemberListType(item)) {
            arrowIcon.setVisibility(View.VISIBLE);
            settingItem.setData(0, item.getName(), getHintText(item), defaultValue);
            if (item.isCan_edit()) {
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.shenpiItem = item;
                        // For type 24, every stored user id is preselected. check_hint "2" limits
                        // the choice to 1, and any other hint gives -1. The uids.from.uids_opts
                        // logic overrides both the extra list and the limit, as it does for type
                        // 12.
                        if (item.getValue().getType().equals("24")) {
                            ArrayList<String> selectedUserIds = new ArrayList<>();
                            if (item.getValue().getValues() != null) {
                                selectedUserIds.addAll(item.getValue().getValues());
                            }
                            ArrayList<String> extraUserIds = new ArrayList<>();
                            int maxSelectCount = item.getCheck_hint().equals("3") ? -1
                                    : (item.getCheck_hint().equals("2") ? 1 : -1);
                            if (item.getValue_ref4logic() != null
                                    && item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {
                                extraUserIds = item.getValue_ref4logic().getUids_opts();
                                maxSelectCount = CommonUtils.parseIntOrDefault(
                                        item.getValue_ref4logic().getSelect_num(), -1);
                            }
                            ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(
                                    activity, 6, extraUserIds, selectedUserIds, maxSelectCount);
                        } else if (item.getValue().getType().equals("25")) {
                            // For type 25, the stored group ids become group objects from
                            // ChatDataManager. Ids that no longer resolve are silently left out of
                            // the preselection.
                            ArrayList<Parcelable> groupInfos = new ArrayList<>();
                            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                                for (String groupId : item.getValue().getValues()) {
                                    GroupInfoContent.GroupInfo groupInfo =
                                            ChatDataManager.getInstance().findGroupInfo(groupId);
                                    if (groupInfo != null) {
                                        groupInfos.add(groupInfo);
                                    }
                                }
                            }
                            ActivityNavigator.startChooseOrganization(activity, 31, groupInfos);
                        }
                    }
                });
            } else if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                // Read-only member rows get a click only when they hold values. One user opens
                // that user's profile, several open the member list, and type 25 opens nothing.
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getValue().getType().equals("24")) {
                            if (item.getValue().getValues().size() == 1) {
                                GroupInfoContent.GroupUser user =
                                        ChatDataManager.getInstance().getGroupUser(item.getValue().getValues().get(0));
                                if (user != null) {
                                    ActivityNavigator.startUserInfo(activity, user);
                                } else {
                                    CommonUtils.showToast("该用户已被移除公司", 10);
                                }
                            } else {
                                ActivityNavigator.startMemberList(activity, item.getValue().getValues(), "");
                            }
                        } else if (item.getValue().getType().equals("25")) {
                            arrowIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }

        // Read-only rows get a muted title and hint and the override or default value color;
        // editable rows keep the colors of the layout.
        if (!item.isCan_edit()) {
            if (this.textColorOverride != 0) {
                settingItem.setTextColor(this.textColorOverride);
            } else {
                settingItem.setTextColor(DEFAULT_TEXT_COLOR);
            }
            settingItem.setTextHintColor(DEFAULT_TEXT_COLOR);
            settingItem.setTitleColor(DEFAULT_TEXT_COLOR);
        }

        // Tagging first lets refreshItemViews find this row and copy value_name into it.
        rowView.setTag(item);
        refreshItemViews(item);
    }

    /**
     * Row for list types 7, 8 and 16: a header plus one child view per selected option under
     * setting_mutiple_root. An editable header opens the choose screen with the item's options and
     * name. Request code 79 in onActivityResult then stores the chosen value and redraws through
     * refreshMultipleOptions.
     */
    private void renderMultipleItem(final ShenpiCustomItemContent item, ViewGroup parentView) {
        View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_item, null);
        parentView.addView(rowView);

        ImageView arrowIcon = (ImageView) rowView.findViewById(R.id.application_arrow);
        ImageView optionIcon = (ImageView) rowView.findViewById(R.id.setting_option_img);
        TextView titleView = (TextView) rowView.findViewById(R.id.setting_title);
        titleView.setText(item.getName());

        LinearLayout optionContainer = (LinearLayout) rowView.findViewById(R.id.setting_mutiple_root);
        RelativeLayout headerRoot = (RelativeLayout) rowView.findViewById(R.id.setting_root);
        boolean canEdit = item.isCan_edit();

        if (canEdit) {
            headerRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.shenpiItem = item;
                    ActivityNavigator.startApplicationChoose(
                            activity,
                            activity.shenpiItem.getValue(),
                            activity.shenpiItem.getOptions_ref(),
                            activity.shenpiItem.getName());
                }
            });
        } else if (!item.getValue().getType().equals("8")) {
            // A read-only header links to a table record only when options_ref exists and the
            // first value is non-empty; the path is table/detail/<app_id>/<first value>. Type 8
            // never links from the header.
            if (item.getOptions_ref() == null
                    || item.getValue().getValues() == null
                    || item.getValue().getValues().isEmpty()
                    || item.getValue().getValues().get(0).equals("")) {
                arrowIcon.setVisibility(View.GONE);
            } else {
                arrowIcon.setVisibility(View.VISIBLE);
                headerRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("table/detail/" + item.getOptions_ref().getApp_id()
                                + "/" + item.getValue().getValues().get(0));
                    }
                });
            }
        } else if (item.getValue().getType().equals("8")) {
            arrowIcon.setVisibility(View.GONE);
        }

        // Placeholder drawn at once. refreshMultipleOptions below clears the option container and
        // redraws it from the item's values.
        addOptionView(getHintText(item), "", true, false, optionContainer, canEdit, null);

        // Must be set before refreshMultipleOptions, which finds the row by this tag. Without it,
        // the placeholder above would remain.
        rowView.setTag(item);

        if (!canEdit) {
            titleView.setTextColor(DEFAULT_TEXT_COLOR);
        }

        String showOption = (!item.isCan_edit() || item.getIs_option().equals("1")) ? "0" : "1";
        if (showOption.equals("1")) {
            optionIcon.setVisibility(View.VISIBLE);
        } else {
            optionIcon.setVisibility(View.GONE);
        }

        refreshMultipleOptions(item, canEdit);
    }

    /**
     * Redraws the options of the row tagged with item. No values gives one placeholder carrying
     * the hint. Type 7 shows only the first value through addReadonlyOptionView. Other types add
     * one view per value, pairing values[j] with showValue_names[j], so the names list must be at
     * least as long.
     */
    private void refreshMultipleOptions(ShenpiCustomItemContent item, boolean canEdit) {
        // True only for type 8. addOptionView uses it to show the option icon and, on read-only
        // rows, to turn each option into a link.
        boolean compactBottomMargin = item.getValue().getType().equals("8");
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            if (childView.getTag() == item) {
                LinearLayout optionContainer = (LinearLayout) childView.findViewById(R.id.setting_mutiple_root);
                // Clearing first lets repeated results replace the options instead of adding to
                // them.
                optionContainer.removeAllViews();
                if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
                    addOptionView(getHintText(item), "", true, compactBottomMargin, optionContainer, canEdit, item.getOptions_ref());
                } else if (item.getValue().getType().equals("7")) {
                    addReadonlyOptionView(item.getValue().getShowValue_names().get(0),
                            item.getValue().getValues().get(0), false, optionContainer,
                            canEdit, item.getOptions_ref());
                } else {
                    for (int j = 0; j < item.getValue().getValues().size(); j++) {
                        addOptionView(item.getValue().getShowValue_names().get(j),
                                item.getValue().getValues().get(j), false,
                                compactBottomMargin, optionContainer, canEdit, item.getOptions_ref());
                    }
                }
                // Stops at the first row tagged with the item, so only one view is ever redrawn.
                return;
            } else if (item.getCheck_hint().equals(ARRAY_ITEM_HINT)) {
                LinearLayout tableRoot = (LinearLayout) childView.findViewById(R.id.setting_array_root);
                if (tableRoot != null) {
                    for (int rowIndex = 0; rowIndex < tableRoot.getChildCount(); rowIndex++) {
                        RelativeLayout contentContainer = (RelativeLayout) tableRoot.getChildAt(rowIndex).findViewById(R.id.setting_array_child_root);
                        for (int colIndex = 0; colIndex < contentContainer.getChildCount(); colIndex++) {
                            if (contentContainer.getChildAt(colIndex).getTag() == item) {
                                ApplicationCustomerSettingItemView settingItem =
                                        (ApplicationCustomerSettingItemView) childView.findViewById(R.id.application_item);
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

    /**
     * Rebuilds all table child rows from the item's table in list order. With a null table the
     * root stays empty and no sums are recomputed.
     */
    private void refreshTable(ShenpiCustomItemContent item, LinearLayout tableRoot, boolean canEdit) {
        tableRoot.removeAllViews();
        if (item.getValue().getTable() != null) {
            for (ExcelAppModuleContent.ExcelAppApproverItem tableItem : item.getValue().getTable()) {
                addTableRow(item, tableItem, tableRoot, canEdit);
            }
            recalcSumItems();
        }
    }

    /**
     * Copies value_name into the setting view of the first top-level row tagged with item. Rows
     * nested inside tables are not searched, and an item with no row changes nothing.
     */
    private void refreshItemValue(ShenpiCustomItemContent item) {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            if (childView.getTag() == item) {
                ApplicationCustomerSettingItemView settingItem =
                        (ApplicationCustomerSettingItemView) childView.findViewById(R.id.application_item);
                settingItem.setTextContent(item.getValue().getValue_name());
                settingItem.refreshView();
                break;
            }
        }
    }

    /**
     * Same update as refreshItemValue, matched by tag identity, so it must receive the exact item
     * object that was rendered. Storing a new item object in place of the old one would leave its
     * row stale. Picker results and date-free refreshes use this path.
     */
    private void refreshItemViews(ShenpiCustomItemContent item) {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            if (childView.getTag() == item) {
                ApplicationCustomerSettingItemView settingItem =
                        (ApplicationCustomerSettingItemView) childView.findViewById(R.id.application_item);
                settingItem.setTextContent(item.getValue().getValue_name());
                settingItem.refreshView();
                return;
            }
            if (item.getCheck_hint().equals(ARRAY_ITEM_HINT)) {
                LinearLayout tableRoot = (LinearLayout) childView.findViewById(R.id.setting_array_root);
                if (tableRoot != null) {
                    for (int rowIndex = 0; rowIndex < tableRoot.getChildCount(); rowIndex++) {
                        RelativeLayout contentContainer = (RelativeLayout) tableRoot.getChildAt(rowIndex).findViewById(R.id.setting_array_child_root);
                        for (int colIndex = 0; colIndex < contentContainer.getChildCount(); colIndex++) {
                            if (contentContainer.getChildAt(colIndex).getTag() == item) {
                                ApplicationCustomerSettingItemView settingItem =
                                        (ApplicationCustomerSettingItemView) childView.findViewById(R.id.application_item);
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

    /**
     * Adds one option line. Placeholders are light gray without an icon; real options are dark,
     * with the icon shown only when smallBottomMargin is true.
     */
    private void addOptionView(String text, final String value,
                               boolean isPlaceholder, boolean smallBottomMargin,
                               LinearLayout optionContainer,
                               boolean canEdit, final ShenpiCustomItemContent.OptionRefContent optionRef) {
        View optionView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView iconView = (ImageView) optionView.findViewById(R.id.mutiple_icon);
        TextView textView = (TextView) optionView.findViewById(R.id.mutiple_text);
        RelativeLayout rootLayout = (RelativeLayout) optionView.findViewById(R.id.mutiple_root);
        textView.setText(text);
        optionContainer.addView(optionView);

        if (isPlaceholder) {
            textView.setTextColor(0xffaaaaaa);
            iconView.setVisibility(View.GONE);
        } else {
            textView.setTextColor(0xff333333);
            if (smallBottomMargin) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        // Read-only lines take the override or default color. They become a table/detail link only
        // when smallBottomMargin is true, value is non-empty and optionRef is present, so the
        // placeholder, which has an empty value, never links.
        if (!canEdit) {
            if (this.textColorOverride != 0) {
                textView.setTextColor(this.textColorOverride);
            } else {
                textView.setTextColor(DEFAULT_TEXT_COLOR);
            }
            if (smallBottomMargin && !value.equals("") && optionRef != null) {
                rootLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("table/detail/" + optionRef.getApp_id() + "/" + value);
                    }
                });
            }
        }
    }

    /**
     * Single option line used for type 7. It never shows the icon and never links, and it is dark
     * when editable and muted when read-only.
     */
    private void addReadonlyOptionView(String text, final String value,
                                       boolean isPlaceholder, LinearLayout optionContainer,
                                       boolean canEdit, final ShenpiCustomItemContent.OptionRefContent optionRef) {
        View optionView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView iconView = (ImageView) optionView.findViewById(R.id.mutiple_icon);
        TextView textView = (TextView) optionView.findViewById(R.id.mutiple_text);
        RelativeLayout rootLayout = (RelativeLayout) optionView.findViewById(R.id.mutiple_root);
        textView.setText(text);
        optionContainer.addView(optionView);
        iconView.setVisibility(View.GONE);

        if (!canEdit) {
            if (this.textColorOverride != 0) {
                textView.setTextColor(this.textColorOverride);
            } else {
                textView.setTextColor(DEFAULT_TEXT_COLOR);
            }
        } else {
            textView.setTextColor(0xff333333);
        }
    }

    //endregion

    //region Type checks

    public static boolean isListType(ShenpiCustomItemContent item) {
        // List types keep their choice in values, not in value; validateItem, hasValue and
        // isSameValue read the list for them.
        return item.getValue().getType().equals("7")
                || item.getValue().getType().equals("8")
                || item.getValue().getType().equals("16");
    }

    public static boolean isMemberListType(ShenpiCustomItemContent item) {
        // Member-list types also keep ids in values. onActivityResult writes user ids for 24 and
        // group ids for 25.
        return item.getValue().getType().equals("25")
                || item.getValue().getType().equals("24");
    }

    public static boolean isUserSelectType(ShenpiCustomItemContent item) {
        // True for type 12 only when check_hint is "2", but for any type when check_hint is "3".
        // Such items are compared and validated by their values list.
        return (item.getValue().getType().equals("12") && item.getCheck_hint().equals("2"))
                || item.getCheck_hint().equals("3");
    }

    public static boolean isReferenceType(ShenpiCustomItemContent item) {
        // The eight reference types keep one id in value and its display text in value_name, and
        // are shown through the selectable row.
        return item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10")
                || item.getValue().getType().equals("11")
                || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13")
                || item.getValue().getType().equals("14")
                || item.getValue().getType().equals("15")
                || item.getValue().getType().equals("20");
    }

    public static boolean isTableType(ShenpiCustomItemContent item) {
        // Type 26 keeps its rows in the table list and its row template in table_tpl.
        return item.getValue().getType().equals("26");
    }

    public static boolean isDateType(ShenpiCustomItemContent item) {
        // Type 5 is picked as a date only and type 6 as a date with time in renderSelectableItem.
        return item.getValue().getType().equals("5")
                || item.getValue().getType().equals("6");
    }

    public static boolean isAttachmentType(ShenpiCustomItemContent item) {
        // Attachment types keep their content in the files list. renderItems routes 18 to the
        // voice row and the other two to the file row.
        return item.getValue().getType().equals("4")
                || item.getValue().getType().equals("19")
                || item.getValue().getType().equals("18");
    }

    public static boolean isTextInputType(ShenpiCustomItemContent item) {
        // Text input types keep their text in value; 21, 22 and 23 also get format checks in
        // validateItem.
        return item.getValue().getType().equals("1")
                || item.getValue().getType().equals("2")
                || item.getValue().getType().equals("3")
                || item.getValue().getType().equals("21")
                || item.getValue().getType().equals("23")
                || item.getValue().getType().equals("22");
    }

    //endregion

    // region: Camera / gallery / file attachments

    private void attachImagePaths(List<String> imagePaths) {
        // Adds each non-null path as an attachment to both the current attachment row and the
        // files list of activity.shenpiItem, creating that list on first use. The name is the text
        // after the last slash, so /a/b.jpg gives b.jpg, while a path with no slash, or ending in
        // one, gets no name.
        for (String imagePath : imagePaths) {
            if (imagePath != null) {
                FileItemContent fileItem = new FileItemContent();
                fileItem.setFile_path(imagePath);
                int lastSlash = imagePath.lastIndexOf('/');
                if (lastSlash != -1 && lastSlash + 1 < imagePath.length()) {
                    fileItem.setFile_name(imagePath.substring(lastSlash + 1));
                }
                fileItem.setType("1");
                this.attachmentManager.add(fileItem);
                if (this.activity.shenpiItem.getValue().getFiles() == null) {
                    this.activity.shenpiItem.getValue().setFiles(new ArrayList<FileItemContent>());
                }
                this.activity.shenpiItem.getValue().getFiles().add(fileItem);
            }
        }
        // Blanks the hint text of the row tagged with the current item, since the item now has a
        // file; only the first matching row changes.
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            if (childView.getTag() == this.activity.shenpiItem) {
                ((TextView) childView.findViewById(R.id.setting_text)).setText("");
                return;
            }
        }
    }

    /**
     * Same bookkeeping as attachImagePaths for one non-image file, keeping the file name exactly
     * as the chooser returned it.
     */
    private void attachFile(String filePath, String fileName) {
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(filePath);
        fileItem.setType("3");
        fileItem.setFile_name(fileName);
        this.attachmentManager.add(fileItem);
        if (this.activity.shenpiItem.getValue().getFiles() == null) {
            this.activity.shenpiItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }
        this.activity.shenpiItem.getValue().getFiles().add(fileItem);
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            if (childView.getTag() == this.activity.shenpiItem) {
                ((TextView) childView.findViewById(R.id.setting_text)).setText("");
                return;
            }
        }
    }

    /**
     * Audio counterpart, called from a voice row's upload callback with the uploaded URL as path
     * and the result's size as the length.
     */
    private void attachAudio(String audioPath, String duration) {
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(audioPath);
        fileItem.setType("2");
        fileItem.setLength(duration);
        this.attachmentManager.add(fileItem);
        if (this.activity.shenpiItem.getValue().getFiles() == null) {
            this.activity.shenpiItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }
        this.activity.shenpiItem.getValue().getFiles().add(fileItem);
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            if (childView.getTag() == this.activity.shenpiItem) {
                ((TextView) childView.findViewById(R.id.setting_text)).setText("");
                return;
            }
        }
    }

    /**
     * Opens a date-and-time dialog starting at the current time. The month is shifted to 1-based
     * and back because Calendar.MONTH is 0-based. The picker's month is treated as 1-based when
     * the result calendar is built.
     */
    private void showDateTimePicker(final ShenpiCustomItemContent item,
                                    final ApplicationCustomerSettingItemView settingItem) {
        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        final DateTimePicker dateTimePicker = new DateTimePicker(this.activity);
        dateTimePicker.initDateTime(year, month - 1, day, hour, minute);

        final AlertDialog.Builder dialogBuilder =
                DialogUtils2.createTitledDialog(this.activity, "")
                        .setView(dateTimePicker.getView())
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int selectedMonth = dateTimePicker.getMonth();
                                int selectedDay = dateTimePicker.getDay();
                                int selectedHour = dateTimePicker.getHour();
                                int selectedMinute = dateTimePicker.getSecond();
                                int selectedYear = dateTimePicker.getYear();
                                GregorianCalendar selectedCal =
                                        new GregorianCalendar(selectedYear, selectedMonth - 1, selectedDay, selectedHour, selectedMinute);
                                // OK writes the same yyyy-MM-dd HH:mm string into value and
                                // value_name and updates the row at once, without a container
                                // scan.
                                String valueStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(selectedCal.getTime());
                                item.getValue().setValue(valueStr);
                                item.getValue().setValue_name(valueStr);
                                settingItem.setTextContent(valueStr);
                                settingItem.refreshView();
                            }
                        })
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
        // The dialog must exist before the listener is set, because the listener writes into its
        // title. The title is also set once for the starting value.
        final AlertDialog dialog = dialogBuilder.show();

        dateTimePicker.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int y, int m, int d, int h, int min) {
                dialog.setTitle(dateTimePicker.getDateTimeText());
            }
        });
        dialog.setTitle(dateTimePicker.getDateTimeText());
    }

    /**
     * Date-only version of the picker dialog, with the title kept as the date text.
     */
    private void showDatePicker(final ShenpiCustomItemContent item,
                                final ApplicationCustomerSettingItemView settingItem) {
        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DateTimePicker dateTimePicker = new DateTimePicker(this.activity);
        dateTimePicker.initDate(year, month - 1, day);

        final AlertDialog.Builder dialogBuilder =
                DialogUtils2.createTitledDialog(this.activity, "")
                        .setView(dateTimePicker.getView())
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int selectedMonth = dateTimePicker.getMonth();
                                int selectedDay = dateTimePicker.getDay();
                                int selectedYear = dateTimePicker.getYear();
                                GregorianCalendar selectedCal =
                                        new GregorianCalendar(selectedYear, selectedMonth - 1, selectedDay, 0, 0);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                String displayValue = dateFormat.format(selectedCal.getTime());
                                String storeValue = dateTimeFormat.format(selectedCal.getTime());
                                item.getValue().setValue(storeValue);
                                item.getValue().setValue_name(displayValue);
                                settingItem.setTextContent(displayValue);
                                settingItem.refreshView();
                            }
                        })
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
        final AlertDialog dialog = dialogBuilder.show();

        dateTimePicker.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int y, int m, int d, int h, int min) {
                dialog.setTitle(dateTimePicker.getDateText());
            }
        });
        dialog.setTitle(dateTimePicker.getDateText());
    }

    /**
     * Records the attachment row and item that the next result should fill, then shows a list of
     * actions. The chosen label is compared with the action labels to start the camera, the photo
     * selector or the file chooser.
     */
    public void showChoiceDialog(final AttachmentListController fileList,
                                 ShenpiCustomItemContent item) {
        this.attachmentManager = fileList;
        this.activity.shenpiItem = item;
        ArrayList<CharSequence> options = new ArrayList<>();
        options.add("");
        options.add("");
        // Type 4 gets one extra entry in the list; type 19 does not.
        if (item.getValue().getType().equals("4")) {
            options.add("");
        }
        options.add("");
        final CharSequence[] choices = options.toArray(new CharSequence[options.size()]);
        DialogUtils2.createTitledDialog(this.activity, "")
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before acting, so the next screen does not open behind a live
                        // dialog.
                        dialog.dismiss();
                        CharSequence selected = choices[which];
                        if (selected.equals("")) {
                            CustomItemViewBuilder.this.takePhoto();
                        } else if (selected.equals("")) {
                            CustomItemViewBuilder.this.openImageChooser();
                        } else if (selected.equals("")) {
                            ActivityNavigator.startFileChooser(CustomItemViewBuilder.this.activity);
                        }
                    }
                })
                .setTitle("")
                .create()
                .show();
    }

    /**
     * The capture path is a timestamp under IMAGE_DIR, passed to the camera as EXTRA_OUTPUT and
     * kept in cameraImagePath. Request code 8 is the one onActivityResult reads it back on.
     */
    public void takePhoto() {
        this.cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(this.cameraImagePath)));
        this.activity.startActivityForResult(takePictureIntent, 8);
    }

    public void openImageChooser() {
        ActivityNavigator.startPhotoSelector(this.activity, false);
    }

    /**
     * Separator rows are a 20 dp colored strip. They carry their item as a tag so every top-level
     * row in the container can be cast and matched the same way.
     */
    private void renderSeparator(final ShenpiCustomItemContent item, ViewGroup parentView) {
        LinearLayout separator = new LinearLayout(this.activity);
        separator.setBackgroundColor(0xffeeeeee);
        separator.setTag(item);
        parentView.addView(separator,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20f)));
    }

    /**
     * File row for types 4 and 19. An AttachmentListController draws the existing files and is
     * built with the item's edit flag. When editable, the add button opens showChoiceDialog.
     */
    private void renderFileItem(final ShenpiCustomItemContent item, final ViewGroup parentView) {
        View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_file_item, null);
        TextView titleView = (TextView) rowView.findViewById(R.id.setting_title);
        final TextView contentView = (TextView) rowView.findViewById(R.id.setting_text);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.divider);
        ImageView optionIcon = (ImageView) rowView.findViewById(R.id.setting_option_img);
        titleView.setText(item.getName());

        LinearLayout rootView = (LinearLayout) rowView.findViewById(R.id.root);
        HorizontalScrollView scrollView =
                (HorizontalScrollView) rowView.findViewById(R.id.create_announcement_scrollview);
        LinearLayout fileItemsContainer =
                (LinearLayout) rowView.findViewById(R.id.create_announcement_attachment);
        LinearLayout addBtnContainer =
                (LinearLayout) rowView.findViewById(R.id.create_announcement_files_root);

        final AttachmentListController fileListController =
                new AttachmentListController(this.activity, item.isCan_edit(),
                        scrollView, fileItemsContainer, addBtnContainer, null, null);
        fileListController.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object fileItem) {
                // Delete removes the file from both the controller and the item. The hint comes
                // back only once the list is empty.
                fileListController.remove(fileItem);
                item.getValue().getFiles().remove(fileItem);
                if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
                    contentView.setText("");
                } else {
                    contentView.setText(CustomItemViewBuilder.this.getHintText(item));
                }
            }

            @Override
            public void onUploadResult(Object fileItem, UploadFileResultContent resultContent, String filePath) {
            }
        });

        LinearLayout addFileBtn = (LinearLayout) rowView.findViewById(R.id.setting_add_file_btn);
        // Read-only rows hide the add button and use muted colors; editable rows get a white
        // background.
        if (!item.isCan_edit()) {
            addFileBtn.setVisibility(View.GONE);
            titleView.setTextColor(DEFAULT_TEXT_COLOR);
            if (this.textColorOverride != 0) {
                contentView.setTextColor(this.textColorOverride);
            } else {
                contentView.setTextColor(DEFAULT_TEXT_COLOR);
            }
        } else {
            addFileBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomItemViewBuilder.this.showChoiceDialog(fileListController, item);
                }
            });
            rootView.setBackgroundColor(0xffffffff);
        }

        // The hint shows only when there are no files; once any file exists the text is blank.
        if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
            contentView.setText("");
        } else {
            contentView.setText(getHintText(item));
        }

        String showOption = (!item.isCan_edit() || item.getIs_option().equals("1")) ? "0" : "1";
        if (showOption.equals("1")) {
            optionIcon.setVisibility(View.VISIBLE);
        } else {
            optionIcon.setVisibility(View.GONE);
        }

        // Hands the existing files list to the controller. The row is added and tagged afterward,
        // and the attach methods later find it by that tag.
        fileListController.setFileItems(item.getValue().getFiles());
        parentView.addView(rowView);
        rowView.setTag(item);
    }

    /**
     * Voice row for type 18. Pressing the button starts a local recording and sets this builder's
     * voice state. onVoiceTouch, which the host must call with the touch events, handles release
     * and sliding. A finished upload adds the audio to the item through attachAudio.
     */
    private void renderVoiceItem(final ShenpiCustomItemContent item, final ViewGroup parentView) {
        final View rowView = this.activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_voice_item, null);
        TextView titleView = (TextView) rowView.findViewById(R.id.setting_title);
        final TextView contentView = (TextView) rowView.findViewById(R.id.setting_text);
        final TextView addFileText = (TextView) rowView.findViewById(R.id.setting_add_file_btn_text);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.divider);
        ImageView optionIcon = (ImageView) rowView.findViewById(R.id.setting_option_img);
        titleView.setText(item.getName());

        LinearLayout rootView = (LinearLayout) rowView.findViewById(R.id.root);
        HorizontalScrollView scrollView =
                (HorizontalScrollView) rowView.findViewById(R.id.create_announcement_scrollview);
        LinearLayout fileItemsContainer =
                (LinearLayout) rowView.findViewById(R.id.create_announcement_attachment);
        LinearLayout addBtnContainer =
                (LinearLayout) rowView.findViewById(R.id.create_announcement_files_root);

        // Unlike the file row, this controller receives the voice controller.
        final AttachmentListController fileListController =
                new AttachmentListController(this.activity, item.isCan_edit(),
                        scrollView, fileItemsContainer, addBtnContainer, this.voiceController, null);
        fileListController.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object fileItem) {
                fileListController.remove(fileItem);
                item.getValue().getFiles().remove(fileItem);
                if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
                    contentView.setText("");
                } else {
                    contentView.setText(CustomItemViewBuilder.this.getHintText(item));
                }
            }

            @Override
            public void onUploadResult(Object fileItem, UploadFileResultContent resultContent, String filePath) {
                CustomItemViewBuilder.this.attachAudio(resultContent.getData().getUrl(), resultContent.getData().getSize());
            }
        });

        final LinearLayout voiceBtn = (LinearLayout) rowView.findViewById(R.id.setting_add_file_btn);
        if (!item.isCan_edit()) {
            voiceBtn.setVisibility(View.GONE);
            titleView.setTextColor(DEFAULT_TEXT_COLOR);
            contentView.setTextColor(DEFAULT_TEXT_COLOR);
        } else {
            voiceBtn.setVisibility(View.VISIBLE);
            voiceBtn.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN is acted on here, though every event is consumed. The
                    // scroll view is made to swallow touches so it does not scroll while the
                    // finger moves.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        CustomItemViewBuilder.this.scrollView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        CustomItemViewBuilder.this.voiceActive = true;
                        // The attachment target and item are set before recording starts, so the
                        // upload result lands on this row.
                        CustomItemViewBuilder.this.attachmentManager = fileListController;
                        CustomItemViewBuilder.this.activity.shenpiItem = item;
                        CustomItemViewBuilder.this.voiceHintView = addFileText;
                        CustomItemViewBuilder.this.voiceButtonView = voiceBtn;
                        // Reference height for the cancel gesture: row top plus row height plus 50
                        // dp, minus the scroll offset. With top 400, height 120, 50 dp as 150 px
                        // and scroll 100, it is 570.
                        CustomItemViewBuilder.this.voiceStartY =
                                rowView.getY() + rowView.getHeight() + CommonUtils.dpToPx(50f)
                                        - CustomItemViewBuilder.this.scrollView.getScrollY();
                        CustomItemViewBuilder.this.voiceController.startRecordingLocal(0);
                        addFileText.setText("");
                        voiceBtn.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
                        CustomItemViewBuilder.this.voiceCancelled = false;
                        System.out.println("onTouch y=" + CustomItemViewBuilder.this.voiceStartY);
                    }
                    return true;
                }
            });
            rootView.setBackgroundColor(0xffffffff);
        }

        // Same hint rule as the file row: blank when recordings exist, otherwise the hint.
        if (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty()) {
            contentView.setText("");
        } else {
            contentView.setText(getHintText(item));
        }

        String showOption = (!item.isCan_edit() || item.getIs_option().equals("1")) ? "0" : "1";
        if (showOption.equals("1")) {
            optionIcon.setVisibility(View.VISIBLE);
        } else {
            optionIcon.setVisibility(View.GONE);
        }

        fileListController.setFileItems(item.getValue().getFiles());
        parentView.addView(rowView);
        rowView.setTag(item);
    }

    //endregion

    // region: Activity result handling

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8 is the camera. The captured file goes through createTempUploadImage and is
        // attached only when a non-empty path comes back.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            String imagePath = CommonUtils.createTempUploadImage(this.cameraImagePath);
            if (imagePath != null && !imagePath.equals("")) {
                List<String> imagePaths = new ArrayList<>();
                imagePaths.add(imagePath);
                attachImagePaths(imagePaths);
            }
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // Request 11 carries a list of paths under key_photos, each attached as an image.
            List<String> imagePaths = (List<String>) data.getExtras().getSerializable("key_photos");
            attachImagePaths(imagePaths);
        } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            // Request 31 returns a path and a name. Image files go through the image path, others
            // are attached as plain files, and a missing or empty path does nothing.
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (filePath != null && !filePath.equals("")) {
                if (CommonUtils.isImageFile(filePath)) {
                    List<String> imagePaths = new ArrayList<>();
                    imagePaths.add(filePath);
                    attachImagePaths(imagePaths);
                } else {
                    attachFile(filePath, fileName);
                }
            }
        } else {
            if (requestCode == 79 && resultCode == Activity.RESULT_OK) {
                // Each picker branch applies only if activity.shenpiItem is in this builder's
                // list, because that field is shared across the whole activity; otherwise the
                // result is ignored. A null value content also changes nothing.
                if (this.items.contains(activity.shenpiItem)) {
                    ShenpiCustomValueContent valueContent =
                            (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
                    if (valueContent != null) {
                        // Replaces the whole value object but keeps the item object, so tag
                        // lookups still match. Reference items are redrawn as text and list items
                        // as option views.
                        activity.shenpiItem.setValue(valueContent);
                        if (isReferenceType(activity.shenpiItem)) {
                            refreshItemViews(activity.shenpiItem);
                        } else if (isListType(activity.shenpiItem)) {
                            refreshMultipleOptions(activity.shenpiItem, true);
                        }
                    }
                    return;
                }
                return;
            }
            // Request 36 is split by result code: 3 carries users, while RESULT_OK, which is -1,
            // carries groups. For users, type 24 and user-select items store every id and the
            // joined names.
            if (requestCode == 36 && resultCode == 3) {
                if (this.items.contains(activity.shenpiItem)) {
                    ArrayList<GroupInfoContent.GroupUser> selectedUsers =
                            (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
                    if (selectedUsers != null && !selectedUsers.isEmpty()) {
                        if (activity.shenpiItem.getValue().getType().equals("24")
                                || isUserSelectType(activity.shenpiItem)) {
                            ArrayList<String> userIds = new ArrayList<>();
                            for (GroupInfoContent.GroupUser user : selectedUsers) {
                                userIds.add(user.getUser_id());
                            }
                            activity.shenpiItem.getValue().setValues(userIds);
                            activity.shenpiItem.getValue().setValue_name(CommonUtils.joinUserNames(selectedUsers));
                        } else if (activity.shenpiItem.getValue().getType().equals("12")) {
                            GroupInfoContent.GroupUser user =
                                    ChatDataManager.getInstance().getGroupUser(selectedUsers.get(0).getUser_id());
                            if (user != null) {
                                activity.shenpiItem.getValue().setValue(user.getUser_id());
                                activity.shenpiItem.getValue().setValue_name(user.getNickname());
                            }
                        }
                        refreshItemViews(activity.shenpiItem);
                    } else {
                        // An empty user selection clears value for type 12 and values for every
                        // other type, then blanks the name.
                        if (activity.shenpiItem.getValue().getType().equals("12")) {
                            activity.shenpiItem.getValue().setValue("");
                        } else {
                            activity.shenpiItem.getValue().setValues(new ArrayList<String>());
                        }
                        activity.shenpiItem.getValue().setValue_name("");
                        refreshItemViews(activity.shenpiItem);
                    }
                    return;
                }
                return;
            }
            // For groups, type 15 keeps only the first group's id and name, while type 25 keeps
            // all ids and the joined names.
            if (requestCode == 36 && resultCode == Activity.RESULT_OK) {
                if (this.items.contains(activity.shenpiItem)) {
                    ArrayList<GroupInfoContent.GroupInfo> groupInfos =
                            (ArrayList<GroupInfoContent.GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
                    if (groupInfos != null && !groupInfos.isEmpty()) {
                        if (activity.shenpiItem.getValue().getType().equals("15")) {
                            activity.shenpiItem.getValue().setValue(groupInfos.get(0).getGroup_id());
                            activity.shenpiItem.getValue().setValue_name(groupInfos.get(0).getGroup_name());
                        } else if (activity.shenpiItem.getValue().getType().equals("25")) {
                            ArrayList<String> groupIds = new ArrayList<>();
                            for (GroupInfoContent.GroupInfo groupInfo : groupInfos) {
                                groupIds.add(groupInfo.getGroup_id());
                            }
                            activity.shenpiItem.getValue().setValues(groupIds);
                            activity.shenpiItem.getValue().setValue_name(CommonUtils.joinGroupNames(groupInfos));
                        }
                        refreshItemViews(activity.shenpiItem);
                        // Only this branch notifies itemChangeListener, and only when at least one
                        // group was selected.
                        this.itemChangeListener.onItemChanged(activity.shenpiItem);
                    } else {
                        // An empty group selection clears the field that type uses and the name,
                        // and does not notify the listener.
                        if (activity.shenpiItem.getValue().getType().equals("15")) {
                            activity.shenpiItem.getValue().setValue("");
                        } else if (activity.shenpiItem.getValue().getType().equals("25")) {
                            activity.shenpiItem.getValue().setValues(new ArrayList<String>());
                        }
                        activity.shenpiItem.getValue().setValue_name("");
                        refreshItemViews(activity.shenpiItem);
                    }
                    return;
                }
                return;
            }
            // The customer id is resolved through ChatDataManager; an unknown id clears both value
            // and name.
            if (requestCode == 61 && resultCode == Activity.RESULT_OK) {
                if (this.items.contains(activity.shenpiItem)) {
                    String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
                    CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
                    if (customerItem != null) {
                        activity.shenpiItem.getValue().setValue_name(customerItem.getName());
                        activity.shenpiItem.getValue().setValue(customerItem.getId());
                    } else {
                        activity.shenpiItem.getValue().setValue("");
                        activity.shenpiItem.getValue().setValue_name("");
                    }
                    refreshItemViews(activity.shenpiItem);
                    return;
                }
                return;
            }
            // Location results store the address as both value and name, and replace values with a
            // new list of longitude then latitude. The read-only map click reads them in that
            // order.
            if (requestCode == 53 && resultCode == Activity.RESULT_OK) {
                if (this.items.contains(activity.shenpiItem)) {
                    String latitude = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
                    String longitude = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
                    String address = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
                    activity.shenpiItem.getValue().setValue_name(address);
                    activity.shenpiItem.getValue().setValue(address);
                    activity.shenpiItem.getValue().setValues(new ArrayList<String>());
                    activity.shenpiItem.getValue().getValues().add(longitude);
                    activity.shenpiItem.getValue().getValues().add(latitude);
                    refreshItemViews(activity.shenpiItem);
                    return;
                }
                return;
            }
            // Request 87 returns an edited table entry with its index, key and a create flag. Sums
            // are recomputed after the table changes, and when the create flag is set another edit
            // screen opens at once from a fresh template.
            if (requestCode == 87 && resultCode == Activity.RESULT_OK) {
                int itemIndex = data.getIntExtra("INTENT_EXCEL_ITEM_INDEX", -1);
                boolean isCreating = data.getBooleanExtra("INTENT_EXCEL_ITEM_CREATE_KEY", false);
                String itemKey = data.getStringExtra("INTENT_EXCEL_ITEM_KEY");
                ExcelAppModuleContent.ExcelAppApproverItem approverItem =
                        (ExcelAppModuleContent.ExcelAppApproverItem) data.getSerializableExtra("INTENT_EXCEL_ITEM_CONTENT");
                updateTableRow(approverItem, itemKey, itemIndex);
                recalcSumItems();
                if (isCreating) {
                    addNewTableRow(itemKey);
                }
            }
        }
    }

    /**
     * Finds the table row by item key rather than identity, creating the table list on first use.
     * Index -1 appends. Any other index replaces both the list entry and tableRoot's child at that
     * position, so view order must match list order, as addTableRow and delete keep it. Rebound
     * rows get canEdit true.
     */
    private void updateTableRow(ExcelAppModuleContent.ExcelAppApproverItem approverItem,
                                String itemKey, int rowIndex) {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            final ShenpiCustomItemContent item = (ShenpiCustomItemContent) childView.getTag();
            if (item != null && item.getKey().equals(itemKey)) {
                LinearLayout tableRoot = (LinearLayout) childView.findViewById(R.id.setting_array_root);
                if (rowIndex == -1) {
                    if (item.getValue().getTable() == null) {
                        item.getValue().setTable(new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>());
                    }
                    item.getValue().getTable().add(approverItem);
                    addTableRow(item, approverItem, tableRoot, true);
                } else {
                    item.getValue().getTable().set(rowIndex, approverItem);
                    bindTableRow(item, approverItem, tableRoot, true, tableRoot.getChildAt(rowIndex));
                }
            }
        }
    }

    /**
     * Opens the edit screen for another new entry, from a deep copy of the template, for each row
     * whose key matches.
     */
    private void addNewTableRow(String itemKey) {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            View childView = this.container.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) childView.getTag();
            if (item != null && item.getKey().equals(itemKey)) {
                ExcelAppModuleContent.ExcelAppApproverItem template =
                        (ExcelAppModuleContent.ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
                ActivityNavigator.startCustomFlowArrayEdit(
                        this.activity, this.moduleId, this.excelModule,
                        template, -1, item.getKey(), "");
            }
        }
    }

    /**
     * The host must call this with touch events while a voice button is held. On ACTION_UP it
     * restores normal scrolling, cancels or finishes the recording according to the cancel flag,
     * and resets the button. On ACTION_MOVE it toggles cancel mode as the finger crosses
     * SWIPE_THRESHOLD above voiceStartY.
     */
    public void onVoiceTouch(MotionEvent event) {
        if (this.voiceActive) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.voiceActive = false;
                this.scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                if (this.voiceCancelled) {
                    this.voiceController.cancelRecording();
                } else {
                    this.voiceController.finishRecording();
                }
                this.voiceHintView.setText("");
                this.voiceButtonView.setBackgroundResource(R.drawable.chat_voice_input_bg);
                this.voiceHintView = null;
                this.voiceButtonView = null;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // With voiceStartY at 570 and a 240 px threshold, y 300 gives -270 and turns
                // cancel on; moving back to y 400 gives -170 and turns it off. The flag makes each
                // switch update the controller's hint only once.
                if (event.getY() - this.voiceStartY < -SWIPE_THRESHOLD && !this.voiceCancelled) {
                    this.voiceCancelled = true;
                    this.voiceController.showReleaseToCancel();
                } else if (event.getY() - this.voiceStartY > -SWIPE_THRESHOLD && this.voiceCancelled) {
                    this.voiceCancelled = false;
                    this.voiceController.showSlideToCancel();
                }
                System.out.println("" + event.getY());
            }
        }
    }
    //endregion

    // region: Auto-compute / value logic

    private void recalcSumItems() {
        // Recomputes every auto-computed item whose logic mentions sum.table.items, refreshes its
        // row through the callback, then recomputes the items that depend on it. Called after
        // table rows are built, deleted or edited.
        for (ShenpiCustomItemContent item : this.items) {
            if (item.isAutoComputeValue() && item.getValue_ref4logic().getLogic().contains("sum.table.items")) {
                AutoComputeManager computeManager = new AutoComputeManager();
                computeManager.setListener(new AutoComputeManager.ComputeCallback() {
                    @Override
                    public void onComputed(AutoComputeManager source, ShenpiCustomItemContent computedItem) {
                        CustomItemViewBuilder.this.refreshItemValue(computedItem);
                    }
                });
                computeManager.computeAutoValue(item, this.items);
                recalcDependents(item);
            }
        }
    }

    /**
     * Returns the first item with a matching key, or null when nothing matches or the list is
     * null.
     */
    private ShenpiCustomItemContent findItemByKey(String key, ArrayList<ShenpiCustomItemContent> itemList) {
        if (itemList == null) {
            return null;
        }
        for (ShenpiCustomItemContent item : itemList) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Recomputes each auto-computed item whose logic string contains the changed key, then
     * recurses from it, so a chain A to B to C updates in one call. Matching is a plain substring
     * test on the logic text, and items are visited in list order.
     */
    private void recalcDependents(ShenpiCustomItemContent changedItem) {
        AutoComputeManager computeManager = new AutoComputeManager();
        computeManager.setListener(new AutoComputeManager.ComputeCallback() {
            @Override
            public void onComputed(AutoComputeManager source, ShenpiCustomItemContent computedItem) {
                CustomItemViewBuilder.this.refreshItemValue(computedItem);
            }
        });
        for (ShenpiCustomItemContent item : this.items) {
            if (item.isAutoComputeValue() && item.getValue_ref4logic().getLogic().contains(changedItem.getKey())) {
                computeManager.computeAutoValue(item, this.items);
                recalcDependents(item);
            }
        }
    }

    /**
     * Returns true when the values of the two items differ.
     */
    public static boolean isSameValue(ShenpiCustomItemContent item1, ShenpiCustomItemContent item2) {
        boolean hasDifference = true;
        // List, member and user-select items are compared by their values lists, ignoring order.
        // Sizes are checked first, then each value of the first list must appear in the second, so
        // [a, b] and [b, a] count as the same.
        if (!isListType(item1) && !isMemberListType(item1) && !isUserSelectType(item1)) {
            // Text, reference and date items compare the single value. Equal strings give false,
            // and any other case falls through to true.
            if (!isTextInputType(item1) && !isReferenceType(item1) && !isDateType(item1)) {
                if (isAttachmentType(item1)) {
                    ArrayList<FileItemContent> files1 = new ArrayList<>();
                    ArrayList<FileItemContent> files2 = new ArrayList<>();
                    if (item1.getValue().getFiles() != null) {
                        files1 = item1.getValue().getFiles();
                    }
                    if (item2.getValue().getFiles() != null) {
                        files2 = item2.getValue().getFiles();
                    }
                    boolean hasNewItem = false;
                    for (FileItemContent fileItem : files1) {
                        // Any file in the first item with an empty file_id counts as a difference
                        // at once. Otherwise the file counts must match, and every file id in the
                        // first list must occur in the second.
                        if (fileItem.getFile_id().equals("")) {
                            hasNewItem = true;
                            break;
                        }
                    }
                    if (hasNewItem) {
                        return true;
                    }
                    if (files1.size() != files2.size()) {
                        return true;
                    }
                    boolean hasDiffFile = false;
                    for (FileItemContent fileItem : files1) {
                        boolean found = false;
                        for (FileItemContent fileItem2 : files2) {
                            if (fileItem.getFile_id().equals(fileItem2.getFile_id())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            hasDiffFile = true;
                            break;
                        }
                    }
                    return hasDiffFile;
                } else if (isTableType(item1)) {
                    ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table1 = new ArrayList<>();
                    ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table2 = new ArrayList<>();
                    if (item1.getValue().getTable() != null) {
                        table1 = item1.getValue().getTable();
                    }
                    if (item2.getValue().getTable() != null) {
                        table2 = item2.getValue().getTable();
                    }
                    // Tables differ when their row counts differ. Rows are then compared cell by
                    // cell through a recursive call, only for rows where both column lists are
                    // non-null, and the first differing cell ends the search.
                    if (table1.size() != table2.size()) {
                        return true;
                    }
                    boolean hasDiffRow = false;
                    for (int rowIndex = 0; rowIndex < table1.size(); rowIndex++) {
                        ExcelAppModuleContent.ExcelAppApproverItem row1 = table1.get(rowIndex);
                        ExcelAppModuleContent.ExcelAppApproverItem row2 = table2.get(rowIndex);
                        if (row1.getExcel_content_list() != null && row2.getExcel_content_list() != null) {
                            for (int colIndex = 0; colIndex < row1.getExcel_content_list().size(); colIndex++) {
                                hasDiffRow = isSameValue(
                                        row1.getExcel_content_list().get(colIndex),
                                        row2.getExcel_content_list().get(colIndex));
                                if (hasDiffRow) {
                                    return true;
                                }
                            }
                        }
                    }
                    return hasDiffRow;
                }
                // Types matched by none of the branches, such as 17, always compare as unchanged.
                return false;
            } else {
                if (item1.getValue().getValue().equals(item2.getValue().getValue())) {
                    return false;
                }
            }
        } else {
            ArrayList<String> values1 = new ArrayList<>();
            ArrayList<String> values2 = new ArrayList<>();
            if (item1.getValue().getValues() != null) {
                values1 = item1.getValue().getValues();
            }
            if (item2.getValue().getValues() != null) {
                values2 = item2.getValue().getValues();
            }
            if (values1.size() != values2.size()) {
                return true;
            }
            boolean hasDiffValue = false;
            for (String value : values1) {
                if (!values2.contains(value)) {
                    hasDiffValue = true;
                    break;
                }
            }
            hasDifference = hasDiffValue;
        }
        return hasDifference;
    }

    /**
     * Checks one item and shows a toast naming it on failure. Types 19, 23, 22 and 21 are tested
     * before the optional check, so their rules apply even when is_option is "1". Every other
     * optional item, and type 17, passes. A required item must then be non-empty in the field its
     * kind uses.
     */
    public static boolean validateItem(ShenpiCustomItemContent item) {
        boolean isValid = true;
        if (item.getValue().getType().equals("19")) {
            // For type 19, type_extra gives a minimum count, with 0 as the default. With a minimum
            // of 3, two files fail, zero files pass only when optional, and three or more pass.
            int minCount = CommonUtils.parseIntOrDefault(item.getValue().getType_extra(), 0);
            int currentCount = item.getValue().getFiles() == null ? 0 : item.getValue().getFiles().size();
            if (currentCount > 0 && currentCount < minCount) {
                CommonUtils.showToast("\"" + item.getName() + "\"数量不能少于" + minCount + "", 10);
                isValid = false;
            } else if (item.getIs_option().equals("1") || currentCount != 0) {
                isValid = true;
            } else {
                CommonUtils.showToast("" + item.getName() + "\"", 10);
                isValid = false;
            }
        } else if (item.getValue().getType().equals("23")) {
            if (!item.getIs_option().equals("1")) {
                // A required type 23 value must pass matchesPattern; an optional one may be empty
                // but otherwise must pass too. Types 22 and 21 follow the same rule with
                // isDigitsOnly and isEmail.
                if (!StringValidator.matchesPattern(item.getValue().getValue())) {
                    CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
                    isValid = false;
                }
            } else if (!item.getValue().getValue().equals("") && !StringValidator.matchesPattern(item.getValue().getValue())) {
                CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
                isValid = false;
            }
        } else if (item.getValue().getType().equals("22")) {
            if (!item.getIs_option().equals("1")) {
                if (!StringValidator.isDigitsOnly(item.getValue().getValue())) {
                    CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
                    isValid = false;
                }
            } else if (!item.getValue().getValue().equals("") && !StringValidator.isDigitsOnly(item.getValue().getValue())) {
                CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
                isValid = false;
            }
        } else if (item.getValue().getType().equals("21")) {
            if (!item.getIs_option().equals("1")) {
                if (!StringValidator.isEmail(item.getValue().getValue())) {
                    CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
                    isValid = false;
                }
            } else if (!item.getValue().getValue().equals("") && !StringValidator.isEmail(item.getValue().getValue())) {
                CommonUtils.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
                isValid = false;
            }
        } else if (item.getValue().getType().equals("17") || item.getIs_option().equals("1")) {
            isValid = true;
        } else if (isTextInputType(item)) {
            // Required text must be non-empty; reference and date items below use the same
            // single-value test.
            if (item.getValue().getValue().equals("")) {
                CommonUtils.showToast("" + item.getName() + "\"", 10);
                isValid = false;
            }
        } else if (isListType(item) || isMemberListType(item) || isUserSelectType(item)) {
            // List, member and user-select items need at least one value, and a null list counts
            // as empty.
            if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
                CommonUtils.showToast("" + item.getName() + "\"", 10);
                isValid = false;
            }
        } else if (isReferenceType(item) || isDateType(item)) {
            if (item.getValue().getValue().equals("")) {
                CommonUtils.showToast("" + item.getName() + "\"", 10);
                isValid = false;
            }
        } else if (isAttachmentType(item)) {
            if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
                CommonUtils.showToast("" + item.getName() + "\"", 10);
                isValid = false;
            }
        } else if (isTableType(item)) {
            if (item.getValue().getTable() == null || item.getValue().getTable().isEmpty()) {
                CommonUtils.showToast("" + item.getName() + "\"", 10);
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * True when the item holds content in the field its kind uses: value for text, reference and
     * date types, values for list, member and user-select types, files for attachments and table
     * for type 26. Type 17 and any other type return false.
     */
    public static boolean hasValue(ShenpiCustomItemContent item) {
        if (item.getValue().getType().equals("17")) {
            return false;
        }
        if (isTextInputType(item)) {
            return !item.getValue().getValue().equals("");
        }
        if (isListType(item) || isMemberListType(item) || isUserSelectType(item)) {
            return item.getValue().getValues() != null && !item.getValue().getValues().isEmpty();
        }
        if (isReferenceType(item) || isDateType(item)) {
            return !item.getValue().getValue().equals("");
        }
        if (isAttachmentType(item)) {
            return item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty();
        }
        if (isTableType(item)) {
            return item.getValue().getTable() != null && !item.getValue().getTable().isEmpty();
        }
        return false;
    }

    //endregion
}
