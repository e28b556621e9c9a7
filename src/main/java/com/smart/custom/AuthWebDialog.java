/*
 * Shows a full-screen dialog whose WebView opens a third-party authorization page chosen by
 * authType, and checks each URL the page navigates to against a success prefix and an error prefix
 * for that type. On a success URL, handleUrl pulls the code or token out of the URL and starts one
 * provider-specific AsyncTask on BaseRequest.executor. The task calls ServerApi in the background,
 * then on the UI thread either records a bound account on the current user (bind types) or stores
 * the returned profile as the logged-in user or as data for registration (login types). The task
 * then notifies the listener and dismisses the dialog, which wipes the WebView cache and all
 * cookies. The public bind* methods start the same tasks directly with credentials obtained
 * elsewhere, without the web page.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.auth.BaiduAuth;
import com.smart.auth.Encryptor;
import com.smart.auth.GoogleAuth;
import com.smart.auth.SinaWeiboAuth;
import com.smart.auth.TencentWeiboAuth;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.content.GoogleAccessTokenContent;
import com.smart.content.GoogleAccountInfo;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.ThirdAccountBindContent;
import com.smart.content.UserLoginContent;
import com.smart.content.UserProfile;
import com.smart.content.WechatAccessTokenContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Needs an Activity rather than a plain Context, because every task shows its progress dialog on
 * it and saveBindingInfo persists the session through it.
 */
public class AuthWebDialog extends Dialog {

    private Activity mActivity = null;
    private Window window = null;
    WebView webView = null;
    /**
     * Set by the first success URL that handleUrl sees. shouldOverrideUrlLoading and onPageStarted
     * can both pass the same callback URL to handleUrl, so without this flag one authorization
     * could start two login tasks.
     */
    private boolean callbackHandled = false;
    /**
     * handleUrl tests whether a URL contains this prefix and then deletes it with replace. What
     * remains is the tail of the callback URL that carries the code or token.
     */
    String successUrlPrefix = "";
    String errorUrlPrefix   = "";
    private LoadingView loadingView = null;

    /**
     * Captured when the dialog is built. Bind tasks send its id and token to updateOpenToken, so a
     * bind type needs a logged-in user when the dialog is created.
     */
    UserProfile userProfile = null;
    private LoginResultListener listener = null;
    // bind: 1 Tencent Weibo, 2 Sina Weibo, 3 QQ, 5 Google, 7 Baidu, 28 Weixin;
    // login: 21 Tencent Weibo, 22 Sina Weibo, 24 QQ, 23 Google, 26 Baidu, 27 Weixin
    int authType;

    /**
     * authType is assigned before initDialog runs, because initDialog picks the page and prefixes
     * from it. The listener can be replaced later through setListener.
     */
    public AuthWebDialog(Activity context, int authType, LoginResultListener listener) {
        super(context, R.style.dialog);
        this.listener = listener;
        this.authType = authType;
        initDialog(context);
    }

    private void initDialog(Activity context) {
        mActivity = context;
        // setContentView has to come before getWindow and the findViewById calls in initViews.
        // window has to be set before layoutWindow and initViews use it.
        setContentView(R.layout.dialog_weibo_authorize);
        window = getWindow();
        layoutWindow();
        initViews();

        setCancelable(true);
        // The back key closes the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        userProfile = UserSession.getCurrentUser();

        // Types without a branch below, such as 27 and 28, leave urlStr and both prefixes empty.
        // Weixin tasks are started through bindWeixinCode.
        String urlStr = "";
        // Each bind type (1, 2, 3, 7, 5) uses the same page and prefixes as its login counterpart
        // (21, 22, 24, 26, 23). The two differ only in which ServerApi call the task makes and in
        // how handleResult stores the result.
        if (authType == 1) {
            successUrlPrefix = "https://www.authsite.example/#access_token=";
            errorUrlPrefix = "https://www.authsite.example/#error=";
            urlStr = TencentWeiboAuth.getAuthUrl();
        } else if (authType == 2) {
            successUrlPrefix = "https://api.authsite.example/?code=";
            errorUrlPrefix = "https://api.authsite.example/#error=";
            urlStr = SinaWeiboAuth.getAuthUrl();
        } else if (authType == 3) {
            successUrlPrefix = "https://api.authsite.example/?#access_token=";
            errorUrlPrefix = "https://api.authsite.example/?#error=";
            urlStr = Encryptor.getAuthUrl();
        } else if (authType == 7) {
            successUrlPrefix = "https://www.authsite.example/#expires_in=";
            errorUrlPrefix = "https://www.authsite.example/?error=";
            urlStr = BaiduAuth.getAuthUrl();
        } else if (authType == 5) {
            successUrlPrefix = "https://www.callback.example/oauth2callback?code=";
            errorUrlPrefix = "https://www.callback.example/oauth2callback?error=";
            urlStr = GoogleAuth.getAuthUrl();
        }
        // 以下为登陆页面的URL
        else if (authType == 21) {
            successUrlPrefix = "https://www.authsite.example/#access_token=";
            errorUrlPrefix = "https://www.authsite.example/#error=";
            urlStr = TencentWeiboAuth.getAuthUrl();
        } else if (authType == 22) {
            successUrlPrefix = "https://api.authsite.example/?code=";
            errorUrlPrefix = "https://api.authsite.example/#error";
            urlStr = SinaWeiboAuth.getAuthUrl();
        } else if (authType == 24) {
            successUrlPrefix = "https://api.authsite.example/?#access_token=";
            errorUrlPrefix = "https://api.authsite.example/?#error=";
            urlStr = Encryptor.getAuthUrl();
        } else if (authType == 23) {
            successUrlPrefix = "https://www.callback.example/oauth2callback?code=";
            errorUrlPrefix = "https://www.callback.example/oauth2callback?error=";
            urlStr = GoogleAuth.getAuthUrl();
        } else if (authType == 26) {
            successUrlPrefix = "https://www.authsite.example/#expires_in=";
            errorUrlPrefix = "https://www.authsite.example/?error=";
            urlStr = BaiduAuth.getAuthUrl();
        }

        WebViewClient client = new WebViewClient() {
            // Becomes true once a callback URL has been caught. From then on the loading view
            // stays visible while the task runs.
            private boolean redirected = false;

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with any certificate error is never loaded.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that is not a callback is loaded in this same WebView, so the whole flow
                // stays inside the dialog. A callback URL is consumed and never loaded. Returning
                // true in both cases keeps the WebView from handling the navigation itself.
                if (!handleUrl(url)) {
                    view.loadUrl(url);
                } else {
                    redirected = true;
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a callback the spinner stays up, so the user does not see whatever page
                // finished loading behind it while the task runs.
                if (redirected) {
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A second check for callback URLs that start loading without passing through
                // shouldOverrideUrlLoading. If both hooks see the same URL, callbackHandled inside
                // handleUrl keeps the second call from starting another task.
                if (!redirected && handleUrl(url)) {
                    redirected = true;
                }
                loadingView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        };
        // The client is installed before loadUrl, so the first page and every redirect after it
        // are monitored.
        webView.getSettings().setSaveFormData(true);
        webView.setWebViewClient(client);
        webView.requestFocus();
        webView.addJavascriptInterface(new CodeExtractor(mActivity, authType), "Methods"); // CodeExtractor为供js调用的对象，Methods为别名
        // Loads the provider page last, after the client and the JavaScript interface are in
        // place.
        webView.loadUrl(urlStr);
    }

    /**
     * Sizes the root layout to the whole screen (0 dp subtracted), looks up the WebView and the
     * loading view, and clears cookies so each authorization starts with no stored provider
     * session. It must run before initDialog uses webView and loadingView.
     */
    private void initViews() {
        RelativeLayout root = (RelativeLayout) window.findViewById(R.id.weibo_authorize_web_root);
        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = CommonUtils.getScreenHeightMinusDp(mActivity, 0);
        params.width = CommonUtils.getScreenWidthMinusDp(mActivity, 0);
        root.setLayoutParams(params);
        webView = (WebView) window.findViewById(R.id.weibo_wv);
        loadingView = (LoadingView) window.findViewById(R.id.wait_loading);
        CommonUtils.configureSystemWebView(webView);
        clearCookies(mActivity);
    }

    /**
     * Centres the dialog window and sizes it to the full screen width and height. It needs window
     * to be set already.
     */
    public void layoutWindow() {
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = CommonUtils.getScreenWidthMinusDp(mActivity, 0);
        params.height = CommonUtils.getScreenHeightMinusDp(mActivity, 0);
        window.setAttributes(params);
    }

    public LoginResultListener getListener() {
        return listener;
    }

    public void setListener(LoginResultListener listener) {
        this.listener = listener;
    }

    /**
     * loginType receives the dialog's authType. contents is the organization list taken off the
     * returned profile on a successful login, and it stays null for bind types.
     */
    public interface LoginResultListener {
        public void onLoginResult(int loginType, ArrayList<OrganizationInfoContent> contents);
    }

    /**
     * Returns true when url is a success or error callback, which tells the caller not to load it,
     * and false otherwise. Worked examples of the tail left after the prefix: type 7 or 26 with
     * "3600&access_token=T&x=y" splits into ["3600", "access_token=T", "x=y"], and element 1 with
     * its label removed gives "T". Type 3 or 24 with "T&expires_in=7776000" splits, and element 0
     * gives "T". Type 2 with "abc" gives "abc".
     */
    private boolean handleUrl(String url) {
        if (isOnline()) {
            if (url.contains(successUrlPrefix) == true) {
                if (callbackHandled == false) {
                    callbackHandled = true;

                    // replace removes every occurrence of the prefix, not only the first. The rest
                    // of the URL stays unchanged.
                    String code = url.replace(successUrlPrefix, "");
                    if (authType == 7 || authType == 26) {
                        String[] strTemp = code.split("&");
                        if (strTemp != null) {
                            code = strTemp[1];
                        }
                        code = code.replace("access_token=", "");
                    } else if (authType != 3 && authType != 24) {
                        code = code.replace("&state=", "");
                        // For the Sina, Google and Tencent types, the shared preference cache is
                        // emptied before the extracted value is stored under "code". Any other
                        // entries in it are lost.
                        AppSettings.prefCache.clear();
                        AppSettings.prefCache.put("code", code);
                    } else {
                        String[] strTemp = code.split("&");
                        if (strTemp != null) {
                            code = strTemp[0];
                        }
                    }

                    // Each provider has its own task, and the task shows its own progress dialog.
                    // Tasks ignore their execute arguments; all inputs travel through their
                    // constructors.
                    if (authType == 3 || authType == 24) {
                        // 取access_token
                        new QqLoginTask(code).executeOnExecutor(BaseRequest.executor, new String[0]);
                    } else if (authType == 2 || authType == 22) {
                        // 根据redirect_url中的code，获取access token
                        new SinaLoginTask(code).executeOnExecutor(BaseRequest.executor, new String[0]);
                    } else if (authType == 1 || authType == 21) {
                        // The task starts only when parseCallback accepts the callback. Otherwise
                        // no task runs, and the dialog is dismissed as on an error callback.
                        if (TencentWeiboAuth.parseCallback(code)) {
                            // 保存授权信息
                            new TencentLoginTask(null, null).executeOnExecutor(BaseRequest.executor, new String[0]);
                        } else {
                            dismiss();
                        }
                    } else if (authType == 7 || authType == 26) {
                        new BaiduLoginTask(code).executeOnExecutor(BaseRequest.executor, new String[0]);
                    } else if (authType == 5 || authType == 23) {
                        new GoogleLoginTask(code).executeOnExecutor(BaseRequest.executor, new String[0]);
                    }
                }
                // Returns true even when callbackHandled was already set, so a callback URL that
                // repeats is still swallowed instead of loaded.
                return true;
            } else if (url.contains(errorUrlPrefix)) {
                // An error callback only closes the dialog. No task runs and the listener is not
                // called.
                dismiss();
                return true;
            }
        }
        return false;
    }

    private boolean isOnline() {
        // Returns true unconditionally, so handleUrl always goes on to the prefix checks.
        return true;
    }

    /**
     * Returns false and uses none of its arguments.
     */
    public boolean onAuthCallback(String userId, String accessToken, String expiresIn) {
        return false;
    }

    /**
     * Creates the CookieSyncManager instance that the legacy cookie API expects, then removes
     * every cookie stored for the app's WebViews, not only those of the provider.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Every task ends here on success and on failure, and so does an error callback. The dialog is
     * closed first; then the WebView cache, disk files included, and all cookies are cleared, so
     * nothing from this authorization carries over to the next one.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        webView.clearCache(true);
        CookieSyncManager.createInstance(mActivity);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Copies the provider nickname and uid from the server's profile onto the session user, marks
     * that provider as valid with "1", and saves the session. The Weixin branch copies no uid. Any
     * other type changes nothing. It runs on the UI thread from handleResult and needs a current
     * user in UserSession.
     */
    private void saveBindingInfo(UserProfile userProfile, int authType) {
        if (authType == 2) {
            UserSession.getCurrentUser().setSina_nickname(userProfile.getSina_nickname());
            UserSession.getCurrentUser().setSina_uid(userProfile.getSina_uid());
            UserSession.getCurrentUser().setSina_weibo_valid("1");
            UserSession.refreshSavedUser(mActivity);
        } else if (authType == 1) {
            UserSession.getCurrentUser().setTencent_nickname(userProfile.getTencent_nickname());
            UserSession.getCurrentUser().setTencent_uid(userProfile.getTencent_uid());
            UserSession.getCurrentUser().setTencent_weibo_valid("1");
            UserSession.refreshSavedUser(mActivity);
        } else if (authType == 3) {
            UserSession.getCurrentUser().setQq_nickname(userProfile.getQq_nickname());
            UserSession.getCurrentUser().setQq_uid(userProfile.getQq_uid());
            UserSession.getCurrentUser().setQq_valid("1");
            UserSession.refreshSavedUser(mActivity);
        } else if (authType == 7) {
            UserSession.getCurrentUser().setBaidu_nickname(userProfile.getBaidu_nickname());
            UserSession.getCurrentUser().setBaidu_uid(userProfile.getBaidu_uid());
            UserSession.getCurrentUser().setBaidu_valid("1");
            UserSession.refreshSavedUser(mActivity);
        } else if (authType == 5) {
            UserSession.getCurrentUser().setGoogle_nickname(userProfile.getGoogle_nickname());
            UserSession.getCurrentUser().setGoogle_uid(userProfile.getGoogle_uid());
            UserSession.getCurrentUser().setGoogle_valid("1");
            UserSession.refreshSavedUser(mActivity);
        } else if (authType == 28) {
            UserSession.getCurrentUser().setWeixin_nickname(userProfile.getWeixin_nickname());
            UserSession.getCurrentUser().setWeixin_valid("1");
            UserSession.refreshSavedUser(mActivity);
        }
    }

    /**
     * Built either with an authorization code, which is exchanged for a token and uid, or with a
     * ready token and uid from bindAccessToken, which skips the exchange.
     */
    public class SinaLoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        ProgressDialog progressDialog = null;
        GoogleAccessTokenContent tokenContent = null;
        GoogleAccountInfo accountInfo = null;
        ThirdAccountBindContent bindContent = null;
        UserLoginContent loginContent = null;
        String code = null;
        String uid = null;
        String accessToken = null;
        ArrayList<OrganizationInfoContent> contents = null;

        SinaLoginTask(String code) {
            this.code = code;
        }

        SinaLoginTask(String accessToken, String uid) {
            this.accessToken = accessToken;
            this.uid = uid;
        }

        /**
         * Runs on the background thread. loginContent stays null if the exchange returns nothing,
         * if the token or uid is missing, or if authType is neither 2 nor 22. The null value then
         * goes to checkResponseSuccess unchanged.
         */
        protected Void requestAccessToken(String... params) {
            if (accessToken == null) {
                tokenContent = ServerApi.getWeiboAccessToken(code);
                if (tokenContent != null) {
                    accessToken = tokenContent.getAccess_token();
                    uid = tokenContent.getUid();
                }
            }

            if (accessToken != null && uid != null) {
                if (authType == 22) {
                    loginContent = ServerApi.getUserInfoByThirdAccount("sina_weibo", uid, accessToken);
                } else if (authType == 2) {
                    loginContent = ServerApi.updateOpenToken(userProfile.getId(), userProfile.getToken(),
                            "sina_weibo", uid, accessToken);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. The order matters: hide the progress dialog, update the session,
         * notify the listener, then dismiss. The listener therefore reads the new current user
         * while the dialog is still showing.
         */
        protected void handleResult(Void result) {
            if (mActivity != null) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            if (CommonUtils.checkResponseSuccess(loginContent, mActivity, true)) {
                if (authType == 2) {
                    saveBindingInfo(loginContent.getData(), authType);
                } else {
                    UserProfile userProfile = loginContent.getData();
                    // A non-empty id means the third-party identity already maps to an account.
                    // Its company list is moved into contents before the profile becomes the
                    // current user. An empty id leaves contents null.
                    if (!userProfile.getId().equals("")) {
                        // save user
                        contents = userProfile.getCompany();
                        userProfile.setCompany(null);
                        UserSession.setCurrentUser(userProfile, false);
                    } else {
                        // go register with specified user info
                        AppSettings.saveUserProfile(userProfile);
                    }
                }

                if (listener != null) {
                    listener.onLoginResult(authType, contents);
                }
            } else {
                CommonUtils.showToast("验证失败，请稍后重试", 10);
            }

            // Runs whether or not the response succeeded. A failure only adds a toast first.
            dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so it blocks the screen until handleResult
            // cancels it.
            progressDialog = DialogUtils.createTitledDialog(mActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The execute arguments are passed along but never read.
            return requestAccessToken(arg0);
        }

    }

    /**
     * Receives the Baidu access token straight from the callback URL. No code exchange happens,
     * and an empty string is sent as the uid.
     */
    public class BaiduLoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        ProgressDialog progressDialog = null;
        ThirdAccountBindContent bindContent = null;
        UserLoginContent loginContent = null;
        String accessToken = null;
        ArrayList<OrganizationInfoContent> contents = null;

        BaiduLoginTask(String accessToken) {
            this.accessToken = accessToken;
        }

        /**
         * Binds for type 7 and logs in for type 26. Any other type leaves loginContent null, which
         * handleResult reports as a failure.
         */
        protected Void requestBaiduLogin(String... params) {
            if (authType == 7) {
                loginContent = ServerApi.updateOpenToken(userProfile.getId(), userProfile.getToken(),
                        "baidu", "", accessToken);
            } else if (authType == 26) {
                loginContent = ServerApi.getUserInfoByThirdAccount("baidu", "", accessToken);
            }
            return null;
        }

        protected void handleResult(Void result) {
            if (mActivity != null) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            if (CommonUtils.checkResponseSuccess(loginContent, mActivity, true)) {
                if (authType == 7) {
                    saveBindingInfo(loginContent.getData(), authType);
                } else {
                    UserProfile userProfile = loginContent.getData();
                    if (!userProfile.getId().equals("")) {
                        // save user
                        contents = userProfile.getCompany();
                        userProfile.setCompany(null);
                        UserSession.setCurrentUser(userProfile, false);
                    } else {
                        // go register with specified user info
                        AppSettings.saveUserProfile(userProfile);
                    }
                }

                if (listener != null) {
                    listener.onLoginResult(authType, contents);
                }
            } else {
                CommonUtils.showToast("验证失败，请稍后重试", 10);
            }

            dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(mActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            return requestBaiduLogin(arg0);
        }
    }

    /**
     * Exchanges the authorization code for Google tokens. The id token is sent as the uid argument
     * and the access token as the token.
     */
    public class GoogleLoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        ProgressDialog progressDialog = null;
        GoogleAccessTokenContent tokenContent = null;
        GoogleAccountInfo accountInfo = null;
        ThirdAccountBindContent bindContent = null;
        UserLoginContent loginContent = null;
        String code = null;
        ArrayList<OrganizationInfoContent> contents = null;

        GoogleLoginTask(String code) {
            this.code = code;
        }

        protected Void requestGoogleLogin(String... params) {
            tokenContent = ServerApi.getGoogleAccessToken(code);
            // A missing token response or an empty access token means no server call is made, and
            // loginContent stays null.
            if (tokenContent != null && !tokenContent.getAccess_token().equals("")) {
                if (authType == 5) {
                    loginContent = ServerApi.updateOpenToken(userProfile.getId(), userProfile.getToken(),
                            "google", tokenContent.getId_token(), tokenContent.getAccess_token());
                } else if (authType == 23) {
                    loginContent = ServerApi.getUserInfoByThirdAccount("google", tokenContent.getId_token(),
                            tokenContent.getAccess_token());
                }
            }
            return null;
        }

        protected void handleResult(Void result) {
            if (mActivity != null) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            if (CommonUtils.checkResponseSuccess(loginContent, mActivity, true)) {
                if (authType == 5) {
                    saveBindingInfo(loginContent.getData(), authType);
                } else {
                    UserProfile userProfile = loginContent.getData();
                    if (!userProfile.getId().equals("")) {
                        // save user
                        contents = userProfile.getCompany();
                        userProfile.setCompany(null);
                        UserSession.setCurrentUser(userProfile, false);
                    } else {
                        // go register with specified user info
                        AppSettings.saveUserProfile(userProfile);
                    }
                }

                if (listener != null) {
                    listener.onLoginResult(authType, contents);
                }
            } else {
                CommonUtils.showToast("验证失败，请稍后重试", 10);
            }

            dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(mActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... arg0) {
            return requestGoogleLogin(arg0);
        }

    }

    /**
     * Takes the QQ access token. The open id is fetched from it in the background unless
     * bindQqAccount supplied one.
     */
    public class QqLoginTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        UserLoginContent loginContent = null;
        ThirdAccountBindContent bindContent = null;
        ArrayList<OrganizationInfoContent> contents = null;
        String accessToken = null;
        String openId = null;

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        QqLoginTask(String accessToken) {
            this.accessToken = accessToken;
        }

        QqLoginTask(String accessToken, String openId) {
            this.accessToken = accessToken;
            this.openId = openId;
        }

        protected Void requestQqLogin(String... arg0) {
            // An open id passed in skips the lookup. If the lookup returns null, no login or bind
            // request is made.
            if (openId == null) {
                openId = ServerApi.getOpenId(accessToken);
            }
            if (openId != null) {
                if (authType == 3) {
                    loginContent = ServerApi.updateOpenToken(userProfile.getId(), userProfile.getToken(), "qq",
                            openId, accessToken);
                } else if (authType == 24) {
                    loginContent = ServerApi.getUserInfoByThirdAccount("qq", openId, accessToken);
                }
            }
            return null;
        }

        protected void handleResult(Void result) {
            if (mActivity != null) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            if (CommonUtils.checkResponseSuccess(loginContent, mActivity, true)) {
                if (authType == 3) {
                    saveBindingInfo(loginContent.getData(), authType);
                } else {
                    UserProfile userProfile = loginContent.getData();
                    if (!userProfile.getId().equals("")) {
                        contents = userProfile.getCompany();
                        userProfile.setCompany(null);
                        UserSession.setCurrentUser(userProfile, false);
                    } else {
                        // go register with specified user info
                        AppSettings.saveUserProfile(userProfile);
                    }
                }

                if (listener != null) {
                    listener.onLoginResult(authType, contents);
                }
            } else {
                // QQ and Tencent failures show a different toast text from the other providers.
                CommonUtils.showToast("网络错误，请稍候再试", 10);
            }

            dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(mActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            return requestQqLogin(arg0);
        }
    }

    /**
     * Registered on the WebView under the name "Methods", so script in the loaded page can pass
     * page source to it. It keeps its own copy of authType.
     */
    class CodeExtractor {
        private Context context = null;
        private int authType;

        public CodeExtractor(Context context, int authType) {
            this.context = context;
            this.authType = authType;
        }

        /**
         * Finds the first six-digit code that follows a fixed label and returns it without the
         * label, or "" when nothing matches. Example for type 2: the match "\"fb\">123456" minus
         * its 5 label characters gives "123456". For type 1 or 21, the label is 4 characters.
         * Patterns are set only for types 1, 2, 21 and 22.
         */
        public String extractVerificationCode(String pageSource) {
            String codePatten = null;
            int prefixLength = -1;
            if (authType == 2 || authType == 22) {
                codePatten = "\"fb\">[0-9]{6}";
                prefixLength = 5;
            } else if (authType == 1 || authType == 21) {
                codePatten = "授权码：[0-9]{6}";
                prefixLength = 4;
            }

            Pattern pattern = Pattern.compile(codePatten);
            Matcher matcher = pattern.matcher(pageSource);
            String verificationCode = "";
            if (matcher.find()) {
                verificationCode = matcher.group(0).substring(prefixLength);
            }
            return verificationCode;
        }
    }

    /**
     * Starts the Sina task with credentials obtained outside the web page. Which server call it
     * makes and how the result is stored depend on this dialog's authType, so the dialog must have
     * been built with type 2 or 22.
     */
    public void bindAccessToken(String accessToken, String uid) {
        new SinaLoginTask(accessToken, uid).executeOnExecutor(BaseRequest.executor, new String[0]);
    }

    /**
     * Starts the QQ task with a known open id, so the lookup is skipped. Like the other bind
     * helpers, it depends on the dialog's authType, here 3 or 24.
     */
    public void bindQqAccount(String accessToken, String openId) {
        new QqLoginTask(accessToken, openId).executeOnExecutor(BaseRequest.executor, new String[0]);
    }

    /**
     * For the Tencent types, oauthToken is sent as the uid and tokenSecret as the token. handleUrl
     * builds this task with nulls after parseCallback has accepted the callback.
     */
    private class TencentLoginTask extends AsyncTask<String, Void, Void> {
        UserLoginContent loginContent = null;
        ProgressDialog progressDialog = null;
        ArrayList<OrganizationInfoContent> contents = null;
        String tokenSecret = null;
        String oauthToken = null;

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        TencentLoginTask(String tokenSecret, String oauthToken) {
            this.tokenSecret = tokenSecret;
            this.oauthToken = oauthToken;
        }

        protected Void requestTencentLogin(String... params) {

            // Only tokenSecret is tested. When it is null, both values are read from
            // AppSettings.prefCache and replace whatever oauthToken held.
            if (tokenSecret == null) {
                tokenSecret = AppSettings.prefCache.get("oauth_token_secret");
                oauthToken = AppSettings.prefCache.get("oauth_token");
            }

            if (authType == 1) {
                loginContent = ServerApi.updateOpenToken(userProfile.getId(), userProfile.getToken(),
                        "tencent_weibo", oauthToken, tokenSecret);
            } else if (authType == 21) {
                loginContent = ServerApi.getUserInfoByThirdAccount("tencent_weibo", oauthToken, tokenSecret);
            }
            return null;
        }

        protected void handleResult(Void result) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (CommonUtils.checkResponseSuccess(loginContent, mActivity, true)) {
                // Type 1 records the binding on the session user. Type 21 takes the login path
                // below.
                if (authType == 1 || authType == 2) {
                    saveBindingInfo(loginContent.getData(), authType);
                } else {
                    UserProfile userProfile = loginContent.getData();
                    if (!userProfile.getId().equals("")) {
                        contents = userProfile.getCompany();
                        userProfile.setCompany(null);
                        UserSession.setCurrentUser(userProfile, false);
                    } else {
                        // go register with specified user info
                        AppSettings.saveUserProfile(userProfile);
                    }
                }

                if (listener != null) {
                    listener.onLoginResult(authType, contents);
                }
            } else {
                CommonUtils.showToast("网络错误，请稍候再试", 10);
            }
            dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(mActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            return requestTencentLogin(arg0);
        }
    }

    /**
     * Starts the Tencent task with known credentials instead of reading them from the preference
     * cache.
     */
    public void bindTencentAccount(String tokenSecret, String oauthToken) {
        new TencentLoginTask(tokenSecret, oauthToken).executeOnExecutor(BaseRequest.executor, new String[0]);
    }

    /**
     * This is the only place a Weixin task starts. The dialog's authType decides between binding
     * (28) and login (27); any other type leaves loginContent null, and the attempt is reported as
     * a failure.
     */
    public void bindWeixinCode(String code) {
        new WeixinLoginTask(code).executeOnExecutor(BaseRequest.executor, new Void[0]);
    }

    /**
     * Exchanges the Weixin code for an access token and open id. The open id is sent as the uid.
     */
    private class WeixinLoginTask extends AsyncTask<Void, Void, Void> {
        private String code;
        private WechatAccessTokenContent wechatToken = null;
        ProgressDialog progressDialog = null;
        GoogleAccountInfo accountInfo = null;
        ThirdAccountBindContent bindContent = null;
        UserLoginContent loginContent = null;
        ArrayList<OrganizationInfoContent> contents = null;

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        public WeixinLoginTask(String code) {
            this.code = code;
        }

        protected Void requestWeixinLogin(Void... params) {
            wechatToken = ServerApi.getWechatAccessToken(code);
            // A null token response or an empty access token skips the server call, and the
            // attempt is reported as a failure.
            if (wechatToken != null && !wechatToken.getAccess_token().equals("")) {
                if (authType == 28) {
                    loginContent = ServerApi.updateOpenToken(userProfile.getId(), userProfile.getToken(),
                            "weixin", wechatToken.getOpenid(), wechatToken.getAccess_token());
                } else if (authType == 27) {
                    loginContent = ServerApi.getUserInfoByThirdAccount("weixin",
                            wechatToken.getOpenid(), wechatToken.getAccess_token());
                }
            }
            return null;
        }

        protected void handleResult(Void result) {
            if (mActivity != null) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            if (CommonUtils.checkResponseSuccess(loginContent, mActivity, true)) {
                if (authType == 28) {
                    saveBindingInfo(loginContent.getData(), authType);
                } else {
                    UserProfile userProfile = loginContent.getData();
                    // contents is filled before the id check. Unlike the other tasks, a Weixin
                    // login therefore passes the company list to the listener on the registration
                    // path too, and the profile saved for registration still holds it.
                    contents = userProfile.getCompany();
                    if (!userProfile.getId().equals("")) {
                        // save user
                        contents = userProfile.getCompany();
                        userProfile.setCompany(null);
                        UserSession.setCurrentUser(userProfile, false);
                    } else {
                        // go register with specified user info
                        AppSettings.saveUserProfile(userProfile);
                    }
                }

                if (listener != null) {
                    listener.onLoginResult(authType, contents);
                }
            } else {
                CommonUtils.showToast("验证失败，请稍后重试", 10);
            }

            dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(mActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return requestWeixinLogin(arg0);
        }
    }
}
