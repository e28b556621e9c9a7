// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: one capture size a camera offers.
package com.yuntongxun.ecsdk;

public class CameraCapability {

    public int index;
    public int width;
    public int height;
}
