/*
 * Runs the safety and privacy settings screen, offering app lock, cache clearing and data repair.
 * onCreate wires views and click handlers through restoreConnection. The lock row opens another
 * screen; the clear and repair rows each ask for confirmation, then run an AsyncTask on
 * BaseRequest.executor behind a progress dialog. RepairDataTask wipes local chat state and
 * reconnects, then holds its worker thread until onBroadcastEvent receives event 10 and sets
 * repairDone, or until the task is cancelled. The lock label is refreshed on a user change and on
 * system chat events.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.GroupChatContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

public class SettingSaftyPrivacyActivity extends GroupsBaseActivity {
	private RelativeLayout lockAppRoot;
	private TextView lockAppState;
	private RelativeLayout clearRoot;
	private RelativeLayout repairRoot;
	/**
	 * Non-null while a repair is pending. confirmRepair checks it before starting another, and
	 * onBroadcastEvent uses it to release the waiting task.
	 */
	private RepairDataTask repairTask=null;
	/**
	 * 当前用户变更
	 */
	@Override
	public void onUserChanged(boolean resetApp){
		// Only the lock label depends on the user; the rest of the screen has fixed content.
		refreshLockState();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_safty_privacy);
		restoreConnection();
	}
	
	/**
	 * Only binds views and click handlers. lockAppState is looked up here but filled in by
	 * refreshLockState.
	 */
	private void restoreConnection(){
		TextView titlebarLeftText=(TextView)findViewById(R.id.groups_titlebar_left_text);
		titlebarLeftText.setText("安全及隐私");
		
		View titlebarLeftBtn=findViewById(R.id.groups_titlebar_left_btn);
		titlebarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lockAppRoot=(RelativeLayout)findViewById(R.id.setting_lock_app_root);
		lockAppRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开锁定界面
				ActivityNavigator.startSettingLockApp(SettingSaftyPrivacyActivity.this);
			}
		});
		
		lockAppState=(TextView)findViewById(R.id.setting_lock_app_state);
		clearRoot=(RelativeLayout)findViewById(R.id.setting_clear_root);
		clearRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClearCache();
			}
		});
		
		repairRoot=(RelativeLayout)findViewById(R.id.setting_repair_root);
		repairRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRepair();
			}
		});
	}
	
	private void confirmRepair(){
		AlertDialog.Builder builder=DialogUtils2.createTitledDialog(this,"确定要修复数据吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming again while a repair is pending does nothing.
				if(repairTask==null){
					repairTask=new RepairDataTask();
					repairTask.executeOnExecutor(BaseRequest.executor);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	private void confirmClearCache(){
		AlertDialog.Builder builder=DialogUtils2.createTitledDialog(this,"确定要清除缓存吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unlike repair, every confirmation starts a new clear task.
				ClearCacheTask task=new ClearCacheTask();
				task.executeOnExecutor(BaseRequest.executor);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	public class ClearCacheTask extends AsyncTask<Void, Void, Boolean>{
		private ProgressDialog progressDialog=null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return checkCacheCleared(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCacheCleared(result);
		}
		
		protected Boolean checkCacheCleared(Void... params){
			// Deletes the contents of four directories and returns true only if all four deletions
			// succeeded. From the second call on, the delete sits before && so it still runs after
			// an earlier failure. For example, if the image directory fails, cleared becomes
			// false, but files, audio and chat data are still deleted.
			boolean cleared=true;
			
			// 只清理图片、文件、语音目录和ChatData
			cleared=cleared&&CommonUtils.deleteDirectoryContents(AppConstants.IMAGE_DIR);
			cleared=CommonUtils.deleteDirectoryContents(AppConstants.FILE_DIR)&&cleared;
			cleared=CommonUtils.deleteDirectoryContents(AppConstants.AUDIO_DIR)&&cleared;
			cleared=CommonUtils.deleteDirectoryContents(ChatDataManager.getInstance().getChatDir())&&cleared;
			return cleared?true:false;
		}

		protected void onCacheCleared(Boolean result){
			super.onPostExecute(result);
			// Only a full success shows a toast; a partial failure just closes the dialog. For a
			// cancelled task AsyncTask calls onCancelled instead of onPostExecute, so this method
			// does not run then.
			progressDialog.cancel();
			if(result){
				CommonUtils.showToast("清除缓存成功", 10);
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog=DialogUtils.createTitledDialog(SettingSaftyPrivacyActivity.this,"清除缓存中...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// cancel(true) interrupts the worker thread; directories already emptied stay emptied.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//结束任务
					ClearCacheTask.this.cancel(true);
				}
			});
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	public class RepairDataTask extends AsyncTask<Void, Void, Boolean>{
		private ProgressDialog progressDialog=null;
		/**
		 * Set on the main thread by onBroadcastEvent when event 10 arrives; the worker polls it to
		 * end its wait.
		 */
		public boolean repairDone=false;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return repairData(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onRepairFinished(result);
		}
		
		protected Boolean repairData(Void...params){
			//关闭Tcp
			ChatDataManager.getInstance().stopTcpClient();
			// Stops the TCP client, clears ChatDataManager's state, user-scoped preferences and
			// the user directory, and only then reconnects with startGlobalNotify(false).
			ChatDataManager.getInstance().clearAll();
			//删除Shared数据
			AppSettings.clearUserScopedPrefs();
			//清除ChatData
			CommonUtils.deleteDirectoryContents(ChatDataManager.getInstance().getUserDir());
			//立即连接
			ChatDataManager.getInstance().startGlobalNotify(false);
			//线程等待
			while(!repairDone && !isCancelled()){
				// Polls every 500 ms until repairDone is set or the task is cancelled.
				// cancel(true) interrupts the sleep; the exception is caught, and the loop then
				// sees isCancelled() and exits. The method always returns true.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		
		protected void onRepairFinished(Boolean result){
			super.onPostExecute(result);
			// Clears repairTask first so a new repair can be confirmed. Then it zeroes the unread
			// count of each chat from getValidChatHistory, saves the history, signals a work-item
			// change and clears chat notifications.
			repairTask=null;
			progressDialog.cancel();
			if(result){
				CommonUtils.showToast("修复成功", 10);
			}
			for(HistoryChatListContentEx chat:ChatDataManager.getInstance().getValidChatHistory()){
				chat.setNew_message_count(0);
			}
			ChatDataManager.getInstance().saveChatHistory();
			CommonUtils.notifyWorkItemsChanged();
			NotificationHelper.getInstance().clearChatMessages();
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog=DialogUtils.createTitledDialog(SettingSaftyPrivacyActivity.this,"修复中...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//结束任务
					RepairDataTask.this.cancel(true);
					// Cleared here because onPostExecute, which would otherwise clear it, is not
					// called for a cancelled task.
					repairTask=null;
				}
			});
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	@Override
	public void onBroadcastEvent(int what, Object data){
		// Any other event code is ignored, and with no pending repair the event has no effect.
		if(what==10){
			//通知修复任务结束等待
			if(repairTask!=null){
				repairTask.repairDone=true;
			}
		}
	}
	
	private void refreshLockState(){
		String noMoneyKey=UserSession.getNoMoneyKey();
		// Blank when UserSession.getNoMoneyKey() returns an empty string; otherwise shows the
		// enabled text.
		if(noMoneyKey.equals("")){//未启用
			lockAppState.setText("");
		}else{//已经启用
			lockAppState.setText("启用中");
		}
	}
	
	@Override
	public boolean onCustomEvent(Object data){
		if (data instanceof GroupChatContent){
			GroupChatContent gc = (GroupChatContent)data;
			if(gc!=null){
				// Only chat content of type system refreshes the lock label. Every event is still
				// passed to the superclass, whose return value is returned.
				if(gc.getType().equals("system")){
					refreshLockState();
				}
			}
		}
		return super.onCustomEvent(data);
	}
}
