// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: meetings. The communication cloud can't be reached
// from this host, so invitations answer ECError.NO_SERVICE.
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;

public class ECMeetingManager {

    public static class ECCreateMeetingParams {

        public enum ToneMode {
            NONE, DEFAULT
        }

        private String meetingName;
        private String meetingPwd;
        private boolean autoClose;
        private boolean autoJoin;
        private boolean autoDelete;
        private ToneMode voiceMod = ToneMode.DEFAULT;
        private int square;

        public static class Builder {
            private final ECCreateMeetingParams params = new ECCreateMeetingParams();

            public Builder setMeetingName(String name) {
                params.meetingName = name;
                return this;
            }

            public Builder setMeetingPwd(String pwd) {
                params.meetingPwd = pwd;
                return this;
            }

            public Builder setIsAutoClose(boolean autoClose) {
                params.autoClose = autoClose;
                return this;
            }

            public Builder setIsAutoJoin(boolean autoJoin) {
                params.autoJoin = autoJoin;
                return this;
            }

            public Builder setVoiceMod(ToneMode mode) {
                params.voiceMod = mode;
                return this;
            }

            public Builder setIsAutoDelete(boolean autoDelete) {
                params.autoDelete = autoDelete;
                return this;
            }

            /** The most members the meeting takes. */
            public Builder setSquare(int square) {
                params.square = square;
                return this;
            }

            public ECCreateMeetingParams create() {
                return params;
            }
        }
    }

    public interface OnInviteMembersJoinToMeetingListener {
        void onInviteMembersJoinToMeeting(ECError error, String meetingNo);
    }

    ECMeetingManager() {
    }

    public void inviteMembersJoinToMeeting(final String meetingNo, String[] members, boolean notify,
                                           final OnInviteMembersJoinToMeetingListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInviteMembersJoinToMeeting(ECError.noService(), meetingNo);
            }
        });
    }
}
