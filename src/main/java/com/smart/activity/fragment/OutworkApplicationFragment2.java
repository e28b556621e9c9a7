/*
 * Builds, edits and submits an out-of-office work application form hosted by
 * CreateApplicationActivity. The form holds a destination, start and end times, a detail text and
 * attachments. The host calls bindData to pass in itself and an optional existing
 * ApplicationWrapper, and refreshData copies that wrapper into the views, so the views from
 * onCreateView must exist first. Times come from a DateTimePicker dialog and are kept as
 * GregorianCalendar fields. Attachments come from the camera, the album or a file chooser, return
 * through onActivityResult, and go into an AttachmentListController. The host's right button runs
 * submit, which validates the form and forwards it to activity.submitApplication.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.tornero.ai.R;
import com.smart.activity.CreateApplicationActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.ApplicationContent.ApplicationWrapper;
import com.smart.content.ApplicationContent.ItemData;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationSettingItemView;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.custom.KeyboardLayout;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class OutworkApplicationFragment2 extends BaseAppraiseFragment {

    private ApplicationSettingItemView destinationItem;
    private ApplicationSettingItemView startDateItem;
    private ApplicationSettingItemView endDateItem;
    private ApplicationSettingItemView detailItem;

    /**
     * Both stay null until a picker dialog is confirmed or fillData parses the wrapper; submit and
     * hasUnsavedData treat null as a time not yet chosen.
     */
    private GregorianCalendar startDate;
    private GregorianCalendar endDate;

    private LinearLayout addFileButton;
    private HorizontalScrollView attachmentScroll;
    private LinearLayout attachmentContainer;
    private LinearLayout filesRoot;
    /**
     * Holds the attachment list that submit and hasUnsavedData read through getFileItems.
     */
    private AttachmentListController attachmentManager;

    private LayoutInflater inflater = null;
    /**
     * Set only by bindData; initViews dereferences it to install listeners, so bindData must run
     * before onCreateView.
     */
    private CreateApplicationActivity activity;
    private int requestType = 0;

    public OutworkApplicationFragment2() {}

    @Override
    public void bindData(Activity activity, Object data, int requestType) {
        // The cast throws ClassCastException if the host is any other Activity type.
        this.activity = (CreateApplicationActivity) activity;
        this.requestType = requestType;
        // The wrapper is only stored here; nothing is shown until refreshData is called.
        wrapper = (ApplicationWrapper) data;
    }

    @Override
    public void refreshData(boolean refresh) {
        // With no bound wrapper, as for a new application, the form stays empty.
        if (wrapper != null) {
            fillData(wrapper);
        }
    }

    private ApplicationWrapper wrapper = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the caller adds the returned view to the container.
        View view = this.inflater.inflate(R.layout.page_create_application_outwork, container, false);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        // The destination item takes two text lines and the wide width; its click listener does
        // nothing.
        destinationItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_days);
        destinationItem.setData(1, "目的地",
                new ApplicationSettingItemView.ItemClickListener() {
                    @Override
                    public void onItemClick() {}
                });
        destinationItem.setTextLines(2);
        // The wide width is the screen width minus 188 dp, as computed in setItemWidth.
        setItemWidth(destinationItem, true);

        startDateItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_start_date);
        startDateItem.setData(0, "开始",
                new ApplicationSettingItemView.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        showDateTimePicker(true);
                    }
                });
        setItemWidth(startDateItem, false);

        endDateItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_end_date);
        endDateItem.setData(0, "结束",
                new ApplicationSettingItemView.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        showDateTimePicker(false);
                    }
                });
        setItemWidth(endDateItem, false);

        detailItem = (ApplicationSettingItemView) view.findViewById(R.id.setting_detail);
        detailItem.setData(1, "说明",
                new ApplicationSettingItemView.ItemClickListener() {
                    @Override
                    public void onItemClick() {}
                });

        attachmentScroll = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
        // The scroll view and the files root both start hidden and are handed, with the container,
        // to the controller below.
        attachmentScroll.setVisibility(View.GONE);
        attachmentContainer = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
        filesRoot = (LinearLayout) view.findViewById(R.id.create_announcement_files_root);
        filesRoot.setVisibility(View.GONE);

        // Deleting an item removes it from the list; upload results are ignored in this form.
        attachmentManager = new AttachmentListController(activity, true, attachmentScroll, attachmentContainer,
                filesRoot, null, new AttachmentListController.ActionListener() {
                    @Override
                    public void onDelete(Object item) {
                        attachmentManager.remove(item);
                    }

                    @Override
                    public void onUploadResult(Object item, UploadFileResultContent result, String key) {
                    }
                });
        addFileButton = (LinearLayout) view.findViewById(R.id.setting_add_file);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFileMenu();
            }
        });

        // Refreshes only the destination and detail items, not the date items.
        final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                resetItems();
            }
        };

        activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // On keyboard state -2 the refresh is deferred 100 ms through the scroll view's
                // message queue instead of running inside the callback.
                if(state == -2) {
                    attachmentScroll.postDelayed(refreshTask, 100);
                }
            }
        });

        // The host's right button is the only path to submit.
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void resetItems() {
        destinationItem.refresh();
        detailItem.refresh();
    }

    private void resetDateItems() {
        startDateItem.refresh();
        endDateItem.refresh();
    }

    /**
     * Seeds the picker from the stored calendar for the chosen end, or from the current time when
     * none is set. Calendar months are 0-based, so the month is raised by one and lowered again
     * for initDateTime. For March, get(MONTH) gives 2, month becomes 3, and 2 is passed back.
     */
    private void showDateTimePicker(final boolean isStart) {
        GregorianCalendar gregorianCalendar = isStart ? startDate : endDate;
        int year = 0, month = 0, date = 0, hour = 0, minute = 0;
        if (gregorianCalendar == null) {
            gregorianCalendar = new GregorianCalendar();
            year = gregorianCalendar.get(Calendar.YEAR);
            month = gregorianCalendar.get(Calendar.MONTH) + 1;
            date = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
            minute = gregorianCalendar.get(Calendar.MINUTE);
        } else {
            year = gregorianCalendar.get(Calendar.YEAR);
            month = gregorianCalendar.get(Calendar.MONTH) + 1;
            date = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
            hour = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
            minute = gregorianCalendar.get(Calendar.MINUTE);
        }
        final DateTimePicker picker = new DateTimePicker(this.activity);

        // initDateTime receives a 0-based month, as Calendar uses.
        picker.initDateTime(year, month - 1, date, hour, minute);
        final AlertDialog dialog = DialogUtils2.createTitledDialog(this.activity, "选择时间").setView(picker.getView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getMonth is read as 1-based, which is why one is subtracted when the
                        // calendar is built.
                        int month = picker.getMonth();
                        int day = picker.getDay();
                        int hour = picker.getHour();
                        int minute = picker.getSecond();
                        int year = picker.getYear();

                        // The five-argument constructor leaves seconds at zero, so submit always
                        // sends ":00" seconds for picked times.
                        GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month - 1, day, hour, minute);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        if (isStart) {
                            startDate = gregorianCalendar;
                            // The label shows the date as yyyy-MM-dd, then a line break, then the
                            // time as HH:mm.
                            startDateItem.setTextContent(dateFormat.format(gregorianCalendar.getTime()) + "\n"
                                    + timeFormat.format(gregorianCalendar.getTime()));
                        } else {
                            endDate = gregorianCalendar;
                            endDateItem.setTextContent(dateFormat.format(gregorianCalendar.getTime()) + "\n"
                                    + timeFormat.format(gregorianCalendar.getTime()));
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        // The listener keeps the dialog title in step with each picker change; the dialog must
        // already exist, so this comes after show().
        picker.setListener(new DateTimePicker.DateChangeListener() {
            @Override
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(picker.getDateTimeText());
            }
        });

        dialog.setTitle(picker.getDateTimeText());
        // The dismiss listener runs on OK, on cancel and on back, and refreshes both date items
        // each time.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetDateItems();
            }
        });
    }

    /**
     * The camera output path, set by takePhoto and read when request 8 returns; it must still hold
     * the same value when the result arrives.
     */
    private String photoPath = "";

    /**
     * The click handler matches the tapped label's text against these same strings, so a label and
     * its check must change together. The last entry matches nothing and only dismisses the menu.
     */
    public void showAddFileMenu() {
        List<String> items = new ArrayList<String>();
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        final CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);
        DialogUtils2.createTitledDialog(activity, "").setItems(items2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence title = items2[which];
                if (title.equals("相机")) {
                    takePhoto();
                } else if (title.equals("从相册选择")) {
                    chooseFromAlbum();
                } else if (title.equals("附件")) {
                    ActivityNavigator.startFileChooser(activity);
                }
            }
        }).setTitle("请选择").create().show();
    }

    public void takePhoto() {
        // The file name is the current time in milliseconds, with no extension, inside
        // AppConstants.IMAGE_DIR.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        // Request code 8 is the camera case in onActivityResult.
        startActivityForResult(intent, 8);
    }

    public void chooseFromAlbum() {
        ActivityNavigator.startPhotoSelector(activity, false);
    }

    /**
     * Each path becomes one FileItemContent of type "1", the type this fragment uses for images.
     */
    public void addPhotos(List<String> photos) {
        for (String photo : photos) {
            FileItemContent fi = new FileItemContent();
            fi.setFile_path(photo);
            fi.setType("1");
            attachmentManager.add(fi);
        }
    }

    /**
     * Non-image files get type "3" and keep the display name returned by the chooser.
     */
    private void addFileAttachment(String path, String name) {
        FileItemContent fi = new FileItemContent();
        fi.setFile_path(path);
        fi.setType("3");
        fi.setFile_name(name);
        attachmentManager.add(fi);
    }

    /**
     * Casts to LinearLayout.LayoutParams, so the view's parent must be a LinearLayout. The wide
     * case is the screen width minus 188 dp, for example 172 dp on a 360 dp screen. The narrow
     * case is a fixed 94 dp.
     */
    private void setItemWidth(View view, boolean isBig) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (isBig) {
            params.width = CommonUtils.getScreenWidthMinusDp((Context) activity, 94 + 94);
        } else {
            params.width = CommonUtils.dpToPx(94.0F);
        }
        view.setLayoutParams(params);
    }

    /**
     * The description part is optional, but getItem() is dereferenced without a check. Times are
     * parsed with date4j DateTime, whose months are 1-based, hence the minus one. The date labels
     * are built from the raw strings through CommonUtils.toDateAndTimeLines, not from the
     * calendars.
     */
    public void fillData(ApplicationWrapper wrapper) {
        if (wrapper.getDesc() != null) {
            detailItem.setTextContent(wrapper.getDesc().getContent());

            ArrayList<FileItemContent> fileItems = wrapper.getDesc().getAttachments();
            attachmentManager.setFileItems(fileItems);
        }

        destinationItem.setTextContent(wrapper.getItem().getDstloc());

        DateTime startTime = new DateTime(wrapper.getItem().getStime());
        // A date4j month of 3 becomes Calendar month 2, which is March; seconds are kept from the
        // source string.
        startDate = new GregorianCalendar(startTime.getYear(), startTime.getMonth() - 1, startTime.getDay(),
                startTime.getHour(), startTime.getMinute(), startTime.getSecond());

        DateTime endTime = new DateTime(wrapper.getItem().getEtime());
        endDate = new GregorianCalendar(endTime.getYear(), endTime.getMonth() - 1, endTime.getDay(),
                endTime.getHour(), endTime.getMinute(), endTime.getSecond());
        startDateItem.setTextContent(CommonUtils.toDateAndTimeLines(wrapper.getItem().getStime()));
        endDateItem.setTextContent(CommonUtils.toDateAndTimeLines(wrapper.getItem().getEtime()));

        // Both refreshes run after all texts are set, so the items show the loaded values.
        resetItems();
        resetDateItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only on RESULT_OK; any other result is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // 8: camera, 11: album, 31: file chooser
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            // A null or empty result from createTempUploadImage adds nothing.
            String photo = CommonUtils.createTempUploadImage(photoPath);
            if (photo != null && !photo.equals("")) {
                List<String> photos = new ArrayList<String>();
                photos.add(photo);
                addPhotos(photos);
            }
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
            addPhotos(photos);
        } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            String file = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
            if (file != null && !file.equals("")) {
                // Image files picked through the file chooser are added as photos of type "1", not
                // as type "3" files.
                if (CommonUtils.isImageFile(file)) {
                    List<String> photos = new ArrayList<String>();
                    photos.add(file);
                    addPhotos(photos);
                } else {
                    addFileAttachment(file, fileName);
                }
            }
        }
    }

    /**
     * Returns true at the first non-empty field. Approvers chosen on the host activity count as
     * well. Any non-null time counts, including times loaded by fillData.
     */
    public boolean hasUnsavedData() {
        if (!detailItem.getTextContent().equals("")) {
            return true;
        }
        if (!attachmentManager.getFileItems().isEmpty()) {
            return true;
        }
        if (!activity.getApproverIds().isEmpty()) {
            return true;
        }
        if (!destinationItem.getTextContent().equals("")) {
            return true;
        }
        if (startDate != null) {
            return true;
        }
        if (endDate != null) {
            return true;
        }
        return false;
    }

    /**
     * Validation order is destination, start time, end time, end strictly after start, then
     * approvers. Each failure shows a toast and returns without submitting. The detail text may be
     * empty.
     */
    private void submit() {
        String detail = detailItem.getTextContent();
        String destination = destinationItem.getTextContent();
        if (destination.equals("")) {
            CommonUtils.showToast("请输目的地", 10);
            return;
        }
        // Sent times carry seconds, which are zero for times chosen in the picker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (startDate == null) {
            CommonUtils.showToast("请选择开始时间", 10);
            return;
        }
        String startDateStr = dateFormat.format(startDate.getTime());
        if (endDate == null) {
            CommonUtils.showToast("请选择结束时间", 10);
            return;
        }
        String endDateStr = dateFormat.format(endDate.getTime());

        // Equal times are rejected because after() is false when both calendars hold the same
        // instant.
        if (!endDate.after(startDate)) {
            CommonUtils.showToast("结束必须晚于开始时间时间", 10);
            return;
        }

        ArrayList<String> approverIds = activity.getApproverIds();
        if (approverIds.isEmpty()) {
            CommonUtils.showToast("请选择审批人", 10);
            return;
        }
        // Followers are optional; the list is passed on even when empty.
        ArrayList<String> followerIds = activity.getFollowerIds();

        ItemData newData = new ItemData();
        newData.setStime(startDateStr);
        newData.setEtime(endDateStr);
        newData.setDstloc(destination);
        // The application type comes from the host, and the current attachment list is sent as it
        // stands.
        activity.submitApplication(activity.getApplicationType(), newData, null, approverIds, followerIds,
                detail, "", attachmentManager.getFileItems());
    }
}
