/*
 * Runs the first-launch work for an activity. start records a version change and creates a desktop
 * shortcut, then builds an AutoUpdater. Only on the first start in the process does it check for
 * an update, on a background thread. The result comes back through a Handler, so the prompt is
 * shown on the thread that created the controller.
 */
package com.smart.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solmevia.utility.AutoUpdater;

public class StartupController {

	/***
	 * 该类是管理activity第一次初始化的类
	 * 1。如果版本有变化，记录版本并创建快捷图标
	 * 2。进程第一次启动时开始升级检查
	 */
	
	private static boolean firstRun = true;		// 进程是否第一次启动
	/**
	 * Static like firstRun, so it is shared by every controller; markDone clears it and resetFlags
	 * restores it.
	 */
	private static boolean loadPending = true;	
	private AutoUpdater helper = null;
	private InitThread initThread = new InitThread();
	private FinishListener callback = null;
	private Activity activity;	
	/**
	 * The no-argument constructor binds to the creating thread's looper. A message with what 1
	 * shows the prompt, 2 passes arg1/arg2 as progress, and 3 closes the dialog. Only 1 is sent
	 * from this class; the handler is also given to AutoUpdater.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				helper.showUpdatePrompt();
				break;
			case 2:
				helper.updateProgress(msg.arg1, msg.arg2);
				break;
			case 3:
				helper.dismissProgressDialog();
				break;
			}
			super.handleMessage(msg);
		}

	};
	public static void resetFlags() {
		firstRun = true;
		loadPending = true;
	}
	
	
	/**
	 * 主界面启动的回调方法。
	 * 
	 */
	public static interface FinishListener {
		public void onFinished();
	}
		
	public StartupController(Activity activity, FinishListener finishListener) {
		this.activity = activity;
		callback = finishListener;
	}

	public void start(Bundle savedInstanceState) {
		if (AppSettings.isVersionChanged(activity)) {
			AppSettings.markVersionChecked(activity);
			CommonUtils.createDesktopShortcut(activity);
			createHelper();
		} else {
			createHelper();
		}
		try {
			postStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	private void createHelper() {
		helper = new AutoUpdater(activity, handler, true);
		// Because firstRun is static, later controllers get a fresh AutoUpdater but skip the check
		// until resetFlags runs.
		if (firstRun) {
			firstRun = false;
			initThread.start();
		}
	}


	public void markDone() {
		loadPending = false;
	}
	
	public void onStop() {

	}
	
	/**
	 * 登录后续操作，预留，暂时不用
	 */
	private void postStart() {

	}
		
	private class InitThread extends Thread {
		@Override
		public void run() {
			if (helper.isUpdateAvailable()) {
				handler.sendEmptyMessage(1);
			}
		}
	}

}
