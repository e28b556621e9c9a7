// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: the surface that shows the local camera. No call is ever
// connected here, so nothing is captured into it; it keeps which camera is chosen.
package com.yuntongxun.ecsdk.voip.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ECCaptureView extends SurfaceView {

    private boolean frontCamera = true;

    public ECCaptureView(Context context) {
        super(context);
    }

    public ECCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Swaps between the front and the back camera. */
    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void onResume() {
    }
}
