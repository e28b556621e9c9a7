/*
 * A form for a work-duration application: a duration in hours, start and end date-times chosen in
 * a picker dialog, a description, and attachments from the camera, the gallery or a file chooser.
 * bindData must run before onCreateView, because initViews hands the host
 * CreateApplicationActivity to the attachment controller and registers keyboard and submit
 * listeners on it. refreshData fills the form from an existing wrapper. startCalendar and
 * endCalendar are shared by the picker, populate, hasContent and submit. Results of the picking
 * activities come back through onActivityResult as request codes 8 (camera), 11 (gallery) and 31
 * (file chooser), and each becomes an attachment item.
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
import com.smart.content.ApplicationContent;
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

public class CreateApplicationWorkFragment extends BaseAppraiseFragment {

	private CreateApplicationActivity activity;

	private ApplicationSettingItemView daysView;
	private ApplicationSettingItemView startDateView;
	private ApplicationSettingItemView endDateView;
	private ApplicationSettingItemView detailView;

	private String savedDays;
	private String savedDetail;
	private GregorianCalendar startCalendar;
	private GregorianCalendar endCalendar;
	private String unusedText;
	private AttachmentListController attachmentHelper;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentBox;
	private LinearLayout filesRoot;

	// 添加附件
	private LinearLayout addFileButton;

	/**
	 * Stored from bindData. Nothing else in this fragment reads it.
	 */
	private int mode = 0;

	private LayoutInflater inflater = null;

	private ApplicationContent.ApplicationWrapper wrapper = null;
	/**
	 * Set by launchCamera and read when request code 8 returns, so the captured file can still be
	 * found after the camera activity finishes.
	 */
	private String photoPath = "";

	@Override
	public void bindData(Activity activity, Object data, int mode) {
		this.activity = (CreateApplicationActivity) activity;
		this.mode = mode;
		this.wrapper = (ApplicationContent.ApplicationWrapper) data;
	}

	@Override
	public void refreshData(boolean isDelay) {
		// With no wrapper the form stays empty, for a new application.
		if (wrapper != null) {
			populate(wrapper);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		View v = this.inflater.inflate(R.layout.page_create_application_work,
				container, false);
		initViews(v);

		return v;
	}

	private void initViews(View v) {
		// 设置时长
		daysView = (ApplicationSettingItemView) v
				.findViewById(R.id.setting_days);
		daysView.setData(1, "时长(小时)",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
					}
				});
		daysView.setSingleLine(true);
		daysView.setNumberDecima(1);
		setItemWidth(daysView);

		// 设置开始日期
		startDateView = (ApplicationSettingItemView) v
				.findViewById(R.id.setting_start_date);
		startDateView.setData(0, "开始",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
						showDateTimePicker(true);
					}
				});
		setItemWidth(startDateView);

		// 设置结束日期
		endDateView = (ApplicationSettingItemView) v
				.findViewById(R.id.setting_end_date);
		endDateView.setData(0, "结束",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
						showDateTimePicker(false);
					}
				});
		setItemWidth(endDateView);

		// 设置说明
		detailView = (ApplicationSettingItemView) v
				.findViewById(R.id.setting_detail);
		detailView.setData(1, "说明",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
					}
				});

		attachmentScroll = (HorizontalScrollView) v
				.findViewById(R.id.create_announcement_scrollview);
		attachmentScroll.setVisibility(View.GONE);

		attachmentBox = (LinearLayout) v
				.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout) v
				.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);

		// The delete action removes the item from the controller's own list. Upload results are
		// ignored here.
		attachmentHelper = new AttachmentListController(activity, true,
				attachmentScroll, attachmentBox, filesRoot, null,
				new AttachmentListController.ActionListener() {
					@Override
					public void onDelete(Object item) {
						attachmentHelper.getFileItems().remove(item);
					}

					@Override
					public void onUploadResult(Object item,
							UploadFileResultContent content, String notificationId) {
					}
				});

		addFileButton = (LinearLayout) v.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAttachmentOptions();
			}
		});

		// A single Runnable instance is posted each time, 100 ms after the keyboard state callback
		// reports -2, to refresh the duration and description items.
		final Runnable resetRunnable = new Runnable() {
			@Override
			public void run() {
				resetDaysAndDetail();
			}
		};
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int visibility) {
				if (visibility == -2) {
					// 键盘收起后延迟重置时长和说明
					attachmentScroll.postDelayed(resetRunnable, 100);
				}
			}
		});

		// The host's right-hand button is the form's submit action.
		activity.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submit();
			}
		});

	}

	/**
	 * 重置时长和说明
	 */
	private void resetDaysAndDetail() {
		daysView.refresh();
		detailView.refresh();
	}

	/**
	 * 重置开始日期和结束日期
	 */
	private void resetDates() {
		startDateView.refresh();
		endDateView.refresh();
	}

	/**
	 * 显示日期时间选择器
	 */
	private void showDateTimePicker(final boolean isStart) {
		int year, month, day;
		int hour, minute;

		// The picker opens on the date already chosen for that end of the range, or on the current
		// time when none is set yet.
		GregorianCalendar cal = isStart ? startCalendar : endCalendar;
		if (cal == null) {
			GregorianCalendar c = new GregorianCalendar();
			year = c.get(Calendar.YEAR);
			// Month is made one-based here and then passed back as month - 1, so the picker is
			// seeded with Calendar's zero-based month.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
		} else {
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
		}

		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTime(year, month - 1, day, hour, minute);

		final AlertDialog dialog = DialogUtils2
				.createTitledDialog(activity, "选择时间")
				.setView(picker.getView())
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final int month = picker.getMonth();
								final int day = picker.getDay();
								final int hour = picker.getHour();
								final int min = picker.getSecond();
								final int year = picker.getYear();

								// The picker's month is treated as one-based and converted back
								// for GregorianCalendar. Seconds are not set, so they are 0.
								GregorianCalendar c = new GregorianCalendar(
										year, month - 1, day, hour, min);
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								SimpleDateFormat timeFormat = new SimpleDateFormat(
										"HH:mm");

								// The chosen calendar is stored, and its item shows two lines:
								// yyyy-MM-dd, then the 24-hour time HH:mm. Cancelling leaves the
								// stored calendars unchanged.
								if (isStart) {
									startCalendar = c;
									String startDate = dateFormat.format(c
											.getTime())
											+ "\n"
											+ timeFormat.format(c.getTime());
									startDateView.setTextContent(startDate);
								} else {
									endCalendar = c;
									String endDate = dateFormat.format(c
											.getTime())
											+ "\n"
											+ timeFormat.format(c.getTime());
									endDateView.setTextContent(endDate);
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();

		// The dialog title follows the picker: it is set once on opening and again on every
		// change.
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour,
					int minute) {
				dialog.setTitle(picker.getDateTimeText());
			}
		});
		dialog.setTitle(picker.getDateTimeText());

		// Any dismissal, whether confirm, cancel or back, refreshes both date items.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resetDates();
			}
		});
	}

	/**
	 * Choices are matched by their label text, so a label must be changed both here and in the
	 * comparisons below. The last choice falls through and only closes the dialog.
	 */
	public void showAttachmentOptions() {
		ArrayList<String> optionsList = new ArrayList<String>();

		optionsList.add("相机");
		optionsList.add("从相册选择");
		optionsList.add("附件");
		optionsList.add("取消");

		final CharSequence[] options = optionsList
				.toArray(new CharSequence[optionsList.size()]);

		DialogUtils2.createTitledDialog(activity, "")
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence item = options[which];
						if (item.equals("相机")) {
							launchCamera();
						} else if (item.equals("从相册选择")) {
							openGallery();
						} else if (item.equals("附件")) {
							ActivityNavigator.startFileChooser(activity);
						}
					}
				}).setTitle("请选择").create().show();
	}

	public void launchCamera() {
		// The file name is the current time in milliseconds under the image directory. The path is
		// kept in photoPath for the result handler.
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(i, 8);
	}

	public void openGallery() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}

	/**
	 * Each path becomes an attachment of type "1". Files that are not images use type "3" in
	 * addFile.
	 */
	public void addPhotos(List<String> photoPaths) {
		for (String p : photoPaths) {
			FileItemContent img = new FileItemContent();
			img.setFile_path(p);
			img.setType("1");
			attachmentHelper.add(img);
		}
	}

	private void addFile(String filePath, String fileName) {
		FileItemContent f = new FileItemContent();
		f.setFile_path(filePath);
		f.setType("3");
		f.setFile_name(fileName);
		attachmentHelper.add(f);
	}

	/**
	 * Throws ClassCastException unless the item sits in a LinearLayout. The item width is a third
	 * of the width returned by CommonUtils, for example 1080 px gives 360 px.
	 */
	private void setItemWidth(View view) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
				.getLayoutParams();

		int screenWidth = CommonUtils.getScreenWidthMinusDp((Context) activity, 0);
		lp.width = screenWidth / 3;

		view.setLayoutParams(lp);
	}

	public void populate(ApplicationContent.ApplicationWrapper wrapper) {
		// The description block is optional, but getItem() must be non-null, since its fields are
		// read unconditionally.
		if (wrapper.getDesc() != null) {
			detailView.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> files = wrapper.getDesc()
					.getAttachments();
			if (files != null) {
				attachmentHelper.setFileItems(files);
			}
		}

		daysView.setTextContent(wrapper.getItem().getDuration());

		// date4j parses the stored time string. Its months are one-based, hence the -1. submit
		// writes times as yyyy-MM-dd HH:mm:ss, which this constructor reads back.
		DateTime start = new DateTime(wrapper.getItem().getStime());
		startCalendar = new GregorianCalendar(start.getYear(),
				start.getMonth() - 1, start.getDay(), start.getHour(),
				start.getMinute(), start.getSecond());
		DateTime end = new DateTime(wrapper.getItem().getEtime());
		endCalendar = new GregorianCalendar(end.getYear(), end.getMonth() - 1,
				end.getDay(), end.getHour(), end.getMinute(), end.getSecond());

		startDateView.setTextContent(
				CommonUtils.toDateAndTimeLines(wrapper.getItem().getStime()));
		endDateView.setTextContent(
				CommonUtils.toDateAndTimeLines(wrapper.getItem().getEtime()));

		// The items are refreshed after all their contents have been set.
		resetDaysAndDetail();
		resetDates();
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
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Camera result: the captured file is first run through createTempUploadImage, and it is
		// attached only if that returns a non-empty path.
		if (requestCode == 8) {
			if (resultCode == Activity.RESULT_OK) {
				String photoFilePath = CommonUtils.createTempUploadImage(photoPath);
				if (photoFilePath != null && !photoFilePath.equals("")) {
					ArrayList<String> list = new ArrayList<String>();
					list.add(photoFilePath);
					addPhotos(list);
				}
			}
		} else if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle results = data.getExtras();
				List<String> photoPaths = (List<String>) results
						.getSerializable("key_photos");
				addPhotos(photoPaths);
			}
		} else if (requestCode == 31) {
			if (resultCode == Activity.RESULT_OK) {
				String filePath = data
						.getStringExtra("INTENT_CHOOSE_FILE_KEY");
				String fileName = data
						.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
				if (filePath != null && !filePath.equals("")) {
					if (CommonUtils.isImageFile(filePath)) {
						ArrayList<String> list = new ArrayList<String>();
						list.add(filePath);
						addPhotos(list);
					} else {
						addFile(filePath, fileName);
					}
				}
			}
		}
	}

	/**
	 * Returns true as soon as any field holds something: description, attachments, approvers,
	 * either date, or duration.
	 */
	public boolean hasContent() {
		if (!detailView.getTextContent().equals("")
				|| !attachmentHelper.getFileItems().isEmpty()
				|| !activity.getApproverIds().isEmpty()
				|| startCalendar != null || endCalendar != null
				|| !daysView.getTextContent().equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Validation runs in this order and stops at the first failure with a toast: duration present,
	 * duration a positive number, start chosen, end chosen, end strictly after start (equal times
	 * are rejected), and at least one approver. The description and attachments may be empty.
	 */
	private void submit() {
		String content = detailView.getTextContent();
		String approvalLength = daysView.getTextContent();

		if (approvalLength.equals("")) {
			CommonUtils.showToast("请输入时长", 10);
			return;
		} else if (!CommonUtils.isPositiveNumber(approvalLength)) {
			CommonUtils.showToast("时长不合法",
					10);
			return;
		}

		SimpleDateFormat sdfr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startDateText = "";
		String endDateText = "";

		if (startCalendar == null) {
			CommonUtils.showToast("请选择开始时间", 10);
			return;
		} else {
			startDateText = sdfr.format(startCalendar.getTime());
		}

		if (endCalendar == null) {
			CommonUtils.showToast("请选择结束时间", 10);
			return;
		} else {
			endDateText = sdfr.format(endCalendar.getTime());
		}

		if (!endCalendar.after(startCalendar)) {
			CommonUtils.showToast(
					"结束必须晚于开始时间时间",
					10);
			return;
		}

		ArrayList<String> approverIds = activity.getApproverIds();
		if (approverIds.isEmpty()) {
			CommonUtils.showToast(
					"请选择审批人",
					10);
			return;
		}

		ApplicationContent.ItemData item = new ApplicationContent.ItemData();
		item.setStime(startDateText);
		item.setEtime(endDateText);
		item.setDuration(approvalLength);

		ArrayList<String> noticeIds = activity.getFollowerIds();

		// The item carries the start, the end (both formatted yyyy-MM-dd HH:mm:ss) and the
		// duration text. The followers, description and attachment list go to the host separately.
		activity.submitApplication(activity.getApplicationType(), item,
				null, approverIds, noticeIds, content, "",
				attachmentHelper.getFileItems());
	}

}
