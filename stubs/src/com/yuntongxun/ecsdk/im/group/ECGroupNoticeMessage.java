// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: a notice from a group.
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {
}
