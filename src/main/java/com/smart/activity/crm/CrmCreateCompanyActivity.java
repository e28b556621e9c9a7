/*
 * Builds the form for creating or editing a CRM company and saves it to the server. onCreate reads
 * an optional company from the intent, and its id decides create mode (empty id) or edit mode;
 * restoreConnection wires the views, and fillFromCompany copies an existing company into them.
 * Pickers started from the dialogs report back through onActivityResult, which fills fileList,
 * logoFile and the location fields. saveCompany validates the name, gathers the fields into a new
 * detail object, uploads any pending logo and attachments with FileUploader, and then passes the
 * detail to submitCompany. submitCompany sends the save request and updates ChatDataManager.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.request.CompanyDetailSaveRequest;
import com.smart.request.RequestCallback;
import com.smart.request.FileUploader;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.base.DialogUtils2;
import com.smart.base.AttachmentListController;
import com.smart.service.ChatDataManager;
import com.smart.content.BaseContent;
import com.smart.content.CreateCrmCompanyResultContent;
import com.smart.content.CrmCompanyDetailContent;
import com.smart.content.FileItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.CircleAvatar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CrmCreateCompanyActivity extends GroupsBaseActivity {
	
	private EditText companyNameEdit;
	private EditText nicknameEdit;
	private TextView industryText;
	private RelativeLayout industryRoot;
	private TextView scaleText;
	private RelativeLayout scaleRoot;
	private EditText streetEdit;
	private TextView locationText;
	private RelativeLayout locationRoot;
	private EditText describeEdit;
	private EditText webEdit;
	
	private LinearLayout phoneAddBtn;
	private LinearLayout emailAddBtn;
	private LinearLayout fileAddBtn;
	private LinearLayout phoneContainer;
	private LinearLayout emailContainer;
	private LinearLayout avatarAddBtn;
	
	private RelativeLayout avatarRoot;
	private CircleAvatar avatarView;
	
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	
	/**
	 * Renders fileList as image and file rows. Every change to fileList is followed by
	 * setFileItems so the displayed rows stay in step with the list.
	 */
	private AttachmentListController attachmentManager;
	/**
	 * Holds the company's existing files plus newly picked ones. addPhotos tags entries with type
	 * "1" and addFile tags them with type "3". saveCompany sends the whole list to FileUploader
	 * whenever it is not empty.
	 */
	private ArrayList<FileItemContent> fileList = new ArrayList<FileItemContent>();
	private boolean changed = false;
	/**
	 * Stays null until a cropped avatar arrives. setAvatarFile then creates it once and overwrites
	 * its path on later crops. A non-null value makes saveCompany upload it and take the logo URL
	 * from it.
	 */
	private FileItemContent logoFile = null;                //logo
	/**
	 * Target file for the camera capture, set in takePhoto. The camera result branches read it
	 * back, so the capture result must come back to this same instance.
	 */
	private String photoPath = "";
	/**
	 * Company passed in for editing. It stays null in create mode.
	 */
	private CrmCompanyDetailContent companyDetail = null;
	
	/**
	 * An empty string means create mode. It is set from companyDetail in onCreate before the views
	 * are wired, because restoreConnection picks the title text from it.
	 */
	private String companyId = "";
	/**
	 * The location parts start empty and are filled either from companyDetail or from the city
	 * picker result. saveCompany copies them into the detail unchanged.
	 */
	private String country = "";
	private String province = "";
	private String city = "";
	
	/**
	 * companyId must be set before restoreConnection, because the title text depends on it.
	 * restoreConnection must run before fillFromCompany, which writes into the views and the
	 * attachmentManager that it creates.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_crm_create_company);
		
		Intent intent = getIntent();
		companyDetail = (CrmCompanyDetailContent)intent.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
		if(companyDetail != null) {
			companyId = companyDetail.getId();
		}
		restoreConnection();
		fillFromCompany();
	}
	
	private void restoreConnection() {
		companyNameEdit = (EditText)findViewById(R.id.name_edit);
		nicknameEdit = (EditText)findViewById(R.id.nickname_edit);
		streetEdit = (EditText)findViewById(R.id.street_edit);
		webEdit = (EditText)findViewById(R.id.web_edit);
		industryText = (TextView)findViewById(R.id.industry_text);
		industryRoot = (RelativeLayout)findViewById(R.id.industry_root);
		industryRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showIndustryDialog();
			}
		});
		scaleText = (TextView)findViewById(R.id.scale_text);
		scaleRoot = (RelativeLayout)findViewById(R.id.scale_root);
		scaleRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showScaleDialog();
			}
		});
		locationText = (TextView)findViewById(R.id.location_text);
		locationRoot = (RelativeLayout)findViewById(R.id.location_root);
		locationRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the province picker. Its answer arrives in the onActivityResult branch
				// that reads the country, province and city extras.
				ActivityNavigator.startCrmSelectCity((Activity)CrmCreateCompanyActivity.this,CrmSelectCityActivity.TYPE_PROVINCE,(ArrayList)null);
			}
		});
		describeEdit = (EditText)findViewById(R.id.company_describe_edit);
		phoneAddBtn = (LinearLayout)findViewById(R.id.customer_phone_add_btn);
		phoneAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty number adds a blank phone row and focuses it, so the keyboard opens
				// ready for input.
				setLabel("");
			}
		});
	
		phoneContainer = (LinearLayout)findViewById(R.id.customer_phone_add_root);
		emailAddBtn = (LinearLayout)findViewById(R.id.customer_email_add_btn);
		emailAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addEmailItem("");
			}
		});
		
		emailContainer = (LinearLayout)findViewById(R.id.customer_email_add_root);
		
		fileAddBtn = (LinearLayout)findViewById(R.id.customer_add_file_btn);
		fileAddBtn.setOnClickListener(new OnClickListener() {
	  		@Override
		    public void onClick(View v) {
                // false keeps the attachment option in the picker dialog.
                suspendConnection(false);
			}
		});
		
		LinearLayout describeRoot = (LinearLayout)findViewById(R.id.company_describe_root);
		describeRoot.setOnClickListener(new OnClickListener() {
	  		@Override
		    public void onClick(View v) {
                describeEdit.requestFocus();
                CommonUtils.showKeyboardDelayed(CrmCreateCompanyActivity.this, describeEdit);
			}
		});
		
		LinearLayout leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView title = (TextView)findViewById(R.id.groups_titlebar_left_text);
		if(companyId.equals("")) {
			title.setText("新公司");
		} else {
			title.setText("编辑资料");
		}
		
		LinearLayout rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveCompany();
			}
		});
		TextView rightTitle = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightTitle.setText("保存");
		
		picScrollView = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout)findViewById(R.id.pic_root);
		fileRoot = (LinearLayout)findViewById(R.id.file_root);
		
		// The controller is built with an action listener. Its delete callback keeps fileList as
		// the single source of the rows shown.
		attachmentManager = new AttachmentListController(this, true, picScrollView, picRoot, fileRoot, null, new AttachmentListController.ActionListener() {
			@Override
			public void onDelete(Object itemTag) {
				// Removes the entry by its tag and re-renders the rows so the deleted one
				// disappears.
				fileList.remove(itemTag);
				attachmentManager.setFileItems(fileList);
				changed = true;
			}

			@Override
			public void onUploadResult(Object itemTag, UploadFileResultContent uploadResult, String filePath) {
			}
		});
		
		avatarAddBtn = (LinearLayout)findViewById(R.id.customer_add_avatar_btn);
		avatarView = (CircleAvatar)findViewById(R.id.customer_avatar);
		avatarRoot = (RelativeLayout)findViewById(R.id.customer_avatar_root);
		avatarRoot.setOnClickListener(new OnClickListener() {
	  		@Override
		    public void onClick(View v) {
                // true limits the picker to camera and album, and routes the result to the crop
                // flow for the logo.
                suspendConnection(true);
			}
		});
	}
	
    /**
     * Does nothing in create mode. In edit mode it copies the company's text fields into the
     * views, then rebuilds the phone and email rows, the logo and the attachment list from the
     * company.
     */
    private void fillFromCompany() {
    	if(companyDetail != null) {
    		companyNameEdit.setText(companyDetail.getTitle());
    		nicknameEdit.setText(companyDetail.getAlias());
    		industryText.setText(companyDetail.getCategory());
    		scaleText.setText(companyDetail.getLevel());
    		streetEdit.setText(companyDetail.getAddress());
    		describeEdit.setText(companyDetail.getDescr());
    		webEdit.setText(companyDetail.getWebsite());
    		
    		country = companyDetail.getCountry();
    		city = companyDetail.getCity();
    		province = companyDetail.getProvince();
    		// A foreign country is shown alone. For China, or when the country is empty, the text
    		// is "province city" and is set only if the province is known. For example, province
    		// "Zhejiang" and city "Hangzhou" give "Zhejiang Hangzhou".
    		if(!country.equals("") && !country.equals("中国")) {
				locationText.setText(country);
    		} else {
                if(!province.equals("")) {
                	locationText.setText(province+" "+city);
                }				
    		}
    		
			// Each stored number adds a filled row through setLabel. Because the text is not
			// empty, no row grabs focus or opens the keyboard.
			if (companyDetail.getPhones() != null && !companyDetail.getPhones().isEmpty()) {
				for (String number : companyDetail.getPhones()) {
					setLabel(number);
				}
			}
			
    		if(companyDetail.getEmails() != null && !companyDetail.getEmails().isEmpty()) {
    			for (String email : companyDetail.getEmails()) {
    				addEmailItem(email);
    			}
    		}
    		
    		// An existing logo URL hides the add button and loads the image into the avatar view.
    		// logoFile stays null, so saving only re-sends this URL unless a new avatar is
    		// cropped.
    		if(!companyDetail.getLogo().equals("")) {
    			avatarAddBtn.setVisibility(View.INVISIBLE);
    			ImageLoader.getInstance().displayImage(companyDetail.getLogo(), avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
    			avatarView.setTag(companyDetail.getLogo());
    		}
    		
    		// Existing files join fileList. Because saveCompany uploads whenever fileList is not
    		// empty, these files also go through FileUploader.
    		if (companyDetail.getFiles()!= null) {
    			fileList.addAll(companyDetail.getFiles());
    		}
    		
    		attachmentManager.setFileItems(fileList);
    	}
    }
    
    /**
     * Stops with a toast when the name is blank or already taken. Otherwise it builds a fresh
     * detail from the views and either submits it directly or first uploads the attachments and
     * logo.
     */
    private void saveCompany() {
    	final String title = companyNameEdit.getText().toString().trim();
    	if(title.equals("")) {
    		CommonUtils.showToast("请输入公司名称", 10);
    		return;
    	}
    	
    	//判断重名
    	if(companyId.equals("") ) {
    		// A new company is blocked by any existing title. An edit is checked only when the
    		// title changed, so saving "Acme" unchanged as "Acme" skips the lookup and cannot
    		// clash with itself.
    		if(ChatDataManager.getInstance().findCrmCompanyByTitle(title) != null) {
        		CommonUtils.showToast("已存在相同名称公司", 10);
        		return;
    		}
    	} else if(companyDetail != null && !companyDetail.getTitle().equals(title)) {
    		if(ChatDataManager.getInstance().findCrmCompanyByTitle(title) != null) {
        		CommonUtils.showToast("已存在相同名称公司", 10);
        		return;
    		}
    	}
    	
    	final String nickName = nicknameEdit.getText().toString().trim();
    	final String categotry = industryText.getText().toString();
    	final String level = scaleText.getText().toString();
    	final String address = streetEdit.getText().toString().trim();
    	final String description = describeEdit.getText().toString().trim();
    	final String website = webEdit.getText().toString().trim();
    	final ArrayList<String> emails = new ArrayList<String>();
    	final ArrayList<String> phones = new ArrayList<String>();
    	
    	// Each row's text is trimmed and empty rows are skipped. For example, rows "123", "" and "
    	// 456 " give the list ["123","456"]. The email rows follow the same rule.
    	if(phoneContainer.getChildCount() > 0) {
	        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
	    		View itemRoot = phoneContainer.getChildAt(i);
	    		EditText label = (EditText)itemRoot.findViewById(R.id.customer_contact_edit);
	    		final String phone = label.getText().toString().trim();
	    		if(!phone.equals("")) {
	    			phones.add(phone);
	    		}
	        }
    	}
    	
    	if(emailContainer.getChildCount() > 0) {
	        for (int i = 0; i < emailContainer.getChildCount(); i++) {
	    		View itemRoot = emailContainer.getChildAt(i);
	    		EditText label = (EditText)itemRoot.findViewById(R.id.customer_contact_edit);
	    		final String email = label.getText().toString().trim();
	    		if(!email.equals("")) {
	    			emails.add(email);
	    		}
	        }
    	}
    	
		// The category and level come from the label texts set by the dialogs. In create mode they
		// hold whatever the layout shows.
		final CrmCompanyDetailContent detail = new CrmCompanyDetailContent();
    	detail.setTitle(title);
    	detail.setId(companyId);
		detail.setAlias(nickName);
		detail.setCategory(categotry);
		detail.setLevel(level);
		detail.setAddress(address);
		detail.setCountry(country);
		detail.setCity(city);
		detail.setProvince(province);
		detail.setEmails(emails);
		detail.setPhones(phones);
		detail.setDescr(description);
		detail.setWebsite(website);
		// Keeps the current logo URL. A newly cropped avatar replaces it after upload.
		if(companyDetail != null) {
			detail.setLogo(companyDetail.getLogo());
		}
		
		// With nothing to upload, the detail is submitted straight away and keeps the old logo.
		if(fileList.isEmpty() && logoFile==null) {
			submitCompany(detail);
		} else {
			// Copies fileList so that adding the logo does not put it into the attachment list
			// shown on screen.
			ArrayList<FileItemContent> arrayList = new ArrayList<FileItemContent>();
		    arrayList.addAll(fileList);
		    if(logoFile != null) {
		    	arrayList.add(logoFile);
		    }
		    
			FileUploader uploadTask = new FileUploader(arrayList,new FileUploader.UploadListener() {
				@Override
				public void onUploadStart() {
					showSubmitProgress();
				}
				
				@Override
				public void onUploadFailed() {
					dismissProgress();
					CommonUtils.showToast("上传附件失败", 10);
				}
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> productList) {
                    // Takes the logo URL from logoFile after upload and removes that object from
                    // the returned list, so that, when the list holds the same object, its id is
                    // not counted as an attachment.
                    if(logoFile != null) {
                    	detail.setLogo(logoFile.getFile_url());
                    	productList.remove(logoFile);
                    }
                    
                    // file_ids is set only when attachments remain. With just a logo, the detail
                    // carries no file_ids.
                    if(!productList.isEmpty()) {
	                    ArrayList<String> fileIds = new ArrayList<String>();
    					for(FileItemContent fileItemContent:productList){
    						fileIds.add(fileItemContent.getFile_id());
    					}
    					detail.setFile_ids(fileIds);
                    }
					submitCompany(detail);
				}
			});
			uploadTask.start();	
		}   	
    }
    
    /**
     * Sends the detail as a save request keyed by its id, where an empty id creates a company. On
     * success it updates the local company cache and closes the screen. On failure it shows a
     * create or edit toast and leaves the form open so the user can retry.
     */
    private void submitCompany(final CrmCompanyDetailContent detail) {
		final CompanyDetailSaveRequest createGroupRequest = new CompanyDetailSaveRequest(detail.getId(),detail);
		createGroupRequest.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				showSubmitProgress();
			}	
			@Override
			public void onComplete(BaseContent content) {
	            dismissProgress();
				// The response is cast to the create-result type only after checkResponseSuccess
				// passes.
				if(CommonUtils.checkResponseSuccess(content, CrmCreateCompanyActivity.this, false)) {
					CreateCrmCompanyResultContent resultContent = (CreateCrmCompanyResultContent)content;
					// Create mode adds the new company locally and records an analytics event.
					// Only edit mode returns the saved data to the caller as RESULT_OK.
					if(detail.getId().equals("")) {
					    CommonUtils.showToast("创建公司成功", 10);
					    ChatDataManager.getInstance().addCrmCompany(resultContent.getData().getId(), resultContent.getData().getTitle(), resultContent.getData().getAlias());
					    UmengEvents.recordEvent(CrmCreateCompanyActivity.this, "CREATE_CUSTOMER_COMPANY");
					} else {
						CommonUtils.showToast("编辑公司成功", 10);
                        ChatDataManager.getInstance().upsertCrmCompany(resultContent.getData().getId(), resultContent.getData().getTitle(),  resultContent.getData().getAlias());
                        
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", resultContent.getData());
                        setResult(RESULT_OK,intent);
					}		
					finish();
				} else {
					if(detail.getId().equals("")) {
					    CommonUtils.showToast("创建公司失败", 10);
					} else  {
						CommonUtils.showToast("编辑公司失败", 10);
					}
				}
			}
		});
		createGroupRequest.execute2();
    }
    
    
    /**
     * Appends a phone row with a phone keypad and a delete button. An empty number focuses the row
     * and opens the keyboard, while a given number is simply filled in. saveCompany later reads
     * every row in phoneContainer by its edit id.
     */
    private void setLabel(String phone) {
    	
		// Inflated without a parent, so the row is attached only by the addView call at the end.
		final View itemRoot  = getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact,null);
		final EditText label = (EditText)itemRoot.findViewById(R.id.customer_contact_edit);
		label.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView title = (TextView)itemRoot.findViewById(R.id.customer_contact_title);
		title.setText("电话");
		if(!phone.equals("")) {
			label.setText(phone);
		} else {
			label.requestFocus();
			CommonUtils.showKeyboardDelayed(this, label);
		}
        Button deleteBtn = (Button)itemRoot.findViewById(R.id.customer_contact_delete_btn);
	    deleteBtn.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		// Removing the view is enough, because saveCompany reads the rows from the
	    		// container and keeps no separate list.
	    		phoneContainer.removeView(itemRoot);
	    	}
	    });
	    
	    phoneContainer.addView(itemRoot);
    }
    
    /**
     * Same as setLabel but for the email container, with an email keyboard and the email title.
     */
    private void addEmailItem(String email) {
    	
    	final View itemRoot  = getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact,null);
		final EditText label = (EditText)itemRoot.findViewById(R.id.customer_contact_edit);
		label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		TextView title = (TextView)itemRoot.findViewById(R.id.customer_contact_title);
		title.setText("email");
		if(!email.equals("")) {
			label.setText(email);
		} else {
			label.requestFocus();
			CommonUtils.showKeyboardDelayed(this, label);
		}
	    Button deleteBtn = (Button)itemRoot.findViewById(R.id.customer_contact_delete_btn);
	    deleteBtn.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		emailContainer.removeView(itemRoot);
	    	}
	    });
	    
	    emailContainer.addView(itemRoot);
    }
	 
	@Override
	public void onUserChanged(boolean success) {
	}
	
	/**
	 * Routes each picker result by request code, and only for RESULT_OK. Attachment codes add to
	 * fileList, the avatar codes lead to the crop screen with code 12, and the crop result sets
	 * logoFile. The location result stores the country, province and city.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The camera result for attachments, which is code 8 from takePhoto. It prepares an upload
		// copy of photoPath and adds it when the copy path is not empty.
		if (requestCode == 8 && resultCode == RESULT_OK) {
	    	String tempPhotoPath = CommonUtils.createTempUploadImage(photoPath);
	    	if(tempPhotoPath!=null && !tempPhotoPath.equals("")){
	    		ArrayList<String> photoList = new ArrayList<String>();
	    		photoList.add(tempPhotoPath);
	    		addPhotos(photoList);
	    	}
		} else if((requestCode == 11) && resultCode == RESULT_OK){
    		Bundle bundle = data.getExtras();
    		List<String> list = (List<String>)(bundle.getSerializable("key_photos"));
    		addPhotos(list);
	    } else if (requestCode == 31 && resultCode == RESULT_OK) {
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String filename = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath != null && !filePath.equals("")) {
				if(CommonUtils.isImageFile(filePath)) {
		    		ArrayList<String> picList = new ArrayList<String>();
		    		picList.add(filePath);
		    		addPhotos(picList);
				} else {
					addFile(filePath, filename);
				}
			}
		} else if (requestCode == 59 && resultCode == RESULT_OK) {
	    	String tempPhotoPath = CommonUtils.createTempUploadImage(photoPath);
	    	Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(tempPhotoPath);
    		int rotate = CommonUtils.getExifRotation(tempPhotoPath);
    		if(rotate != 0) {
	    		Bitmap newBitmap = CommonUtils.rotateBitmap(rotate, bitmap);
	    		CommonUtils.saveBitmapAsJpeg(tempPhotoPath, newBitmap);
	    	} 
    		CommonUtils.scanMediaFile(this, tempPhotoPath);
    		ActivityNavigator.startCropImage(this, Uri.fromFile(new File(tempPhotoPath)),12);
	    } else if((requestCode == 60) && resultCode == RESULT_OK){
    		Bundle bundle = data.getExtras();
    		List<String> picList = (List<String>)(bundle.getSerializable("key_photos"));
    		ActivityNavigator.startCropImage(this, Uri.fromFile(new File(picList.get(0))),12);
	    } else if(requestCode == 12 && resultCode == RESULT_OK) {
    		if(data != null) {
    			String path = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
		    	ImageCache.loadBitmap(path);
		    	setAvatarFile(path);
    		} 
		} else if(requestCode == 65 && resultCode == RESULT_OK) {
			country = data.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
			city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
			province = data.getStringExtra("INTENT_SELECT_PROVINCE_NAME_KEY");
			if(country == null) country = "";
			if(province == null) province = "";
			if(city == null) city = "";
			if(!country.equals("")) {
    		   locationText.setText(country);
			} else {
    		   locationText.setText(province+" "+city);
			}
		}
	}
	
	/**
	 * Shows the cropped image and records it as logoFile. The id and url are cleared so an earlier
	 * upload's values are not reused before the next upload fills them.
	 */
	private void setAvatarFile(String path) {
    	ImageLoader.getInstance().displayImageNetwork(path, avatarView, DefaultBitmaps.getTransparent(), resourceHolder);
    	avatarView.setTag(path);
    	avatarAddBtn.setVisibility(View.INVISIBLE);
    	if(logoFile == null) logoFile = new FileItemContent();
  		logoFile.setFile_path(path);
  		logoFile.setFile_id("");
  		logoFile.setFile_url("");
  		logoFile.setType("1");
    }
	
	/**
	 * Adds each path as an image entry, type "1", then re-renders once for the whole batch.
	 */
	private void addPhotos(List<String> list){
		for(String photoPath : list){
			FileItemContent fileItemContent = new FileItemContent();
			fileItemContent.setFile_path(photoPath);
			fileItemContent.setType("1");
			fileList.add(fileItemContent);
		}
		attachmentManager.setFileItems(fileList);
		changed = true;
	}
	
	/**
	 * Adds one non-image attachment, type "3", keeping the chosen display name.
	 */
	private void addFile(String filePath,String filename){
		FileItemContent fileItemContent = new FileItemContent();
		fileItemContent.setFile_path(filePath);
		fileItemContent.setType("3");
		fileItemContent.setFile_name(filename);
		fileList.add(fileItemContent);
		attachmentManager.setFileItems(fileList);
		changed = true;
	}
	
	/**
	 * Hides the keyboard, then offers camera, album, an attachment option when isAvatar is false,
	 * and cancel. isAvatar is passed on so each picker chooses the avatar or the attachment
	 * request code.
	 */
	public void suspendConnection(final boolean isAvatar) {
        CommonUtils.hideKeyboard(this, companyNameEdit);
		final ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
		itemsList.add("相机");
		itemsList.add("从相册选择");
		if(!isAvatar) itemsList.add("附件");
		itemsList.add("取消");
		final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);
		AlertDialog.Builder selectImageDialogBuilder = DialogUtils2.createTitledDialog(this, "");
		selectImageDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// Matches on the label text instead of the position, because the attachment entry
				// is missing in avatar mode and so cancel moves from the fourth place to the
				// third.
				if (items[item].equals("相机")) {
					takePhoto(isAvatar);
				} else if ((items[item].equals("从相册选择"))) {
					pickFromAlbum(isAvatar);
				} else if ((items[item].equals("附件"))) {
                   ActivityNavigator.startFileChooser(CrmCreateCompanyActivity.this);
				}
			}
		});
		AlertDialog selectImageDialog = selectImageDialogBuilder.setTitle("请选择").create();
		selectImageDialog.show();
	}
	
	/**
	 * The file name is the current time in milliseconds under IMAGE_DIR, so each capture gets a
	 * new file. The avatar uses code 59, which leads to cropping, and attachments use code 8.
	 */
	public void takePhoto(boolean isAvatar) {
		photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		if(isAvatar) {
			startActivityForResult(intent, 59);
		} else {
   		    startActivityForResult(intent, 8);
		}
	}

	/**
	 * The avatar uses the selector's single-pick flag with code 60, whose result is cropped.
	 * Attachments use a multi-pick call without an explicit code.
	 */
	public void pickFromAlbum(boolean isAvatar) {
		if(isAvatar) {
			ActivityNavigator.startPhotoSelector(CrmCreateCompanyActivity.this, true, 60);
		} else {
  		    ActivityNavigator.startPhotoSelector(CrmCreateCompanyActivity.this, false);
		}
	}
	
	/**
	 * Lists the fixed industry labels followed by a cancel entry. The chosen label text itself
	 * becomes the category that saveCompany sends.
	 */
	private void showIndustryDialog() {
    	final ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
    	itemsList.add("农、林、牧、渔业 ");
    	itemsList.add("采矿业");
    	itemsList.add("制造业");
    	itemsList.add("环境和公共设施");
    	itemsList.add("建筑");
    	itemsList.add("交通运输");
    	itemsList.add("信息服务");
    	itemsList.add("住宿、餐饮");
    	itemsList.add("金融、保险");
    	itemsList.add("房地产");
    	itemsList.add("租赁和商务服务");
    	itemsList.add("教育");
    	itemsList.add("卫生、社会保障");
    	itemsList.add("文化、体育");
    	itemsList.add("综合");
    	itemsList.add("其他");
		itemsList.add("取消");
		
		final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);
		AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledDialog(this, "");
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
	 		@Override
	 		public void onClick(DialogInterface dialog, int item) {
	 			dialog.dismiss();
	 			CharSequence strSelected = items[item];
	 			// Cancel leaves the previous choice on screen unchanged.
	 			if(!strSelected.equals("取消")){
	 				industryText.setText(strSelected);
	 			}
	 		}
		});
		 
		AlertDialog betDialog = dialogBuilder.create();
		betDialog.show();
    }
    
    /**
     * Same pattern as the industry dialog, for company size ranges. The chosen text becomes the
     * level that saveCompany sends.
     */
    private void showScaleDialog() {
    	final ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
    	itemsList.add("少于50人");
    	itemsList.add("50-150人");
    	itemsList.add("150-500人");
    	itemsList.add("500-1000人");
    	itemsList.add("1000-5000人");
    	itemsList.add("5000-10000人");
    	itemsList.add("10000人以上");
		itemsList.add("取消");
		
		final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);
		AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledDialog(this, "");
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
	 		@Override
	 		public void onClick(DialogInterface dialog, int item) {
	 			dialog.dismiss();
	 			CharSequence strSelected = items[item];
	 			if(!strSelected.equals("取消")){
	 				scaleText.setText(strSelected);
	 			}
	 		}
		});
		 
		AlertDialog betDialog = dialogBuilder.create();
		betDialog.show();
    }
}
