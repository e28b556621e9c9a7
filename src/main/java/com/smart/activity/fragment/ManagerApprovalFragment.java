/*
 * Builds a new-application form from a template's custom items, collects what the user enters, and
 * submits it as a ShenpiCustomTask. bindData must run before onCreateView: it stores the host
 * CreateApplicationActivity and the wrapper, and copies the wrapper's items into an editable list.
 * onCreateView finds the row container and hands those items to CustomItemViewBuilder, which draws
 * them. The host's right button calls submit, which reads every container child's tag as its item,
 * validates it, uploads any type "4" files, and then sends the task. Pickers report back through
 * onActivityResult, which writes the choice into currentItem and redraws the row tagged with that
 * item.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.CreateApplicationActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.DialogUtils2;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationContent.ApplicationWrapper;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.request.ShenpiCustomTask;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ManagerApprovalFragment extends BaseAppraiseFragment {

    /**
     * Host activity, cast in bindData. It supplies the approver and follower ids, the template id
     * and name, the progress display, and the result and finish calls used after a successful
     * submit.
     */
    private CreateApplicationActivity activity;

    private int position = 0;

    private LayoutInflater inflater = null;

    /**
     * Source of the custom items and of the ApprIsManagerSetting flag that submit checks. While it
     * is null, fillItems leaves items null.
     */
    private ApplicationWrapper wrapper = null;

    /**
     * Attachment strip of the file row whose add-file menu was opened last. showAddFileMenu stores
     * it because photos and files arrive later through onActivityResult, and addPhotos and addFile
     * add to this strip.
     */
    private AttachmentListController attachmentController = null;

    // builder that renders the custom items
    private CustomItemViewBuilder itemBuilder;
    /**
     * Item whose picker or menu was opened last. onActivityResult writes every returned choice
     * into this object, so it must be set before a picker is launched. Otherwise a result could
     * land in the wrong item or in null.
     */
    private ShenpiCustomItemContent currentItem = null;
    
    // path of the photo taken by the camera
    private String capturePath = "";

    /**
     * Row container (content_root). Each child is expected to carry its ShenpiCustomItemContent as
     * its tag, because submit and hasContent cast and read the tag of every child, and the refresh
     * methods find rows by comparing tags.
     */
    private LinearLayout container;
    
    /**
     * Items passed to the builder, built fresh by fillItems. It stays null if bindData was never
     * given a wrapper with custom items.
     */
    private ArrayList<ShenpiCustomItemContent> items;
    
    /**
     * Set only by the five-argument bindData. With the shorter overload it is still null when
     * handed to the builder.
     */
    private VoiceRecordHelper voiceRecordHelper;
    
    /**
     * Set only by the five-argument bindData, and passed to the builder with the row container.
     */
    private ScrollView scrollView;

    @Override
    public void bindData(Activity act, Object data, int pos) {
        activity = (CreateApplicationActivity) act;
        position = pos;
        wrapper = (ApplicationWrapper) data;
        
        if (wrapper != null) {
            fillItems();
        }
    }

    /**
     * Full overload used when rows need voice recording and scrolling. Both extra references are
     * stored before fillItems, so they are in place by the time onCreateView builds the views.
     */
    public void bindData(Activity act, Object data, VoiceRecordHelper helper, ScrollView scroll, int pos) {
        activity = (CreateApplicationActivity) act;
        position = pos;
        voiceRecordHelper = helper;
        scrollView = scroll;
        
        wrapper = (ApplicationWrapper) data;
        
        if (wrapper != null) {
            fillItems();
        }
    }

    /**
     * Makes a new list on every call, so binding again replaces the items instead of appending to
     * them. The list holds the wrapper's own item objects, not copies, so setting can_edit and
     * every later value change also shows through the wrapper.
     */
    private void fillItems() {
        if (wrapper == null || wrapper.getCustom_items() == null) {
            return;
        }
        
        items = new ArrayList<>();
        // every item of a new application can be edited
        for (ShenpiCustomItemContent spItem: wrapper.getCustom_items()) {
            // Member-list rows in addNormalItem attach their click handler only when can_edit is
            // true, so this is what makes those rows selectable.
            spItem.setCan_edit(true);
            items.add(spItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = this.inflater.inflate(R.layout.page_create_application_config, container, false);

        initViews(root);
        setupItemBuilder();

        return root;
    }

    /**
     * Hands the builder the host, the items, the voice helper, the row container and the scroll
     * view, so the builder adds its rows to this fragment's layout. The change listener does
     * nothing, so edits are kept only in the item objects themselves, which submit later reads
     * back through the row tags.
     */
    private void setupItemBuilder() {
        itemBuilder = new CustomItemViewBuilder(activity, "申请", null, items, voiceRecordHelper,
                container, scrollView, new CustomItemViewBuilder.ItemChangeListener() {

                    @Override
                    public void onItemChanged(ShenpiCustomItemContent item) {
                    }
                }, 0);
        // Rows are drawn immediately, so the container holds every tagged row before the user can
        // press submit.
        itemBuilder.renderItems();
    }
    
    @Override
    public void refreshData(boolean loadTheOldest) {
    }

    private void initViews(View root) {
        // The submit action lives on the host's title bar rather than in this layout, so it is
        // wired up through the activity.
        activity.setRightButtonListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        
        container = (LinearLayout) root.findViewById(R.id.content_root);
    }
    
    /**
     * Checks the form first and sends the application second. The first invalid row stops
     * everything, showing the toast that validateItem chose. Files are uploaded before the task is
     * created, so no task is sent if an upload fails.
     */
    private void submit() {
        // fetch the approve id list
        final ArrayList<String> approveIds = activity.getApproverIds();
        final ArrayList<String> copyIds = activity.getFollowerIds();
        final ArrayList<ShenpiCustomItemContent> selectedItems = new ArrayList<>();

        // first do some check
        // collect the files to upload
        final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
        // Rows are visited in container order. Files and selected items therefore keep the order
        // in which they were rendered.
        for (int i = 0; i < container.getChildCount(); i++) {
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) container.getChildAt(i).getTag();

            if (!validateItem(item)) {
                return;
            }
            
            selectedItems.add(item);

            // Only type "4" rows carry attachments, and a null file list adds nothing. All files
            // from all rows are gathered into one upload batch.
            if (item.getValue().getType().equals("4")
                    && item.getValue().getFiles() != null) {
                for (FileItemContent file: item.getValue().getFiles()) {
                    files.add(file);
                }
            }
        }

        // Missing approvers are allowed only when the template's approvers are set by the manager.
        // For example, an empty approver list with the flag false shows a toast and returns.
        if (approveIds.isEmpty() && !wrapper.ApprIsManagerSetting()) {
            // if no approver is chosen and the approval is not set by the manager, then return
            CommonUtils.showToast("请选择审批人", 10);
            return;
        } 

        // With manager-set approvers, ids picked on screen are cleared. The list is the same
        // object the activity returned, so the clear also affects that list if the activity hands
        // out its own instance.
        if (wrapper.ApprIsManagerSetting() && !approveIds.isEmpty()) {
            // the approvers are set by the manager, so the chosen ones are dropped
            approveIds.clear();
        }
        
        // The uploader's success callback continues to createApplication. A failure only hides the
        // progress and shows a toast, leaving the form as it was so the user can retry.
        if (!files.isEmpty()) {
            // upload files
            FileUploader uploader = new FileUploader(files, new FileUploader.UploadListener() {
                
                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> files) {
                    createApplication(selectedItems, approveIds, copyIds);
                }
                
                @Override
                public void onUploadStart() {
                    // Progress starts here for the upload and is shown again by the task's
                    // onStart. The single dismissProgress in onComplete or onUploadFailed ends it.
                    activity.showSubmitProgress();
                }
                
                @Override
                public void onUploadFailed() {
                    activity.dismissProgress();
                    CommonUtils.showToast("附件上传失败，请重试", 10);
                }
            });
            uploader.start();
        } else {
            createApplication(selectedItems, approveIds, copyIds);
        }
    }
    
    /**
     * The items parameter is the validated row list from submit and shadows the field. The task
     * takes the template id and name from the host activity.
     */
    private void createApplication(ArrayList<ShenpiCustomItemContent> items, ArrayList<String> approveIds, ArrayList<String> copyIds) {
        ShenpiCustomTask applyCustomTask = new ShenpiCustomTask(activity.getTemplateId(),
                activity.getTemplateName(), items, approveIds, copyIds);

        applyCustomTask.setListener(new RequestCallback() {

            @Override
            public void onStart() {
                activity.showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent responseContent) {
                // Progress is dismissed before checking the response, so it goes away on failure
                // too. checkResponseSuccess, called with false, decides whether the success path
                // runs.
                activity.dismissProgress();
                if (CommonUtils.checkResponseSuccess(responseContent,
                        activity, false)) {
                    CommonUtils.showToast("创建成功", 10);
                    // Result code 53 is handed back to whatever started the host activity, which
                    // then closes.
                    activity.setResult(53);
                    activity.finish();

                }
            }
        });

        applyCustomTask.execute2();
    }

    /**
     * Returns false and shows a toast naming the first unmet requirement. Type "17" and items with
     * is_option "1" pass before any other check, so such optional items are never validated.
     * Single-value types need a non-empty value string, while multi-value and member-list types
     * need a non-empty values list. Type "20" needs exactly two values, so a list of one or three
     * fails. Types in no category pass. getValue(), and for string types getValue().getValue(),
     * must not be null.
     */
    private boolean validateItem(ShenpiCustomItemContent item) {

        if (item.getValue().getType().equals("17")
                || item.getIs_option().equals("1")) {
            return true;
        } else if (isTextInputType(item)) {
            if (item.getValue().getValue().equals("")) {
                CommonUtils.showToast("请填写\"" + item.getName() + "\"", 10);
                return false;
            }
        } else if (isSelectableType(item) || isDateType(item)) {
            if (item.getValue().getValue().equals("")) {
                CommonUtils.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            }
        } else if (isMultipleType(item) || isMemberListType(item)) {
            if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
                CommonUtils.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            }
        } else if (item.getValue().getType().equals("4")) {
            if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
                CommonUtils.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            } 
        } else if (isTableType(item)){
            
            if (item.getValue().getValues() == null || item.getValue().getValues().size() != 2
                    ) {
                CommonUtils.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            } 
        }

        return true;
    }

  
    /**
     * Same categories as validateItem, but it ignores is_option, and type "17", type "20" and
     * unknown types always count as empty. hasContent uses it to ask whether the user has typed or
     * picked anything at all.
     */
    private boolean hasValue(ShenpiCustomItemContent item) {
        if (item.getValue().getType().equals("17")) {
            return false;
        } else if (isTextInputType(item)) {
            return !item.getValue().getValue().equals("");
        } else if (isSelectableType(item) || isDateType(item)) {
            return !item.getValue().getValue().equals("");
        } else if (isMultipleType(item) || isMemberListType(item)) {
            return item.getValue().getValues() != null && !item.getValue().getValues().isEmpty();
        } else if (item.getValue().getType().equals("4")) {
            return (item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty());
        } 

        return false;
    }

    /**
     * Opens a date-and-time dialog that starts at the current moment. The month is raised to
     * one-based and lowered again because Calendar months start at 0, and initDateTime is given
     * the zero-based month. On confirm, the picker's month is treated as one-based and lowered by
     * one for GregorianCalendar. The result is formatted as yyyy-MM-dd HH:mm and stored as both
     * value and value_name, then shown on the row.
     */
    private void showDateTimePicker(final ShenpiCustomItemContent item,
            final ApplicationCustomerSettingItemView settingItem) {
        GregorianCalendar calendar = new GregorianCalendar();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        AlertDialog.Builder builder;
        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDateTime(year, month - 1, dayOfMonth, hour, minute);

        builder = DialogUtils2.createTitledDialog(activity, "选择时间").setView(picker.getView());
        final AlertDialog dialog = builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int month = picker.getMonth();
                int day = picker.getDay();
                int hour = picker.getHour();
                int minute = picker.getSecond();
                int year = picker.getYear();

                GregorianCalendar selectDate = new GregorianCalendar(year, month - 1, day, hour, minute);
                String dateFormat = "yyyy-MM-dd HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

                String dateTime = sdf.format(selectDate.getTime());
                item.getValue().setValue(dateTime);
                item.getValue().setValue_name(dateTime);

                settingItem.setTextContent(dateTime);
                settingItem.refreshView();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

        // The listener is attached after show() so the title follows every picker change. The line
        // after it sets the first title, because the listener only fires on changes.
        picker.setListener(new DateTimePicker.DateChangeListener() {

            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(picker.getDateTimeText());
            }
        });
        dialog.setTitle(picker.getDateTimeText());
    }
    
    /**
     * Date-only variant. The stored value is the chosen day at 00:00 in yyyy-MM-dd HH:mm form,
     * while value_name and the row show only yyyy-MM-dd. Submit therefore sends the long form, and
     * the user sees the short one.
     */
    private void showDatePicker(final ShenpiCustomItemContent item,
            final ApplicationCustomerSettingItemView settingItem) {
        GregorianCalendar calendar = new GregorianCalendar();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        AlertDialog.Builder builder;
        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDate(year, month - 1, dayOfMonth);

        builder = DialogUtils2.createTitledDialog(activity, "选择时间").setView(picker.getView());
        final AlertDialog dialog = builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int month = picker.getMonth();
                int day = picker.getDay();
                int year = picker.getYear();

                GregorianCalendar selectDate = new GregorianCalendar(year, month - 1, day, 0, 0);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                String date = sdf.format(selectDate.getTime());
                item.getValue().setValue(sdfLong.format(selectDate.getTime()));
                item.getValue().setValue_name(date);

                settingItem.setTextContent(date);
                settingItem.refreshView();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

        picker.setListener(new DateTimePicker.DateChangeListener() {

            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(picker.getDateText());
            }
        });
        dialog.setTitle(picker.getDateText());
    }
    
    /**
     * Draws a grey strip 20dp tall, converted to pixels. It carries the item as its tag, because
     * every loop over container children reads and casts each child's tag.
     */
    private void addSeparator(ShenpiCustomItemContent item) {
        LinearLayout divide = new LinearLayout(activity);
        divide.setBackgroundColor(0xffeeeeee);
        divide.setTag(item);
        
        container.addView(divide, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F)));
    }
    
    /**
     * Builds an attachment row. The row's controller draws the files held in the item's value, and
     * the add button opens the source menu for this controller and item. The hint text is shown
     * only while the file list is empty or null, and the option icon is hidden when is_option is
     * "1".
     */
    private void addFileItem(final ShenpiCustomItemContent item) {
        View fileItem = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item,
                null);

        ImageView optionImage = (ImageView) fileItem.findViewById(R.id.setting_option_img);
        TextView title = (TextView) fileItem.findViewById(R.id.setting_title);
        final TextView text = (TextView) fileItem.findViewById(R.id.setting_text);
        title.setText(item.getName());

        HorizontalScrollView attachmentScrollView = (HorizontalScrollView) fileItem
                .findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentContainer = (LinearLayout) fileItem
                .findViewById(R.id.create_announcement_attachment);
        LinearLayout filesRoot = (LinearLayout) fileItem.findViewById(R.id.create_announcement_files_root);
        final AttachmentListController attachments = new AttachmentListController(activity, true,
                attachmentScrollView, attachmentContainer, filesRoot, null, null);
        attachments.setListener(new AttachmentListController.ActionListener() {

            @Override
            public void onDelete(Object object) {
                // A deleted file is removed from both the strip and the item's list, so submit no
                // longer uploads it. The hint then comes back if no files remain.
                attachments.remove(object);
                item.getValue().getFiles().remove(object);

                if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
                    text.setText(getHintText(item));
                } else {
                    text.setText("");
                }
            }

            @Override
            public void onUploadResult(Object object, UploadFileResultContent result, String state) {
            }
        });

        LinearLayout add = (LinearLayout) fileItem.findViewById(R.id.setting_add_file_btn);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddFileMenu(attachments, item);

            }
        });

        if (item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
            text.setText(getHintText(item));
        } else {
            text.setText("");
        }

        if (item.getIs_option().equals("1")) {
            optionImage.setVisibility(View.GONE);
        } else {
            optionImage.setVisibility(View.VISIBLE);
        }

        attachments.setFileItems(item.getValue().getFiles());

        container.addView(fileItem);
        // The tag is set after the row is added. It must be in place before submit or addPhotos
        // scan the container for this item.
        fileItem.setTag(item);
    }

    /**
     * Stores the strip and the item in fields because the chosen camera, album or file screen
     * returns later through onActivityResult. The choice is matched by its label text, so the
     * fourth entry, which matches no branch, only closes the dialog.
     */
    public void showAddFileMenu(AttachmentListController attachments, ShenpiCustomItemContent item) {
        this.attachmentController = attachments;
        this.currentItem = item;

        final ArrayList<CharSequence> options = new ArrayList<CharSequence>();
        options.add("相机");
        options.add("从相册选择");
        options.add("附件");
        options.add("取消");

        CharSequence[] testChoice = options.toArray(new CharSequence[options.size()]);

        DialogUtils2.createTitledDialog(activity, "").setItems(testChoice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence str = options.get(which);
                if (str.equals("相机")) {
                    launchCamera();
                } else if (str.equals("从相册选择")) {
                    pickFromAlbum();
                } else if (str.equals("附件")) {
                    ActivityNavigator.startFileChooser(activity);
                }
            }

        }).setTitle("请选择").create().show();
    }

    /**
     * A timestamp in the file name gives each capture a new path under IMAGE_DIR. The camera
     * writes the photo there, and request code 8 leads onActivityResult back to capturePath.
     */
    public void launchCamera() {
        capturePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        // call android default camera
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
        // the photo is saved to capturePath
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));  
        startActivityForResult(intentCamera, 8);
    }

    public void pickFromAlbum() {
        // Started through the host activity. Selected photos are read from the key_photos extra
        // when request code 11 comes back.
        ActivityNavigator.startPhotoSelector(activity, false);
    }

    private String getHintText(ShenpiCustomItemContent item) {
        return item.getHint();
    }

    /**
     * Builds a single-value row according to the item's category. The first argument of setData is
     * 1 only for text input and 0 otherwise. Selectable and date rows open a picker on click, text
     * rows edit inline, and member-list rows open a user or group chooser only when can_edit is
     * true. A type in no category gets a row with no click handler.
     */
    private void addNormalItem(final ShenpiCustomItemContent item) {
        View normalItem = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item,
                null);
        final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) normalItem
                .findViewById(R.id.application_item);

        final ImageView arrow = (ImageView) normalItem.findViewById(R.id.application_arrow);
        
        RelativeLayout root = (RelativeLayout) normalItem.findViewById(R.id.setting_root);
        container.addView(normalItem);

        if (isSelectableType(item)) {
            arrow.setVisibility(View.VISIBLE);
            settingItem.setData(0, item.getName(), getHintText(item), item.getIs_option());
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Recorded before launching the picker, so the result in onActivityResult is
                    // written to this item.
                    currentItem = item;
                    if (item.getValue().getType().equals("12")) {
                        ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
                        // A type "12" item holds a single user id. If the id is known locally, it
                        // is passed as the preselected user, and an empty value starts the picker
                        // with none.
                        if (!item.getValue().getValue().equals("")) {
                            GroupUser user = ChatDataManager.getInstance().getGroupUser(item.getValue().getValue());
                            if (user != null) {
                                selectedUsers.add(user);
                            }
                        }

                        ActivityNavigator.startSelectGroupUser(activity,
                                20, "", selectedUsers);
                    } else if (item.getValue().getType().equals("15")) {
                        ActivityNavigator.startChooseOrganization(activity,
                                21, currentItem.getValue().getValue(), null, currentItem.getValue_ref4logic());
                    } else if (item.getValue().getType().equals("9")) {
                        ActivityNavigator.startCrmUserCustomerList(activity, CreateApplicationActivity.currentUser.getId(), 1);
                    } else {
                        ActivityNavigator.startApplicationChoose(
                                activity, currentItem.getValue(), "");
                    }
                }
            });
        } else if (isTextInputType(item)) {
            root.setBackgroundResource(R.drawable.transparent);
            arrow.setVisibility(View.GONE);
            settingItem.setData(1, item.getName(), getHintText(item), item.getIs_option());
            if (item.getValue().getType().equals("3")) {
                settingItem.setTextLines(1);
                settingItem.setNumberDecima(2);
            }
            
            settingItem.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.ApplicationEditTextListener() {
                
                @Override
                public void onValueChanged(String value) {
                    // Text rows write every change straight into the item, so submit and
                    // hasContent see the latest text without any result callback.
                    item.getValue().setValue(value);
                    item.getValue().setValue_name(value);
                }
            });
            root.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row moves focus to its editor.
                    settingItem.showKeyboard();
                }
            });
        } else if (isDateType(item)) {
            arrow.setVisibility(View.GONE);
            settingItem.setData(0, item.getName(), getHintText(item), item.getIs_option());

            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item.getValue().getType().equals("5")) {
                        showDatePicker(item, settingItem);
                    } else if (item.getValue().getType().equals("6")) {
                        showDateTimePicker(item, settingItem);
                    }
                }
            });
        } else if (isMemberListType(item)) {
            arrow.setVisibility(View.VISIBLE);
            settingItem.setData(0, item.getName(), getHintText(item), item.getIs_option());
            if (item.isCan_edit()) {
                root.setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View v) {
                        currentItem = item;
                        if (item.getValue().getType().equals("24")) {
                            ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
                            // Type "24" keeps user ids in values, and type "25" keeps group ids.
                            // Ids that can't be found locally are left out of the preselection
                            // without an error.
                            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                                for (String id: item.getValue().getValues()) {
                                    GroupUser user = ChatDataManager.getInstance().getGroupUser(id);
                                    if (user != null) {
                                        selectedUsers.add(user);
                                    }
                                }
                            }
                            ActivityNavigator.startSelectGroupUser(activity,
                                    30, "", selectedUsers);
                        } else if (item.getValue().getType().equals("25")) {
                            ArrayList<Parcelable> selectedGroups = new ArrayList<Parcelable>();
                            if (item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
                                for (String id: item.getValue().getValues()) {
                                    GroupInfo group = ChatDataManager.getInstance().getGroupById(id);
                                    if (group != null) {
                                        selectedGroups.add(group);
                                    }
                                }
                            }                        
                            ActivityNavigator.startChooseOrganization(activity,
                                    31, selectedGroups);
                        }
                    }
                });
            }
        }

        // The tag must be set before refreshItemValue, which finds this row by comparing tags and
        // fills in any existing value_name.
        normalItem.setTag(item);
        refreshItemValue(item);
    }

    /**
     * Builds a multi-choice row whose click opens the general chooser for currentItem. A grey hint
     * placeholder is drawn first. refreshMultipleOptions then rebuilds the options from the item's
     * values, which is why the tag is set just before that call.
     */
    private void addMultipleItem(final ShenpiCustomItemContent item) {

        View mutipleItem = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_item, null);
        container.addView(mutipleItem);

        ImageView optionImage = (ImageView) mutipleItem.findViewById(R.id.setting_option_img);
        TextView title = (TextView) mutipleItem.findViewById(R.id.setting_title);
        title.setText(item.getName());

        LinearLayout settingMutipleRoot = (LinearLayout) mutipleItem.findViewById(R.id.setting_mutiple_root);
        RelativeLayout settingRoot = (RelativeLayout) mutipleItem.findViewById(R.id.setting_root);
        settingRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentItem = item;
                ActivityNavigator.startApplicationChoose(activity, currentItem.getValue(), currentItem.getName());
            }
        });

       
        if (item.getIs_option().equals("1")) {
            optionImage.setVisibility(View.GONE);
        } else {
            optionImage.setVisibility(View.VISIBLE);
        }

        addOptionView(getHintText(item), true, false, settingMutipleRoot);

        mutipleItem.setTag(item);
        refreshMultipleOptions(item);
    }

    /**
     * Redraws the option lines of the first row tagged with this item. No values gives one grey
     * hint. Type "7" shows only its first value, read-only. Other types show one line per value,
     * with the icon shown only for type "8". For example, type "16" with values a and b draws two
     * dark lines without icons.
     */
    private void refreshMultipleOptions(ShenpiCustomItemContent item) {
        boolean single = item.getValue().getType().equals("8");
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view.getTag() == item) {
                LinearLayout mutipleRoot = (LinearLayout) view.findViewById(R.id.setting_mutiple_root);
                mutipleRoot.removeAllViews();

                if (item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
                    addOptionView(getHintText(item), true, single, mutipleRoot);
                } else {
                    if (item.getValue().getType().equals("7")) {
                        addReadonlyOptionView(item.getValue().getValues().get(0), false, mutipleRoot);
                    } else {
                        for (String str : item.getValue().getValues()) {
                            addOptionView(str, false, single, mutipleRoot);
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Finds the first row tagged with this item by identity and shows its value_name. The matching
     * row must contain an application_item view, so this suits rows built by addNormalItem.
     */
    private void refreshItemValue(ShenpiCustomItemContent item){
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view.getTag() == item) {
                ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView) view
                        .findViewById(R.id.application_item);
                settingItem.setTextContent(item.getValue().getValue_name());
                settingItem.refreshView();
                break;
            }
        }
    }

    /**
     * A hint is grey and has no icon. A real value is dark, and its icon shows only when isSingle
     * is true.
     */
    private void addOptionView(String content, boolean isHint, boolean isSingle,
            LinearLayout mutipleRoot) {
        View option = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_select_item, null);

        ImageView icon = (ImageView) option.findViewById(R.id.mutiple_icon);
        TextView text = (TextView) option.findViewById(R.id.mutiple_text);

        text.setText(content);
        mutipleRoot.addView(option);

        if (isHint) {
            text.setTextColor(0xffaaaaaa);
            icon.setVisibility(View.GONE);
        } else {
            text.setTextColor(0xff333333);
            if (isSingle) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

    }
    
    /**
     * Same line layout as addOptionView, but always dark and without an icon, whatever the item
     * type.
     */
    private void addReadonlyOptionView(String content, boolean isHint, LinearLayout mutipleRoot) {
        View option = activity.getLayoutInflater().inflate(
                R.layout.listarray_config_application_mutiple_select_item, null);
        
        ImageView icon = (ImageView) option.findViewById(R.id.mutiple_icon);
        TextView text = (TextView) option.findViewById(R.id.mutiple_text);
        
        text.setText(content);
        mutipleRoot.addView(option);
        
        icon.setVisibility(View.GONE);
        text.setTextColor(0xff333333);
    }

    /**
     * Multi-choice types are checked ahead of member lists in validateItem and hasValue. These
     * type sets don't overlap, so each type falls into at most one category.
     */
    private boolean isMultipleType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("7")
                || item.getValue().getType().equals("8")
                || item.getValue().getType().equals("16");
    }
    
    private boolean isMemberListType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("25") || 
                item.getValue().getType().equals("24");
    }

    /**
     * Types "9", "12" and "15" open their own pickers in addNormalItem. The other types here use
     * the general chooser.
     */
    private boolean isSelectableType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("9")
                || item.getValue().getType().equals("10")
                || item.getValue().getType().equals("11")
                || item.getValue().getType().equals("12")
                || item.getValue().getType().equals("13")
                || item.getValue().getType().equals("14")
                || item.getValue().getType().equals("15");
    }
    

    private boolean isDateType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("5")
                || item.getValue().getType().equals("6");
    }
    
    private boolean isTextInputType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("1")
                || item.getValue().getType().equals("2")
                || item.getValue().getType().equals("3");
    }
    
    /**
     * Only type "20" counts as a table. validateItem requires exactly two values for it, and
     * hasValue treats it as empty.
     */
    private boolean isTableType(ShenpiCustomItemContent item) {
        return item.getValue().getType().equals("20");
    }

    /**
     * Adds each path as a type "1" file to both the open strip and currentItem's list, creating
     * that list if it is null. It then clears the hint on the row tagged with currentItem. It
     * relies on showAddFileMenu having set attachmentController and currentItem.
     */
    private void addPhotos(List<String> photos) {
        for (String photo : photos) {
            FileItemContent file = new FileItemContent();
            file.setFile_path(photo);
            file.setType("1");
            attachmentController.add(file);

            if (currentItem.getValue().getFiles() == null) {
                currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
            }

            currentItem.getValue().getFiles().add(file);
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view.getTag() == currentItem) {
                TextView text = (TextView) view.findViewById(R.id.setting_text);
                text.setText("");
                break;
            }
        }
    }

    /**
     * Same as addPhotos for a single non-image file, which is stored as type "3" and keeps its
     * display name.
     */
    private void addFile(String path, String name) {
        FileItemContent file = new FileItemContent();
        file.setFile_path(path);
        file.setType("3");
        file.setFile_name(name);
        attachmentController.add(file);

        if (currentItem.getValue().getFiles() == null) {
            currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        }

        currentItem.getValue().getFiles().add(file);
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view.getTag() == currentItem) {
                TextView text = (TextView) view.findViewById(R.id.setting_text);
                text.setText("");
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (itemBuilder != null) {
            itemBuilder.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 8 &&
                resultCode == Activity.RESULT_OK) {
            // The captured file at capturePath is turned into an upload image. A null or empty
            // path adds nothing.
            String path = CommonUtils.createTempUploadImage(
                    capturePath);

            if (path != null && !path.equals("")) {
                final ArrayList<String> photos = new ArrayList<String>();
                photos.add(path);
                addPhotos(photos);
            }
        } else if (requestCode == 11 &&
                resultCode == Activity.RESULT_OK) {
            String photoKey = "key_photos";
            @SuppressWarnings("unchecked")
            List<String> photos = (List<String>) data.getExtras()
                    .getSerializable(photoKey);
            addPhotos(photos);
        } else if (requestCode == 31 &&
                resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (path != null && !path.equals("")) {
                // Chosen files that are images join the photo path, and anything else is added as
                // a named file.
                if (CommonUtils.isImageFile(path)) {
                    ArrayList<String> photos = new ArrayList<String>();
                    photos.add(path);
                    addPhotos(photos);
                } else {
                    addFile(path, fileName);
                }
            }
        } else if (requestCode == 79 &&
                resultCode == Activity.RESULT_OK) {
            // the value chosen for the current item
            ShenpiCustomValueContent item = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
            if (item != null) {
                // The whole value object of currentItem is replaced with the chooser's result.
                // Only the matching row type is then redrawn.
                currentItem.setValue(item);
                if (isSelectableType(currentItem)) {
                    refreshItemValue(currentItem);
                } else if (isMultipleType(currentItem)) {
                    refreshMultipleOptions(currentItem);
                }
            }
        } else if (requestCode == 36 &&
                resultCode == 3) {
            ArrayList<GroupUser> selectedUsers = (ArrayList<GroupUser>) data
                    .getSerializableExtra("INTENT_JOB_OWNERS_KEY");
            // Type "12" keeps only the first selected user, looked up by id, and changes nothing
            // if that user is unknown. Type "24" keeps all ids and a joined name. An empty or
            // missing selection clears the value for "12" and the values list for other types.
            if (selectedUsers != null && !selectedUsers.isEmpty()) {
                if (currentItem.getValue().getType().equals("12")) {
                    // we will have only one selection in this case
                    GroupUser user = ChatDataManager.getInstance().getGroupUser(selectedUsers.get(0).getUser_id());
                    if (user != null) {
                        currentItem.getValue().setValue(user.getUser_id());
                        currentItem.getValue().setValue_name(user.getNickname());
                    }
                } else if (currentItem.getValue().getType().equals("24")) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (GroupUser user: selectedUsers) {
                        ids.add(user.getUser_id());
                    }
                    currentItem.getValue().setValues(ids);
                    currentItem.getValue().setValue_name(CommonUtils.joinUserNames(selectedUsers));
                }
                refreshItemValue(currentItem);
            } else {
                // nothing selected, clear the value
                if (currentItem.getValue().getType().equals("12")) {
                    currentItem.getValue().setValue("");
                } else {
                    currentItem.getValue().setValues(new ArrayList<String>());
                }
                
                currentItem.getValue().setValue_name("");
                refreshItemValue(currentItem);
            }
        } else if (requestCode == 36 &&
                resultCode == Activity.RESULT_OK){
            ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
            // Type "15" keeps only the first group, and type "25" keeps all group ids with a
            // joined name. An empty selection clears the matching field and the displayed name.
            if (groups != null && !groups.isEmpty()) {
                if (currentItem.getValue().getType().equals("15")) {
                    // we will have only one selection in this case
                    currentItem.getValue().setValue(groups.get(0).getGroup_id());
                    currentItem.getValue().setValue_name(groups.get(0).getGroup_name());
                } else if (currentItem.getValue().getType().equals("25")) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (GroupInfo user: groups) {
                        ids.add(user.getGroup_id());
                    }
                    currentItem.getValue().setValues(ids);
                    currentItem.getValue().setValue_name(CommonUtils.joinGroupNames(groups));
                }
                refreshItemValue(currentItem);
            } else {
                // nothing selected, clear the value
                if (currentItem.getValue().getType().equals("15")) {
                    currentItem.getValue().setValue("");
                } else if (currentItem.getValue().getType().equals("25")) {
                    currentItem.getValue().setValues(new ArrayList<String>());
                }
                
                currentItem.getValue().setValue_name("");
                refreshItemValue(currentItem);
            }
        } else if(requestCode == 61 &&
                resultCode ==Activity.RESULT_OK){
            String CustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
            // An id not found locally, including a missing extra, clears both the value and the
            // name, so the row returns to its hint.
            CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(CustomerId);
            if (customer != null) {
                currentItem.getValue().setValue_name( customer.getName());
                currentItem.getValue().setValue(customer.getId());
            }else{
                currentItem.getValue().setValue("");
                currentItem.getValue().setValue_name("");
            }
            refreshItemValue(currentItem);
              
        } 
    }

    /**
     * Returns true as soon as one row has a value according to hasValue. An empty container, or
     * rows of only type "17", "20" or unknown types, gives false.
     */
    public boolean hasContent() {
        boolean ret = false;

        for (int i = 0; i < container.getChildCount(); i++) {
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) container.getChildAt(i).getTag();
            if (hasValue(item)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

}
