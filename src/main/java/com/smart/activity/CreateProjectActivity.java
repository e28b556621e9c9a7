/*
 * Screen for creating a project or editing an existing one. onCreate reads the intent, binds the
 * views (restoreConnection), copies an incoming project into the form (fillFromProject, which also
 * builds the custom form) and wires the people pickers (setupSelectors). Picker screens report
 * back through onActivityResult, which rewrites the member, owner or follower id lists or the
 * group. On confirm, submitProject validates the input, uploads any attachments first, then runs
 * SubmitProjectTask to send everything to ServerApi.createProject. On success it caches the
 * project, returns it to the caller and closes the screen.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.CustomItemViewBuilder;
import com.smart.base.CustomItemViewBuilder.ItemChangeListener;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.CreateProjectContent;
import com.smart.content.CustomerListContent.CustomerItemContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.DatePick.DateTimePicker;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.FileUploader;
import com.smart.request.FileUploader.UploadListener;
import com.smart.service.ChatDataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Edit mode is set by a project passed in the intent; otherwise the screen creates a new project.
 */
public class CreateProjectActivity extends GroupsBaseActivity {

	/**
	 * Background submission: the constructor captures the text values and the validated custom
	 * items, while the dates, project id and the three id lists are read from the activity when
	 * the task runs.
	 */
	public class SubmitProjectTask  extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private String title=null, content=null,groupId10=null;
		private CreateProjectContent response;
		private ArrayList<ShenpiCustomItemContent> customItems;
		public SubmitProjectTask(String title,String content,String groupId,ArrayList<ShenpiCustomItemContent> customItems) {
			this.title = title;
			this.content = content;
			this.groupId10 = groupId;
			this.customItems = customItems;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return submitRequest(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onSaveResult(result);
		}
		
		/**
		 * Unset dates are sent as empty strings and set dates use the full date-time pattern. Each
		 * id list is joined with "|", and the custom items are serialized to JSON with fastjson.
		 */
		protected Void submitRequest(Void... params) {
			String start = startCalendar==null?"":dateTimeFormat.format(startCalendar.getTime());
			String end = endCalendar==null?"":dateTimeFormat.format(endCalendar.getTime());;
			response = ServerApi.createProject(projectId, currentUser.getId(), currentUser.getToken(), 
					groupId10, title , content, start, end,joinUids(ownerUids), joinUids(memberUids),joinUids(followerUids),JSON.toJSONString(customItems));
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user cannot act on the screen again until the
			// request returns.
			progressDialog = DialogUtils.createTitledDialog(CreateProjectActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Success needs both a successful response check and non-null data. The returned project
		 * is cached in ChatDataManager and, when it has a non-empty id, returned to the caller as
		 * RESULT_OK. A new project then opens its detail route before the screen finishes; an edit
		 * only finishes. Any other outcome leaves the result at RESULT_CANCELED and shows a
		 * failure toast.
		 */
		protected void onSaveResult(Void result) {
			progressDialog.cancel();
			if (CommonUtils.checkResponseSuccess(response,
					CreateProjectActivity.this,false) && response.getData() != null) {
				
				ArrayList<ProjectItemContent> projects = new ArrayList<ProjectItemContent>();
				projects.add(response.getData());
				ChatDataManager.getInstance().updateProjects(projects);
				
				if (response.getData()!=null && !response.getData().getId().equals("")) {
					Intent data = new Intent();
					data.putExtra("INTENT_PROJECT_DETAIL_KEY", (Parcelable) response.getData());
					setResult(RESULT_OK, data);
				}
				
				CommonUtils.showToast("操作成功",10);
				
				if (isEditing) {
					// 编辑
					IKanApplication.finishActivityDelayed(CreateProjectActivity.this);
				} else {
					Router.getInstance().open("project/detail/" + response.getData().getId());
					IKanApplication.finishActivityDelayed(CreateProjectActivity.this);
				}
			} else {
				CommonUtils.showToast("操作失败",10);
			}
			
			super.onPostExecute(result);
		}
	};
	
	
	@Override
	public void onUserChanged(boolean defaultUser) {
	}
	
	private EditText nameEdit, descEdit;
	private RelativeLayout groupRoot, startRoot, endRoot,memberRoot;
	private RelativeLayout ownerRoot, followerRoot;
	private LinearLayout groupArrow;
	private TextView startDateText, endDateText;
	private TextView groupNameText, ownerText, followerText,memberText;
	
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private LinearLayout titleRightBtn;
	private TextView titleRightText;
	private ArrayList<String> memberUids = new ArrayList<String>();
	private ArrayList<String> ownerUids = new ArrayList<String>();
	private ArrayList<String> followerUids = new ArrayList<String>();
	/**
	 * Selected group id. It is empty when there is no group, and it is cleared when customers are
	 * chosen.
	 */
	private String groupId10 = "";
	/**
	 * Empty while creating. When editing it holds the project's id, which makes the group row
	 * unclickable and selects the edit wording for upload failures.
	 */
	private String projectId = "";
	private boolean isCrossGroup = false;
	private GregorianCalendar startCalendar = null;
	private GregorianCalendar endCalendar = null;
	/**
	 * Date-only pattern, used for the date labels shown on screen.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Date-time pattern used both to parse the project's stored dates and to send dates to the
	 * server.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private ProjectItemContent projectDetail;
	private String tempString = "";
	private boolean isEditing;
	/**
	 * Records which list the shared owner/member picker result should replace: true for members,
	 * false for owners.
	 */
	private boolean editingMembers;
	private ArrayList<CustomerItemContent> selectedCustomers;
	private RelativeLayout extraRoot;
	private RelativeLayout customerRoot;
	private TextView customerText;
	/**
	 * Deep copy of the project taken before editing starts. matchesExtInfo compares against it
	 * because the live project's lists are changed in place.
	 */
	private ProjectItemContent originalProject = new ProjectItemContent();
	private VoiceRecordHelper activityHelper;
	private ScrollView scrollView;
	private ArrayList<ShenpiCustomItemContent> customItems;
	private LinearLayout contentRoot;
	private ArrayList<FileItemContent> files= new ArrayList<FileItemContent>();
	private boolean pendingFlag = false;
	private CustomItemViewBuilder customForm;
	
	/**
	 * Order matters here: the views must be bound before fillFromProject writes to them, and
	 * setupSelectors must run after fillFromProject because the project may change isCrossGroup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_project);
		
		Intent intent = getIntent();
		
		groupId10 = intent.getStringExtra("INTENT_GROUP_ID_KEY");
		projectDetail = intent.getParcelableExtra("INTENT_PROJECT_DETAIL_KEY");
		
		if (projectDetail!=null) {
			isEditing = true;
			originalProject = (ProjectItemContent) projectDetail.deepClone();
		}
		
		isCrossGroup = intent.getBooleanExtra("INTENT_PROJECT_TRANS_GROUP_KEY", false);
		// A missing group extra becomes "" so the later equals calls cannot throw. A new,
		// non-cross-group project without a group defaults to a group that contains the current
		// user.
		if (groupId10==null) 
			groupId10 = "";
		if (!isCrossGroup && groupId10.equals("") && projectDetail==null) {
			groupId10 = CommonUtils.findGroupIdContainingUser(currentUser.getId());
		}
		activityHelper = new VoiceRecordHelper(this);
		activityHelper.bindViews(savedInstanceState,
				findViewById(R.id.root));
      
		restoreConnection();		
		fillFromProject();
		setupSelectors();
		
		// Default result, so leaving the screen without a successful save reports cancellation.
		// onSaveResult later overrides it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	/**
	 * In edit mode, null id lists on the project are replaced by empty lists. The activity's
	 * fields then point at the project's own lists, so later picker results also change
	 * projectDetail. A date that fails to parse leaves that date unset instead of aborting.
	 * loadCustomItems runs in both modes.
	 */
	private void fillFromProject() {
		if (projectDetail!=null) {
			groupArrow.setVisibility(View.GONE);
			titleLeftText.setText("修改项目");
			
			if (projectDetail.getOwner_uids() == null) {
				projectDetail.setOwner_uids(new ArrayList<String>());
			}
			ownerUids = projectDetail.getOwner_uids();
			if (projectDetail.getMember_uids() == null) {
				projectDetail.setMember_uids(new ArrayList<String>());
			}
			memberUids = projectDetail.getMember_uids();
			if (projectDetail.getFollower_uids() == null) {
				projectDetail.setFollower_uids(new ArrayList<String>());
			}
			followerUids = projectDetail.getFollower_uids();
			
			if (!projectDetail.getDate_start().equals("")) {			
				try {					
					Date date = dateTimeFormat.parse(projectDetail.getDate_start());					
					startCalendar = new GregorianCalendar();
					startCalendar.setTime(date);
					
					startDateText.setText(dateFormat.format(startCalendar.getTime()));		
				} catch (ParseException e) {
					e.printStackTrace();
					startCalendar=null;
				}
			}
			
			if (!projectDetail.getDate_end().equals("")) {
				try {
					Date date = dateTimeFormat.parse(projectDetail.getDate_end());
					endCalendar = new GregorianCalendar();
					endCalendar.setTime(date);
					
					endDateText.setText(dateFormat.format(endCalendar.getTime()));				
				} catch (ParseException e) {
					e.printStackTrace();
					endCalendar=null;
				}
			}
			
			// Cross-group mode is on only when the stored flag is exactly the string "true".
			isCrossGroup = projectDetail.getIs_crossdep().equals("true");
			groupId10 = projectDetail.getFrom_group_id();
			projectId = projectDetail.getId();
		}
		loadCustomItems();
	}
  
    /**
     * Builds the custom form from customItems into contentRoot. The change listener does nothing
     * because values are read back from each view's tag when the user submits.
     */
    private void setupCustomForm() {
        customForm = new CustomItemViewBuilder(topActivity, "申请", null, customItems, activityHelper,
                contentRoot, scrollView, new ItemChangeListener() {

                    @Override
                    public void onItemChanged(ShenpiCustomItemContent item) {
                    }

                }, 0);
        customForm.renderItems();
        
    }
    
	
	/**
	 * Parses a date-time string and returns it in date-only form, or "" if it cannot be parsed. It
	 * also replaces startCalendar as a side effect.
	 */
	public String setLabel(String data){
		Date date = null;
		try {
			date = dateTimeFormat.parse(data);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		startCalendar = new GregorianCalendar();
		if(date!=null&&!date.equals("")){
			startCalendar.setTime(date);
			return dateFormat.format(startCalendar.getTime());
		}
		return "";
	}
	
	/**
	 * Takes the shared custom item definitions, makes every item editable and, when editing,
	 * copies the project's stored value, files, value name and values into each definition with
	 * the same key. Stored items without a value are skipped. The form is rebuilt from scratch,
	 * and only if there is at least one item.
	 */
	private void loadCustomItems() {
        customItems = ChatDataManager.getInstance().getShenpiCustomItems();
        if (customItems != null) {
            for (ShenpiCustomItemContent content : customItems) {
                if (content != null) {
                	content.setCan_edit(true);
                }
            }
        }
        
        if (projectDetail != null) {
	        if ( projectDetail.getExt_info() != null && customItems != null) {
	            for (ShenpiCustomItemContent item : projectDetail.getExt_info()) {
	                for (ShenpiCustomItemContent target : customItems) {
	                    if (item.getKey().equals(target.getKey())) {
	                    	if (item.getValue() != null) {
	                    		target.getValue().setValue(item.getValue().getValue());
	                    		target.getValue().setFiles(item.getValue().getFiles());
	                    		target.getValue().setValue_name(item.getValue().getValue_name());
	                    		target.getValue().setValues(item.getValue().getValues());
		                    	
	                    	}
	                    }
	                }
	            }
	        }
        }
	        
        if (customItems != null && !customItems.isEmpty()) {
        	if (contentRoot.getChildCount() >0) {
        		contentRoot.removeAllViews();
        	}
        	setupCustomForm();
        } 
    }
	/**
	 * Binds views and listeners. Both buttons, the group row and the date rows only call other
	 * methods here, so this must run before anything that writes to these views.
	 */
	public void restoreConnection() {
		// 自定义表单组件
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		contentRoot =  (LinearLayout) findViewById(R.id.content_root);
	      
		
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}	
		});	
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("新建项目");
		
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitProject();
			}
		});
		
		groupRoot = (RelativeLayout) findViewById(R.id.create_project_group_root);
		groupRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group can only be changed while creating, because projectId is empty only in
				// that case.
				if (projectId.equals("")) {
					ActivityNavigator.startChooseOrganization(CreateProjectActivity.this, 9,"",null);
				}
			}
		});    	
		groupArrow = (LinearLayout) findViewById(R.id.create_project_group_arrow);
		
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
    	
		descEdit = (EditText) findViewById(R.id.project_desc_edit);
		descEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence beforeText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				beforeText = s;
			}

			// When the text is longer than SIZE_PRO_CONTENT (1000), everything from index 1000
			// onward is deleted. The field is then reset and the cursor placed at the end, so the
			// visible text stays at 1000 characters.
			@Override
			public void afterTextChanged(Editable s) {
				// 超长时截断说明文字
				if (beforeText.length() > SIZE_PRO_CONTENT) {
					CommonUtils.showToast("项目说明不能超过1000个字",10);
					s.delete(SIZE_PRO_CONTENT, s.length());
					int length = s.length();
					descEdit.setText(s);
					descEdit.setSelection(length);
				}
			}
		});
		
		nameEdit = (EditText) findViewById(R.id.project_name_edit);
		groupNameText = (TextView) findViewById(R.id.create_project_group_name);
		
		memberRoot = (RelativeLayout) findViewById(R.id.create_project_member_root);
		ownerRoot = (RelativeLayout) findViewById(R.id.create_project_owner_root);
		followerRoot = (RelativeLayout) findViewById(R.id.create_project_follower_root);
		
		memberText = (TextView) findViewById(R.id.create_project_member_text);
		ownerText = (TextView) findViewById(R.id.create_project_owner_text);
		followerText = (TextView) findViewById(R.id.create_project_follower_text);
		
		startRoot = (RelativeLayout) findViewById(R.id.create_project_start_root);
		startRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suspendConnection(true);
			}
		});
		endRoot = (RelativeLayout) findViewById(R.id.create_project_end_root);
		endRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suspendConnection(false);
			}
		});
		
		startDateText = (TextView) findViewById(R.id.create_project_start_text);
		endDateText = (TextView) findViewById(R.id.create_project_end_text);
		
		customerRoot = (RelativeLayout) findViewById(R.id.select_project_customer_root);
		// The customer row is always hidden on this screen, though setCustomerName can still fill
		// its text.
		customerRoot.setVisibility(View.GONE);
		customerText = (TextView) findViewById(R.id.select_project_customer_text);
	}
	
	/**
	 * Returns whether the item's value equals the value stored under the same key in the unedited
	 * copy. The first key match decides, and a key that was not stored gives false.
	 */
	public boolean matchesExtInfo(ShenpiCustomItemContent custom) {
        for (ShenpiCustomItemContent target : originalProject.getExt_info()) {
            if (target.getKey().equals(custom.getKey())) {
                return CustomItemViewBuilder.isSameValue(custom, target);
            }
        }
        return false;
    }
    
	
	private static final int SIZE_PRO_TITLE = 20;
	private static final int SIZE_PRO_CONTENT = 1000;
	
	/**
	 * Checks run in this order and the first failure shows a toast and returns: non-empty trimmed
	 * title; title display width at most SIZE_PRO_TITLE; members and owners in cross-group mode;
	 * end date not before start date; then each custom form item. Attachment files from all items
	 * are collected, and if there are any they are uploaded before the task is started.
	 */
	private void submitProject() {
		
		ArrayList<ShenpiCustomItemContent> choseItems = new ArrayList<ShenpiCustomItemContent>();
		ArrayList<FileItemContent> choseFiles = new ArrayList<FileItemContent>();
		
    	final String title = nameEdit.getText().toString().trim();
    	final String content = descEdit.getText().toString().trim();
    	
    	if (title.equals("")) {
    		CommonUtils.showToast("请输入项目名称",10);
    		return;
    	}
   	    if (CommonUtils.getStringDisplayWidth(title) > SIZE_PRO_TITLE) {
				CommonUtils.showToast("项目名称过长,请不要超过20个汉字或40个英文字符",10);
				return;
        }
		
		if (isCrossGroup) {
			if (memberUids.isEmpty()) {
				CommonUtils.showToast("请选择项目成员",10);
				return;
			}
			
			if (ownerUids.isEmpty()) {
				CommonUtils.showToast("请指定项目负责人",10);
				return;
			}
		}

		if (startCalendar != null && endCalendar != null ) {
			if (endCalendar.before(startCalendar)) {
				CommonUtils.showToast("截止时间不能早于启动时间",10);
				return;
			}
		} 
		
		// Each child of contentRoot carries its item as the view tag. Validation stops at the
		// first invalid item, which is expected to show its own message.
		for (int i = 0; i < contentRoot.getChildCount(); i++) {
			View view =  contentRoot.getChildAt(i);
			ShenpiCustomItemContent item = (ShenpiCustomItemContent) view.getTag();
			if (customForm.validateItem(item)) {
				choseItems.add(item);
			} else {
				// 校验失败
				return;
			}
			if (CustomItemViewBuilder.isAttachmentType(item)) {
				// 处理附件
				if (item.getValue().getFiles() != null) {
	            	choseFiles.addAll(item.getValue().getFiles());
	            }
			} 
		}

		
		CommonUtils.hideKeyboard(this, nameEdit);
		CommonUtils.hideKeyboard(this, descEdit);
        
		// 附件上传
	    
		if (choseFiles != null && choseFiles.size() > 0) {
			new FileUploader(choseFiles, new UploadListener() {
				@Override
				public void onUploadStart() {
					showSubmitProgress();
				}
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> result) {
					dismissProgress();
					new SubmitProjectTask(title,content,groupId10,choseItems).executeOnExecutor(BaseRequest.executor);
				}

				@Override
				public void onUploadFailed() {
					dismissProgress();
					if(projectId==null||projectId.equals("")){
						CommonUtils.showToast("创建失败",10);
					}else{
						CommonUtils.showToast("修改失败",10);
					}
				}
			
			}).start();
		} else {
			new SubmitProjectTask(title,content,groupId10,choseItems).executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * Shows a date picker that starts from the chosen date, or from today if none is set. The
	 * month is read one-based and then decremented, so the picker receives the zero-based calendar
	 * month; for March, MONTH is 2, becomes 3, and 2 is passed.
	 */
	private void suspendConnection(final boolean isStart) {
		final DateTimePicker picker = new DateTimePicker(this);
		final GregorianCalendar calendar =  isStart?startCalendar:endCalendar;

		int year,month,day;
	    if (calendar==null) {
			GregorianCalendar nowCalendar = new GregorianCalendar();
			year = nowCalendar.get(Calendar.YEAR);
			month = nowCalendar.get(Calendar.MONTH)+1;
			day = nowCalendar.get(Calendar.DAY_OF_MONTH);
			
		} else {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH)+1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
	    month--;
		picker.initDate(year,month,day);
    	DialogUtils2.createTitledDialog(this,"选择时间").setView(picker.getView())
    	.setPositiveButton("确定",
    			new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	int year = picker.getYear();
            	int month = picker.getMonth();
            	int day = picker.getDay();
            	if (isStart) {
            		// GregorianCalendar takes a zero-based month, so the picker's month is
            		// decremented before the calendar is built; the time is set to midnight.
            		startCalendar = new GregorianCalendar(year, --month, day,0, 0);
            		startDateText.setText(dateFormat.format(startCalendar.getTime()));            		
            	} else {
            		endCalendar = new GregorianCalendar(year, --month, day,0, 0);
            		endDateText.setText(dateFormat.format(endCalendar.getTime()));            		
            	}
            }
        })
    	.setNegativeButton("取消",
    			new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }
        ).show();
	}
	
	/**
	 * A group id with no matching group info is shown under the personal label, with the member
	 * and owner rows hidden. Otherwise the group name is shown and both rows are made visible.
	 */
	private void refreshGroupInfo() {
		GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId10);
		if (groupInfo==null) {
			groupNameText.setText("个人");
			memberRoot.setVisibility(View.GONE);
			ownerRoot.setVisibility(View.GONE);
		} else {
			groupNameText.setText(groupInfo.getGroup_name());
			memberRoot.setVisibility(View.VISIBLE);
			ownerRoot.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * In single-group mode the follower row is hidden. The member and owner pickers offer the user
	 * ids of the current group, with the current selection passed in, and set editingMembers so
	 * the shared result can be routed. In cross-group mode the group row is hidden and each of the
	 * three rows opens the group user selector with its own request code.
	 */
	private void setupSelectors() {
		refreshSelectedNames();
		
		if (!isCrossGroup) {
			followerRoot.setVisibility(View.GONE);
			
			refreshGroupInfo();
	    	memberRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The group is looked up at click time, so a group changed after setup is
					// honoured. A missing group or null users give an empty candidate list.
					GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId10);
			    	ArrayList<String> ids = new ArrayList<String>();
			    	if (groupInfo!=null) {
			    		ArrayList<GroupUser> users = groupInfo.getGroup_users();
				    	if (users!=null && !users.isEmpty()) {
				    		for (GroupUser groupUser : users) {
				    			if (groupUser!=null)
				    				ids.add(groupUser.getUser_id());
				    		}
				    	}
			    	}
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcherForUsers(topActivity, 6, ids, memberUids, -1);
					editingMembers = true;
				}
			});
	    	
	    	ownerRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(groupId10);
			    	ArrayList<String> ids = new ArrayList<String>();
			    	if (groupInfo!=null) {
			    		ArrayList<GroupUser> users = groupInfo.getGroup_users();
				    	if (users!=null && !users.isEmpty()) {
				    		for (GroupUser groupUser : users) {
				    			if (groupUser!=null)
				    				ids.add(groupUser.getUser_id());
				    		}
				    	}
			    	}
						
					ActivityNavigator.startCrmAddCustomerOwnerOrWatcherForUsers(topActivity, 6, ids, ownerUids, -1);
					editingMembers = false;
				}
			});
		} else {
			groupRoot.setVisibility(View.GONE);
			
			followerRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.startSelectGroupUserWithCaller(
							CreateProjectActivity.this,
							22,""		,toUserList(followerUids));
				}
			});
	    	
	    	memberRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.startSelectGroupUserWithCaller(
							CreateProjectActivity.this,
							24,"",toUserList(memberUids));
				}
			});   
	    	

	    	ownerRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.startSelectGroupUserWithCaller(
							CreateProjectActivity.this,
							23, "", toUserList(ownerUids));
				}
			});
		}

		// Title and description are filled here, after the listeners are set, so the description
		// watcher also sees the loaded text.
		if (projectDetail!=null) {
			descEdit.setText(projectDetail.getContent());
			nameEdit.setText(projectDetail.getTitle());
		}
		
	}
	
	private void refreshSelectedNames() {
		memberText.setText(CommonUtils.joinUserNamesFromIds(memberUids));
		ownerText.setText(CommonUtils.joinUserNamesFromIds(ownerUids));
		followerText.setText(CommonUtils.joinUserNamesFromIds(followerUids));		
	}
	
	public void setCustomerName (String name) {
		if (name != null) {
			customerText.setText(name);
		}
	}

	/**
	 * Converts ids to user objects for the selectors. Ids that ChatDataManager cannot resolve are
	 * dropped silently.
	 */
	private ArrayList<GroupUser> toUserList(ArrayList<String> uids) {
		ArrayList<GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
		if (uids!=null) {
			for (String uid: uids) {
				GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
				if (user!=null) {
					users.add(user);					
				}
			}
		}
		return users;
	}
	
	/**
	 * Joins ids with "|", with no separator before the first: ["a","b","c"] gives "a|b|c", and an
	 * empty list gives "". The list must not be null.
	 */
	private String joinUids(ArrayList<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length()>0)
				sb.append("|");
			sb.append(id);
		}
		return sb.toString();
	}
	
	/**
	 * Each branch matches one request code and result code pair. Group results replace groupId10
	 * and refresh the group row; user results clear the matching id list and refill it in the
	 * order returned. Any other pair is passed to the custom form, for example for its attachment
	 * pickers.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 32 && resultCode == RESULT_OK) {
			groupId10 = data.getStringExtra("INTENT_GROUP_ID_KEY");
			refreshGroupInfo();
		} else if (requestCode == 36 && resultCode == RESULT_OK) {
			groupId10 = data.getStringExtra("INTENT_GROUP_ID_KEY");
			refreshGroupInfo();
		} else if (requestCode == 36&&resultCode==58) {
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");			
			followerUids.clear();
			for (GroupUser user : users) {
				followerUids.add(user.getUser_id());
			}
			refreshSelectedNames();			
		} else if (requestCode == 36&&resultCode==59) {
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");			
			ownerUids.clear();
			for (GroupUser user : users) {
				ownerUids.add(user.getUser_id());
			}
			refreshSelectedNames();	
		} else if (requestCode == 36&&resultCode==60) {
			ArrayList<GroupUser> users = data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");			
			memberUids.clear();
			for (GroupUser user : users) {
				memberUids.add(user.getUser_id());
			}
			refreshSelectedNames();	
		} else if (requestCode == 61&& resultCode==68) {
			selectedCustomers  = (ArrayList<CustomerItemContent>) data.getSerializableExtra("INTENT_CUSTOME_MULTICHOICE_MEMBER_KEY"); 
			setCustomerName(joinCustomerNames(selectedCustomers));
			groupId10="";
		} else if (requestCode == 97&& resultCode==3){	
            // This single result serves both the member and owner pickers; editingMembers, set
            // when the row was clicked, picks which list is replaced.
            ArrayList<GroupUser> owners = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
            if (owners != null) {
                if (editingMembers) {
                    memberUids.clear();
                    for (GroupUser user : owners) {
                        memberUids.add(user.getUser_id());
                    }
                }else{
                    ownerUids.clear();
                    for (GroupUser user : owners) {
                        ownerUids.add(user.getUser_id());
                    }
                    refreshSelectedNames();    
                }
                refreshSelectedNames();   
            }
		} else {
			if(customForm !=null){
			    customForm.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Joins customer names with commas. A customer with a null name is shown with a placeholder
	 * label, and the trailing comma is removed, so names A and B give "A,B". A null or empty list
	 * gives "".
	 */
	public static String joinCustomerNames(
			ArrayList<CustomerItemContent> owners) {
		StringBuilder sb = new StringBuilder();
		if (owners!=null && !owners.isEmpty()) {
			for (CustomerItemContent item : owners) {
				if (!item.equals("")) {
					if (item.getName() != null) {
        		    	sb.append(item.getName()+",");
					} else {
						sb.append("已删除用户,");
					}
				}
			}
			if (sb.length()>0)
				sb.replace(sb.length()-1, sb.length(), "");
		}
		
		return sb.toString();
	}
}
