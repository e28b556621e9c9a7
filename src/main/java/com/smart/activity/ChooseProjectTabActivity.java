/*
 * Lets the user browse, search and create projects: a two-tab pager shows an all-projects list and
 * a category tree, and search mode swaps the pager for a result list. Each keystroke filters the
 * projects cached by ChatDataManager. A keyboard search action or a tap on the list footer starts
 * a paged server search through SearchTask. Both paths write into the shared projects list that
 * ProjectResultAdapter draws, and updateEmptyState uses searchDone and the keyword to size the
 * list's header and footer. bindViews must run in onCreate before any handler fires, since every
 * listener reads the views it binds.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.custom.LoadMoreFooter;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;
import com.smart.activity.fragment.AllProjectFragment;
import com.smart.activity.fragment.BaseFragment;
import com.smart.activity.fragment.OrganizationTreeFragment;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.BaseContent;
import com.smart.content.ProjectListContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.SettingApplicationListContent.CustomerTemplateListContent;
import com.smart.custom.IndicateTabView;
import com.smart.custom.LoadingView;
import com.smart.custom.RoundProgressBar;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseProjectTabActivity extends GroupsBaseActivity {
	// index of tab to show at first
	private int initialTabIndex;
	private RelativeLayout rootLayout; // root layout
	private RelativeLayout titleBar; // layout of title bar
	private RelativeLayout emptyHint; // layout of empty hint
	private View searchButton; // the search button on title bar
	private ViewPager organizationPager; // main view
	private IndicateTabView indicateTab; // tab header
	private TabFragmentAdapter pagerAdapter; // pager adapter
	private LinearLayout leftButton, rightButton; // buttons
	// width ratio used by the search bar animation
	private float slideRatio;

	// search title bar
	private RelativeLayout searchTitleBar; // layout of search title bar
	private LinearLayout projectRootLayout;
	private EditText searchEdit;
	private LinearLayout clearButton; // clear button
	private LinearLayout cancelButton; // cancel button

	private ProjectResultAdapter resultAdapter = null;
	private View resultFootView;
	private View resultHeadView;
	private LoadingView loadingView;
	private ListView resultList;
	/**
	 * Becomes true when a remote search succeeds and is reset on every text change, so the header
	 * and footer prompts collapse after server results arrive and return once the keyword is
	 * edited.
	 */
	private boolean searchDone = false;

	/**
	 * Next page to request when the load-more footer is clicked; it is set only after a page
	 * returns exactly 20 items, as loadMode + 1.
	 */
	private int currentPage;
	// request that is running now
	private SearchTask searchTask;
	// data
	private ArrayList<Object> projects = new ArrayList<Object>();

	/**
	 * Drives the footer's loading, click-to-load and hidden states; its click handler starts the
	 * next page only when no SearchTask is running.
	 */
	private LoadMoreFooter loadMoreHelper;

	private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Holds fragment classes rather than instances, in the same order as tabTitles, so one pager
	 * position maps to both a title and a fragment type.
	 */
	private ArrayList<Object> tabFragments = new ArrayList<Object>();
	private static final String TAB_ALL_PROJECTS = "全部项目";
	private static final String TAB_PROJECT_CATEGORY = "项目分类";

	/**
	 * These indices match the order in which setupTabs adds fragments and bindViews adds titles;
	 * the launching intent may pass one under INTENT_PROJECT_INDEX_KEY.
	 */
	public static final int INDEX_ALL_PROJECTS = 0;
	public static final int INDEX_PROJECT_CATEGORY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_project_tab);

		// The cast makes this a float division; an int division of a smaller width by a larger one
		// would truncate to 0.
		slideRatio = (float) CommonUtils.getScreenWidthMinusDp(ChooseProjectTabActivity.this, 40)
				/ CommonUtils.getScreenWidthMinusDp(ChooseProjectTabActivity.this, 0);
		// Falls back to the first tab when the intent carries no index.
		initialTabIndex = getIntent().getIntExtra("INTENT_PROJECT_INDEX_KEY", 0);
		initFields();
		bindViews();
		loadTemplates();
	}

	private void bindViews() {
		titleBar = (RelativeLayout) findViewById(R.id.chat_title);
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		emptyHint = (RelativeLayout) findViewById(R.id.search_result_empty_hint);
		projectRootLayout = (LinearLayout) findViewById(R.id.show_project_root);
		loadingView = (LoadingView) findViewById(R.id.search_wait_loading);

		// search title bar
		searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is consumed; other actions return false so
				// default handling still runs. Blank or whitespace-only input shows a toast
				// instead of searching.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String key = searchEdit.getText().toString().trim();
					if (!key.equals("")) {
						CommonUtils.hideKeyboard(ChooseProjectTabActivity.this, searchEdit);
						searchRemote(key);
					} else {
						CommonUtils.showToast("请输入搜索关键词", 10);
					}
					handled = true;
				}
				return handled;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including the programmatic clear in resetSearch, refilters the local
				// cache and resets searchDone.
				setLabel(s.toString());
			}
		});
		clearButton = (LinearLayout) findViewById(R.id.search_clear_btn);
		cancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSearch();
			}
		});

		// show search result
		resultAdapter = new ProjectResultAdapter();
		resultList = (ListView) findViewById(R.id.search_list);
		organizationPager = (ViewPager) findViewById(R.id.organization_page);

		// left button
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// right button
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The creation dialog opens only when the access check passes.
				if (CommonUtils.checkProfessionalAccess(GroupsBaseActivity.topActivity, "")) {
					restoreConnection();
				}
			}
		});

		// show pager
		tabTitles.add(TAB_ALL_PROJECTS);
		tabTitles.add(TAB_PROJECT_CATEGORY);

		indicateTab = (IndicateTabView) findViewById(R.id.organization_indicate_tab);
		indicateTab.setPadding(IndicateTabView.defaultMargin);
		indicateTab.setBackgroudColor(0xFFFFFFFF);
		indicateTab.addTabs(tabTitles);
		indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String title) {
				// Maps the tapped title back to its position, so tab titles must stay unique for
				// indexOf to return the right one.
				int index = tabTitles.indexOf(title);
				selectTab(index);
				indicateTab.setTitleColorIndex(tabTitles.indexOf(title));
			}
		});

		loadMoreHelper = new LoadMoreFooter(this, resultList, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check keeps a second page request from starting while one runs;
				// onPostExecute clears searchTask. The raw, untrimmed text is passed, and
				// SearchTask lowercases it.
				if (searchTask == null) {
					searchTask = new SearchTask(currentPage, searchEdit.getText().toString());
					searchTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});

		// setupTabs needs the pager and indicator bound above, and the header and footer are added
		// before setAdapter, which older ListView versions require.
		setupTabs();
		setupSearchButton();
		addResultHeaderFooter(resultList);
		resultList.setAdapter(resultAdapter);
	}

	/**
	 * Offers three items: the first opens project creation with last route segment 1, the second
	 * with 0, and the third only dismisses. Matching is by item text, so the list strings and the
	 * checks below must stay identical.
	 */
	public void restoreConnection() {
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("跨部门项目");
		items.add("部门内项目");
		items.add("取消");
		final CharSequence[] charItems = items.toArray(new CharSequence[items.size()]);
		DialogUtils2.createTitledDialog(ChooseProjectTabActivity.this, "")
				.setItems(charItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence text = charItems[which];
						if (text.equals("部门内项目")) {
							Router.getInstance().open("project/create/0/0");
						} else if (text.equals("跨部门项目")) {
							Router.getInstance().open("project/create/0/1");
						}

					}
				}).setTitle("请选择").create().show();
	}

	private void setupTabs() {
		tabFragments.add(AllProjectFragment.class);
		tabFragments.add(OrganizationTreeFragment.class);

		// setItems hands the adapter the class list, and bindFragment gives each fragment its data
		// and position.
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), organizationPager);
		pagerAdapter.setPageProvider(new TabFragmentAdapter.PageProvider() {
			@Override
			public void onPageSelected(int position) {
				indicateTab.selectTab(tabTitles.get(position));
				indicateTab.setTitleColorIndex(position);
			}

			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				// Only the category-tree fragment gets params, with KEY_CHOOSE_MODE set to true;
				// the all-projects fragment receives null.
				if (fragment instanceof OrganizationTreeFragment) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put(AppConstants.KEY_CHOOSE_MODE, true);
					fragment.bindData(ChooseProjectTabActivity.this, params, position, pagerAdapter);
				} else {
					fragment.bindData(ChooseProjectTabActivity.this, null, position, pagerAdapter);
				}
			}

		});
		pagerAdapter.setItems(tabFragments);
		organizationPager.setAdapter(pagerAdapter);
		// Indicator color and pager selection both use initialTabIndex so header and page start in
		// step.
		indicateTab.setTitleColorIndex(initialTabIndex);
		pagerAdapter.selectTab(initialTabIndex);
	}

	@Override
	public void onUserChanged(boolean isShow) {

	}

	private void initFields() {
	}

	public void selectTab(int index) {
		// Skips the animated pager move when the indicator already reports this index.
		if (index != indicateTab.getCurSelectTab()) {
			organizationPager.setCurrentItem(index, true);
		}
	}

	private void setupSearchButton() {
		searchButton = findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title bar animates first; search mode is entered in onHidden, after that
				// animation ends.
				CommonUtils.animateTabSwitch(titleBar.getHeight(), rootLayout, searchButton, slideRatio, true, false,
						ChooseProjectTabActivity.this, new SmartCoverTabActivity.StateListener() {
							@Override
							public void onShown() {
							}

							@Override
							public void onHidden() {
								enterSearch();
							}
						});
			}
		});
	}

	/**
	 * Filters the cached projects by case-insensitive substring on the title; an empty keyword
	 * matches every title. For example "ab" keeps "Lab plan" but drops "Road".
	 */
	public void setLabel(String keyword) {
		emptyHint.setVisibility(View.INVISIBLE);
		searchDone = false;
		// Clearing first discards remote results, so local matches replace them instead of
		// appending.
		projects.clear();
		// filter the locally cached projects
		ArrayList<ProjectItemContent> projectTemp = ChatDataManager.getInstance().getProjectList();
		for (ProjectItemContent project : projectTemp) {
			if (project.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
				projects.add(project);
			}
		}
		resultList.setVisibility(View.VISIBLE);

		updateEmptyState(keyword);
	}

	/**
	 * Starts a fresh first-page search. A running task is cancelled, and a cancelled AsyncTask
	 * does not reach onPostExecute, so its results are never appended.
	 */
	private void searchRemote(String key) {
		projects.clear();
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		// Notifies at once so the cleared list stops showing old rows while the request starts.
		resultAdapter.notifyDataSetChanged();
		searchTask = new SearchTask(1, key);
		searchTask.executeOnExecutor(BaseRequest.executor);
	}

	public void enterSearch() {
		projectRootLayout.setVisibility(View.GONE);
		searchTitleBar.setVisibility(View.VISIBLE);
		searchEdit.requestFocus();
		CommonUtils.showKeyboardDelayed(this, searchEdit);
	}

	public void resetSearch() {
		// setText triggers setLabel(""), which refills projects with every cached project and
		// makes resultList visible; hiding resultList after this call is what leaves it hidden.
		searchEdit.setText("");
		projectRootLayout.setVisibility(View.VISIBLE);
		CommonUtils.hideKeyboard(this, searchEdit);
		searchTitleBar.setVisibility(View.GONE);
		resultList.setVisibility(View.GONE);
	}

	private void exitSearch() {
		// Reverse animation; resetSearch runs in onShown, once the title bar is back.
		CommonUtils.animateTabSwitchSimple(titleBar.getHeight(), rootLayout, searchButton, slideRatio, false, false,
				ChooseProjectTabActivity.this, new SmartCoverTabActivity.StateListener() {
					@Override
					public void onShown() {
						resetSearch();
					}

					@Override
					public void onHidden() {
					}
				});
	}

	/**
	 * With searchDone or an empty keyword, header and footer both collapse; otherwise the
	 * remote-search footer shows, and the header only when no local project matches. Typing "xyz"
	 * with no cached match and no server search yet shows both.
	 */
	public void updateEmptyState(String keyword) {
		if (searchDone || keyword.length() == 0) {
			setHeaderVisible(false);
			suspendConnection(false);
		} else {
			if (projects.size() > 0) {
				setHeaderVisible(false);
			} else {
				setHeaderVisible(true);
			}
			suspendConnection(true);
		}
		resultAdapter.notifyDataSetChanged();
	}

	/**
	 * Each layout is inflated with a wrapper, and the inner roots are kept so their heights can be
	 * toggled; both start collapsed.
	 */
	public void addResultHeaderFooter(ListView view) {
		LayoutInflater inflater = getLayoutInflater();
		View head = inflater.inflate(R.layout.search_result_head, null);
		View foot = inflater.inflate(R.layout.search_result_foot, null);
		resultHeadView = head.findViewById(R.id.search_result_head_root);
		resultFootView = foot.findViewById(R.id.search_result_foot_root);

		view.addHeaderView(head);
		view.addFooterView(foot);

		resultFootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.hideKeyboard(ChooseProjectTabActivity.this, searchEdit);
				// Unlike the keyboard action, the footer tap sends the current text untrimmed and
				// does not check for blank input.
				searchRemote(searchEdit.getText().toString());
			}
		});

		setHeaderVisible(false);
		suspendConnection(false);
	}

	/**
	 * Shows or collapses the footer by setting its height to 50 dp or 0 rather than changing
	 * visibility; it does nothing until addResultHeaderFooter has bound the view.
	 */
	public void suspendConnection(boolean show) {
		RelativeLayout.LayoutParams params;
		if (resultFootView != null) {
			params = (RelativeLayout.LayoutParams) resultFootView.getLayoutParams();
			params.height = show ? CommonUtils.dpToPx(50.0F) : 0;
			resultFootView.setLayoutParams(params);
		}
	}

	/**
	 * Same height toggle as suspendConnection, applied to the header.
	 */
	public void setHeaderVisible(boolean visible) {
		RelativeLayout.LayoutParams params;
		if (resultHeadView != null) {
			params = (RelativeLayout.LayoutParams) resultHeadView.getLayoutParams();
			params.height = visible ? CommonUtils.dpToPx(50.0F) : 0;
			resultHeadView.setLayoutParams(params);
		}
	}

	public class ProjectResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return projects.size();
		}

		@Override
		public Object getItem(int position) {
			return projects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through the ViewHolder kept as the view tag, so every widget whose
			// visibility varies is set in both branches below.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listarray_group_project_list, null);
				holder = new ViewHolder();
				holder.projectRoot = (RelativeLayout) convertView.findViewById(R.id.project_root);
				holder.collectRoot = (LinearLayout) convertView.findViewById(R.id.project_collect_root);
				holder.progressText = (TextView) convertView.findViewById(R.id.project_progress_text);
				holder.nameText = (TextView) convertView.findViewById(R.id.project_name);
				holder.percentText = (TextView) convertView.findViewById(R.id.project_progress_percent);
				holder.numText = (TextView) convertView.findViewById(R.id.project_num_text);
				holder.groupNameText = (TextView) convertView.findViewById(R.id.group_name);
				holder.sectorProgress = (RoundProgressBar) convertView.findViewById(R.id.project_sector_root);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The cast requires every entry in projects to be a ProjectItemContent.
			final ProjectItemContent projectItem = (ProjectItemContent) getItem(position);
			holder.nameText.setText(projectItem.getTitle());
			holder.projectRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Router.getInstance().open("project/detail/" + projectItem.getId());
				}
			});

			holder.collectRoot.setVisibility(View.GONE);

			// Archived projects (is_archive "1") hide the progress widgets and show a fixed label.
			// Others show the number, the ring and complete/total, e.g. 3 of 8 shows "3/8".
			if (projectItem.getIs_archive().equals("1")) {
				holder.collectRoot.setVisibility(View.GONE);
				holder.percentText.setVisibility(View.GONE);
				holder.numText.setVisibility(View.GONE);
				holder.sectorProgress.setVisibility(View.GONE);
				holder.progressText.setText("已归档");
			} else {
				holder.percentText.setVisibility(View.VISIBLE);
				// A progress value that fails to parse is shown as 0.
				int progress = CommonUtils.parseIntOrDefault(projectItem.getProgress(), 0);
				holder.progressText.setText(progress + "");

				holder.sectorProgress.setVisibility(View.VISIBLE);
				holder.sectorProgress.setProgress(progress);
				holder.numText.setVisibility(View.VISIBLE);
				holder.numText.setText(projectItem.getComplete_count() + "/" + projectItem.getTotal_count());
			}

			// Builds an HTML subtitle: gray owner text for cross-department projects, then a red
			// or gray marker for two specific status texts. When neither applies the subtitle view
			// is hidden.
			String subString = "";

			if (projectItem.getIs_crossdep().equals("true")) {
				subString += "<font color=#AAAAAA>" + projectItem.getOwnerString() + "&nbsp&nbsp</font>";
			}

			if (projectItem.getProjectStatusText().equals("延期")) {
				subString += "<font color=#FE6363>" + "延期" + "</font>";
			} else if (projectItem.getProjectStatusText().equals("未开始")) {
				subString += "<font color=#AAAAAA>" + "未开始" + "</font>";
			}

			if (subString.equals("")) {
				holder.groupNameText.setVisibility(View.GONE);
			} else {
				holder.groupNameText.setVisibility(View.VISIBLE);
				holder.groupNameText.setText(Html.fromHtml(subString));
			}

			return convertView;
		}

		public class ViewHolder {
			RelativeLayout projectRoot;
			LinearLayout collectRoot;
			TextView nameText;
			TextView progressText;
			TextView percentText;
			TextView numText;
			TextView groupNameText;
			RoundProgressBar sectorProgress;
		}
	}

	/**
	 * loadMode is the page number: 1 starts a new search with a full-screen loading view and an
	 * emptied list, and higher values append under the footer's loading state.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {
		private int loadMode;
		private String keyword;
		private ProjectListContent result;

		public SearchTask(int loadMode, String keyword) {
			this.loadMode = loadMode;
			this.keyword = keyword.toLowerCase();
		}

		@Override
		protected void onPreExecute() {
			if (loadMode == 1) {
				resultList.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.VISIBLE);
				loadMoreHelper.hideFooter();
				emptyHint.setVisibility(View.GONE);
				projects.clear();
				resultAdapter.notifyDataSetChanged();
			} else {
				loadMoreHelper.showLoading();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.searchProjects(GroupsBaseActivity.currentUser.getId(),
					GroupsBaseActivity.currentUser.getToken(), keyword, "" + loadMode);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so the footer's load-more click can start the next page.
			searchTask = null;
			loadingView.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
			if (CommonUtils.checkResponseSuccess(this.result, ChooseProjectTabActivity.this, false)) {
				searchDone = true;
				if (this.result.getData() != null) {
					projects.addAll(this.result.getData());
					// A full page of 20 means more may exist: the footer offers load more and
					// currentPage advances, e.g. page 1 with 20 items sets it to 2. Fewer items
					// hide the footer.
					if (this.result.getData().size() == 20) {
						loadMoreHelper.showClickToLoad();
						currentPage = loadMode + 1;
					} else {
						loadMoreHelper.hideFooter();
					}
				}
				// searchDone is now true, so this collapses the header and footer.
				updateEmptyState(searchEdit.getText().toString());
			} else {
				// A failed later page puts the footer back to click-to-load for a retry; a failed
				// first page leaves it hidden.
				if (loadMode != 1) {
					loadMoreHelper.showClickToLoad();
				}
			}
			// The empty hint follows the projects list after either outcome.
			if (projects.isEmpty()) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 当搜索栏可见时，优先隐藏搜索栏
			if (searchTitleBar.getVisibility() == View.VISIBLE) {
				exitSearch();
				return true;
			}
		}
		// Other keys, and back with the search bar hidden, use the default handling.
		return super.onKeyDown(keyCode, event);
	}

	public void loadTemplates() {
		LoadTemplateTask task = new LoadTemplateTask();
		task.setListener(new RequestCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(BaseContent response) {
				// When a response arrives, its ext_info is stored as the project custom items.
				if (response != null) {
					// The cast requires the template request to yield a
					// CustomerTemplateListContent, whose ext_info goes to ChatDataManager.
					CustomerTemplateListContent result = (CustomerTemplateListContent) response;
					if (result != null) {
						ChatDataManager.getInstance().saveShenpiCustomItems(result.getExt_info());
					}
				}
			}
		});
		task.execute2();
	}

	/**
	 * Fetches the project template list through ServerApi; loadTemplates attaches the callback
	 * that stores it.
	 */
	private class LoadTemplateTask extends BaseRequest {
		@Override
		protected BaseContent buildContent() {
			return ServerApi.getProjectTemplateList();
		}
	}
}
