// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: how the SDK notifies new messages.
package com.yuntongxun.ecsdk;

public class ECNotifyOptions {

    private boolean newMsgNotify = true;

    public void setNewMsgNotify(boolean notify) {
        newMsgNotify = notify;
    }
}
