/*
 * Validates the incoming or outgoing mail server settings that a user entered. startCheck writes
 * host, port, credentials and security into the Account, building either a store URI or an SMTP
 * transport URI, and then runs CheckTask on BaseRequest.executor. The task shows progress on the
 * activity and opens a real connection in the background. Back on the UI thread, it dismisses the
 * progress and reports success or failure to the CheckListener, passing the same Account object.
 * The account is changed before the check runs, so it carries the new settings however the check
 * ends.
 */
package com.melletix.k9.setup;

import android.os.AsyncTask;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mail.store.webdav.WebDavStore;
import com.smart.base.UserSession;
import com.smart.request.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 验证账户是否有效，帐户的有效性，
 */
public class AccountChecker {

    //当前Activity
    private GroupsBaseActivity activity;
    /**
     * May be null at construction; startCheck then looks the account up from Preferences and
     * stores it here, and the task and listener use this field.
     */
    private Account account; //当前账户
    //监听器群回调时候
    private CheckListener listener;

    // User input
    private ServerSettings.Type serverType; //server的类型，如imp
    /**
     * Decides both which settings startCheck writes and which server CheckTask contacts.
     */
    private Account.CheckDirection checkDirection; //验证的类型
    private ConnectionSecurity connectionSecurity;
    private String email;
    private String password;
    private String host;
    private int port;

    public AccountChecker(GroupsBaseActivity activity, Account account, ServerSettings.Type serverType, Account.CheckDirection checkDirection,
                          ConnectionSecurity connectionSecurity, String email, String password, String host, int port, CheckListener listener) {
        this.activity = activity;
        this.account  = account;
        this.serverType = serverType;
        this.checkDirection = checkDirection;
        this.connectionSecurity = connectionSecurity;
        this.email = email;
        this.password = password;
        this.port = port;
        this.host = host;
        this.listener = listener;
    }

    /**
     * Save the account settings, then check incoming or outgoing server.
     */
    public void startCheck() {
        AuthType authType = AuthType.PLAIN;
        // The part before the first "@" becomes the account name, but only for incoming checks.
        String username = splitEmail(email)[0];

        if(account == null){
            // The lookup key is the session's cache prefix followed by the email.
            String accountKey = UserSession.getCacheKeyPrefix() + email;
            account = Preferences.getPreferences(activity).getAccount(accountKey);
        }

        if (checkDirection == Account.CheckDirection.INCOMING) {
            account.setName(username); //设置收件服务器的用户名
            account.setEmail(email);
        }

        Map<String, String> extra = null;
        if (ServerSettings.Type.IMAP == serverType) {
            extra = new HashMap<String, String>();
            // For IMAP, the store is told to detect the namespace itself and is given an empty
            // path prefix; other types pass null extras.
            extra.put("autoDetectNamespace", Boolean.toString(true));
            extra.put("pathPrefix", "");
        } else if (ServerSettings.Type.WebDAV == serverType) {

        }

        account.setServer(host, port, checkDirection); //设置服务器的地址和端口

        if (checkDirection == Account.CheckDirection.INCOMING) {
            // The incoming branch uses the caller's serverType, while the outgoing branch always
            // builds SMTP settings whatever serverType holds.
            ServerSettings incoming = new ServerSettings(serverType, host, port, connectionSecurity,
                    authType, email, password, null, extra);
            account.setStoreUri(RemoteStore.createStoreUri(incoming)); //设置收件服务器客户端创建
            // 设置移动网络，wifi 访问邮件
            account.setNetworkAccess(NetworkType.MOBILE, true);
            account.setNetworkAccess(NetworkType.WIFI, true);
            account.setNetworkAccess(NetworkType.OTHER, true);
            account.setEnabled(true);
        } else {
            ServerSettings outgoing = new ServerSettings(ServerSettings.Type.SMTP, host, port, connectionSecurity,
                    authType, email, password, null);
            account.setTransportUri(Transport.createTransportUri(outgoing)); //设置发件服务器客户端创建
        }
        new CheckTask().executeOnExecutor(BaseRequest.executor);
    }

    /**
     * 拆分邮件地址
     * @return [0] is user name, [1] is domain.
     */
    private String[] splitEmail(String email) {
        // Always returns two elements, with missing parts set to "". Example: a string without "@"
        // gives itself and "", and a string with two "@" signs loses its third piece.
        String[] retParts = new String[2];
        String[] emailParts = email.split("@");
        retParts[0] = (emailParts.length > 0) ? emailParts[0] : "";
        retParts[1] = (emailParts.length > 1) ? emailParts[1] : "";

        return retParts;
    }

    /**
     * Listener for check result.
     */
    public interface CheckListener {
        public void onCheckSucceeded(Account account, Account.CheckDirection direction);
        public void onCheckFailed(Account account, Account.CheckDirection direction);
    }

    /**
     * 异步的验证服务器的设置
     */
    private class CheckTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders those two calls,
         * so the read sees the write.
         */
        boolean succeeded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgress("验证中...");
            succeeded = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runCheck(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onResultReady(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }

        protected void handleProgress(Integer... values) {

        }

        /**
         * Runs on the UI thread. The listener is called only after the progress is dismissed, and
         * with a null listener the result is dropped.
         */
        protected void onResultReady(Void result) {
            super.onPostExecute(result);
            activity.dismissProgress();
            if (listener != null) {
                if (succeeded) {
                    listener.onCheckSucceeded(account, checkDirection);
                } else {
                    listener.onCheckFailed(account, checkDirection);
                }
            }
        }

        protected Void runCheck(Void... params) {
            Void result = null;
            // Every Throwable, including runtime errors, is caught, so any failure ends in
            // onCheckFailed. The kind of failure only goes to standard output, so the listener
            // cannot tell authentication, certificate and network failures apart.
            try {
                //校验发件箱和收件箱
                checkDirection(checkDirection);
                //验证正确
                succeeded = true;
            } catch (AuthenticationFailedException afe) {
                succeeded = false;
                System.out.println("验证失败  AuthenticationFailedException");
            } catch (CertificateValidationException cve) {

                succeeded = false;
                System.out.println("验证失败  CertificateValidationException");


            } catch (Throwable t) {
                succeeded = false;
                System.out.println("验证失败  Throwable");
            }
            return result;
        }

        private void checkDirection(Account.CheckDirection direction) throws MessagingException {
            // A direction other than INCOMING or OUTGOING runs no check, and runCheck then reports
            // success.
            switch (direction) {
                case INCOMING:
                    checkIncoming();
                    break;
                case OUTGOING:
                    checkOutgoing();
                    break;
            }
        }

        private void checkOutgoing() throws MessagingException {

            // The progress message is skipped when the account's remote store is a WebDavStore.
            if (!(account.getRemoteStore() instanceof WebDavStore)) {
                publishProgress(R.string.account_setup_check_settings_check_outgoing_msg);
            }

            System.out.println("验证outcomeing start");
            Transport transport = Transport.getInstance(K9.app, account);
            // Closing first makes open() start from a closed transport, so success means open()
            // itself worked; the last close leaves no connection behind after the check.
            transport.close();
            transport.open();
            transport.close();
            System.out.println("验证发件箱成功 ");
        }

        private void checkIncoming() throws MessagingException {
            System.out.println("验证incomeing start");
            // The whole incoming check is checkSettings on the store built from the store URI; any
            // exception it throws becomes a failure in runCheck.
            account.getRemoteStore().checkSettings();
            System.out.println("验证收件箱成功 ");
        }
    }
}
