/*
 * Screen for composing one work record and sending it to the server: the text is required, and
 * photos, voice clips, files, a location and either a group or a customer are optional. Starting
 * ids and location come from the launching intent, and each picker screen's result is merged back
 * in onActivityResult. Attachments collect in fileItems, which AttachmentListController renders.
 * On submit, any attachments are uploaded first with FileUploader, the returned file ids go into
 * fileIds, and only then does MultiFieldTask send the record. Leaving through the title bar or the
 * back key goes through confirmExit, which asks before throwing away edited content.
 */
package com.smart.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.UmengEvents;
import com.smart.request.RequestCallback;
import com.smart.request.FileUploader;
import com.smart.request.MultiFieldTask;
import com.smart.activity.SmartCoverActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.AttachmentListController;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.VoiceRecordDialog;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CrmCreateWorkRecordActivity extends GroupsBaseActivity
{    
    private EditText recordEditText;
    
    private LinearLayout voiceBtn;
    private LinearLayout picBtn;
    private LinearLayout locationBtn;
    private LinearLayout customerBtn;
    private LinearLayout groupBtn;
    
    private TextView locationText;
    private TextView customerText;
    private TextView groupText;
    
    private TextView groupTitle;
    private TextView customerTitle;
    
    private ImageView midDivider;
    
    // 标题按钮
    private LinearLayout titlebarLeftBtn;
    private LinearLayout titlebarRightBtn;
    private TextView titlebarLeftText;
    private TextView titlebarRightText;
    
    /**
     * The scroll view, picRoot and fileRoot are handed to attachmentAdapter, which lays out the
     * attachment items inside them. mediaHelper plays voice items and is stopped in onPause.
     */
    private HorizontalScrollView picScrollView;
    private LinearLayout picRoot;
    private LinearLayout fileRoot;
    private VoiceRecordHelper mediaHelper;
    private AttachmentListController attachmentAdapter;
    
    /**
     * The group and customer targets are meant to be mutually exclusive: choosing one in
     * onActivityResult clears the other. An empty string means unset, so neither field is ever
     * left null by this class.
     */
    private String groupId = "";
    private String customerId = "";
    
    // 上传完毕后获得的文件Ids
    private ArrayList<String> fileIds = new ArrayList<String>();
    
    /**
     * Location values stay as strings and go to the server exactly as received. An empty
     * locationName counts as "no location" in both refreshViews and confirmExit.
     */
    private String latitude = "";
    private String longitude = "";
    private String locationName = "";
    
    /**
     * Holds every pending attachment in the order it was added. Each add or delete pushes the
     * whole list back into attachmentAdapter, so the UI and this list stay in step.
     */
    private ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
    
    /**
     * Remembers the camera's output file between takePhoto and the request-code-8 result, because
     * the camera intent does not return the path.
     */
    private String photoPath = "";
    
    public static final String ACTION_CREATE_WORK_RECORD = "action.notify.ai.createworkrecord";
    
    private ImageView groupSelectIcon;
    private ImageView customerSelectIcon;
    
    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        
        setContentView(R.layout.activity_crm_create_work_record);
        loadIntentExtras();
        initViews();
    }
    
    /**
     * Each extra is normalised to "" when it is absent. Group and customer ids are also cleared if
     * ChatDataManager does not know them, so later lookups in refreshViews and createWorkRecord
     * see either a known id or "".
     */
    private void loadIntentExtras()
    {
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        if (groupId == null)
        {
            groupId = "";
        }
        else
        {
            // A group id that ChatDataManager cannot find is dropped here instead of being shown
            // or sent.
            GroupInfoContent.GroupInfo info = ChatDataManager.getInstance().findGroupInfo(groupId);
            if (info == null)
            {
                groupId = "";
            }
        }
        
        customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
        if (customerId == null)
        {
            customerId = "";
        }
        else
        {
            CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
            if (customerItem == null)
            {
                customerId = "";
            }
        }
        
        // When the intent gives no usable target, a group the current user belongs to is looked
        // up, so the record still has a default destination.
        if (groupId.equals("") && customerId.equals(""))
        {
            groupId = CommonUtils.findGroupIdContainingUser(currentUser.getId());
        }
        
        latitude = getIntent().getStringExtra("INTENT_LOCATION_LAT_KEY");
        if (latitude == null)
        {
            latitude = "";
        }
        
        longitude = getIntent().getStringExtra("INTENT_LOCATION_LONG_KEY");
        if (longitude == null)
        {
            longitude = "";
        }
        
        locationName = getIntent().getStringExtra("INTENT_LOCATION_NAME_KEY");
        if (locationName == null)
        {
            locationName = "";
        }
    }
    
    /**
     * Binds the views and wires every button to its action. The group, customer and location
     * buttons only launch picker screens; their choices come back through onActivityResult.
     */
    private void initViews()
    {
        recordEditText = (EditText) findViewById(R.id.record_edit_text);
        
        voiceBtn = (LinearLayout) findViewById(R.id.record_voice_btn);
        voiceBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startVoiceInput();
            }
        });
        
        picBtn = (LinearLayout) findViewById(R.id.record_pic_btn);
        picBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Despite its name, restoreConnection opens the attachment-source menu (camera,
                // album, file).
                restoreConnection();
            }
        });
        
        locationBtn = (LinearLayout) findViewById(R.id.record_location_btn);
        locationBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityNavigator.startSearchMapForRecord(CrmCreateWorkRecordActivity.this, false);
            }
        });
        
        customerBtn = (LinearLayout) findViewById(R.id.record_customer_btn);
        customerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityNavigator.startCrmUserCustomerList(CrmCreateWorkRecordActivity.this, currentUser.getId(), 1);
            }
        });
        
        groupBtn = (LinearLayout) findViewById(R.id.record_group_btn);
        groupBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityNavigator.startChooseOrganization(CrmCreateWorkRecordActivity.this, 16, "", null);
            }
        });
        
        locationText = (TextView) findViewById(R.id.record_location_text);
        groupText = (TextView) findViewById(R.id.record_group_text);
        customerText = (TextView) findViewById(R.id.record_customer_text);
        groupTitle = (TextView) findViewById(R.id.record_group_title);
        customerTitle = (TextView) findViewById(R.id.record_customer_title);
        midDivider = (ImageView) findViewById(R.id.mid_divider);
        
        titlebarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titlebarLeftBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // confirmExit returns true only when nothing was edited. Otherwise it shows its
                // own dialog, which finishes the activity on confirmation, so the screen is not
                // closed here.
                boolean res = confirmExit();
                
                if (res)
                {
                    finish();
                }
            }
        });
        
        titlebarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titlebarRightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
        
        titlebarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titlebarLeftText.setText("新工作记录");
        
        titlebarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titlebarRightText.setText("确定");
        
        picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
        picRoot = (LinearLayout) findViewById(R.id.pic_root);
        fileRoot = (LinearLayout) findViewById(R.id.file_root);
        
        // 播放语音助手
        mediaHelper = new VoiceRecordHelper(this);
        // Nulls are passed because the helper is used here only for playback through the
        // attachment list, not bound to a layout of its own.
        mediaHelper.bindViews((Bundle) null, (View) null);
        
        // The controller is created with true as its second argument and the three containers. Its
        // listener lets a deleted item leave fileItems. The upload-result callback does nothing,
        // because ids are collected from FileUploader in submit instead.
        attachmentAdapter = new AttachmentListController(this,
                true,
                picScrollView,
                picRoot,
                fileRoot,
                mediaHelper,
                new AttachmentListController.ActionListener()
                {
                    @Override
                    public void onDelete(Object itemData)
                    {
                        // List.remove uses equals, so it removes the first item that matches the
                        // deleted item's data. The list is then pushed back to redraw the
                        // attachments.
                        fileItems.remove(itemData);
                        attachmentAdapter.setFileItems(fileItems);
                    }
                    
                    @Override
                    public void onUploadResult(Object itemData, UploadFileResultContent content, String fileId)
                    {
                        
                    }
                });
        
        groupSelectIcon = (ImageView) findViewById(R.id.record_group_select_icon);
        customerSelectIcon = (ImageView) findViewById(R.id.record_customer_select_icon);
    }
    
    /**
     * Shows the current target, which is chosen by priority: nothing set shows the "个人" label, a
     * group wins next, and a customer is shown only when no group is set. Only onUserChanged calls
     * this method here. The active target is shown with a select icon and a 10dip title with its
     * value visible; the inactive one gets a 14dip title and its value hidden.
     */
    private void refreshViews()
    {
        // Users who are not in CRM cannot pick a customer, so the customer button and its divider
        // are hidden.
        boolean isCrmUser = ChatDataManager.getInstance().isUserInCrm(currentUser.getId());
        if (!isCrmUser)
        {
            midDivider.setVisibility(View.GONE);
            customerBtn.setVisibility(View.GONE);
        }
        
        if (groupId.equals("") && customerId.equals(""))
        {
            groupSelectIcon.setImageResource(R.drawable.ic_select);
            customerSelectIcon.setImageResource(R.drawable.ic_unselect);
            
            groupText.setText("个人");
            
            groupText.setVisibility(View.VISIBLE);
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            
            customerText.setVisibility(View.GONE);
            customerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        else if (!groupId.equals(""))
        {
            groupSelectIcon.setImageResource(R.drawable.ic_select);
            customerSelectIcon.setImageResource(R.drawable.ic_unselect);
            
            groupText.setVisibility(View.VISIBLE);
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            
            customerText.setVisibility(View.GONE);
            customerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            
            // The name is filled in only when the group is still known. If it is not, groupText
            // keeps whatever text it last had.
            GroupInfoContent.GroupInfo info = ChatDataManager.getInstance().findGroupInfo(groupId);
            if (info != null)
            {
                groupText.setText(info.getGroup_name());
            }
        }
        else if(!customerId.equals(""))
        {
            // Reached only when groupId is empty, so a customer chosen alongside a group from the
            // intent is not displayed.
            groupSelectIcon.setImageResource(R.drawable.ic_unselect);
            customerSelectIcon.setImageResource(R.drawable.ic_select);
            
            groupText.setVisibility(View.GONE);
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            
            customerText.setVisibility(View.VISIBLE);
            customerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            
            CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
            if (customerItem != null)
            {
                customerText.setText(customerItem.getName());
            }
        }
        
        // Uses the name alone. Latitude and longitude are never shown.
        if (locationName.equals(""))
        {
            locationText.setText("无位置");
        }
        else
        {
            locationText.setText(locationName);
        }
    }
    
    // 是否需要确定退出
    private boolean confirmExit()
    {
        // Content counts as empty only when the trimmed text is blank, there are no attachments
        // and no location name is set. A chosen group or customer alone does not count as edited
        // content.
        boolean isAllEmpty = false;
        
        if (recordEditText.getText().toString().trim().equals("") && fileItems.isEmpty() && locationName.equals(""))
        {
            isAllEmpty = true;
        }
        
        // The dialog is shown without blocking, so this method returns false at once. The actual
        // finish happens later in the positive button's handler. The negative button just closes
        // the dialog.
        if (!isAllEmpty)
        {
            DialogUtils2.createTitledDialog(this, "确定放弃已编辑的内容?")
            .setPositiveButton("确定",new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    
                }
            }).create().show();
        }
        
        // Callers read true as "safe to close now" and false as "a confirmation dialog is already
        // showing".
        return isAllEmpty;
    }
    
    /**
     * Hides the keyboard first so it does not cover the dialog. The chosen action is then matched
     * by the label text of the clicked item.
     */
    public void restoreConnection() 
    {
        CommonUtils.hideKeyboard(this, recordEditText);
        
        List<CharSequence> items = new ArrayList<CharSequence>();
        
        items.add("相机");
        items.add("从相册选择");
        items.add("附件");
        items.add("取消");
        
        // The array is final so the click listener can read the clicked label by index. The "取消"
        // entry matches no branch and only dismisses the dialog.
        final CharSequence[] itemIds = ((ArrayList<CharSequence>)items).toArray(new CharSequence[items.size()]);
        
        DialogUtils2.createTitledDialog(this, "")
        .setItems(itemIds, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                
                CharSequence title = itemIds[which];
                if( title.equals("相机") )
                {
                    takePhoto();
                }
                else if( title.equals("从相册选择") )
                {
                    pickAlbumPhotos();
                }
                else if( title.equals("附件") )
                {
                    ActivityNavigator.startFileChooser(CrmCreateWorkRecordActivity.this);
                }
            }
        }).setTitle("请选择").create().show();
    }
    
    public void takePhoto()
    {
        // The file name is the current time in milliseconds, so each capture gets a new path under
        // IMAGE_DIR, for example IMAGE_DIR + "1700000000000".
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size image to this file. The result intent is not read for
        // case 8; photoPath is used instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        
        startActivityForResult(intent, 8);
    }
    
    public void pickAlbumPhotos()
    {
        ActivityNavigator.startPhotoSelector(CrmCreateWorkRecordActivity.this, false);
    }
    
    /**
     * Every path becomes an image item of type "1" at the end of fileItems. An empty list adds
     * nothing, but the adapter is still refreshed.
     */
    private void addPhotoPaths(List<String> paths)
    {
        for (String path : paths)
        {
            FileItemContent item = new FileItemContent();
            item.setType("1");
            item.setFile_path(path);
            
            fileItems.add(item);
        }
        
        attachmentAdapter.setFileItems(fileItems);
    }
    
    /**
     * Non-image files are stored as type "3" together with their display name, which is kept for
     * the attachment list.
     */
    private void addFileItem(String filePath, String fileName)
    {
        FileItemContent item = new FileItemContent();
        item.setFile_path(filePath);
        item.setType("3");
        item.setFile_name(fileName);
        
        fileItems.add(item);
        
        attachmentAdapter.setFileItems(fileItems);
    }
        
    /**
     * Hides the keyboard, then opens the voice dialog, which hands back recognised text and the
     * recorded clips.
     */
    public void startVoiceInput()
    {
        CommonUtils.hideKeyboard(this, recordEditText);
        
        new VoiceRecordDialog(this, false, new VoiceRecordDialog.VoiceResultListener()
        {
            @Override
            public void onResult(String text, ArrayList<String> filePaths, ArrayList<String> lengths)
            {
                // Recognised text is appended to what is already typed, and the cursor is moved to
                // the end. The audio clips are added only inside this branch, so an empty text
                // result adds no audio items.
                if (!text.equals(""))
                {
                    String old_text = recordEditText.getText().toString();
                    String new_text = old_text + text;
                    
                    recordEditText.setText(new_text);
                    recordEditText.setSelection(new_text.length());
                    
                    // filePaths and lengths are read as parallel lists: clip i uses lengths.get(i)
                    // as its duration.
                    for (int i = 0; i < filePaths.size(); i++)
                    {
                       addAudioItem(filePaths.get(i), lengths.get(i));
                    }
                }
            }
        }).show();
    }
    
    /**
     * Blank text stops the submit with a toast. With attachments, the upload runs first and
     * createWorkRecord is called only from its success callback. With no attachments, the record
     * is created at once.
     */
    private void submit()
    {
        String text = recordEditText.getText().toString().trim();
        
        if (text.equals(""))
        {
            CommonUtils.showToast("请输入内容", 10);
        }
        else if (!fileItems.isEmpty())
        {
            // FileUploader is given the live fileItems list and reports start, success and failure
            // through the listener below.
            new FileUploader(fileItems, new FileUploader.UploadListener()
            {
                @Override
                public void onUploadStart()
                {
                    showSubmitProgress();
                }
                
                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> items)
                {
                   // Ids from an earlier attempt are cleared, then refilled in the order the
                   // uploader returns its items.
                   fileIds.clear();
                   for (FileItemContent content : items)
                   {
                       fileIds.add(content.getFile_id());
                   }
                   
                   createWorkRecord();
                }
                
                @Override
                public void onUploadFailed()
                {
                    // Progress was shown in onUploadStart, so it must be dismissed here, since no
                    // request follows on failure.
                    dismissProgress();
                    CommonUtils.showToast("创建失败", 10);
                }
            }).start();
        }
        else
        {
            createWorkRecord();
        }
    }
    
    /**
     * Builds and sends the record from the current fields. The text is read again rather than
     * passed in, so any edit made during the upload is included.
     */
    private void createWorkRecord()
    {
        String text = recordEditText.getText().toString().trim();
                
        // A group id equal to the user's own id is sent as empty. For example, user "u7" with
        // groupId "u7" sends "".
        String final_group_id = groupId.equals(currentUser.getId()) ? "" : groupId;
        
        // fastjson turns fileIds into a JSON array string, for example ["f1","f2"], or [] when
        // nothing was uploaded.
        MultiFieldTask task = new MultiFieldTask(final_group_id,
                customerId,
                text,
                JSON.toJSONString(fileIds),
                locationName,
                longitude,
                latitude);
        
        task.setListener(new RequestCallback()
        {
            @Override
            public void onStart()
            {
                showSubmitProgress();
            }
            
            @Override
            public void onComplete(BaseContent content)
            {
                dismissProgress();
                
                // The last argument is false; success is decided by CommonUtils on the response
                // content.
                boolean flag = CommonUtils.checkResponseSuccess(content, CrmCreateWorkRecordActivity.this, false);
                
                if (flag)
                {
                    UmengEvents.recordEvent(CrmCreateWorkRecordActivity.this, "CREATE_WORK_RECORD_SUCCESS");
                    
                    CommonUtils.showToast("创建成功", 10);
                    
                    // finish() does not stop this callback, so the statements below still run
                    // after the screen starts closing.
                    finish();
                    
                    // These static fields hand the record's customer and group ids to
                    // SmartCoverActivity for later pickup.
                    SmartCoverActivity.pendingSubtitle = customerId;
                    SmartCoverActivity.pendingTitle = groupId;
                    
                    // A customer record also stamps the customer's latest work-record time with
                    // the current minute and saves the customer list, so cached customer data
                    // reflects the new record.
                    if (!customerId.equals(""))
                    {
                        CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(customerId);
                        if (customerItem != null)
                        {
                            customerItem.setLatest_wr_time(CommonUtils.getCurrentMinuteString());
                            ChatDataManager.getInstance().saveCustomerList();
                        }
                    }
                }
                else
                {
                    CommonUtils.showToast("创建失败", 10);
                }
            }
        });
        
        task.execute2();
    }
    
    /**
     * Runs when the user changes. It re-reads CRM membership and target labels, and reloads the
     * playback helper's user profile.
     */
    @Override
    public void onUserChanged(boolean isLogin)
    {
        refreshViews();
        mediaHelper.loadUserProfile();
    }
    
    /**
     * Voice clips are type "2" and keep the duration string from the voice dialog for display.
     */
    private void addAudioItem(String path, String length)
    {
        FileItemContent item = new FileItemContent();
        item.setType("2");
        item.setFile_path(path);
        item.setLength(length);
        
        fileItems.add(item);
        
        attachmentAdapter.setFileItems(fileItems);
    }
    
    /**
     * Stops any voice playback so audio does not continue after the screen loses focus.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mediaHelper.cancelPlayback();
    }
    
    /**
     * Merges each picker's result into the activity state. Only the camera case (8) uses a request
     * code this class sets itself; the others depend on ActivityNavigator. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
                
        switch (requestCode) 
        {
        case 8:
            if (resultCode == this.RESULT_OK)
            {
                // The raw camera file is passed to createTempUploadImage, and only a non-empty
                // result path becomes an attachment.
                String realPhotoPath = CommonUtils.createTempUploadImage(photoPath);
                
                if (realPhotoPath != null && !realPhotoPath.equals(""))
                {
                    List<String> url = new ArrayList<String>();
                    url.add(realPhotoPath);
                    addPhotoPaths(url);
                }
            }
            break;
            
        case 11:
            if (resultCode == this.RESULT_OK)
            {
                Bundle bundle = data.getExtras();
                // The selected paths come back as a serializable List<String> stored under
                // "key_photos" in the result extras.
                List<String> selectedPaths = (List<String>) bundle.getSerializable("key_photos");
                
                addPhotoPaths(selectedPaths);
            }
            break;
            
        case 31:
            if (resultCode == RESULT_OK)
            {
                String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
                String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
                if (filePath != null && !filePath.equals(""))
                {
                    // Files chosen through the file picker that are images are treated like photos
                    // (type "1"). Anything else becomes a type "3" file item.
                    boolean isImage = CommonUtils.isImageFile(filePath);
                    if (isImage)
                    {
                        List<String> paths = new ArrayList<String>();
                        paths.add(filePath);
                        
                        addPhotoPaths(paths);
                    }
                    else
                    {
                        addFileItem(filePath, fileName);
                    }
                }
            }
            break;
            
        case 53:
            if (resultCode == RESULT_OK)
            {
                // All three location values are replaced together by the picked location.
                latitude = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
                longitude = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
                locationName = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
            }
            break;
            
        case 61:
            if (resultCode == RESULT_OK)
            {
                // Choosing a customer clears the group, so the customer becomes the active target.
                customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
                groupId = "";
            }
            break;
            
        case 36:
            if (resultCode == RESULT_OK)
            {
                // Choosing a group clears the customer, which keeps the two targets exclusive.
                groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
                customerId = "";
            }
            break;
        }
    }
    
    /**
     * Sends the back key through the same confirmation as the title-bar back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean flag = confirmExit();
            
            // If content exists, the key is consumed while the dialog is shown; otherwise the
            // default back handling closes the screen.
            if (!flag)
            {
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
