/*
 * Installs itself as the process-wide handler for uncaught exceptions and, on a crash, builds a
 * plain-text report of app and device details, custom key/value pairs and the exception chain. It
 * then logs the report, stops the chat TCP client, posts the report to a remote log endpoint and
 * passes the throwable on to the handler that was installed before. init must run with a non-null
 * Context before any crash, because it captures that earlier handler, the Context and the files
 * directory that the report and the saved-trace methods rely on. sendSavedReports gathers the
 * ".stacktrace" files in that directory, deletes them and opens a mail chooser with the first six.
 */
package com.smart.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.service.ChatDataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Context context;
	/**
	 * Captured by init and called last in uncaughtException, so the platform's own crash handling
	 * still runs after the report is sent.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Created lazily by getInstance without any locking, and shared by every caller.
	 */
	private static CrashReporter instance;
	

	/**
	 * Absolute path of the app's internal files directory, set by init; it is printed in the
	 * report and used to locate ".stacktrace" files.
	 */
	String filesPath;
	/**
	 * This field and the ones below are filled by collectDeviceInfo each time buildReportInfo
	 * runs; before that they print as "null" (buildTime as 0).
	 */
	String appVersion;
	String packageName;
	String phoneModel;
	String androidVersion;
	String board;
	String brand;
	String device;
	String display;
	String fingerprint;
	String host;
	String buildId;
	String model;
	String product;
	String tags;
	long buildTime;
	String buildType;
	String user;
	/**
	 * Only assigned when a current user exists, so otherwise it keeps the value from an earlier
	 * call, or null.
	 */
	String userId;

	/**
	 * Extra pairs appended to every crash report; a repeated key replaces its value, and HashMap
	 * gives no fixed order.
	 */
	HashMap<String, String> customInfo = new HashMap<String, String>();

	String supportEmail = "crash-reports@mail.example";

	public void addCustomInfo(String key, String value) {
		customInfo.put(key, value);
	}

	/**
	 * Produces one "key = value" line per entry, e.g. {"room" -> "42"} gives "room = 42\n"; an
	 * empty map gives "".
	 */
	private String buildCustomInfoText() {
		String result = "";

		Set<String> set = customInfo.keySet();
		for (String key : set) {
			result += key + " = " + customInfo.get(key) + "\n";
		}

		return result;
	}

	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}

		return instance;
	}

	/**
	 * A null Context leaves everything unchanged, so no handler is installed.
	 */
	public void init(Context pContext) {
		if (pContext != null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			this.context = pContext;

			if (this.context != null) {
				filesPath = this.context.getFilesDir().getAbsolutePath();
			}
		}
	}

	/**
	 * cur memory
	 * 
	 * @return unit = KB, -1 on failure
	 */
	public long getAvailableMemoryKb() {
		// Stays -1 if the service lookup or query throws; availMem is in bytes, so 2,147,483,648
		// bytes becomes 2,097,152 KB.
		long ret = -1;
		try {
			ActivityManager am = (ActivityManager) IKanApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memoryInfo);

			ret = memoryInfo.availMem / 1024;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * total memory, read from the first line of /proc/meminfo (unit = KB)
	 */
	public long getTotalMemoryKb() {
		long totalMemory = 0;
		String line = null;
		BufferedReader reader = null;
		try {
			// Only the first line is read, which has the form "MemTotal:  3882312 kB"; the reader
			// uses an 8-character buffer.
			reader = new BufferedReader(new FileReader("/proc/meminfo"), 8);
			line = reader.readLine();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Takes the text between ':' and the first 'k', e.g. "  3882312 " trimmed to "3882312";
		// Integer.parseInt throws if that text is not a number.
		int begin = line.indexOf(':');
		int end = line.indexOf('k');

		line = line.substring(begin + 1, end).trim();
		totalMemory = Integer.parseInt(line);
		return totalMemory;
	}

	// 手机上有用的信息
	void collectDeviceInfo(Context ctx) {
		// If getPackageInfo throws, every field below is skipped and keeps its value from an
		// earlier call.
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);

			appVersion = pi.versionName;
			packageName = pi.packageName;
			phoneModel = Build.MODEL;
			androidVersion = Build.VERSION.RELEASE;
			board = Build.BOARD;
			brand = Build.BRAND;
			device = Build.DEVICE;
			display = Build.DISPLAY;
			fingerprint = Build.FINGERPRINT;
			host = Build.HOST;
			buildId = Build.ID;
			model = Build.MODEL;
			product = Build.PRODUCT;
			tags = Build.TAGS;
			buildTime = Build.TIME;
			buildType = Build.TYPE;
			user = Build.USER;

			if (UserSession.getCurrentUser() != null) {
				userId = UserSession.getCurrentUser().getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 用于上传报告，区分每个上传报告的类型（手机型号、系统、app版本信息）
	public String getDeviceVersionKey() {
		// E.g. model "X1", release "10" and version "1.2.0" give "X1_10_1.2.0"; uncaughtException
		// sends it as the upload's "name" field after buildReportInfo has filled the fields.
		return phoneModel + "_" + androidVersion + "_" + appVersion;
	}

	// 创建报告的主文本
	public String buildReportInfo() {
		// Refreshes all device fields first, so the text below and a later getDeviceVersionKey
		// call see current values.
		collectDeviceInfo(this.context);

		// Report
		String report = "";

		report += "Version : " + appVersion;
		report += "\n";

		report += "Package : " + packageName;
		report += "\n";

		report += "FilePath : " + filesPath;
		report += "\n";

		report += "Phone Model" + phoneModel;
		report += "\n";

		report += "Android Version : " + androidVersion;
		report += "\n";

		report += "Board : " + board;
		report += "\n";

		report += "Brand : " + brand;
		report += "\n";

		report += "Device : " + device;
		report += "\n";

		report += "Display : " + display;
		report += "\n";

		report += "Finger Print : " + fingerprint;
		report += "\n";

		report += "Host : " + host;
		report += "\n";

		report += "ID : " + buildId;
		report += "\n";

		report += "Model : " + model;
		report += "\n";

		report += "Product : " + product;
		report += "\n";

		report += "Tags : " + tags;
		report += "\n";

		report += "Time : " + buildTime;
		report += "\n";

		report += "Type : " + buildType;
		report += "\n";

		report += "User : " + user;
		report += "\n";

		report += "UserId : " + userId;
		report += "\n";

		// Both values are in KB; the available figure is -1 when it cannot be read.
		report += "Total Internal memory : " + getTotalMemoryKb();
		report += "\n";

		report += "Available Internal memory : " + getAvailableMemoryKb();
		report += "\n";

		return report;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Order matters: build the report, log it, stop the TCP client, upload (blocking up to 5
		// s), and only then hand off to defaultHandler.
		String report = "";

		Date curDate = new Date();
		report += "Error Report collected on : " + curDate.toString();
		report += "\n";
		report += "\n";

		report += "Informations :";
		report += "\n";
		report += "==============";
		report += "\n";
		report += "\n";
		report += this.buildReportInfo();

		report += "Custom Informations :\n";
		report += "=====================\n";
		report += buildCustomInfoText();

		report += "\n\n";

		// Stack trace
		report += "Stack : \n";
		report += "======= \n";
		// The same StringWriter is reused for the causes below, so its length marks where each new
		// trace starts.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		report += stacktrace;

		report += "\n";

		// Cause
		report += "Cause : \n";
		report += "======= \n";

		// Getting the Cause of the Cause you know ...
		Throwable cause = e.getCause();
		// Before each cause is printed, the loop records the writer's length and then appends only
		// the newly written text. Throwable.printStackTrace already includes "Caused by" sections
		// in the main stack, so each cause appears here a second time as a full trace.
		while (cause != null) {
			int start = result.toString().length();
			cause.printStackTrace(printWriter);
			report += result.toString().substring(start);
			cause = cause.getCause();
		}
		printWriter.close();
		report += "****  End of current Report ***";

		Log.e("CrashLog", report);

		// Stopped before the upload and before defaultHandler runs.
		ChatDataManager.getInstance().stopTcpClient();

		uploadReport(report, getDeviceVersionKey());

		defaultHandler.uncaughtException(t, e);
	}

	/**
	 * Opens a mail chooser with the given report as body.
	 * 
	 * @param ctx
	 * @param reportBody
	 */
	private void sendReportByMail(Context ctx, String reportBody) {
		// The body is the localized mail text, two newlines, then the report; the "message/rfc822"
		// type narrows the chooser to apps that handle mail.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		String subject = ctx.getResources().getString(R.string.CrashReport_MailSubject);
		String body = ctx.getResources().getString(R.string.CrashReport_MailBody);

		body += "\n\n" + reportBody + "\n\n";

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { supportEmail });
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.setType("message/rfc822");

		ctx.startActivity(Intent.createChooser(emailIntent, "Title:"));
	}

	private void saveStackTrace(String report) {
		try {
			// Write the report to a stack-<n>.stacktrace file in the
			// application's files directory
			int nextInt = new Random().nextInt(99999);
			String fileName = "stack-" + nextInt + ".stacktrace";
			FileOutputStream trace = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
			trace.write(report.getBytes());
			trace.close();
		} catch (Exception e) {

		}
	}

	private String[] listStackTraceFiles() {
		// mkdir only creates the last directory level and ignores its result; list returns bare
		// file names, which callers join with filesPath.
		File dir = new File(filesPath + "/");
		// Try to create the files folder if it doesn't exist
		dir.mkdir();
		// Filter for ".stacktrace" files
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};

		return dir.list(filter);
	}

	public boolean hasStackTraces() {
		String[] listFiles = listStackTraceFiles();

		// True when at least one ".stacktrace" file exists.
		return (listFiles.length > 0);
	}

	/**
	 * Each file is read line by line with '\n' restored, and every listed file is deleted, not
	 * only the six mailed. If a read throws, the catch skips the remaining files and no mail is
	 * sent.
	 */
	public void sendSavedReports(Context context) {
		try {
			if (hasStackTraces()) {
				String[] listStackTraceFiles = listStackTraceFiles();

				String reports = "";
				int nbrTraces = 0;
				for (String currentStackFile : listStackTraceFiles) {

					// only the first six traces go into the mail, every file is deleted
					if (nbrTraces <= 5) {
						reports += "New Trace collected :\n";
						reports += "=====================\n ";

						String result = "";
						String path = filesPath + "/" + currentStackFile;
						BufferedReader buf = new BufferedReader(new FileReader(path));
						String line = buf.readLine();
						while (line != null) {
							result += line + '\n';
							line = buf.readLine();
						}
						buf.close();

						reports += result;
					}

					// Deletion happens after the read, so a file that fails to read is kept.
					new File(filesPath + "/" + currentStackFile).delete();

					nbrTraces++;
				}

				sendReportByMail(context, reports);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 上传崩溃日志，做后续分析 */
	private void uploadReport(final String report, final String name) {
		// The post runs on its own thread, and the crash handler waits up to 5 s for it before
		// the previous handler may end the process. Failures are only printed.
		Thread uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends a UTF-8 form-encoded POST with the fields name, data and system; the
				// response is ignored.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(SUBMIT_LOG_URL);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("name", name));
				pairs.add(new BasicNameValuePair("data", report));
				pairs.add(new BasicNameValuePair("system", "android"));
				try {
					HttpEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
					httpPost.setEntity(entity);
					httpClient.execute(httpPost);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		uploadThread.start();
		try {
			// Waits at most 5000 ms; on interrupt, the flag is restored so the caller can still
			// see it.
			uploadThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---《崩溃日志》
	private static final String SUBMIT_LOG_URL = "https://api.service.example/groups/services/rest/feedback/submitLog";

}
