/*
 * Shows one or more tasks as swipeable pages, one JobDetailFragment per task id. onCreate gathers
 * task ids from the intent and from an optional task_id URI parameter. setupViews then wires the
 * title bar and a ViewPager whose adapter also listens for page changes and keeps tabIndex on the
 * visible page. Public methods cache task details, flag a save or a deletion and expose the
 * read-id map. The more menu, activity results, key presses and custom events go to the current
 * page. finish returns the read ids with result 51 after a deletion, 5 after a save, and otherwise
 * 0.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.BaseFragmentPagerAdapter;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.activity.fragment.JobDetailFragment;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AsyncCancelableTask;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobDetailResultContent;
import com.smart.content.JobListContent;
import com.smart.custom.DropDownMenu;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 任务详情界面
 * 使用多个JobDetailFragment来显示多个任务
 */
public class JobDetaiActivity extends GroupsBaseActivity {

	/** 任务修改通告 */
	public static final String ACTION_JOB_DETAIL =  "action.notify.ai.jobdetail";

	private JobDetailResultContent.JobDetailContent jobDetail;

	// 任务的id列表
	private ArrayList<String> taskIds;

	// 页面(ViewPager)
	private ViewPager pager;

	// 页面对应的adapter
	private JobPagerAdapter pagerAdapter = null;

	// 页面的根
	private RelativeLayout rootView;
	private RelativeLayout contentView;

	// 群组的名称
	private String title = "开发组";

	// 页面标题左侧按钮
	private LinearLayout leftButton = null;

	// 页面标题右侧按钮
	private LinearLayout rightButton = null;

	// 页面标题，更多
	private LinearLayout moreButton = null;

	// 页面标题上的文字
	private TextView titleText = null;

	// 任务是否修改
	private boolean jobChanged = false;

	// 任务是否刪除了
	private boolean jobDeleted = false;

	//是否退出
	private boolean exiting = false;

	//已读任务列表
	private HashMap<String, String> readJobs = new HashMap<String, String>();
	/**
	 * Task details cached by id through putJobDetail and looked up by setLabel. A deletion drops
	 * the entry for the task and for each of its subtasks.
	 */
	private HashMap<String, JobDetailResultContent> jobDetails = new HashMap<String, JobDetailResultContent>();
	public boolean openFromFeed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 加载页面所需要的数据
		taskIds = getIntent().getStringArrayListExtra(
				"INTENT_JOB_LIST_KEY");
		if (null == taskIds) {
            taskIds = new ArrayList<String>();
        }

        // A launch by URI appends its task_id query parameter after any ids from
        // INTENT_JOB_LIST_KEY, so a URI alone can supply the only page.
        Uri uri = getIntent().getData();
        if (null != uri){
        	String taskId = uri.getQueryParameter("task_id");
        	taskIds.add(taskId);
        }

		// Page to show first; setupViews applies it once the pager has been laid out.
		tabIndex = getIntent().getIntExtra("INTENT_JOB_INDEX_KEY",
				0);
		// updateTitleText later overwrites this with its own fixed title text.
		title = getIntent().getStringExtra(
				"INTENT_GROUP_NAME_KEY");

		openFromFeed = getIntent().getBooleanExtra("INTENT_JOB_TO_FEED_KEY", false);

		setContentView(R.layout.activity_job_detai);

		resetSelectedIndex();

		setupViews();
	}

	/**
	 * Marks the task as changed so that finish reports result 5. It also sets the shared reload
	 * flag and writes the saved job, converted to a list item, into the ChatDataManager cache.
	 */
	public void onJobSaved(JobDetailResultContent.JobDetailContent job){
		jobChanged = true;
		AppConstants.jobsNeedReload = true;
		if (null != job){
			ChatDataManager.getInstance().addOrUpdateJob(CommonUtils.convertToJobItem(job));
		}
	}

	/**
	 * Sets only the deletion flag, which makes finish report result 51 whether or not a save also
	 * happened.
	 */
	public void restoreConnection() {
		jobDeleted = true;
	}

	/**
	 * Returns the live map rather than a copy, so entries put into it are what finish returns.
	 */
	public HashMap<String, String> getReadJobs(){
		return readJobs;
	}

	public ViewPager getPager() {
		return pager;
	}

	public int getTaskCount() {
		return taskIds.size();
	}

	public LinearLayout getLeftButton(){
		return leftButton;
	}

	/**
	 * Returns the entry that putJobDetail stored for this id, or null if none was stored or a
	 * deletion removed it.
	 */
	public JobDetailResultContent setLabel(String taskId){
		return jobDetails.get(taskId);
	}
	/**
	 * 接收到通知更改事件时的处理
	 */
	@Override
	public void onBroadcastEvent(int objId, Object arg) {
		// Event 0 with a map argument goes to every page created so far; pages not yet created
		// never receive it.
		if (objId == 0x00000000){
			if (arg instanceof HashMap){
				for (JobDetailFragment page : pagerAdapter.getPageList()){
					page.replaceTaskId((HashMap<String, String>) arg);
				}
			}
		}else if (objId == 0x00000006){
			// Event 6 is offered to the created pages one at a time, in no set order. It stops at
			// the first page whose markSubtaskIncomplete returns true.
			for (JobDetailFragment page : pagerAdapter.getPageList()){
				if (page.markSubtaskIncomplete((String)arg)) //taskId
					break;
			}
		}
	}

	public void putJobDetail(String task_id, JobDetailResultContent job){
		jobDetails.put(task_id, job);
	}

	public RelativeLayout getRootView() {
		return rootView;
	}

	public RelativeLayout getContentView() {
		return contentView;
	}

	/**
	 * 页面所包含的元素的设置
	 */
	private void setupViews() {
		rootView = (RelativeLayout) findViewById(R.id.job_detail_root);
		View titleBar = findViewById(R.id.job_detail_title_root);
		contentView = (RelativeLayout) findViewById(R.id.job_detail_content_root);

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

		TextView t = (TextView)findViewById(R.id.groups_titlebar_right_text);
		t.setText("完成");

		moreButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreMenu();
			}

		});

		ImageView img2 = (ImageView)findViewById(R.id.groups_titlebar_right_image2);
		img2.setImageResource(R.drawable.groups_title_bar_more_icon);

		titleText = (TextView) titleBar.findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("开发组任务(4/6)");

		pager = (ViewPager) findViewById(R.id.job_detail_page);
		// Each adapter gets the current time as its key, so the adapter rebuilt after a deletion
		// has a different key from the one it replaces.
		pagerAdapter = new JobPagerAdapter(getSupportFragmentManager(),
				System.currentTimeMillis());
		// The adapter is also the page listener, so every page change updates tabIndex, the title
		// and the shown page.
		pager.setOnPageChangeListener(pagerAdapter);

		pager.setAdapter(pagerAdapter);

		// This runs after the pager has been laid out. For tabIndex 0, setCurrentItem would not
		// change the page and so would not call onPageSelected; it is called directly instead to
		// load the first page and set the title.
		pager.post(new Runnable() {

			@Override
			public void run() {
				if (tabIndex != 0)
					pager.setCurrentItem(tabIndex, false);
				else
					pagerAdapter.onPageSelected(0);
			}

		});
	}

	public void openLink(String link_url){
		ActivityNavigator.startAdvanceTaskList(this, link_url);
	}

	public LinearLayout getRightButton() {
		return rightButton;
	}

	public void showMoreMenu() {
		// Acts on the visible page's task; no menu is shown while that page has no task loaded.
		final JobDetailResultContent.JobDetailContent task = pagerAdapter.getCurrentPage().getTask();
		if (task == null) return;

		ArrayList<String> entries = new ArrayList<String>();
		final GroupInfoContent.GroupUser user = task.findOwner(GroupsBaseActivity.currentUser.getId());
		// Only a page that can manage the task adds delete, and every branch adds copy. The follow
		// entry depends on whether the user already follows the task.
		if (pagerAdapter.getCurrentPage().canManage()){
			entries.add("复制任务");
			entries.add("删除");
		}else if (user != null){
        	entries.add("复制任务");
        }else {
        	entries.add("复制任务");
        }

		if (pagerAdapter.getCurrentPage().isFollower())
			entries.add("取消关注");
		else
			entries.add("关注任务");

		DropDownMenu menu = new DropDownMenu(this, entries, new DropDownMenu.OnItemSelectedListener() {

			@Override
			public void onItemSelected(Object item) {
				String s = ((String)item);
				// Delete is confirmed here; every other label is passed unchanged to the page's
				// showMainMenu.
				if (s.equals("删除")){
					confirmDelete(task);
				}else{
					pagerAdapter.getCurrentPage().showMainMenu((CharSequence) item);
				}
			}

		});

		menu.show(rightButton);
	}

	public void updateRightButton(final JobDetailResultContent.JobDetailContent task) {
		// The button is hidden for a missing task or for an id that begins with "offline";
		// INVISIBLE keeps its space in the title bar.
		if (task != null && !task.getId().startsWith("offline")) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.INVISIBLE);
		}
	}

	public void hideRightButton(){
		rightButton.setVisibility(View.INVISIBLE);
	}

	public void confirmDelete(final JobDetailResultContent.JobDetailContent task){
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定删除任务?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String cycle = task.getIs_cycle();
				// A subtask uses its parent's cycle flag; a top-level task uses its own.
				String parentCycle = task.getParent_task() != null ? task.getParent_task().getIs_cycle() : cycle;
				new AsyncCancelableTask(JobDetaiActivity.this, task.getId(), parentCycle, new AsyncCancelableTask.ResultListener(){

					@Override
					public void onResult(String taskid, boolean result) {
						if (result){
							// Sets jobDeleted before any finish, so the caller gets result 51.
							restoreConnection();
							// With only one page, the screen closes instead of rebuilding the
							// pager.
							if (taskIds.size() == 1){
		        				finish();
		        			}else{
		        				jobDetails.remove(taskid);

		        				taskIds.remove(taskid);
		        				if (task.getSubtasks() != null && !task.getSubtasks().isEmpty()){
		        					for (JobDetailResultContent.JobDetailContent subtask : task.getSubtasks()){
		        						jobDetails.remove(subtask.getId());
		        						// Each removed subtask that sat before the current page
		        						// moves tabIndex back by one, so the same task stays
		        						// selected.
		        						int pos = taskIds.indexOf(subtask.getId());
		        						if (pos >= 0 && pos < tabIndex) tabIndex--;
		        						taskIds.remove(subtask.getId());
			        				}
		        					if (taskIds.size() == 0)
		        						finish();
		        				}
		        				// A fresh adapter is built and attached for the shorter list; its
		        				// empty page map fills again as pages are created.
		        				pagerAdapter = new JobPagerAdapter(getSupportFragmentManager(),
		        						System.currentTimeMillis());
		        				pager.setOnPageChangeListener(pagerAdapter);
		        				pager.setAdapter(pagerAdapter);

		        				// If the removed pages included the last ones, clamp to the last page: with 3
		        				// pages, deleting at index 2 leaves 2 pages and tabIndex 1.
		        				tabIndex = Math.max(0, Math.min(tabIndex, pagerAdapter.getCount() - 1));
		        				// As in setupViews, page 0 needs a direct onPageSelected call
		        				// because setCurrentItem would not fire it.
		        				if (tabIndex == 0){
		        					pagerAdapter.onPageSelected(tabIndex);
		        				}else{
		        					pager.setCurrentItem(tabIndex);
		        				}
		        			}
							// For a subtask, its id is removed from the cached parent's subtask
							// order and the parent is written back to ChatDataManager.
							if (!task.getParent_id().equals("")){
								JobListContent.JobItemContent parent = ChatDataManager.getInstance().findJobById(task.getParent_id());
								if (parent != null && parent.getSubtasks_order() != null){
									parent.getSubtasks_order().remove(task.getId());
									ChatDataManager.getInstance().addOrUpdateJob(parent);
								}
							}
						}else{
							// A failed delete leaves the pages and flags as they were and only
							// shows a toast.
							CommonUtils.showToast("操作失败", 0xA);
						}
					}

	        	}).start();
			}

		});

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		});

        builder.show();
	}

	public JobDetailFragment getCurrentFragment() {
		return pagerAdapter.getCurrentPage();
	}

	@Override
	public void onUserChanged(boolean found) {
	}

	@Override
	public boolean onCustomEvent(Object event){
		JobDetailFragment frag = getCurrentFragment();
		if (frag != null){
			// The visible page handles custom events; the base class gets them only while no
			// current page exists.
			return frag.handleFeedEvent(event);
		}else
			return super.onCustomEvent(event);
	}

	public void refreshPager() {
		int count = pagerAdapter.getCount();
		int index = pager.getCurrentItem();
	}

	public void moveToAdjacentPage(){
		// With a single task, the screen closes 500 ms later through IKanApplication. On the last
		// page the pager moves back one page, otherwise forward one, with animation.
		if (taskIds.size() == 1){
			pager.postDelayed(new Runnable() {
				@Override
				public void run() {
					IKanApplication.finishActivityDelayed(JobDetaiActivity.this);
				}
			}, 500);
		}else if (tabIndex == getTaskCount() - 1){
			int index = pager.getCurrentItem();
			index --;
			pager.setCurrentItem(index, true);
		}else{
			int index = pager.getCurrentItem();
			index ++;
			pager.setCurrentItem(index, true);
		}
	}

	/**
	 * 更新页面标题上的文字
	 */
	private void updateTitleText() {
		int count = pagerAdapter.getCount();
		this.title = "任务";
		if (count == 1) {
			titleText.setText(title);
		} else {
			// Counts pages from 1, so the third of five pages shows (3/5) after the title.
			int current = pager.getCurrentItem() + 1;
			String txt = title + "(" + current + "/" + count + ")";
			titleText.setText(txt);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		JobDetailFragment jobDetailFragment = pagerAdapter.getCurrentPage();
		if (jobDetailFragment != null){
			// Results are forwarded only to the visible page; if that page has not been created,
			// the result goes nowhere.
			jobDetailFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void finish() {

		Intent intent = new Intent(); //finish的时候带上已读任务
		// Read ids are attached on every exit path, including after a deletion.
		ArrayList<String> readJobIds = new ArrayList<String>(readJobs.values());
		intent.putStringArrayListExtra("INTENT_READ_JOB_DETAIL_LIST_KEY", readJobIds);
		// A deletion takes precedence over a save. Only a change without a deletion returns the
		// visible page's task under PROJECT_ITEM_CONTENT.
		if (this.jobDeleted){
			setResult(51, intent);
		}else if (this.jobChanged){
			intent.putExtra("PROJECT_ITEM_CONTENT", pagerAdapter.getCurrentPage().getTask());
			setResult(5, intent);
		}else{
			setResult(0, intent);
		}
		super.finish();
	}

	//从其他页面退出当前界面
	public void exitActivity(){
		this.exiting = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		JobDetailFragment jobDetailFragment = getCurrentFragment();
		// The visible page gets the key first; the activity handles it only when the page does not
		// consume it.
		if (jobDetailFragment != null && jobDetailFragment.onKeyBack(keyCode, event)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 任务子页面的adapter，使用fragment实现
	public class JobPagerAdapter extends BaseFragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		/**
		 * Keyed by position and filled only when createFragment runs, so getCurrentPage returns null
		 * for a page not yet created.
		 */
		private HashMap<Integer, JobDetailFragment> pages = new HashMap<Integer, JobDetailFragment>();

		public JobPagerAdapter(FragmentManager fm, long key) {
			super(fm, key);
			pages.clear();
		}

		@Override
		public int getCount() {
			// The count reads taskIds directly; confirmDelete attaches a new adapter after
			// shrinking that list.
			return taskIds.size();
		}

		@Override
		public Fragment createFragment(int position) {
			// Each page is initialised with this activity, its task id and its position, and is
			// recorded under that position for getCurrentPage.
			JobDetailFragment item = new JobDetailFragment();
			String taskid = taskIds.get(position);
			item.init(JobDetaiActivity.this, taskid, position);
			pages.put(position, item);
			return item;
		}

		public ArrayList<JobDetailFragment> getPageList(){
			// Returns a new list of the pages created so far, in no set order.
			ArrayList<JobDetailFragment> list = new ArrayList<JobDetailFragment>();
			list.addAll(pages.values());
			return list;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// tabIndex is the only record of the visible page; getCurrentPage, getCurrentTaskId
			// and moveToAdjacentPage all read it.
			tabIndex = position;

			resetSelectedIndex();

			refreshPager();

			updateTitleText();

			JobDetailFragment fragment = getCurrentPage();
			// A page that already exists reloads its task; otherwise the index is passed to
			// setSelectedIndex.
			if (fragment != null)
				fragment.reloadTask();
			else{
				setSelectedIndex(tabIndex);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		public JobDetailFragment getCurrentPage() {
			JobDetailFragment fragment = pages.get(tabIndex);
			return fragment;
		}

		public String getCurrentTaskId(){
			// Returns the task id of the visible page, read from taskIds at tabIndex.
			return taskIds.get(tabIndex);
		}

	}

}
