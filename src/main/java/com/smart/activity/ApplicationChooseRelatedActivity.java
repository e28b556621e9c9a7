package com.smart.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.TaskSyncTask;
import com.smart.base.TaskUploadTask;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.content.JobSearchContent;
import com.smart.content.ProjectListContent;
import com.smart.content.SaleTargetContent;
import com.smart.content.SaleTargetListContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.SalesOpportunityListContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.content.UserProfile;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.custom.RoundProgressBar;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.ProfileRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * currentUser and topActivity are used throughout but not declared here, so they come from
 * GroupsBaseActivity.
 */
public class ApplicationChooseRelatedActivity extends GroupsBaseActivity {

	/**
	 * The selection being edited. Its type code picks the list contents, row layout and title. On
	 * selection its value and value_name are overwritten, and it is sent back under the same extra
	 * key it arrived with.
	 */
	private ShenpiCustomValueContent customValue;
	private LinearLayout backButton,clearBtn;
	private LoadingView searchLoading,relatedLoading;
	private TextView titleText;
	private TextView rightText;
	/**
	 * relatedList shows the initial data and searchList shows results. searchList sits inside
	 * searchCover, which covers the related list while a search is open.
	 */
	private ListView searchList,relatedList;
	private String startDate,endDate;
	private EditText searchEdit;
	private RelativeLayout searchCover,searchOpenBtn;
	/**
	 * Each adapter keeps a reference to the list passed in, not a copy. The code therefore mutates
	 * searchItems and relatedItems in place and then calls notifyDataSetChanged; assigning a new
	 * list to either field would detach it from its adapter.
	 */
	private RelatedListAdapter searchAdapter,relatedAdapter;
	private ArrayList<Object> searchItems = new ArrayList<Object>();
	private ArrayList<Object> relatedItems = new ArrayList<Object>();
	private LoadMoreFooter searchFooter = null,relatedFooter=null;
	/**
	 * Next page number to request. It is set to page + 1 only when a full page of 20 items
	 * arrives, so a short page leaves it unchanged and hides the footer.
	 */
	private int searchPage = 0,relatedPage=0;
	private String searchText;
	private LinearLayout searchLeftBtn,searchRightBtn;
	/**
	 * Each task or request field is non-null only while that request is in flight. The load and
	 * next-page paths start a task only when the field is null, so each kind runs at most once at
	 * a time. onPostExecute or cancelRequests resets the field.
	 */
	private SalesOpportunityLoadTask salesOpportunityLoad = null;
	private SaleTargetLoadTask saleTargetLoad = null;
	private ProfileRequest searchRequest = null;
	private SaleTargetSearchTask saleTargetSearch = null;
	private SalesOpportunitySearchTask salesOpportunitySearch = null;
	private ProjectSearchTask projectSearch = null;
	private RelativeLayout emptyHint,headerRoot;
	private View headerView;
	private TextView belongText;
	/**
	 * The launching activity, passed as a parcelable extra. Its class name is compared against two
	 * activities to switch into direct-search mode.
	 */
	private ComponentName callerComponent;
	/**
	 * Only read in this class: it is copied into the new task's visibility and passed to the
	 * project search screen.
	 */
	private String wordOfVisibility = "";
	/**
	 * Scope for a task created here. The values are loaded from user-scoped settings and replaced
	 * by onActivityResult, which leaves only the picked kind of id set.
	 */
	private String lastGroupId, lastProjectId, lastCustomerId;
	/**
	 * Candidate owners for the current scope, rebuilt by loadOwnerMembers and passed to the
	 * project search screen.
	 */
	private ArrayList<GroupInfoContent.GroupUser> memberList = new ArrayList<GroupInfoContent.GroupUser>();
	
	/**
	 * Row layout ids returned by getItemViewType; getView dispatches on them to pick a row
	 * builder.
	 */
	private static final int ITEM_TYPE_0 =0,ITEM_TYPE_1=1,ITEM_TYPE_2=2,ITEM_TYPE_3=3,ITEM_TYPE_4=4,ITEM_TYPE_5=5;
	
	@Override
	public void onUserChanged(boolean newLogin) {
		
	}

	/**
	 * Fills relatedItems according to the type code. Projects and tasks are copied synchronously
	 * from ChatDataManager. Opportunities and targets start an asynchronous page-1 load that fills
	 * the list later. loadOwnerMembers and initDates run for every type, so memberList and the
	 * default dates exist before createTask can be reached.
	 */
	private void loadInitialData() {
		if(customValue.getType().equals("11")){
			ArrayList<ProjectListContent.ProjectItemContent> projects = ChatDataManager.getInstance().getProjectList();
			if(projects!=null)
				relatedItems.addAll(projects);
			relatedAdapter.notifyDataSetChanged();
		}else if(customValue.getType().equals("13")){
			// Open tasks are added before done ones, so open tasks come first in the list.
			ArrayList<JobListContent.JobItemContent> activeJobs = ChatDataManager.getInstance().getOpenJobs();
			if(activeJobs!=null)
				relatedItems.addAll(activeJobs);
			ArrayList<JobListContent.JobItemContent> completedJobs = ChatDataManager.getInstance().getDoneJobs();
			if(completedJobs!=null)
				relatedItems.addAll(completedJobs);
			relatedAdapter.notifyDataSetChanged();
			
			// In direct-search mode the search list is seeded with every cached task, so the cover
			// opens with content before anything is typed.
			if((callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.SmartCoverActivity"))||(callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.WorkTimeCountBoardActivity")))
				searchItems.addAll(relatedItems);
		}else if(customValue.getType().equals("10")){
			loadSalesOpportunities(1);
		}else if(customValue.getType().equals("14")){
			loadSaleTargets(1);
		}
		
		loadOwnerMembers();
		initDates();
	}

	

	/**
	 * Looks up the views and wires their listeners. The related and search lists share one adapter
	 * class but keep separate item lists, footers and loading views.
	 */
	private void initViews() {
		searchLoading = (LoadingView)findViewById(R.id.search_wait_loading);
		searchLoading.setVisibility(View.INVISIBLE);
		relatedLoading = (LoadingView)findViewById(R.id.related_wait_loading);
		relatedLoading.setVisibility(View.INVISIBLE);
		
		backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		// getTitleForType reads customValue, which is why onCreate calls this only after the null
		// check.
		titleText.setText(getTitleForType());
		
		searchCover = (RelativeLayout)findViewById(R.id.search_cover);
		searchOpenBtn = (RelativeLayout)findViewById(R.id.choose_related_search_btn);
		searchEdit = (EditText)findViewById(R.id.search_edit);
		emptyHint = (RelativeLayout)findViewById(R.id.search_result_empty_hint);
		clearBtn = (LinearLayout) findViewById(R.id.search_clear_btn);
		clearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		searchLeftBtn = (LinearLayout)findViewById(R.id.search_titlebar_left_btn);
		searchLeftBtn.setVisibility(View.GONE);
		searchRightBtn = (LinearLayout)findViewById(R.id.search_titlebar_right_btn);
		// In direct-search mode the cover is the whole screen, so this button closes the activity.
		// Otherwise it only hides the cover and its spinner and hint. Both paths cancel pending
		// search work and hide the keyboard.
		searchRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.SmartCoverActivity"))||(callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.WorkTimeCountBoardActivity"))){
					finish();
				}else{
					searchCover.setVisibility(View.GONE);
					searchLoading.setVisibility(View.INVISIBLE);
					emptyHint.setVisibility(View.GONE);
				}
				cancelRequests();
				CommonUtils.hideKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
			}
		});
		rightText = (TextView)findViewById(R.id.search_titlebar_right_text);
		rightText.setText("");
		
		relatedList = (ListView)findViewById(R.id.related_list);
		relatedAdapter = new RelatedListAdapter(relatedItems);
		relatedList.setAdapter(relatedAdapter);
		
		
		searchList = (ListView)findViewById(R.id.search_list);
		searchAdapter = new RelatedListAdapter(searchItems);
		// ListView header views are added before setAdapter, which older Android releases require;
		// the header exists only in direct-search mode.
		if((callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.SmartCoverActivity"))||(callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.WorkTimeCountBoardActivity"))){
			addSearchHeader();
			searchList.addHeaderView(headerView);
		}
		searchList.setAdapter(searchAdapter);
		
		// Handles the keyboard's search key. The text is trimmed, and blank input only shows a
		// toast. true is returned for the search action so the IME does not also run its default
		// handling.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String key = searchEdit.getText().toString().trim();
					if(key.equals(""))
						CommonUtils.showToast("", 10);
					else{
						searchText = key;
						CommonUtils.hideKeyboard(ApplicationChooseRelatedActivity.this, searchEdit);
						startSearch(searchText);
					}
					handled = true;
				}
				return handled;
			}
		});
		// Only tasks are filtered on every keystroke, because filterJobs works on the cached list
		// without a network call; other types search only from the keyboard's search key. The
		// create-task header is shown only while trimmed text is non-blank.
		if(customValue.getType().equals("13"))
			searchEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					searchText = s.toString().trim();
					if(headerRoot!=null){
						if(s.toString().trim().length()>0)
							headerRoot.setVisibility(View.VISIBLE);
						else
							headerRoot.setVisibility(View.GONE);
					}
					startSearch(searchText);
				}
			});
		// Makes the keyboard show a search key, which is the action the editor listener above
		// checks for.
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		// Footer taps load the next page: search paging for the search list, related paging for
		// the related list.
		searchFooter = new LoadMoreFooter(this, searchList,new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNextPage();
			}
		});
		relatedFooter = new LoadMoreFooter(this, relatedList,new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreRelated();
			}
		});
		// Direct-search mode opens the cover right away. Unlike the button path below, it does not
		// clear searchItems, which keeps the tasks seeded in loadInitialData.
		if((callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.SmartCoverActivity"))||(callerComponent!=null&&callerComponent.getClassName().equals("com.smart.activity.WorkTimeCountBoardActivity"))){
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				searchEdit.requestFocus();
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.INVISIBLE);
				searchAdapter.notifyDataSetChanged();
				searchPage = 0;
				CommonUtils.showKeyboardDelayed(ApplicationChooseRelatedActivity.this, searchEdit);
		}else
			searchOpenBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchCover.setVisibility(View.VISIBLE);
					searchEdit.setText("");
					searchEdit.requestFocus();
					searchItems.clear();
					searchFooter.hideFooter();
					emptyHint.setVisibility(View.INVISIBLE);
					searchAdapter.notifyDataSetChanged();
					searchPage = 0;
					CommonUtils.showKeyboardDelayed(ApplicationChooseRelatedActivity.this, searchEdit);
				}
			});
	
	}

	/**
	 * Feeds the person-to-person field of a new task when the scope is neither a group nor a
	 * customer.
	 */
	public String getAnotherUserId(){
		String anotherId = lastGroupId.replaceFirst("", "");
		return anotherId;
	}
	
	/**
	 * true only when no group is set, a project id is set, the cached project is found, and its
	 * is_crossdep is the string "true".
	 */
	private boolean isCrossDepProject(){
		boolean isCrossDep = false;
		if (lastGroupId.equals("") && !lastProjectId.equals("")) {
			ProjectListContent.ProjectItemContent project = ChatDataManager.getInstance().findProjectById(lastProjectId);
			if (project != null && project.getIs_crossdep().equals("true")) {
				isCrossDep = true;
			}
		}
		return isCrossDep;
	}
	
	/**
	 * Default task time span: starts now in the device time zone and ends one hour later; the
	 * fourth argument of plus is hours. Spillover lets, for example, 23:30 roll over to 00:30 on
	 * the next day. In date4j's format, hh is a 24-hour hour.
	 */
	private void initDates() {
		DateTime startTime = DateTime.now(TimeZone.getDefault());
		DateTime endTime = startTime.plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover);
		startDate = startTime.format("YYYY-MM-DD hh:mm");
		endDate = endTime.format("YYYY-MM-DD hh:mm");
	}
	
	/**
	 * Builds a local task record from the current scope and user. createTask calls it twice: once
	 * with an empty id to upload the task, and again with the server's id and content to cache the
	 * saved task.
	 */
	private JobDetailResultContent.JobDetailContent buildTaskContent(String uniqueId,String content){
		JobDetailResultContent.JobDetailContent fakeTask = new JobDetailResultContent.JobDetailContent();
		fakeTask.setAvatar(currentUser.getAvatar());
		fakeTask.setContent(content);
		fakeTask.setContent_rich("");
		fakeTask.setCreated("");
		fakeTask.setCycle_type("");
		fakeTask.setCycle_end("");
		fakeTask.setEnd_date(endDate);
		fakeTask.setStart_date(startDate);
		fakeTask.setSchedule_duration(null);
		fakeTask.setEnd_minutes("");
		fakeTask.setFeeds(null);
		fakeTask.setProject_id(lastProjectId);
		// Scope precedence: group, then customer, then person-to-person through getAnotherUserId.
		if(getBelongType().equals("from_group_id")){
			fakeTask.setFrom_group_id(lastGroupId);
			fakeTask.setFrom_group_name("");
		}else if(getBelongType().equals("customer_id"))
			fakeTask.setCustomer_id(lastCustomerId);
		else
			fakeTask.setP2p_another_uid(getAnotherUserId());
		fakeTask.setVisible(wordOfVisibility);
		// A task with no group is forced to owner_only, except when it belongs to a
		// cross-department project, which keeps wordOfVisibility.
		if (fakeTask.getFrom_group_id().equals("")) {
			if (fakeTask.getProject_id().equals("")) {
				fakeTask.setVisible("owner_only");
			} else {
				// 判断是否是项目任务并且是项目跨部门
				if (!isCrossDepProject()) {
					fakeTask.setVisible("owner_only");
				}
			}
		}
		fakeTask.setId(uniqueId);
		fakeTask.setIs_cycle("0");
		fakeTask.setLevel("1-normal");
		fakeTask.setModified("");
		fakeTask.setNickname(currentUser.getNickname());
		// The current user, looked up in the group-user cache, is the only owner.
		ArrayList<GroupInfoContent.GroupUser> profileUsers = new ArrayList<GroupInfoContent.GroupUser>();
		profileUsers.add(ChatDataManager.getInstance().getGroupUser(currentUser.getId()));
		fakeTask.setOwners(profileUsers);
		fakeTask.setNotice_set(new ArrayList<>());
		fakeTask.setProject_id(lastProjectId);
		fakeTask.setProject_title("");
		fakeTask.setStatu("2-normal");
		fakeTask.setUser_id(currentUser.getId());
		
		return fakeTask;
	}
	
	/**
	 * Creates a task titled with the untrimmed search text; empty text only shows a toast. The
	 * upload runs through TaskUploadTask with progress shown on topActivity. On success the new
	 * task becomes the selection, exactly as if a row had been tapped.
	 */
	private void createTask(){
		String content = searchEdit.getText().toString();
		if(content.equals(""))
			CommonUtils.showToast("请在搜索框中填写标题", 10);
		else{
			CommonUtils.hideKeyboard(topActivity, searchEdit);
			JobDetailResultContent.JobDetailContent fakeTask = buildTaskContent("", content);
			TaskUploadTask task = new TaskUploadTask(fakeTask, getBelongType(), new TaskUploadTask.SyncListener() {
				@Override
				public void onStart() {
					topActivity.showSubmitProgress();
				}
				@Override
				public void onFinish() {
					topActivity.dismissProgress();
				}
				@Override
				public void onJobSaved(JobListContent.JobItemContent newJob) {
					// Caches a copy built with the server's id, so the local record matches the
					// saved task.
					TaskSyncTask.cacheTask(buildTaskContent(newJob.getId(), newJob.getContent()));
					ChatDataManager.getInstance().addOrUpdateJob(newJob);
					// Stores the scope in AppConstants' static fields so that later code reading
					// them sees the scope just used.
					AppConstants.lastGroupId = lastGroupId;
					AppConstants.lastProjectId = lastProjectId;
					AppConstants.lastCustomerId = lastCustomerId;
					customValue.setValue(newJob.getId());
					customValue.setValue_name(newJob.getContent());
					Intent data = new Intent();
					data.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, data);
					finish();
				}
				@Override
				public void onFailure() {
					CommonUtils.showToast("", 10);
				}
			}, false);
			task.execute();
		}
	}

	/**
	 * Order matters: the extras and settings are read first, a missing customValue finishes early,
	 * and initViews must run before loadInitialData because the data load uses the adapters and
	 * footers that initViews creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_application_choose_related);
		customValue = (ShenpiCustomValueContent)getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
		callerComponent = getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		lastGroupId = AppSettings.getUserScopedString("LAST_CREATE_TASK_GROUPID");
		lastProjectId = AppSettings.getUserScopedString("LAST_CREATE_TASK_PROJECTID");
		lastCustomerId = AppSettings.getUserScopedString("LAST_CREATE_TASK_CUSTOMERID");
		// Nothing on this screen works without customValue, so the activity finishes before any
		// view setup can dereference it.
		if(customValue==null){
			finish();
			return;
		}
		
		initViews();
		loadInitialData();
	}
	
	/**
	 * A customer id wins over a group id. If neither is set, the result is empty, and
	 * buildTaskContent then takes its person-to-person branch.
	 */
	private String getBelongType(){
		String belongType = "";
		if (lastCustomerId != null && !lastCustomerId.equals("")) {
			belongType = "customer_id";
		} else if (lastGroupId != null && !lastGroupId.equals("")) {
			if (lastGroupId.startsWith("")) {
				belongType = "another_user_id";
			} else {
				belongType = "from_group_id";
			}
		}
		return belongType;
	}
	
	/**
	 * Builds the HTML scope label in the header. Precedence is customer, then project, then group,
	 * and otherwise personal. If a customer or project id is set but not found in the cache, the
	 * label is left empty. belongText exists only after addSearchHeader.
	 */
	private void refreshBelongText(){
		String belongStr = "";
		if (!lastCustomerId.equals("")) {
			CustomerListContent.CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(lastCustomerId);
			if (customer != null) {
				belongStr = "在" + "<font color=#4385f5>[客户]" + customer.getName() + "</font>";
			}
		} else if (!lastProjectId.equals("")) {
			ProjectListContent.ProjectItemContent project = ChatDataManager.getInstance().findProjectById(lastProjectId);
			if (project != null) {
				belongStr = "在" + "<font color=#4385f5>[项目]" + project.getTitle() +"</font>";
			}
		} else if (getBelongType().equals("from_group_id")) {
			GroupInfoContent.GroupInfo groupinfo = ChatDataManager.getInstance().findGroupInfo(lastGroupId);
			if (groupinfo != null) {
				belongStr = "在" + "<font color=#4385f5>[部门]" + groupinfo.getGroup_name() +"</font>";
			} else {
				belongStr = "在" + "<font color=#4385f5>个人</font>";
			}
		}else
			belongStr = "在" + "<font color=#4385f5>个人</font>";
		
		belongText.setText(Html.fromHtml(belongStr));
		
	}

	/**
	 * Inflates the direct-search header. Its root stays hidden until text is typed. The create
	 * button calls createTask, and tapping the scope label opens the project search screen with
	 * the current scope so the user can change it; the result comes back through onActivityResult.
	 */
	private void addSearchHeader() {
		headerView = View.inflate(topActivity,
				R.layout.task_search_list_headview, null);
		belongText = (TextView) headerView.findViewById(R.id.task_belong);
		headerRoot = (RelativeLayout) headerView.findViewById(R.id.root_headview);
		headerRoot.setVisibility(View.GONE);
		TextView createTv = (TextView) headerView.findViewById(R.id.task_start);
		createTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTask();
			}
		});
		belongText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchGroupId = lastGroupId;
				// For the person-to-person scope the group id is not a department, so it is not
				// passed as a search group.
				if (getBelongType().equals("another_user_id")) {
					searchGroupId = "";
				}
				ActivityNavigator.startSearchProject(ApplicationChooseRelatedActivity.this, 8, searchGroupId, "", "", wordOfVisibility, "", "", "", "", "", "", "", lastProjectId, memberList, currentUser.getId());
			}
		});
		refreshBelongText();
	}

	/**
	 * Rebuilds memberList for the current scope. For a customer it holds the customer owners; for
	 * another_user_id, the current user alone. Otherwise, for a cross-department project it holds
	 * the current user if they own or belong to the project, else the project's owners. For a
	 * department it holds the current user if they are in the group, else the role-2 users. With
	 * no project or group found, it falls back to the current user.
	 */
	private void loadOwnerMembers() {
		memberList.clear();
		UserProfile currUser = UserSession.getCurrentUser();
		if (getBelongType().equals("customer_id")) {
			memberList.addAll(loadCustomerOwners());
		}else if (getBelongType().equals("another_user_id")) {
			GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
			user.setUser_id(currUser.getId());
			user.setNickname(currUser.getNickname());
			user.setAvatar(currUser.getAvatar());
			memberList.add(user);
		}else{
			// 判断是否是项目任务并且是项目跨部门
				if (isCrossDepProject()) {
					ProjectListContent.ProjectItemContent project = ChatDataManager.getInstance().findProjectById(lastProjectId);
					if (project != null && project.getIs_crossdep().equals("true")) {
						// The early returns keep the department and fallback branches below from
						// also adding users.
						if (project.isOwner(currUser.getId())||project.isMember(currUser.getId())) {
							// 是项目负责人或成员
							GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
							user.setUser_id(currUser.getId());
							user.setNickname(currUser.getNickname());
							user.setAvatar(currUser.getAvatar());
							memberList.add(user);
							return;
						} else {
							if (project.getOwner_uids() != null) {
								// Owner uids missing from the group-user cache are skipped.
								for (String uid : project.getOwner_uids()) {
									GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
									if (user != null) {
										memberList.add(user);
									}
								}
							}
						}
						return;
					}
				}
				// Reached when the project is not cross-department, or when no project is set.
				GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(lastGroupId);
				if (group != null) {
					// 是部门
					if (group.getUser(currUser.getId()) != null) {
						GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
						user.setUser_id(currUser.getId());
						user.setNickname(currUser.getNickname());
						user.setAvatar(currUser.getAvatar());
						memberList.add(user);
					} else {
						for (GroupInfoContent.GroupUser user : group.getGroup_users()) {
							if (user.getUser_role() == 2) {
								memberList.add(user);
							}
						}
					}
					return;
				}
				GroupInfoContent.GroupUser user = new GroupInfoContent.GroupUser();
				user.setUser_id(currUser.getId());
				user.setNickname(currUser.getNickname());
				user.setAvatar(currUser.getAvatar());
				memberList.add(user);
		}
	}
	
	/**
	 * Returns the current user alone if they manage the customer. Otherwise it returns the
	 * customer's owners resolved through the group-user cache, skipping any uid the cache lacks.
	 * An uncached customer yields an empty list.
	 */
	private ArrayList<GroupInfoContent.GroupUser> loadCustomerOwners() {
		CustomerListContent.CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(lastCustomerId);
		ArrayList<GroupInfoContent.GroupUser> ownerUserList = new ArrayList<GroupInfoContent.GroupUser>();
		if (customer != null) {
			// 客户
			if (customer.isCustomerManager(currentUser.getId())) {
				GroupInfoContent.GroupUser owner = new GroupInfoContent.GroupUser();
				owner.setUser_id(currentUser.getId());
				owner.setNickname(currentUser.getNickname());
				owner.setAvatar(currentUser.getAvatar());
				ownerUserList.add(owner);
			} else if (customer.getOwner_uids() != null) {
				for (String uid : customer.getOwner_uids()) {
					GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(uid);
					if (user != null) {
						ownerUserList.add(user);
					}
				}
			}
		}
		return ownerUserList;
	}
	
	/**
	 * Maps the type code to the title bar text, with the same codes used across this class; any
	 * other code yields an empty title.
	 */
	private String getTitleForType(){
		String title = "";
		if(customValue.getType().equals("11")){
			title = "";
		}else if(customValue.getType().equals("13")){
			title = "";
		}else if(customValue.getType().equals("10")){
			title = "选择销售机会";
		}else if(customValue.getType().equals("14")){
			title = "";
		}
		
		return title;
	}

	/**
	 * Serves both lists. The row kind comes from customValue's type code, not from each item's
	 * class, so a list must hold only the item kind that matches the type, or the casts in the row
	 * builders throw ClassCastException.
	 */
	public class RelatedListAdapter extends KeyedBaseAdapter{
		
		private ArrayList<Object> items = new ArrayList<Object>();
		
		public RelatedListAdapter(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Rows have no stable ids; every position reports 0.
			return 0;
		}
		
		/**
		 * For tasks the layout depends on the item: a task the current user has finished, or one
		 * that is complete, gets the struck-through completed layout, and any other task gets the
		 * normal one.
		 */
		@Override
		public int getItemViewType(int position) {
			int viewType = 0;
			if(customValue.getType().equals("11")){// 项目
				viewType = ITEM_TYPE_4;
			}else if(customValue.getType().equals("13")){// 任务
				JobListContent.JobItemContent job = (JobListContent.JobItemContent)getItem(position);
				viewType = (job.isUserFinish(currentUser.getId())||job.isJobComplete())?ITEM_TYPE_1:ITEM_TYPE_0;
			}else if(customValue.getType().equals("10")){// 销售机会
				viewType = ITEM_TYPE_2;
			}else if(customValue.getType().equals("14")){// 销售指标
				viewType = ITEM_TYPE_3;
			}else
				viewType = ITEM_TYPE_5;
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}
		

		/**
		 * ListView recycles convertView only within the same view type, so the ViewHolder each
		 * builder finds in the tag belongs to its own layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if(type == ITEM_TYPE_4)
				convertView = getProjectView(position,convertView);
			else if(type == ITEM_TYPE_0)
				convertView = getTaskView(position,convertView);
			else if(type == ITEM_TYPE_1)
				convertView = getCompletedTaskView(position,convertView);
			else if(type == ITEM_TYPE_2)
				convertView = getSalesOpportunityView(position,convertView);
			else if(type == ITEM_TYPE_3)
				convertView = getSaleTargetView(position,convertView);
			else
				convertView = getEmptyView(position,convertView);
			
			return convertView;
		}
		
		public View getEmptyView(int position,View convertView){
			if(convertView == null){
				convertView = ApplicationChooseRelatedActivity.this.getLayoutInflater().inflate(R.layout.chat_dirty_listarray, null);
			}
			return convertView;
		}
		
		/**
		 * Sale target row. The money text shows real and target sums to two decimals, with an
		 * exact zero shown as "0". The completion rate is the truncated percentage: real 750 and
		 * target 1000 gives 75.
		 */
		private View getSaleTargetView(int position, View convertView) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = ApplicationChooseRelatedActivity.this.getLayoutInflater().inflate(R.layout.listarray_crm_sale_target, null);
				holder = new ViewHolder();
				holder.root = (RelativeLayout)convertView.findViewById(R.id.sales_target_item_root);
				holder.nameText = (TextView)convertView.findViewById(R.id.sales_target_name);
				holder.moneyText = (TextView)convertView.findViewById(R.id.sales_target_money);
				holder.timeText = (TextView)convertView.findViewById(R.id.sales_target_time);
				holder.statusText = (TextView)convertView.findViewById(R.id.sales_target_status);
				holder.bottomDivider = (ImageView)convertView.findViewById(R.id.bottom_divider);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final SaleTargetContent target = (SaleTargetContent) getItem(position);
			
			holder.nameText.setText(target.getTitle());
			// Colours are reset on every bind, because a recycled row may still carry the green or
			// red of an ended target.
			holder.moneyText.setTextColor(0xFF333333);
			holder.statusText.setTextColor(0xFF6A6E71);
			
			Double sum_real = CommonUtils.parseDoubleOrDefault(target.getSum_real(), 0.0);
			Double sum_target = CommonUtils.parseDoubleOrDefault(target.getSum_target(), 0.0);
			String strReal = sum_real == 0?"0":CommonUtils.formatDecimal(sum_real + "", 2);
			String strTarget = sum_target== 0?"0":CommonUtils.formatDecimal(sum_target + "", 2);
			holder.moneyText.setText(strReal + "/" + strTarget);
			
			int rate = 0;
			// The rate stays 0 unless something has been achieved.
			if (sum_real > 0) {
				rate = (int)((sum_real*100)/sum_target);
			}
			
			DateTime today = DateTime.today(TimeZone.getDefault());
			// A date that cannot be parsed throws inside the try; the exception is printed and the
			// status text and colours stay as set before it.
			try {
				DateTime start_date = new DateTime(target.getDate_start());
				DateTime end_date = new DateTime(target.getDate_end());
				// Targets that start or end today always show the rate. For other targets, a
				// future start shows the not-started text; a past end shows the rate in green at
				// 100% or more and in red below; anything else is in progress and shows the rate.
				if (!start_date.isSameDayAs(today) && !end_date.isSameDayAs(today)) {
					// 不是今天开始或者今天结束的
					if (start_date.gt(today)) {
						// 未开始
						holder.statusText.setText("");
					} else if (end_date.lt(today)) {
						// 已结束
						holder.statusText.setText(rate + "%");
						if (rate >= 100) {
							// 已结束已完成
							holder.moneyText.setTextColor(0xFF7FD242);
							holder.statusText.setTextColor(0xFF7FD242);
						} else {
							// 已结束未完成
							holder.moneyText.setTextColor(0xFFFB5130);
							holder.statusText.setTextColor(0xFFFB5130);
						}
					} else {
						// 进行中
						holder.statusText.setText(rate + "%");
					}
				} else {
					holder.statusText.setText(rate + "%");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.timeText.setText(CommonUtils.toDateOnly(target.getDate_start()) + "~" + CommonUtils.toDateOnly(target.getDate_end()));
			
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customValue.setValue(target.getId());
					customValue.setValue_name(target.getTitle());
					Intent data = new Intent();
					data.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			return convertView;
		}

		/**
		 * Sales opportunity row. The row shows the name and a customer label of name or
		 * name-company. A status of phase key plus percentage appears only when a phase is set. A
		 * missed opportunity shows its estimated sum. A phase at 100 shows the real sum with the
		 * state icon; other phases show the estimated sum without it.
		 */
		private View getSalesOpportunityView(int position, View convertView) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = ApplicationChooseRelatedActivity.this.getLayoutInflater().inflate(R.layout.listarray_sales_opportunity_item, null);
				holder.nameText = (TextView)convertView.findViewById(R.id.sales_opportunity_name);
				holder.customerText = (TextView)convertView.findViewById(R.id.sales_opportunity_customer);
				holder.statusText = (TextView)convertView.findViewById(R.id.sales_opportunity_status_text);
				holder.moneyText = (TextView)convertView.findViewById(R.id.sales_opportunity_status_money);
				holder.root = (RelativeLayout)convertView.findViewById(R.id.sales_opportunity_item_root);
				holder.stateIcon = (ImageView)convertView.findViewById(R.id.sales_opportunity_state_img);
				
				convertView.setTag(holder);
			}else
				holder = (ViewHolder)convertView.getTag();
			
			final SalesOpportunityDetailContent.SalesOpportunityContent opportunity = (SalesOpportunityDetailContent.SalesOpportunityContent) getItem(position);
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customValue.setValue(opportunity.getId());
					customValue.setValue_name(opportunity.getName());
					Intent data = new Intent();
					data.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			
			holder.nameText.setText(opportunity.getName());
			// The customer is resolved from the local cache; an uncached customer leaves the label
			// empty.
			CustomerListContent.CustomerItemContent customer_item = ChatDataManager.getInstance().getCustomerItem(opportunity.getCustomer_id());
			String customer_company = "";
			if (customer_item != null) {
				if (customer_item.getShowCompanyname().equals("")) {
					customer_company = customer_item.getName();
				} else {
					customer_company = customer_item.getName() + "-" + customer_item.getShowCompanyname();
				}
			}
			
			holder.customerText.setText(customer_company);
			
			String status = "";
			String money = "";
			if (opportunity.getIs_miss().equals("1")) {
				// 已错失的商机
				status ="";
				money = "" + CommonUtils.formatDecimal(opportunity.getEstimated_deal_sum(), 2);
				holder.stateIcon.setVisibility(View.GONE);
			} else {
				if (!opportunity.getSale_phase_key().equals("")) {
					// 不为空才显示
					status = opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%";
					if (opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1")) {
						//  显示实际价格
					   money = "" +  CommonUtils.formatDecimal(opportunity.getReal_deal_sum(), 2);
					   holder.stateIcon.setVisibility(View.VISIBLE);
					} else {
						//  显示预计价格
					   money = "" + CommonUtils.formatDecimal(opportunity.getEstimated_deal_sum(), 2);
					   holder.stateIcon.setVisibility(View.GONE);
					}
				}
			}
			holder.moneyText.setText(money);
			holder.statusText.setText(status);
			
			return convertView;
		}

		/**
		 * Normal task row: the row shows owner names, the task text with icons, a time block and a
		 * priority badge. Tapping a task returns it as the selection.
		 */
		private View getTaskView(int position, View convertView) {
			final JobListContent.JobItemContent job = (JobListContent.JobItemContent) getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ApplicationChooseRelatedActivity.this.getLayoutInflater().inflate(R.layout.listarray_group_task_list, null);
				holder.root = (RelativeLayout)convertView.findViewById(R.id.task_root);
				holder.memberText = (TextView)convertView.findViewById(R.id.task_member);
				holder.timeText = (TextView)convertView.findViewById(R.id.task_time);
				holder.contentText = (TextView)convertView.findViewById(R.id.task_content);
				holder.stateIcon = (ImageView)convertView.findViewById(R.id.task_state_icon);
				holder.timeTip = (TextView)convertView.findViewById(R.id.task_time_tip);
				holder.contentRoot = (LinearLayout)convertView.findViewById(R.id.task_content_root);
				holder.timeRoot = (LinearLayout)convertView.findViewById(R.id.task_time_root);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			
			// Tasks with no owners hide the member line rather than show an empty one.
			if(job.getOwners() == null||job.getOwners().isEmpty()){
				holder.memberText.setVisibility(View.GONE);
			}else{
				holder.memberText.setText(joinOwnerNames(job.getFrom_group_id(), job.getOwners()));
				holder.memberText.setVisibility(View.VISIBLE);
			}
			holder.contentText.setText(CommonUtils.buildJobTextWithIcons(job, ApplicationChooseRelatedActivity.this));
			
			final boolean expired = job.isJobExired();
			String start_date = job.getStart_date();
			String end_date = job.getEnd_date_normal();
			final DateTime now = DateTime.today(TimeZone.getDefault());
			try {
				DateTime start = new DateTime(start_date);
				boolean startToday = start.isSameDayAs(now);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contentRoot.getLayoutParams();
			// With no dates at all, the time column is hidden and the content gets a 10dp left
			// margin, so it does not sit flush against the edge.
			if (start_date.equals("") && end_date.equals("")) {
				holder.timeRoot.setVisibility(View.GONE);
				params.leftMargin = CommonUtils.dpToPx(10);
			} else {
				params.leftMargin = 0;
				holder.timeRoot.setVisibility(View.VISIBLE);
				holder.timeTip.setVisibility(View.VISIBLE);
				// Expired tasks drop the tip line and colour the time text red.
				if (expired) {
					holder.timeText.setText("");
					holder.timeTip.setVisibility(View.GONE);
					holder.timeText.setTextColor(0xFFEA6363);
				} else {
					holder.timeText.setTextColor(0xff555555);
					holder.timeTip.setVisibility(View.VISIBLE);
					// Dates that fall today show only the time of day; other dates show month and
					// day. With both dates set, the start goes in the main time text and the end
					// in the tip.
					if (!start_date.equals("")) {
						if (end_date.equals("")) {
							holder.timeTip.setText("");
							if (job.isJobStartToday()) {
								holder.timeText.setText(CommonUtils.toTimeOnly(start_date));
							} else {
								holder.timeText.setText(CommonUtils.toMonthDay(start_date));
							}
						} else {
							if (job.isJobEndToday()) {
								holder.timeTip.setText(CommonUtils.toTimeOnly(end_date));
							} else {
								holder.timeTip.setText(CommonUtils.toMonthDay(end_date));
							}
							if (job.isJobStartToday()) {
								holder.timeText.setText(CommonUtils.toTimeOnly(start_date));
							} else {
								holder.timeText.setText(CommonUtils.toMonthDay(start_date));
							}
						}
					} else {
						holder.timeTip.setText("");
						if (job.isJobEndToday()) {
							holder.timeText.setText(CommonUtils.toTimeOnly(end_date));
						} else {
							holder.timeText.setText(CommonUtils.toMonthDay(end_date));
						}
					}
				}
			}
			holder.contentRoot.setLayoutParams(params);
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Task ids starting with "offline" mark tasks not yet created, per the dialog,
					// so they cannot be chosen.
					if (job.getId().startsWith("offline")) {
						// 任务还没有创建
						DialogUtils2.createTitledDialog(ApplicationChooseRelatedActivity.this, "")
							.setMessage("任务还没有创建")
							.setPositiveButton("", null)
							.show();
					} else {
						customValue.setValue(job.getId());
						customValue.setValue_name(CommonUtils.getJobDisplayText(job));
						Intent data = new Intent();
						data.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
			// Very important tasks get a 50dp badge and important ones a 30dp badge; any other
			// level hides the badge.
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) holder.stateIcon.getLayoutParams();
			if (job.getLevel().equals("3-very_important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.veryimportant);
				p.width = CommonUtils.dpToPx(50);
				holder.stateIcon.setLayoutParams(p);
			} else if (job.getLevel().equals("2-important")) {
				holder.stateIcon.setVisibility(View.VISIBLE);
				holder.stateIcon.setImageResource(R.drawable.important);
				p.width = CommonUtils.dpToPx(30);
				holder.stateIcon.setLayoutParams(p);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Joins owner nicknames with commas. With more than three owners it stops after the third
		 * name and appends the total count: five owners give the first three names followed by 5.
		 */
		public String joinOwnerNames(String groupId, ArrayList<GroupInfoContent.GroupUser> users) {
			if (users == null || users.isEmpty()) {
				return "";
			}
			StringBuilder builder = new StringBuilder();
			for (int j = 0; j < users.size(); j++) {
				builder.append(users.get(j).getNickname());
				if (j == 2 && users.size() > 3) {
					builder.append("" + users.size() + "");
					break;
				} else if (j < users.size() - 1) {
					builder.append(",");
				} else {
					builder.append("");
				}
			}
			return builder.toString();
		}
		
		/**
		 * Completed task row: struck-through grey text plus owner names. It uses the same
		 * selection and not-yet-created check as the normal task row.
		 */
		public View getCompletedTaskView(int position, View convertView) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ApplicationChooseRelatedActivity.this.getLayoutInflater().inflate(R.layout.home_task_my_complete_listarray, null);
				holder.root = (RelativeLayout)convertView.findViewById(R.id.task_root);
				holder.memberText = (TextView)convertView.findViewById(R.id.task_member);
				holder.contentText = (TextView)convertView.findViewById(R.id.task_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			final JobListContent.JobItemContent job = (JobListContent.JobItemContent) getItem(position);
			int paintFlags = holder.contentText.getPaintFlags();
			// The strike flag is added and never cleared. Recycled views of this type only ever
			// show completed tasks, so every row of this layout needs it.
			holder.contentText.getPaint().setFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG); // 删除线
			holder.contentText.setTextColor(0xFFAAAAAA);
			holder.contentText.setText(CommonUtils.buildJobTextWithIcons(job, ApplicationChooseRelatedActivity.this));
			holder.memberText.setText(joinOwnerNames(job.getFrom_group_id(), job.getOwners()));
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (job.getId().startsWith("offline")) {
						// 任务还没有创建
						DialogUtils2.createTitledDialog(ApplicationChooseRelatedActivity.this, "")
							.setMessage("任务还没有创建")
							.setPositiveButton("", null)
							.show();
					} else {
						customValue.setValue(job.getId());
						customValue.setValue_name(CommonUtils.getJobDisplayText(job));
						Intent data = new Intent();
						data.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Project row. Archived projects hide the percentage and count. Other projects show their
		 * progress, parsed with a default of 0 for bad input, both as text and on the round
		 * progress bar, and show the completed/total task count.
		 */
		private View getProjectView(int position, View convertView) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = ApplicationChooseRelatedActivity.this.getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
				holder = new ViewHolder();
				holder.root = (RelativeLayout)convertView.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout)convertView.findViewById(R.id.project_collect_root);
				holder.progressText = (TextView)convertView.findViewById(R.id.project_progress_text);
				holder.nameText = (TextView)convertView.findViewById(R.id.project_name);
				holder.percentText = (TextView)convertView.findViewById(R.id.project_progress_percent);
				holder.numText = (TextView)convertView.findViewById(R.id.project_num_text);
				holder.groupNameText = (TextView)convertView.findViewById(R.id.group_name);
				holder.progressBar = (RoundProgressBar)convertView.findViewById(R.id.project_sector_root);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			final ProjectListContent.ProjectItemContent project = (ProjectListContent.ProjectItemContent) getItem(position);
			holder.nameText.setText(project.getTitle());
			holder.root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customValue.setValue(project.getId());
					customValue.setValue_name(project.getTitle());
					Intent data = new Intent();
					data.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", customValue);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			
			// The collect area is hidden for every project, archived or not.
			holder.collectRoot.setVisibility(View.GONE);
			if (project.getIs_archive().equals("1")) {
				holder.collectRoot.setVisibility(View.GONE);
				holder.percentText.setVisibility(View.GONE);
				holder.numText.setVisibility(View.GONE);
				holder.progressText.setText("");
			} else {
				int progressVal = CommonUtils.parseIntOrDefault(project.getProgress(), 0);
				holder.progressText.setText("" + progressVal);
				holder.numText.setText(project.getComplete_count() + "/" +project.getTotal_count());
				holder.progressBar.setProgress(progressVal);
			}
			
			String infoStr = "";
			// Cross-department projects list their owners; other projects show their department
			// name.
			if (project.getIs_crossdep().equals("true")) {
				infoStr += "<font color=#AAAAAA>" + project.getOwnerString() + "";
			} else {
				infoStr += "<font color=#AAAAAA>" + project.getFrom_group_name() + "";
			}
			if (project.getProjectStatusText().equals("")) {
				infoStr += "<font color=#FE6363>延期</font>";
			} else if (project.getProjectStatusText().equals("")) {
				infoStr += "<font color=#AAAAAA>未开始</font>";
			}
			if (infoStr.equals("")) {
				holder.groupNameText.setVisibility(View.GONE);
			} else {
				holder.groupNameText.setVisibility(View.VISIBLE);
				holder.groupNameText.setText(Html.fromHtml(infoStr));
			}
			return convertView;
		}
		
		/**
		 * One holder type for every row layout; each builder fills only the fields its layout has,
		 * so the rest stay null.
		 */
		public class ViewHolder{
			RoundProgressBar progressBar;
			public TextView numText,groupNameText,percentText,progressText;
			public LinearLayout collectRoot;
			LinearLayout timeRoot,contentRoot;
			TextView timeTip,contentText,memberText;
			ImageView stateIcon;
			TextView customerText;
			ImageView bottomDivider;
			TextView statusText,timeText,moneyText,nameText;
			RelativeLayout root;
		}
	}
	
	/**
	 * Cancels every search request or task and nulls its field. The fields must be cleared here,
	 * because a task cancelled with cancel(true) gets onCancelled instead of onPostExecute, and
	 * its null-reset would never run. The related-list load tasks are not touched.
	 */
	private void cancelRequests(){
		if(searchRequest!=null)
			searchRequest.cancel();
		searchRequest = null;
		if(saleTargetSearch!=null)
			saleTargetSearch.cancel(true);
		saleTargetSearch = null;
		if(salesOpportunitySearch!=null)
			salesOpportunitySearch.cancel(true);
		salesOpportunitySearch = null;
		if(projectSearch!=null)
			projectSearch.cancel(true);
		projectSearch = null;
	}
	
	/**
	 * Restarts a search from page 1, dropping old results and any request still running. Tasks are
	 * matched locally and case-insensitively against the lower-cased searchText field; the other
	 * types start a remote search on BaseRequest's shared executor.
	 */
	private void startSearch(String searchText){
		searchItems.clear();
		cancelRequests();
		searchAdapter.notifyDataSetChanged();
		if(customValue.getType().equals("11")){
			projectSearch = new ProjectSearchTask(1, searchText);
			projectSearch.executeOnExecutor(BaseRequest.executor);
		}else if(customValue.getType().equals("13")){
			searchAdapter.notifyDataSetChanged();
			filterJobs(this.searchText.toLowerCase());
		}else if(customValue.getType().equals("10")){
			salesOpportunitySearch = new SalesOpportunitySearchTask(1, searchText);
			salesOpportunitySearch.executeOnExecutor(BaseRequest.executor);
		}else if(customValue.getType().equals("14")){
			saleTargetSearch = new SaleTargetSearchTask(1, searchText);
			saleTargetSearch.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * Fetches the page in searchPage for the current search. The null checks prevent a second
	 * request while one is in flight.
	 */
	private void loadNextPage(){
		if(customValue.getType().equals("11")){
			if (projectSearch == null) {
				projectSearch = new ProjectSearchTask(searchPage, searchText);
				projectSearch.executeOnExecutor(BaseRequest.executor);
			}
		}else if(customValue.getType().equals("13")){
			filterJobs(searchText);
		}else if(customValue.getType().equals("10")){
			if (salesOpportunitySearch == null) {
				salesOpportunitySearch = new SalesOpportunitySearchTask(searchPage, searchText);
				salesOpportunitySearch.executeOnExecutor(BaseRequest.executor);
			}
		}else if(customValue.getType().equals("14")){
			if (saleTargetSearch == null) {
				saleTargetSearch = new SaleTargetSearchTask(searchPage, searchText);
				saleTargetSearch.executeOnExecutor(BaseRequest.executor);
			}
		}
	}
	
	/**
	 * The raw cast is valid only for type "13", when relatedItems holds only JobItemContent.
	 * Matches are appended to searchItems without clearing it, and key must already be lower case,
	 * because only the task content is lower-cased here.
	 */
	private void filterJobs(String key){
		for(JobListContent.JobItemContent job:(ArrayList<JobListContent.JobItemContent>)(ArrayList)relatedItems){
			if(job.getContent().toLowerCase().contains(key))
				searchItems.add(job);
		}
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only opportunities and targets page the related list; projects and tasks come complete from
	 * the cache.
	 */
	private void loadMoreRelated(){
		if(customValue.getType().equals("10")){
			loadSalesOpportunities(relatedPage);
		}else if(customValue.getType().equals("14")){
			loadSaleTargets(relatedPage);
		}
	}

	/**
	 * Paged keyword search through ProfileRequest, reusing the pending request if there is one.
	 * Page 1 shows the spinner and replaces the results. A full page of 20 shows the load-more
	 * footer and advances searchPage. A failed later page restores the footer so the user can
	 * retry, and the empty hint follows searchItems.
	 */
	private void loadSearchPage(final int page, final String key) {
		if (searchRequest == null) {
			searchRequest = new ProfileRequest(page, key);
			searchRequest.setListener(new RequestCallback() {
				@Override
				public void onStart() {
					if (page == 1) {
						searchLoading.setVisibility(View.VISIBLE);
						searchFooter.hideFooter();
						emptyHint.setVisibility(View.GONE);
						searchItems.clear();
						searchAdapter.notifyDataSetChanged();
					} else {
						searchFooter.showLoading();
					}
				}

				@Override
				public void onComplete(BaseContent content) {
					JobSearchContent result = (JobSearchContent)content;
					searchRequest = null;
					if (page == 1) {
						searchItems.clear();
					}
					searchLoading.setVisibility(View.INVISIBLE);
					if (CommonUtils.checkResponseSuccess(content, ApplicationChooseRelatedActivity.this, false)) {
						ArrayList<JobListContent.JobItemContent> tempList = null;
						if (result.getData() != null && result.getData().getItems() != null) {
							tempList = result.getData().getItems();
							searchItems.addAll(tempList);
						}
						if (tempList != null && tempList.size() == 20) {
							searchFooter.showClickToLoad();
							searchPage = page + 1;
						} else {
							searchFooter.hideFooter();
						}
					}else if (page != 1) {
						searchFooter.showClickToLoad();
					}
					if (searchItems.isEmpty()) {
						emptyHint.setVisibility(View.VISIBLE);
					} else {
						emptyHint.setVisibility(View.GONE);
					}
					searchAdapter.notifyDataSetChanged();
				}
			});
		}
		searchRequest.execute2();
	}
	
	/**
	 * Starts an opportunity page load unless one is already running; a page-1 load replaces
	 * relatedItems.
	 */
	private void loadSalesOpportunities(int page){
		if(salesOpportunityLoad == null){
			salesOpportunityLoad = new SalesOpportunityLoadTask(page);
			salesOpportunityLoad.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * Starts a target page load unless one is already running; a page-1 load replaces
	 * relatedItems.
	 */
	private void loadSaleTargets(int page){
		if(saleTargetLoad == null){
			saleTargetLoad = new SaleTargetLoadTask(page);
			saleTargetLoad.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * Loads one page of sale targets into the related list. onPreExecute and onPostExecute run on
	 * the UI thread and update the list and footer; doInBackground only makes the network call.
	 */
	public class SaleTargetLoadTask extends AsyncTask<Void, Void, Void>{
		private int page;
		private SaleTargetListContent result;
		public SaleTargetLoadTask(int page){
			this.page = page;
		}
		
		@Override
		protected void onPreExecute() {
			// Page 1 clears the list and shows the full-screen spinner; later pages show loading
			// in the footer instead, keeping the rows already shown.
			if(page==1){
				relatedLoading.setVisibility(View.VISIBLE);
				relatedFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				relatedItems.clear();
				relatedAdapter.notifyDataSetChanged();
			}else
				relatedFooter.showLoading();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.getSaleTargetList(currentUser.getId(), currentUser.getToken(), page + "");
			return null;
		}
		@Override
		protected void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			// The field is cleared first so the footer's next tap can start a new task.
			saleTargetLoad = null;
			relatedLoading.setVisibility(View.GONE);
			if(page == 1)
				relatedItems.clear();
			
			// A failed page 1 leaves the footer hidden. A failed later page puts the click-to-load
			// footer back so the user can retry the same page, since relatedPage has not advanced.
			if (CommonUtils.checkResponseSuccess(result, ApplicationChooseRelatedActivity.this, false)) {
				if(result.getData()!=null){
					relatedItems.addAll(result.getData());
					// Exactly 20 items is taken as a sign of more pages; a shorter page ends
					// paging.
					if (result.getData().size() == 20) {
						relatedFooter.showClickToLoad();
						relatedPage = page + 1;
					} else {
						relatedFooter.hideFooter();
					}
				}
				relatedAdapter.notifyDataSetChanged();
			}else if(page!=1)
				relatedFooter.showClickToLoad();
			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Same flow as SaleTargetLoadTask, but for sales opportunities, through
	 * getSalesOpportunityList.
	 */
	public class SalesOpportunityLoadTask extends AsyncTask<Void, Void, Void>{
		private int page;
		private SalesOpportunityListContent result;
		public SalesOpportunityLoadTask(int page){
			this.page = page;
		}
		
		@Override
		protected void onPreExecute() {
			if(page==1){
				relatedLoading.setVisibility(View.VISIBLE);
				relatedFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				relatedItems.clear();
				relatedAdapter.notifyDataSetChanged();
			}else
				relatedFooter.showLoading();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.getSalesOpportunityList(currentUser.getId(), currentUser.getToken(), page + "");
			return null;
		}
		@Override
		protected void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			salesOpportunityLoad = null;
			relatedLoading.setVisibility(View.GONE);
			if(page == 1)
				relatedItems.clear();
			
			if (CommonUtils.checkResponseSuccess(result, ApplicationChooseRelatedActivity.this, false)) {
				if(result.getData()!=null){
					relatedItems.addAll(result.getData());
					if (result.getData().size() == 20) {
						relatedFooter.showClickToLoad();
						relatedPage = page + 1;
					} else {
						relatedFooter.hideFooter();
					}
				}
				relatedAdapter.notifyDataSetChanged();
			}else if(page!=1)
				relatedFooter.showClickToLoad();
			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Searches projects on the server, one page per task. Page 1 replaces searchItems; later pages
	 * append. The paging, footer and empty-hint rules match the related-list load tasks, applied
	 * to the search list.
	 */
	public class ProjectSearchTask extends AsyncTask<Void, Void, Void>{

		private int page;
		private String keyword;
		private ProjectListContent result;
		
		public ProjectSearchTask(int page,String keyword){
			this.page = page;
			this.keyword = keyword;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.searchProjects(currentUser.getId(), currentUser.getToken(), keyword, page+"");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			// Cleared before anything else so that loadNextPage can start the next page.
			projectSearch = null;
			searchLoading.setVisibility(View.GONE);
			if(page == 1)
				searchItems.clear();
			
			if (CommonUtils.checkResponseSuccess(result, ApplicationChooseRelatedActivity.this, false)) {
				if(result.getData()!=null){
					searchItems.addAll(result.getData());
					if (result.getData().size() == 20) {
						searchFooter.showClickToLoad();
						searchPage = page + 1;
					} else {
						searchFooter.hideFooter();
					}
				}
				searchAdapter.notifyDataSetChanged();
			}else if(page != 1)
				searchFooter.showClickToLoad();
			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		protected void onPreExecute() {
			if(page==1){
				searchLoading.setVisibility(View.VISIBLE);
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			}else
				searchFooter.showLoading();
			super.onPreExecute();
		}
	}
	
	
	/**
	 * Remote sale target search, with the same paging and footer rules as ProjectSearchTask.
	 */
	public class SaleTargetSearchTask extends AsyncTask<Void, Void, Void>{
		private int page;
		private String keyword;
		private SaleTargetListContent result;
		
		public SaleTargetSearchTask(int page,String keyword){
			this.page = page;
			this.keyword = keyword;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.searchSaleTargets(currentUser.getId(), currentUser.getToken(), keyword, page+"");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			saleTargetSearch = null;
			searchLoading.setVisibility(View.GONE);
			if(page == 1)
				searchItems.clear();
			
			if (CommonUtils.checkResponseSuccess(result, ApplicationChooseRelatedActivity.this, false)) {
				if(result.getData()!=null){
					searchItems.addAll(result.getData());
					if (result.getData().size() == 20) {
						searchFooter.showClickToLoad();
						searchPage = page + 1;
					} else {
						searchFooter.hideFooter();
					}
				}
				searchAdapter.notifyDataSetChanged();
			}else if(page != 1)
				searchFooter.showClickToLoad();
			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		protected void onPreExecute() {
			if(page==1){
				searchLoading.setVisibility(View.VISIBLE);
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			}else
				searchFooter.showLoading();
			super.onPreExecute();
		}
	}
	
	
	/**
	 * Remote sales opportunity search, with the same paging and footer rules as ProjectSearchTask.
	 */
	public class SalesOpportunitySearchTask extends AsyncTask<Void, Void, Void>{
		private int page;
		private String keyword;
		private SalesOpportunityListContent result;
		
		public SalesOpportunitySearchTask(int page,String keyword){
			this.page = page;
			this.keyword = keyword;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.searchSalesOpportunities(currentUser.getId(), currentUser.getToken(), keyword, page+"");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			salesOpportunitySearch = null;
			searchLoading.setVisibility(View.GONE);
			if(page == 1)
				searchItems.clear();
			
			if (CommonUtils.checkResponseSuccess(result, ApplicationChooseRelatedActivity.this, false)) {
				if(result.getData()!=null){
					searchItems.addAll(result.getData());
					if (result.getData().size() == 20) {
						searchFooter.showClickToLoad();
						searchPage = page + 1;
					} else {
						searchFooter.hideFooter();
					}
				}
				searchAdapter.notifyDataSetChanged();
			}else if(page != 1)
				searchFooter.showClickToLoad();
			if (searchItems.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		protected void onPreExecute() {
			if(page==1){
				searchLoading.setVisibility(View.VISIBLE);
				searchFooter.hideFooter();
				emptyHint.setVisibility(View.GONE);
				searchItems.clear();
				searchAdapter.notifyDataSetChanged();
			}else
				searchFooter.showLoading();
			super.onPreExecute();
		}
	}
	
	/**
	 * In normal mode, Back closes an open search cover instead of leaving the screen. In
	 * direct-search mode, or with the cover hidden, the key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean comsumed = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && (callerComponent==null||!callerComponent.getClassName().equals("com.smart.activity.SmartCoverActivity"))&&(callerComponent==null||!callerComponent.getClassName().equals("com.smart.activity.WorkTimeCountBoardActivity"))){
			if(searchCover.getVisibility()==View.VISIBLE){
				searchCover.setVisibility(View.GONE);
				comsumed = true;
			}
		}
		if(!comsumed)
			comsumed = super.onKeyDown(keyCode, event);
		return comsumed;
	}
	
	/**
	 * Local case-insensitive title filter over cached projects, replacing searchItems; an empty
	 * key copies every project. The raw cast is valid only when relatedItems holds projects, that
	 * is for type "11".
	 */
	public void filterProjects(String key){
		searchItems.clear();
		if(key.equals(""))
			searchItems.addAll(relatedItems);
		else{
			for(ProjectListContent.ProjectItemContent item:(ArrayList<ProjectListContent.ProjectItemContent>)(ArrayList)relatedItems){
				if(item.getTitle().toLowerCase().contains(key.toLowerCase()))
					searchItems.add(item);
			}
		}
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Applies a scope picked on the screen opened from the header label. Whichever id extras are
	 * present are applied in order: customer, then group, then project, each clearing the others.
	 * So if both a group and a project arrive, the project is kept and the group cleared. The
	 * label is then redrawn.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 89) {
			if (resultCode == RESULT_OK) {
				String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
				String groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
				String projectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
				if (customerId != null) {
					lastCustomerId = customerId;
					lastGroupId = "";
					lastProjectId = "";
				}
				if (groupId != null) {
					lastGroupId = groupId;
					lastCustomerId = "";
					lastProjectId = "";
				}
				if (projectId != null) {
					lastProjectId = projectId;
					lastCustomerId = "";
					lastGroupId = "";
				}
				refreshBelongText();
			}
		}
	}

	
}
