// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: placing and answering calls. No call can reach the
// communication cloud from this host: makeCall places none (null), and there is never a call
// to answer, end or refuse.
package com.yuntongxun.ecsdk;

public class ECVoIPCallManager {

    public enum CallType {
        VOICE, VIDEO, DIRECT
    }

    public enum ECCallState {
        ECCALL_PROCEEDING, ECCALL_ALERTING, ECCALL_ANSWERED, ECCALL_FAILED, ECCALL_RELEASED
    }

    /** A call's state change; reason is the failure code. */
    public static class VoIPCall {
        public String callId;
        public ECCallState callState;
        public int reason;
    }

    public interface OnVoIPListener {
        void onCallEvents(VoIPCall call);

        void onSwitchCallMediaTypeRequest(String callId, CallType type);

        void onSwitchCallMediaTypeResponse(String callId, CallType type);

        void onVideoRatioChanged(VideoRatio ratio);

        void onDtmfReceived(String callId, char dtmf);
    }

    private OnVoIPListener listener;

    ECVoIPCallManager() {
    }

    public void setOnVoIPCallListener(OnVoIPListener listener) {
        this.listener = listener;
    }

    /** The new call's id, or null when no call was placed. */
    public String makeCall(CallType type, String peer) {
        return null;
    }

    public void acceptCall(String callId) {
    }

    public void releaseCall(String callId) {
    }

    public void rejectCall(String callId, int reason) {
    }
}
