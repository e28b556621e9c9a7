// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: the outcome code of an operation (200 is success).
package com.yuntongxun.ecsdk;

public class ECError {

    /** The communication cloud can't be reached from this host. */
    public static final int NO_SERVICE = 170001;

    public final int errorCode;
    public final String errorMsg;

    public ECError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    static ECError noService() {
        return new ECError(NO_SERVICE, "communication cloud not available");
    }
}
