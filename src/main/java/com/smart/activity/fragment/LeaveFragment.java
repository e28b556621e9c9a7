/*
 * Builds a leave-request form inside CreateApplicationActivity, with a type chooser, a duration
 * field, start and end date pickers, a description and an attachment strip. The host first passes
 * itself and an optional existing application through bindData; onCreateView then wires the form
 * items, and refreshData copies that application's values into them. Start and end dates live in
 * two GregorianCalendar fields shared by bindApplication, the date picker, hasContent and submit.
 * Camera, album and file-chooser results return through onActivityResult into the
 * AttachmentListController, and the host's right button calls submit, which validates in order and
 * hands the request to the activity.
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
import com.smart.base.DialogUtils;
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

public class LeaveFragment extends BaseAppraiseFragment {
	/**
	 * Order matters: submit sends the chosen label's index plus one as the subtype, and
	 * bindApplication reads a subtype back by subtracting one, so "病假" at index 1 travels as "2".
	 */
	private static final String[] LEAVE_TYPES = new String[] { "事假", "病假",
			"丧假", "婚假", "年休假", "调休假", "产假", "陪产假" };
	private CreateApplicationActivity activity;
	private ApplicationSettingItemView typeItem;
	private ApplicationSettingItemView daysItem;
	private ApplicationSettingItemView startDateItem;
	private ApplicationSettingItemView endDateItem;
	private ApplicationSettingItemView detailItem;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentLayout;
	private LinearLayout filesRoot;
	private AttachmentListController attachmentManager;
	private LinearLayout addFileButton;
	private View rootView;

	private int mode = 0;

	private LayoutInflater inflater = null;

	/**
	 * Null until a date is picked or an application is bound; submit and hasContent treat null as
	 * not chosen.
	 */
	private GregorianCalendar startTime = null, endTime = null;
	private ApplicationWrapper application = null;

	/**
	 * Rebinds only when bindData supplied an application; otherwise the items keep whatever they
	 * currently show.
	 */
	@Override
	public void refreshData(boolean refresh) {
		if (application != null)
			bindApplication(application);
	}

	/**
	 * Needs to run before onCreateView, since initViews calls methods on the stored activity
	 * directly.
	 */
	@Override
	public void bindData(android.app.Activity activity, Object t, int mode) {
		this.activity = (CreateApplicationActivity) activity;
		this.mode = mode;
		application = (ApplicationWrapper) t;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.page_create_application_leave,
				container, false);
		initViews(rootView);
		return rootView;
	}

	/**
	 * Finds and configures the form items, sizes the paired rows to half the screen, hides the
	 * attachment area and file list at first, and registers keyboard and right-button listeners on
	 * the host activity.
	 */
	private void initViews(View rootView) {
		typeItem = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_type);
		typeItem.setData(0, "类型",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
						activity.showChoiceDialog(LEAVE_TYPES,
								new CreateApplicationActivity.ItemChoiceListener() {
									@Override
									public void onItemChosen(String itemText) {
										typeItem.setTextContent(itemText);
									}

									@Override
									public void onDismissed() {
										typeItem.refresh();
									}
								});
					}
				});
		setHalfWidth(typeItem);
		daysItem = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_days);
		daysItem.setData(1, "时长(天)",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
					}
				});

		daysItem.setNumberDecima(1);
		daysItem.setSingleLine(true);
		setHalfWidth(daysItem);
		startDateItem = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_start_date);
		startDateItem.setData(0, "开始",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
						showDatePicker(true);
					}
				});
		setHalfWidth(startDateItem);
		endDateItem = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_end_date);
		endDateItem.setData(0, "结束",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
						showDatePicker(false);
					}
				});
		setHalfWidth(endDateItem);
		detailItem = (ApplicationSettingItemView) rootView
				.findViewById(R.id.setting_detail);
		detailItem.setData(1, "说明",
				new ApplicationSettingItemView.ItemClickListener() {
					@Override
					public void onItemClick() {
					}
				});

		attachmentScroll = (HorizontalScrollView) rootView
				.findViewById(R.id.create_announcement_scrollview);
		// 默认进入页面时隐藏附件区域
		attachmentScroll.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout) rootView
				.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout) rootView
				.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);
		// Deletion is handled locally through onDelete; upload results are ignored in this form.
		attachmentManager = new AttachmentListController(activity, true,
				attachmentScroll, attachmentLayout, filesRoot, null,
				new AttachmentListController.ActionListener() {
					@Override
					public void onDelete(Object fileItem) {
						attachmentManager.remove(fileItem);
					}

					@Override
					public void onUploadResult(Object fileItem,
							UploadFileResultContent result,
							String originalFilePath) {
					}
				});
		addFileButton = (LinearLayout) rootView
				.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFileMenu();
			}
		});

		// Built once so the keyboard listener can post the same runnable every time the state
		// fires.
		final Runnable clearTextErrors = new Runnable() {
			@Override
			public void run() {
				clearTextItemErrors();
			}
		};
		// 键盘状态为 -2 时延迟刷新文本设置项
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				if (state == -2) {
					attachmentScroll.postDelayed(clearTextErrors, 100);
				}
			}
		});
		// Replaces any earlier right-button listener on the host, so while this is set the button
		// runs this fragment's submit.
		activity.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Fills the form from an existing application; description and attachments are copied only
	 * when a description object exists. Both calendars keep the full time from the stored strings,
	 * though only the day is displayed.
	 */
	public void bindApplication(ApplicationWrapper application) {
		if (application.getDesc() != null) {
			detailItem.setTextContent(application.getDesc().getContent());
			ArrayList<FileItemContent> attachments = application.getDesc()
					.getAttachments();
			attachmentManager.setFileItems(attachments);
		}
		// The stored subtype is one-based; see LEAVE_TYPES for the mapping.
		int typeIndex = CommonUtils.parseIntOrDefault(application.getItem()
				.getSubtype(), 0);
		typeItem.setTextContent(LEAVE_TYPES[typeIndex - 1]);
		daysItem.setTextContent(application.getItem().getDuration());

		// date4j months run from 1 while GregorianCalendar months run from 0, hence the minus one:
		// a stored month 3 becomes calendar month 2, which is still March.
		DateTime startDateTime = new DateTime(application.getItem().getStime());
		startTime = new GregorianCalendar(startDateTime.getYear(),
				startDateTime.getMonth() - 1, startDateTime.getDay(),
				startDateTime.getHour(), startDateTime.getMinute(),
				startDateTime.getSecond());
		DateTime endDateTime = new DateTime(application.getItem().getEtime());
		endTime = new GregorianCalendar(endDateTime.getYear(),
				endDateTime.getMonth() - 1, endDateTime.getDay(),
				endDateTime.getHour(), endDateTime.getMinute(),
				endDateTime.getSecond());

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		startDateItem.setTextContent(simpleDateFormat.format(startTime
				.getTime()));
		endDateItem.setTextContent(simpleDateFormat.format(endTime.getTime()));
		clearTextItemErrors();
		clearDateItemErrors();
	}

	private void clearTextItemErrors() {
		daysItem.refresh();
		detailItem.refresh();
	}

	/**
	 * Called after binding and whenever the date dialog closes, so the three tap-to-choose items
	 * redraw.
	 */
	private void clearDateItemErrors() {
		typeItem.refresh();
		startDateItem.refresh();
		endDateItem.refresh();
	}

	/**
	 * Opens a date-only dialog seeded from the current start or end calendar, or from today when
	 * that side is still null.
	 */
	private void showDatePicker(final boolean isStart) {
		GregorianCalendar initialDate = isStart ? startTime : endTime;

		int year;
		int month;
		int day;
		if (initialDate == null) {
			GregorianCalendar c = new GregorianCalendar();
			year = c.get(Calendar.YEAR);
			// Months are shifted to one-based here and back with minus one when seeding the
			// picker, so initDate receives the calendar's zero-based month.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		} else {
			year = initialDate.get(Calendar.YEAR);
			month = initialDate.get(Calendar.MONTH) + 1;
			day = initialDate.get(Calendar.DAY_OF_MONTH);
		}
		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDate(year, month - 1, day);
		final AlertDialog dialog = DialogUtils2
				.createTitledDialog(activity, "选择时间")
				.setView(picker.getView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int month = picker.getMonth();
						int day = picker.getDay();
						int year = picker.getYear();

						// The picker's month is treated as one-based, so a picked month 5 becomes
						// calendar month 4. Hour and minute are set to midnight, which drops any
						// time that bindApplication had loaded.
						GregorianCalendar gc = new GregorianCalendar(year,
								month - 1, day, 0, 0);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						if (isStart) {
							startTime = gc;
							startDateItem.setTextContent(simpleDateFormat
									.format(startTime.getTime()));
						} else {
							endTime = gc;
							endDateItem.setTextContent(simpleDateFormat
									.format(endTime.getTime()));
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
					}

				}).show();
		// Set after show(), so the title follows each date change; the call below sets it once for
		// the seeded date.
		picker.setListener(new DateTimePicker.DateChangeListener() {
			@Override
			public void onDateChanged(int year, final int month, int day,
					int hour, int minute) {
				dialog.setTitle(picker.getDateText());
			}
		});
		dialog.setTitle(picker.getDateText());
		// Any dismissal, by either button or by backing out, refreshes the type and date items.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				clearDateItemErrors();
			}
		});
	}

	/**
	 * The chosen row is matched by its label text; "取消" matches no branch, so it only closes the
	 * menu.
	 */
	public void showAddFileMenu() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("相机");
		items.add("从相册选择");
		items.add("附件");
		items.add("取消");

		final CharSequence[] items1 = items.toArray(new CharSequence[items.size()]);
		// dialog参数设置
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
		builder.setItems(items1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = items1[which];
				if (item.equals("相机")) {
					openCamera();
				} else if (item.equals("从相册选择")) {
					openAlbum();
				} else if (item.equals("附件")) {
					ActivityNavigator.startFileChooser(activity);
				}
			}
		});
		builder.setTitle("请选择");
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Set by openCamera and read back when the camera result arrives, so it has to hold until
	 * onActivityResult.
	 */
	private String cameraImagePath = "";

	/**
	 * Names the output file after the current time in milliseconds under the image directory and
	 * starts the capture with request code 8, the code onActivityResult checks for the camera.
	 */
	public void openCamera() {
		cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraImagePath)));
		startActivityForResult(intent, 8);

	}

	public void openAlbum() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}

	/**
	 * Each path becomes an attachment of type "1"; an empty list adds nothing.
	 */
	public void addPhotos(List<String> photos) {
		for (String photo : photos) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(photo);
			item.setType("1");
			attachmentManager.add(item);
		}

	}

	/**
	 * Non-image files are added as type "3" and keep their display name.
	 */
	private void addFileAttachment(String path, String name) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		item.setType("3");
		item.setFile_name(name);
		attachmentManager.add(item);
	}

	/**
	 * The view must sit in a LinearLayout, since its layout params are cast to that type; if
	 * getScreenWidthMinusDp returns 1080 for 0 dp, the item becomes 540 wide.
	 */
	private void setHalfWidth(View v) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
		layoutParams.width = CommonUtils.getScreenWidthMinusDp(
				(Context) activity, 0) / 2;
		v.setLayoutParams(layoutParams);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each branch acts only on RESULT_OK, so a cancelled camera, album or file pick adds nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 8
				&& resultCode == Activity.RESULT_OK) {
			// 相机页面点击确定后返回
			String path = CommonUtils.createTempUploadImage(cameraImagePath);
			// The captured image is first passed through createTempUploadImage; a null or empty
			// path means nothing is attached.
			if (path != null && !(path.equals(""))) {
				List<String> photos = new ArrayList<String>();
				photos.add(path);
				addPhotos(photos);
			}
		} else if (requestCode == 11
				&& resultCode == Activity.RESULT_OK) {
			// 照片选择页面点击确定后返回
			List<String> photos = (List<String>) data.getExtras()
					.getSerializable("key_photos");
			addPhotos(photos);
		} else if (requestCode == 31
				&& resultCode == Activity.RESULT_OK) {
			// 文件选择页面点击确定后返回
			String path = data
					.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = data
					.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			// Chosen files that CommonUtils recognises as images join as photos; anything else is
			// attached as a plain file with its name.
			if (path != null && !(path.equals(""))) {
				if (CommonUtils.isImageFile(path)) {
					List<String> photos = new ArrayList<String>();
					photos.add(path);
					addPhotos(photos);
				} else {
					addFileAttachment(path, name);
				}
			}
		}
	}

	/**
	 * True as soon as any field, attachment, approver or date is set, even when submit's checks
	 * would still fail.
	 */
	public boolean hasContent() {
		return !detailItem.getTextContent().equals("")
				|| !attachmentManager.getFileItems().isEmpty()
				|| !activity.getApproverIds().isEmpty()
				|| !typeItem.getTextContent().equals("")
				|| !daysItem.getTextContent().equals("")
				|| startTime != null
				|| endTime != null;
	}

	// 提交申请的方法
	private void submit() {
		// 补充和设置项
		String description = detailItem.getTextContent();
		// 请假类型，时长，开始时间和结束时间是必填的

		String typeString = typeItem.getTextContent();
		// Checks run in form order and stop at the first failure with a toast, so the user sees
		// one message at a time.
		if (typeString.equals("")) {
			CommonUtils.showToast("请选择类型", 10);
			return;
		}
		// A label not found in LEAVE_TYPES leaves index 0, which would be sent as subtype "1".
		int typeIndex = 0;
		for (int i = 0; i < LEAVE_TYPES.length; i++) {
			String type = LEAVE_TYPES[i];
			if (typeString.equals(type)) {
				typeIndex = i;
				break;
			}
		}

		String days = daysItem.getTextContent();
		if (days.equals("")) {
			CommonUtils.showToast("请输入时长", 10);
			return;
		}
		// An empty duration is caught first so it gets its own message rather than the
		// invalid-number one.
		if (!CommonUtils.isPositiveNumber(days)) {
			CommonUtils.showToast("时长不合法", 10);
			return;
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		if (startTime == null) {
			CommonUtils.showToast("请选择开始时间", 10);
			return;
		}
		// Dates are sent with a time part; dates picked in the dialog carry 00:00:00.
		String startString = simpleDateFormat.format(startTime.getTime());
		if (endTime == null) {
			CommonUtils.showToast("请选择结束时间", 10);
			return;
		}
		String endString = simpleDateFormat.format(endTime.getTime());
		// Equal start and end pass, so a leave with the same date on both sides is accepted.
		if (!(startTime.before(endTime) || startTime.equals(endTime))) {
			CommonUtils.showToast("结束必须晚于开始时间时间",
					10);
			return;
		}

		ArrayList<String> approverIds = activity.getApproverIds();
		if (approverIds.isEmpty()) {
			CommonUtils.showToast("请选择审批人", 10);
			return;
		}
		// Followers are optional, unlike approvers.
		ArrayList<String> followerIds = activity.getFollowerIds();

		ItemData requestData = new ItemData();
		// Converts back to the one-based subtype that bindApplication expects.
		requestData.setSubtype(typeIndex + 1 + "");
		requestData.setStime(startString);
		requestData.setEtime(endString);
		requestData.setDuration(days);

		activity.submitApplication(activity.getApplicationType(), requestData,
				null, approverIds, followerIds, description, "",
				attachmentManager.getFileItems());
		DialogUtils.createTitledDialog(activity, "提交中...");
	}
}
