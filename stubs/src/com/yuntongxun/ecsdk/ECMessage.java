// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: a chat message.
package com.yuntongxun.ecsdk;

public class ECMessage {
}
