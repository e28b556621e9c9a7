/*
 * Drives a screen for composing an announcement with a title, a body, recipient groups shown as
 * tokens, an urgent flag and photo, voice and file attachments held by an
 * AttachmentListController. Recipients come back from an organisation chooser through
 * onActivityResult and are kept both in the token view and in selectedGroups. Attachments come
 * from the camera, the album, a file chooser or the voice dialog. Sending checks the fields,
 * uploads any attachments with FileUploader, then posts everything through FileUploadTask. Leaving
 * with typed text or attachments asks for confirmation first.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.FileUploadTask;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.EditTokenView;
import com.smart.custom.EditTokenView.Token;
import com.smart.custom.VoiceRecordDialog;
import com.smart.request.FileUploader;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateAnnouncementActivity extends GroupsBaseActivity {

	private LinearLayout leftButton;
	private TextView leftTitleText;

	private LinearLayout rightButton;
	private TextView rightTitleText;

	private EditTokenView groupTokenView;
	private EditText titleInput;
	private EditText contentInput;

	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentRoot;
	private LinearLayout filesRoot;
	private LinearLayout bottomRoot;
	private LinearLayout urgentRoot;
	private LinearLayout voiceRoot;
	private LinearLayout pictureRoot;
	private ImageView urgentIcon;
	private TextView urgentText;
	
	/**
	 * Shared with the attachment controller; it is told about user changes and has playback
	 * cancelled on pause.
	 */
	private VoiceRecordHelper lifecycleHelper;

	private boolean urgent = false;
	private AttachmentListController attachmentManager;
	/**
	 * The recipient list that is actually sent; the token view only displays it, so both must be
	 * updated together.
	 */
	private ArrayList<GroupInfo> selectedGroups = new ArrayList<GroupInfo>();
	/**
	 * Set by takePhoto and read back when request code 8 returns; it stays empty until a photo is
	 * requested.
	 */
	private String cameraPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_announcement);
		initViews();
		
		lifecycleHelper = new VoiceRecordHelper(this);
		lifecycleHelper.bindViews(null, null);

		// Needs the views found in initViews, so initViews must run before this line.
		attachmentManager = new AttachmentListController(this, true, attachmentScroll, attachmentRoot, filesRoot, lifecycleHelper, new AttachmentListController.ActionListener() {

			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String message) {
				
			}

			@Override
			public void onDelete(Object item) {
				attachmentManager.remove(item);
			}
		});

		// Runs 300 ms later on the UI thread, so the keyboard and the default token appear after
		// onCreate has returned.
		titleInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				CommonUtils.showKeyboardDelayed(CreateAnnouncementActivity.this, titleInput);
				
				addDefaultGroupToken();
			}
		}, 300);

		// The caller sees RESULT_CANCELED unless a successful submit replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	
	/**
	 * Adds a token with id DEFAULT_ID and no name or tag; this file re-adds it after every
	 * clearTokens call.
	 */
	private void addDefaultGroupToken() {
		Token token = new Token();
		token.setId("DEFAULT_ID");
		groupTokenView.addToken(token);
	}

	/**
	 * Uses 全体 as token id, token name and the group id of a synthetic GroupInfo tag;
	 * confirmRemoveGroup recognises that id to clear every recipient.
	 */
	private void addAllGroupToken() {
		Token token = new Token();
		String allName = "全体";
		token.setId(allName);
		token.setName(allName);
		GroupInfo tag = new GroupInfo();
		tag.setGroup_id(allName);
		tag.setGroup_name(allName);
		token.setTag(tag);
		groupTokenView.addToken(token);
	}

	/**
	 * Returns true when the trimmed title and content are empty and there are no attachments, so
	 * the caller may finish at once; for example, a title of two spaces with no body or files
	 * gives true. Otherwise it shows a confirm dialog whose positive button finishes, and returns
	 * false so the caller does nothing more.
	 */
	private boolean checkDiscardEdits() {
		if (titleInput.getText().toString().trim().equals("")
				&& contentInput.getText().toString().trim().equals("")
				&& attachmentManager.getFileItems().isEmpty()) {
			return true;
		} else {
			
			DialogUtils2.createTitledDialog(this, "确定放弃已编辑的内容?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
		}

		return false;
	}

	private void initViews() {
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkDiscardEdits()) {
					finish();
				}
			}
		});

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAnnouncement();
			}
		});

		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("新建公告");
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("发送");

		groupTokenView = (EditTokenView) findViewById(R.id.create_announcement_group_root);
		groupTokenView.hideInput();
		groupTokenView.wrapScrollHeight();

		groupTokenView.setTokenListener(new EditTokenView.TokenListener() {
			@Override
			public void onTokenRemoved(Object token) {
				// Only GroupInfo tokens lead to a removal prompt; any other object is ignored.
				if (token instanceof GroupInfo) {
					final GroupInfo group = (GroupInfo) token;
					confirmRemoveGroup(group);
				}
			}

			@Override
			public void onTextChanged2(String text) {

			}

			@Override
			public void onEmptyClick() {
				// Passes the current selection to the chooser; the chosen groups return through
				// onActivityResult with request code 36.
				ActivityNavigator.startChooseOrganization(CreateAnnouncementActivity.this, selectedGroups);
			}

			@Override
			public void onTokenClick(final Object token) {
				final GroupInfo group = (GroupInfo) token;
				confirmRemoveGroup(group);
			}
		});

		titleInput = (EditText) findViewById(R.id.create_announcement_title);
		contentInput = (EditText) findViewById(R.id.create_announcement_content);
		attachmentScroll = (HorizontalScrollView) findViewById(R.id.create_announcement_scrollview);
		attachmentScroll.setVisibility(View.GONE);

		attachmentRoot = (LinearLayout) findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout) findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);

		bottomRoot = (LinearLayout) findViewById(R.id.create_announcement_bottom_root);

		urgentRoot = (LinearLayout) findViewById(R.id.create_announcement_ergent_root);
		// When urgent is on, a tap turns it off and restores the disabled icon and grey text. When
		// it is off, a tap turns it on directly, or, while AppSettings still asks for the warning,
		// only after a button in showUrgentWarning is pressed.
		urgentRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (urgent) {
					urgent = !urgent;
					if (urgent) {
						urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
						urgentText.setTextColor(0xFFFF4E4E);
					} else {
						urgentIcon.setImageResource(R.drawable.icon_ergent_disable);
						urgentText.setTextColor(0xFF999999);
					}
				} else {
					if (AppSettings.isShowAnnouncementUrgent()) {
						showUrgentWarning();
					} else {
						urgent = !urgent;
						urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
						urgentText.setTextColor(0xFFFF4E4E);
					}
				}
			}
		});

		// urgentText and urgentIcon are assigned after the listener is set; they are only read on
		// a click, by which time they are in place.
		urgentText = (TextView) findViewById(R.id.create_announcement_ergent_text);

		voiceRoot = (LinearLayout) findViewById(R.id.create_announcement_voice_root);
		voiceRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openVoiceInput();
			}
		});

		pictureRoot = (LinearLayout) findViewById(R.id.create_announcement_picture_root);
		pictureRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreConnection();
			}
		});

		urgentIcon = (ImageView) findViewById(R.id.create_announcement_ergent_icon);
	}

	/**
	 * Shows a toast for the first failing check only, in the order title, content, recipients; the
	 * checks compare the raw text, not the trimmed text.
	 */
	private void sendAnnouncement() {
		final String title = titleInput.getText().toString();
		final String content = contentInput.getText().toString();
		if (title.equals("")) {
			CommonUtils.showToast("标题不能为空", 10);
		} else if (content.equals("")) {
			CommonUtils.showToast("内容不能为空", 10);
		} else if (selectedGroups.isEmpty()) {
			CommonUtils.showToast("接受者不能为空", 10);
		} else {
			// Sends only group ids; in the all-groups case selectedGroups still holds each group,
			// so every id is sent.
			final ArrayList<String> groupIds = new ArrayList<String>();
			for (GroupInfo group : selectedGroups) {
				groupIds.add(group.getGroup_id());
			}

			// With attachments, the upload must succeed before the announcement is submitted; on
			// failure the progress is dismissed and nothing is submitted.
			if (!attachmentManager.getFileItems().isEmpty()) {
				FileUploader task = new FileUploader(attachmentManager.getFileItems(), new FileUploader.UploadListener() {

					@Override
					public void onUploadStart() {
						showSubmitProgress();
					}

					@Override
					public void onUploadFailed() {
						dismissProgress();
						CommonUtils.showToast("附件上传失败，请重试", 10);
					}

					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> results) {
						// Submits the controller's file items rather than the results argument.
						submitAnnouncement(title, content, groupIds, urgent, attachmentManager.getFileItems());
					}
				});
				task.start();
			} else {
				submitAnnouncement(title, content, groupIds, urgent, attachmentManager.getFileItems());
			}
		}
	}

	/**
	 * The urgent parameter shadows the field and carries the value read when sending began.
	 */
	private void submitAnnouncement(String title, String content, ArrayList<String> groupIds, boolean urgent,
			ArrayList<FileItemContent> list) {
		FileUploadTask announceRequest = new FileUploadTask(title, content, groupIds, urgent, list, new FileUploadTask.UploadListener() {
			@Override
			public void onStart() {
				showSubmitProgress();
			}

			@Override
			public void onFinished() {
				dismissProgress();
			}

			@Override
			public void onSuccess() {
				CommonUtils.showToast("公告发布成功", 10);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure() {
				// Only a toast is shown, so the screen stays open with the input intact and the
				// user can press send again.
				CommonUtils.showToast("公告发布失败，请重试", 10);
			}
		});
		announceRequest.execute();
	}

	/**
	 * Both buttons turn urgent on; the negative one also clears the setting, so later taps skip
	 * this dialog. Closing the dialog without a button leaves urgent off.
	 */
	private void showUrgentWarning() {
		DialogUtils2.createTitledDialog(this, "Orbitly提示")
				.setMessage("紧急公告对于未及时阅读的成员,将会在未来24小时内持续提醒数次,可能会造成一定骚扰,谨慎使用")
				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						urgent = true;
						urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
						urgentText.setTextColor(0xFFFF4E4E);
					}
				}).setNegativeButton("不再提醒", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						urgent = true;
						urgentIcon.setImageResource(R.drawable.icon_ergent_enable);
						urgentText.setTextColor(0xFFFF4E4E);
						AppSettings.setShowAnnouncementUrgent(false);
					}
				}).create().show();
	}

	/**
	 * Skips a group whose id already has a token, so a duplicate in a chooser result is shown
	 * once. It does not touch selectedGroups; the caller updates that list.
	 */
	public void addGroupToken(final GroupInfo group) {
		if (!groupTokenView.hasToken(group.getGroup_id())) {
			Token token = new Token();
			token.setName(group.getGroup_name());
			token.setTag(group);
			token.setId(group.getGroup_id());
			groupTokenView.addToken(token);
		}
	}

	/**
	 * For the all-groups id, every token and every selected group is cleared and the default token
	 * is put back. Otherwise only that token is removed, and the group leaves selectedGroups
	 * through GroupInfo's equals.
	 */
	public void confirmRemoveGroup(final GroupInfo group) {
		DialogUtils2.createTitledDialog(this, "确定移除\"" + group.getGroup_name() + "\"?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (group.getGroup_id().equals("全体")) {
							groupTokenView.clearTokens();
							addDefaultGroupToken();
							selectedGroups.clear();
						} else {
							groupTokenView.removeTokenById(group.getGroup_id());
							selectedGroups.remove(group);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	/**
	 * Hides the keyboard and offers four choices. The click handler dispatches by comparing the
	 * chosen label, so the labels added here must match the strings compared below. The last
	 * choice only dismisses the dialog.
	 */
	public void restoreConnection() {
		CommonUtils.hideKeyboard(this, titleInput);

		final List<CharSequence> sourceslist = new ArrayList<CharSequence>();
		sourceslist.add("相机");
		sourceslist.add("从相册选择");
		sourceslist.add("附件");
		sourceslist.add("取消");

		final CharSequence[] items = sourceslist.toArray(new CharSequence[sourceslist.size()]);
		DialogUtils2.createTitledDialog(this, "").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence selectedItem = items[which];
				if (selectedItem.equals("相机")) {
					takePhoto();
				} else if (selectedItem.equals("从相册选择")) {
					pickFromAlbum();
				} else if (selectedItem.equals("附件")) {
					ActivityNavigator.startFileChooser(CreateAnnouncementActivity.this);
				}
			}
		}).setTitle("请选择").create().show();
	}

	public void openVoiceInput() {
		CommonUtils.hideKeyboard(this, titleInput);
		VoiceRecordDialog dialog = new VoiceRecordDialog(this, false, new VoiceRecordDialog.VoiceResultListener() {
			@Override
			public void onResult(String text, ArrayList<String> filePathList, ArrayList<String> voiceLengthList) {
				// Audio files are added only when recognised text is non-empty; the text is
				// appended to the body and the cursor moves to its end.
				if (!text.equals("")) {
					String currentText = contentInput.getText().toString();
					String newText = currentText + text;
					contentInput.setText(newText);
					contentInput.setSelection(newText.length());

					for (String filePath : filePathList) {
						// Pairs each path with the length at the same position; for paths [a, b]
						// and lengths [3, 5], a gets 3 and b gets 5. indexOf returns the first
						// match, so a repeated path gets the first length again.
						String length = voiceLengthList.get(filePathList.indexOf(filePath));
						addAudioAttachment(filePath, length);
					}
				}
			}
		});
		dialog.show();
	}

	public void takePhoto() {
		// The file name is the current time in milliseconds under IMAGE_DIR; the camera writes
		// there and the result arrives with request code 8.
		cameraPath = AppConstants.IMAGE_DIR + Long.toString(System.currentTimeMillis());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(new File(cameraPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 8);
	}

	public void pickFromAlbum() {
		ActivityNavigator.startPhotoSelector(this, false);
	}

	public void addPhotoFiles(List<String> images) {
		for (String image : images) {
			FileItemContent content = new FileItemContent();
			content.setFile_path(image);
			// Images use type "1", voice recordings "2" and other files "3" throughout this file.
			content.setType("1");
			attachmentManager.add(content);
		}
	}

	private void addFileAttachment(String filePath, String fileName) {
		FileItemContent content = new FileItemContent();
		content.setFile_path(filePath);
		content.setType("3");
		content.setFile_name(fileName);
		attachmentManager.add(content);
	}

	private void addAudioAttachment(String filePath, String dura) {
		FileItemContent content = new FileItemContent();
		content.setFile_path(filePath);
		content.setType("2");
		// The duration string from the voice dialog is stored as given.
		content.setLength(dura);
		attachmentManager.add(content);
	}

	@Override
	public void onUserChanged(boolean isLogin) {
		lifecycleHelper.loadUserProfile();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops any attachment playback when the screen leaves the foreground.
		lifecycleHelper.cancelPlayback();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8 && resultCode == RESULT_OK) {
			// Converts the captured file and adds it only when a non-empty path comes back.
			String photoPath = CommonUtils.createTempUploadImage(cameraPath);
			if (photoPath != null && !photoPath.equals("")) {
				List<String> photos = new ArrayList<String>();
				photos.add(photoPath);
				addPhotoFiles(photos);
			}
		} else if (requestCode == 11 && resultCode == RESULT_OK) {
			@SuppressWarnings("unchecked")
			final List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
			addPhotoFiles(photos);
		} else if (requestCode == 31 && resultCode == RESULT_OK) {
			String chooseFile = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String chooseFileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (chooseFile != null && !chooseFile.equals("")) {
				// A chosen file is added as a photo when CommonUtils sees an image; otherwise it
				// keeps its chosen name as a file attachment.
				if (CommonUtils.isImageFile(chooseFile)) {
					List<String> photos = new ArrayList<String>();
					photos.add(chooseFile);
					addPhotoFiles(photos);
				} else {
					addFileAttachment(chooseFile, chooseFileName);
				}
			}
		} else if (requestCode == 36 && resultCode == RESULT_OK) {
			@SuppressWarnings("unchecked")
			final ArrayList<GroupInfo> allGroups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			// Rebuilds the tokens from scratch. When the returned count equals the number of
			// groups known to ChatDataManager, a single all-groups token replaces the individual
			// ones. For example, 5 known and 5 returned gives one token, yet selectedGroups still
			// receives all five groups.
			groupTokenView.clearTokens();
			if (ChatDataManager.getInstance().getAllGroups().size() == allGroups.size()) {
				addAllGroupToken();
			} else {
				for (GroupInfo group : allGroups) {
					addGroupToken(group);
				}
			}
			addDefaultGroupToken();
			selectedGroups.clear();
			selectedGroups.addAll(allGroups);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key while the discard dialog is shown; otherwise the default handling
		// runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!checkDiscardEdits())) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
