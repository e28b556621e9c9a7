// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: a notice about a message.
package com.yuntongxun.ecsdk.im;

public class ECMessageNotify {
}
