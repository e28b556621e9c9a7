/*
 * Builds the form for a new application (a title, a detail text and a list of attachments) and
 * submits it through the host CreateApplicationActivity. bindData must run before onCreateView,
 * because the view setup hands the host activity to the attachment controller and registers the
 * host's right button as the submit trigger. Attachments arrive three ways: a camera capture
 * written to the path kept in capturePath, a photo list from a picker, and a chosen file. All
 * three return through onActivityResult and end in AttachmentListController.add. When bound to an
 * existing application, refreshData copies its title, detail and attachments into the form.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateApplicationFragment extends BaseAppraiseFragment { 
	private CreateApplicationActivity activity = null;
	private int position = 0;
	private LayoutInflater inflater = null;
	private EditText titleInput;
	private EditText detailInput;
	private HorizontalScrollView attachmentScroll;
	private LinearLayout attachmentContainer;
	private AttachmentListController attachmentManager;
	private LinearLayout addFileButton;
	private LinearLayout filesRoot;
	private ApplicationContent.ApplicationWrapper application = null;
	/**
	 * Output file of the pending camera capture; launchCamera sets it and the request code 8
	 * branch of onActivityResult reads it back.
	 */
	private String capturePath = "";
	
	@Override
	public void bindData(Activity host, Object data, int position) {
		this.activity = (CreateApplicationActivity) host;
		this.position = position;
		// The data is cast without a check, so a caller must pass an
		// ApplicationContent.ApplicationWrapper or null; null leaves the form empty in
		// refreshData.
		this.application = (ApplicationContent.ApplicationWrapper)data;
	}

	@Override
	public void refreshData(boolean useCache) {
		// The cache flag is ignored; the form is refilled from the bound application on every
		// call.
		if(application!=null){
			fillForm(application);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.page_create_application_custom, container, false);
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		titleInput = (EditText)view.findViewById(R.id.setting_title);
		detailInput = (EditText)view.findViewById(R.id.setting_detail);
		attachmentScroll = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		// The scroll strip and the files root both start hidden, and both are handed to the
		// attachment controller along with the container.
		attachmentScroll.setVisibility(View.GONE);
		attachmentContainer = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);
		attachmentManager = new AttachmentListController(activity, true, attachmentScroll, attachmentContainer, filesRoot, null, new AttachmentListController.ActionListener() {
			@Override
			public void onDelete(Object fileTag) {
				// Deleting only removes the item from the controller's list; upload results are
				// not handled here.
				attachmentManager.remove(fileTag);
			}
			
			@Override
			public void onUploadResult(Object tag, UploadFileResultContent result,
					String msg) {
			}
		});
		addFileButton = (LinearLayout)view.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				showAddFileDialog();
				
			}
		});
		
		// The host's right button is wired to submit, so this fragment, not the activity,
		// validates and sends the form.
		activity.setRightButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	public void fillForm(ApplicationContent.ApplicationWrapper application) {
		// Detail and attachments are filled only when the description exists; the title is always
		// set, so getItem must not return null.
		if(application.getDesc()!=null){
			detailInput.setText(application.getDesc().getContent());
			
			ArrayList<FileItemContent> attachments = application.getDesc().getAttachments(); 
			attachmentManager.setFileItems(attachments);
		}
		titleInput.setText(application.getItem().getTitle());
	}
	
	public void showAddFileDialog(){
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add("");
		itemsList.add("");
		itemsList.add("");
		itemsList.add("");
		final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);
		
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(activity, "");
		// The dialog is dismissed before dispatching, then the chosen label selects camera
		// capture, the gallery picker or the file chooser.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.dismiss();
		    	CharSequence sItem = items[item];
		    	if(sItem.equals("")){
		    		launchCamera();
		    	}else if(sItem.equals("")){
		    		pickFromGallery();
		    	}else if(sItem.equals("")){
					ActivityNavigator.startFileChooser(activity);
		    	}
		    }
		});
		
		AlertDialog alert = builder.setTitle("").create();
		alert.show();
	}

	public void launchCamera() {
		// A millisecond time stamp makes the path unique per capture; the camera writes the full
		// image there through EXTRA_OUTPUT, and 8 is the request code matched in onActivityResult.
		capturePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
		startActivityForResult(camera_intent, 8);
	}

	public void pickFromGallery() {
		ActivityNavigator.startPhotoSelector(activity, false);
	}

	public void addImageFiles(List<String> photos) {
		for (String path : photos) {
			FileItemContent f = new FileItemContent();
			f.setFile_path(path);
			// Photos get type "1" and other files get type "3" (in addFile); each path becomes its
			// own attachment, and an empty list adds nothing.
			f.setType("1");
			attachmentManager.add(f);
		}
	}
	
	private void addFile(String file_path,String file_name) {
		FileItemContent f = new FileItemContent();
		f.setFile_path(file_path);
		f.setType("3");
		f.setFile_name(file_name);
		attachmentManager.add(f);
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
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// The captured image is passed through createTempUploadImage and added only if that
			// call returns a non-empty path.
			String path = CommonUtils.createTempUploadImage(capturePath);
			if(path!=null && !path.equals("")){
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(path);
				addImageFiles(paths);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			@SuppressWarnings("unchecked")
			List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
			addImageFiles(photos);
		}else if(requestCode==31 && resultCode == Activity.RESULT_OK){
			String file_path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String file_name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if(file_path!=null && !file_path.equals("")){
				// A chosen file that is an image is added as a photo item; anything else becomes a
				// file item that keeps its name.
				if(CommonUtils.isImageFile(file_path)){
					ArrayList<String> list = new ArrayList<String>();
					list.add(file_path);
					addImageFiles(list);
				}else{
					addFile(file_path, file_name);
				}
			}
		}
	}

	/**
	 * Returns false only when the trimmed title, the trimmed detail and the attachment list are
	 * all empty, and true otherwise.
	 */
	public boolean hasContent() {
		boolean go = true;
		String title = titleInput.getText().toString().trim();
		String content = detailInput.getText().toString().trim();
		
		if(title.equals("") && content.equals("") && attachmentManager.getFileItems().isEmpty()){
			go = false;
		}else{
			ArrayList<String> approvers = activity.getApproverIds();
			if(approvers.isEmpty()){
			}
		}
		return go;
	}
	
	private void submit(){
		String title = titleInput.getText().toString().trim();
		String content = detailInput.getText().toString().trim();
		ArrayList<String> approvers = activity.getApproverIds();
		ArrayList<String> followers = activity.getFollowerIds();
		
		// Checks run in the order title, detail, approvers, and only the first failure shows a
		// toast; the last toast asks the user to choose an approver.
		if(title.equals("")){
			CommonUtils.showToast("", 10);
		}else if(content.equals("") ){
			CommonUtils.showToast("", 10);
		}else if(approvers.isEmpty()){
			CommonUtils.showToast("请选择审批人", 10);
		}else{
			// Only the title goes into ItemData; the detail, the approver and follower ids and the
			// current attachments are passed to the activity separately, with the application type
			// read from the host.
			ApplicationContent.ItemData data = new ApplicationContent.ItemData();
			data.setTitle(title);
			activity.submitApplication(activity.getApplicationType(),  data, null, approvers, followers, content, "", attachmentManager.getFileItems());
		}
		
	}
	
}
