// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: the account to sign in with.
package com.yuntongxun.ecsdk;

public class ECInitParams {

    public enum LoginAuthType {
        NORMAL_AUTH
    }

    public enum LoginMode {
        AUTO, FORCE_LOGIN
    }

    private String userId;
    private String appKey;
    private String token;
    private LoginAuthType authType = LoginAuthType.NORMAL_AUTH;
    private LoginMode mode = LoginMode.AUTO;

    private ECInitParams() {
    }

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setUserid(String userId) {
        this.userId = userId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    /** True when the user, app key and token are all set. */
    public boolean validate() {
        return notEmpty(userId) && notEmpty(appKey) && notEmpty(token) && authType != null && mode != null;
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
