/*
 * Shows an about screen with the app version, a privacy-policy link, a back button and an update
 * check, and swaps in a WebView when the current user's company extension config carries a
 * non-empty about URL. onCreate sets the layout, wires every view in restoreConnection, and then
 * builds an AutoUpdater that posts its messages to the handler field. Tapping the update row
 * starts a CheckUpdateTask on BaseRequest.executor. The updateCheckTask field lets only one check
 * run at a time and is cleared when the check finishes or its dialog is cancelled.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.AutoUpdater;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.request.BaseRequest;

public class AboutActivity extends GroupsBaseActivity {

    private TextView versionText = null;

    /**
     * Assigned in onCreate after restoreConnection; both the handler and CheckUpdateTask
     * dereference it, so neither may run before onCreate has finished.
     */
    private AutoUpdater updater = null;

    private LinearLayout rightButton, leftButton, privacyLayout;

    private TextView titleView;

    private RelativeLayout updateLayout, rootLayout;
    private WebView webView = null;

    @Override
    public void onUserChanged(boolean first) {

    }

    // Messages posted by the updater: 1 = prompt, 2 = progress, 3 = done
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1: {
                    updater.showUpdatePrompt();
                    break;
                }
                case 2: {
                    // arg1 and arg2 are passed through unchanged; their meaning is defined by the
                    // updater that posts the message.
                    updater.updateProgress(msg.arg1, msg.arg2);
                    break;
                }
                case 3: {
                    updater.dismissProgressDialog();
                    break;
                }
            }
            // Runs for every message, including codes other than 1 to 3, which this switch
            // otherwise ignores.
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        restoreConnection();

        updater = new AutoUpdater(this, handler, true);
    }

    public void restoreConnection() {
        rootLayout = (RelativeLayout)findViewById(R.id.default_about_root);
        webView = (WebView)findViewById(R.id.about_webview);

        updateLayout = (RelativeLayout)findViewById(R.id.about_update);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null field means a check is already running, so repeated taps start
                // nothing new until onCheckResult or the cancel listener resets it.
                if (updateCheckTask == null) {
                    updateCheckTask = new CheckUpdateTask();
                    updateCheckTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });

        rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setVisibility(View.GONE);

        leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleView.setText("关于");

        privacyLayout = (LinearLayout)findViewById(R.id.about_privacy);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("https://www.appmaker.example/policy.html");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        versionText = (TextView)findViewById(R.id.about_update_version);
        // The version name comes from CommonUtils and is shown after a fixed label.
        versionText.setText("版本 " + CommonUtils.getAppVersionName());

        // 配置系统WebView
        CommonUtils.configureSystemWebView(webView);

        // The WebView path needs both a non-null ext config and a non-empty about URL; rootLayout
        // becomes INVISIBLE rather than GONE, so it keeps its layout space under the WebView.
        if(currentUser.getCom_info().getExt_config() != null && !currentUser.getCom_info().getExt_config().getAbout_url().equals("")) {
            webView.setVisibility(View.VISIBLE);
            rootLayout.setVisibility(View.INVISIBLE);
            webView.loadUrl(currentUser.getCom_info().getExt_config().getAbout_url());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Null means no update check is in progress; only one task instance is held at a time.
     */
    private CheckUpdateTask updateCheckTask = null;

    /**
     * onPreExecute shows a cancelable progress dialog, doInBackground asks
     * updater.isUpdateAvailable off the UI thread, and onPostExecute closes the dialog and shows
     * either the update prompt or the latest-version notice.
     */
    private class CheckUpdateTask extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkVersion(params);
        }

        @Override
        protected void onPostExecute(Boolean isUpdateAvailable) {
            onCheckResult(isUpdateAvailable);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(AboutActivity.this, "");
            progressDialog.setMessage("正在检查新版本的Appwise...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) makes AsyncTask skip onPostExecute, so clearing the field here
                    // is the only reset on this path and lets the next tap start a fresh check.
                    cancel(true);
                    updateCheckTask = null;
                }
            });
            progressDialog.show();
        }

        protected Boolean checkVersion(Void... params) {
            return updater.isUpdateAvailable();
        }

        protected void onCheckResult(Boolean isUpdateAvailable) {
            // Cleared before the dialog closes and the prompt appears, so a tap made after this
            // point can start a new check.
            updateCheckTask = null;
            progressDialog.cancel();
            if (isUpdateAvailable) {
                updater.showUpdatePrompt();
            } else {
                updater.showLatestVersionNotice();
            }
        }
    }

}
