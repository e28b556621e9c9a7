/*
 * Shows one record for read confirmation: its title, issue time, issuer, and the attachments taken
 * from the first approver block, plus a button that sends the confirmation. The host calls
 * bindData with a CustomFlowDetailActivity, and that activity is used for progress, file menus,
 * voice playback and finishing. setData then takes the record, collects its items and fills the
 * views, so onCreateView must have run first. Each attachment row opens its file according to its
 * show type: a file menu or an intent for files, the shared preview dialog for pictures, and the
 * activity's presenter for voice.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.CustomFlowDetailActivity;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.FileIntentHelper;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.smart.content.ExcelDetailContent;
import com.smart.content.FileItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.custom.ImagePreviewDialog;
import com.smart.request.PathOnlyRequest;
import com.smart.request.RequestCallback;

import java.util.ArrayList;
import java.util.List;

public class ReadConfirmFragment extends ScrollableAppraiseFragment {

	/**
	 * Set only in bindData; the cast fails if the host is not a CustomFlowDetailActivity.
	 */
	private CustomFlowDetailActivity activity;
	private LayoutInflater inflater;
	private TextView titleView;
	private TextView timeView;
	private LinearLayout fileLayout;
	private Button handleButton;

	private ExcelAppModuleContent excelContent = null;

	@Override
	public void refreshData(boolean flag) {

	}

	@Override
	public void onChartReady() {

	}

	@Override
	public void setData(Object data) {
		// A null record is allowed: collectItems clears itemList, and fillContent is skipped.
		excelContent = (ExcelAppModuleContent) data;
		this.collectItems();
		if (excelContent != null) {
			fillContent();
		}
	}

	@Override
	public void bindData(Activity activity, Object data, int type) {
		this.activity = (CustomFlowDetailActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.read_confirm_custon_flow_fragment, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		titleView = (TextView) view.findViewById(R.id.custom_flow_title);
		timeView = (TextView) view.findViewById(R.id.custom_flow_time);
		fileLayout = (LinearLayout) view.findViewById(R.id.custom_flow_file_name_layout);
		handleButton = (Button) view.findViewById(R.id.handle_btn);
		handleButton.setText("确认收文");
		handleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built from the record's id when the button is clicked, so setData must have
				// supplied a record before then.
				PathOnlyRequest request = new PathOnlyRequest(excelContent.getId());
				request.setListener(new RequestCallback() {

					@Override
					public void onStart() {
						activity.showSubmitProgress();
					}

					@Override
					public void onComplete(BaseContent data2) {
						// Dismissed before the result is checked, so the progress indicator closes
						// on failure as well.
						activity.dismissProgress();
						ExcelDetailContent data = (ExcelDetailContent) data2;
						if (CommonUtils.checkResponseSuccess(data, activity, false)) {
							CommonUtils.showToast("处理成功", 10);
							Intent intent = new Intent();
							// On success, returns the updated record to the caller with result
							// code 63 and closes the screen; on failure the screen stays open.
							intent.putExtra("INTENT_EXCEL_APP_CONTENT", data.getData());
							activity.setResult(63, intent);
							activity.finish();
						}
					}
				});
				request.execute2();
			}
		});
	}

	private void fillContent() {
		// Clears the previous rows and picture URLs so that calling setData again does not
		// duplicate them.
		fileLayout.removeAllViews();
		picUrls.clear();
		// The confirm button is shown only while the record is not yet read-confirmed.
		if (!excelContent.isReadConfirm()) {
			handleButton.setVisibility(View.VISIBLE);
		} else {
			handleButton.setVisibility(View.GONE);
		}
		if (excelContent.getTitle() != null)
			titleView.setText(excelContent.getTitle());

		String showTime = "";
		if (excelContent.getCreated() != null) {
			// The time prefix is added only when a created value exists; otherwise the text starts
			// with the issuer label.
			showTime = CommonUtils.toShortDateTime(excelContent.getCreated()) + " · ";
		}
		showTime += "签发：" + excelContent.getNickname();

		if (showTime != null)
			timeView.setText(showTime);

		// One dialog is shared by all picture rows, and each row shows the full picUrls list.
		final ImagePreviewDialog dialog = new ImagePreviewDialog(this.activity);
		if (excelContent.getUser_list() != null) {
			ShenpiCustomValueContent files = this.findFileItemValue();
			// Returns early when there are no files, after the button, title and time are already
			// set.
			if (files == null || files.getFiles() == null || files.getFiles().isEmpty()) {
				return;
			}
			for (final FileItemContent file : files.getFiles()) {
				View tvView = activity.getLayoutInflater().inflate(R.layout.custom_flow_file_name_tv, null);
				TextView tv = (TextView) tvView.findViewById(R.id.custom_flow_file_name);
				if (file.getFile_name() != null)
					tv.setText(file.getFile_name());
				if (file.getShowType().equals("pic") && file.getFile_url() != null) {
					// URLs are added in row order, so indexOf at click time gives the row's
					// position in the dialog: with pictures a, b and c, tapping b opens index 1. A
					// repeated URL maps to its first position.
					picUrls.add(file.getFile_url());
				}
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (file.getFile_url() != null) {
							if (file.getShowType().equals("files")) {
								// HTTP files go to the activity's file menu; other paths open
								// through an intent, and nothing happens when no intent can be
								// built.
								if (CommonUtils.isHttpUrl(file.getFile_url())) {//http类型url 打开方式
									activity.showFileMenu(file.getFile_url(), file.getFile_name(), file.getFile_id());
								} else {
									Intent intent = FileIntentHelper.createOpenIntent(file.getFile_url());
									if (intent != null) {
										activity.startActivity(intent);
									}
								}
							} else if (file.getShowType().equals("pic")) {
								// A picture whose URL is not HTTP does nothing when tapped.
								if (CommonUtils.isHttpUrl(file.getFile_url())) {
									dialog.showUrls(picUrls, picUrls.indexOf(file.getFile_url()));
								}
							} else if (file.getShowType().equals("voice")) {
								// Builds a fresh voice holder and view on each tap, never added to
								// the layout, starts it idle (state 0) and hands it to the
								// presenter to download and play.
								AttachmentListController.ViewHolder holder = new AttachmentListController.ViewHolder();
								View view = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item, null);
								holder.view = view;
								view.setTag(holder);
								holder.icon = (ImageView) view.findViewById(R.id.attachment_voice_icon);
								holder.playingIcon = (ImageView) view.findViewById(R.id.attachment_voice_playing_icon);
								holder.loadingIcon = (ProgressBar) view.findViewById(R.id.attachment_voice_loading);
								holder.path = file.getFile_url();
								holder.state = 0;
								applyVoiceState(holder);
								activity.presenter.downloadAndPlay(holder.path, holder);
							}
						}
					}
				});
				fileLayout.addView(tvView);
			}
		}
	}

	/**
	 * Shared by every picture row's click listener and rebuilt each time fillContent runs.
	 */
	private ArrayList<String> picUrls = new ArrayList<>();

	/**
	 * Looks only at the first approver block and returns the value of its first item keyed
	 * item_393 that has a non-null file list.
	 */
	private ShenpiCustomValueContent findFileItemValue() {
		if (excelContent == null) {
			return null;
		}
		if (excelContent.getUser_list() == null || excelContent.getUser_list().isEmpty()) {
			return null;
		}
		ExcelAppApproverItem block = excelContent.getUser_list().get(0);
		List<ShenpiCustomItemContent> items = block.getExcel_content_list();
		for (ShenpiCustomItemContent cic : items) {
			if (cic != null && cic.getKey() != null && cic.getKey().equals("item_393")) {
				if (cic.getValue() != null && cic.getValue().getFiles() != null) {
					return cic.getValue();
				}
			}
		}

		return null;
	}

	@Override
	public void handleTouch(MotionEvent event) {

	}

	/**
	 * State 1 shows the loading spinner and state 2 shows the running playing animation; both
	 * remove the click listener so taps are ignored. Any other state is idle: it stops the
	 * animation and restores itemClickListener. The playing icon's drawable must be an
	 * AnimationDrawable.
	 */
	private void applyVoiceState(AttachmentListController.ViewHolder holder) {
		if (holder.state == 1) {
			// loading
			holder.icon.setVisibility(View.INVISIBLE);
			holder.playingIcon.setVisibility(View.INVISIBLE);
			holder.loadingIcon.setVisibility(View.VISIBLE);
			holder.view.setOnClickListener(null);
		} else if (holder.state == 2) {
			// playing
			holder.icon.setVisibility(View.INVISIBLE);
			holder.playingIcon.setVisibility(View.VISIBLE);
			holder.loadingIcon.setVisibility(View.INVISIBLE);
			holder.view.setOnClickListener(null);

			AnimationDrawable frame = (AnimationDrawable) holder.playingIcon.getDrawable();
			if (!frame.isRunning())
				frame.start();
		} else {
			// idle
			holder.icon.setVisibility(View.VISIBLE);
			holder.playingIcon.setVisibility(View.INVISIBLE);
			holder.loadingIcon.setVisibility(View.INVISIBLE);
			holder.view.setOnClickListener(itemClickListener);

			AnimationDrawable frame = (AnimationDrawable) holder.playingIcon.getDrawable();
			if (frame.isRunning())
				frame.stop();
		}
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the holder back from the tag set when the voice view was built, and replays
			// its path.
			AttachmentListController.ViewHolder tag = (AttachmentListController.ViewHolder) v.getTag();
			activity.presenter.downloadAndPlay(tag.path, tag);
		}
	};

	/**
	 * Refilled by collectItems on every setData.
	 */
	private ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();

	// Collects the content items of the first non-null approver block only
	private void collectItems() {
		itemList.clear();

		if (excelContent != null && excelContent.getUser_list() != null) {
			for (ExcelAppApproverItem approvalItem : excelContent.getUser_list()) {
				if (approvalItem == null) {
					continue;
				}

				if (approvalItem.getExcel_content_list() != null) {
					for (ShenpiCustomItemContent item : approvalItem.getExcel_content_list()) {
						itemList.add(item);
					}
				}
				// The loop stops here even when that block's content list is null, which leaves
				// itemList empty.
				break;
			}
		}
	}
}
