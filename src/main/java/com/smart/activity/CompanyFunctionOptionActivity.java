/*
 * Shows one company type's option items in an expandable list and merges the chosen names into the
 * init config's team list. The list is single-select or multi-select depending on the type.
 * onCreate reads the type, config, group id and optional file path from the intent, binds the
 * views, then builds the list. On submit, if the adapter reports a deeper sub-level, the same
 * screen is opened again for it with the updated config. Otherwise the config is serialized to
 * JSON and sent to create the company, after the file is uploaded if a path was given. A
 * successful create updates the user's company info and the chat group tree, then starts
 * initialization.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.base.adapter.CompanyFunctionAdapter;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.CompanyInitConfigContent;
import com.smart.content.FileItemContent;
import com.smart.content.OrganizationDetailContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.FileUploader;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 公司类型选项设置界面（单选或多选）
 */
public class CompanyFunctionOptionActivity extends GroupsBaseActivity {

	/**
	 * 标题栏左侧返回按钮
	 * */
	private LinearLayout leftButtonLayout;

	/**
	 * 选择后提交
	 * */
	private Button finishButton;

	/**
	 * 标题
	 * */
	private TextView titleText;

	/**
	 * 初始化config
	 * */
	private 	ApplicationConfigContent.InitConfigContent initConfig ;

	/**
	 * Local path from the intent. When it is non-empty, the file is uploaded before the create
	 * request, and the uploaded URL is sent in place of this path.
	 */
	private 	String filePath;

	/**
	 * 选项列表
	 * */
	private ExpandableListView functionList;

	/**
	 * 选项的adapter
	 * */
	private CompanyFunctionAdapter optionAdapter;

	/**
	 * 群组ID
	 * */
	private String groupId6;

	/**
	 * 公司类型
	 * */
	private CompanyInitConfigContent.CompanyTypeContent companyType;

	/**
	 * 初始化配置转换为Json的字串，提交到服务器
	 * */
	private String configJson;

	/**
	 * 选中的team
	 */
	private ArrayList<String> selectedTeam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_function_option);
		// 获取传来的数据
		companyType = (CompanyInitConfigContent.CompanyTypeContent) getIntent()
				.getSerializableExtra(AppConstants.EXTRA_COMPANY_TYPE);
		initConfig = (ApplicationConfigContent.InitConfigContent) getIntent()
				.getSerializableExtra(AppConstants.EXTRA_INIT_CONFIG);
		groupId6 = getIntent().getStringExtra(AppConstants.EXTRA_GROUP_ID);
		filePath = getIntent().getStringExtra(AppConstants.EXTRA_FILE_PATH);

		// setupList and submitSelection both rely on these two extras, so without them the screen
		// closes before any view is bound.
		if (initConfig == null || companyType == null) {
			finish();
			return;
		}
		// Starts from the team names already in the config, so names picked on an earlier screen
		// are kept. A null list becomes empty so the contains and addAll calls in submitSelection
		// can run.
		selectedTeam = initConfig.getTeam();
		if (selectedTeam == null) {
			selectedTeam = new ArrayList<String>();
		}
		// Views must be found before setupList sets text, the adapter and listeners on them.
		restoreConnection();
		setupList();
	}

	@Override
	public void onUserChanged(boolean isLogin) {

	}

	/**
	 * 关联控件
	 */
	private void restoreConnection() {
		leftButtonLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		finishButton = (Button) findViewById(R.id.finish);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		functionList = (ExpandableListView) findViewById(R.id.function_list);
	}

	private void setupList() {
		if (companyType != null) {
			titleText.setText(companyType.getName()); // 设置标题
			View headerView = getLayoutInflater().inflate(
					R.layout.listview_head_text, null);
			TextView titleEditView = (TextView) headerView
					.findViewById(R.id.head_text);
			// 如果是可单选的
			if (companyType.getMutiple_select() != null
					&& companyType.getMutiple_select().equals("0")) {
				// Taken only when mutiple_select is exactly "0"; the false flag makes the adapter
				// single-choice. A null or any other value falls to the multi-select branch below.
				// Both branches add the same header with a different prompt.
				optionAdapter = new CompanyFunctionAdapter(this,
						companyType.getItems(), false);
				titleEditView.setText("请选择最符合您公司的描述");
				functionList.addHeaderView(headerView);
			} else {
				optionAdapter = new CompanyFunctionAdapter(this,
						companyType.getItems(), true);
				titleEditView.setText("请选择您公司是否包含下列部门");
				functionList.addHeaderView(headerView);
			}
			functionList.setAdapter(optionAdapter);
			leftButtonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitSelection();
				}
			});
		}

	}

	/**
	 * 提交选中
	 * */
	private void submitSelection() {
		// The adapter supplies the chosen names and, when the choice leads to a deeper level, that
		// level as a new type. Having no names selected only shows a toast and keeps the screen
		// open.
		ArrayList<String> selectedTypeNames = optionAdapter
				.getSelectedTypes();
		CompanyInitConfigContent.CompanyTypeContent companyTypeSub = optionAdapter
				.getSelectedSubItems();
		if (selectedTypeNames == null || selectedTypeNames.isEmpty()) {
			CommonUtils.showToast("请选择", Toast.LENGTH_SHORT); // 未选择
		} else { // 如果有选择，跳转下一步
			// 添加选中的到配置的 team
            ArrayList<String> nameList = new ArrayList<String>();
            // Only names not yet in the team are collected, so revisiting a level adds no
            // duplicates. For example, team [A] with selection [A, B] becomes [A, B].
            for (String name: selectedTypeNames) {
                if (!selectedTeam.contains(name)) {
                    nameList.add(name);
                }
            }
			selectedTeam.addAll(nameList);
			initConfig.setTeam(selectedTeam);
			// No sub-level means this is the last screen, so the config is serialized with
			// NonEmptyValueFilter and the company is created now.
			if (companyTypeSub == null) {
				configJson = JSON.toJSONString(initConfig,
						new CommonUtils.NonEmptyValueFilter());
				if (!TextUtils.isEmpty(filePath)) {
					uploadFileThenSubmit();
				} else {
					// An empty string is passed as the file argument when no file was chosen.
					new FetchOrganizationTask(groupId6,
							configJson, "").executeOnExecutor(BaseRequest.executor);
				}
			} else {
				// Opens another instance of this screen for the sub-level, passing the config with
				// its merged team so the next level appends to it.
				ActivityNavigator.startCompanyFunctionOption(this, groupId6,
						filePath, initConfig, companyTypeSub);
			}

		}
	}

	/**
	 * 先上传文件再提交
	 */
	private void uploadFileThenSubmit() {
		FileItemContent item = new FileItemContent();
		item.setFile_path(filePath);
		item.setType("1");
		ArrayList<FileItemContent> itemList = new ArrayList<FileItemContent>();
		itemList.add(item);
		FileUploader uploader = new FileUploader(itemList,
				new FileUploader.UploadListener() {

					@Override
					public void onUploadStart() {
						showSubmitProgress();
					}

					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> fileList) {
						if (!fileList.isEmpty()) {
							// One item was queued, so only the first returned URL is sent with the
							// create request.
							new FetchOrganizationTask(groupId6,
									configJson, fileList.get(0).getFile_url()).executeOnExecutor(BaseRequest.executor);
						} else {
							CommonUtils.showToast("上传失败", 10);
						}
					}

					@Override
					public void onUploadFailed() {
						// The progress dialog opened in onUploadStart is closed here before the
						// failure toast.
						dismissProgress();
						CommonUtils.showToast("上传失败", 10);
					}
				});
		uploader.start();
	}

	/**
	 * 请求生成公司的异步类
	 */
	class FetchOrganizationTask extends AsyncTask<Void, Void, Void> {
		/**
		 * 服务器返回结果
		 * */
		private OrganizationDetailContent result;
		/**
		 * LoadingDialog
		 * */
		private ProgressDialog progressDialog = null;
		/**
		 * 群组ID
		 * */
		String groupId;

		/**
		 * 配置的Json
		 * */
		String configJson;

		/**
		 * 文件地址
		 * */
		String filePath;

		/**
		 * The third argument is the uploaded file URL or an empty string, not the local path held
		 * by the activity.
		 */
		FetchOrganizationTask(String groupId, String configJson,
				String filePath) {
			this.groupId = groupId;
			this.configJson = configJson;
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute() {
			CompanyFunctionOptionActivity.this.showSubmitProgress();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. The response is kept in a field because onPostExecute only
			// receives Void.
			result = ServerApi.createCompany(currentUser.getId(), currentUser.getToken(), groupId,
					configJson, filePath);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onResult(result);
		}

		protected void onResult(Void result) {
			CompanyFunctionOptionActivity.this.dismissProgress();
			// Changes are made only on a successful response with data: the logged-in user's
			// company info is replaced and saved, the chat root group is replaced, group users are
			// reset, and the init screen is opened.
			if (CommonUtils.checkResponseSuccess(this.result,
					CompanyFunctionOptionActivity.this, false)) {
				if (this.result.getData() != null) {
					GroupsBaseActivity.currentUser.setLoginCom_info(this.result
							.getData().getCompany_info());
					UserSession.refreshSavedUser(IKanApplication.appContext);
					ChatDataManager.getInstance().setRootGroup(
							this.result.getData().getGroups_tree());
					ChatDataManager.getInstance().resetGroupUsers();
					ActivityNavigator
							.startInitForCreateCompany(CompanyFunctionOptionActivity.this);
				}
			}
			super.onPostExecute(result);
		}
	}
}
