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

    public enum ECMeetingType {
        MEETING_MULTI_VOICE, MEETING_MULTI_VIDEO
    }

    public interface OnCreateOrJoinMeetingListener {
        void onCreateOrJoinMeeting(ECError error, String meetingNo);
    }

    public interface OnQueryMeetingMembersListener<T> {
        void onQueryMeetingMembers(ECError error, java.util.List<T> members);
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

    public void createMultiMeetingByType(ECCreateMeetingParams params, ECMeetingType type,
                                         final OnCreateOrJoinMeetingListener listener) {
        answerNoService(listener, "");
    }

    public void joinMeetingByType(final String meetingNo, String password, ECMeetingType type,
                                  final OnCreateOrJoinMeetingListener listener) {
        answerNoService(listener, meetingNo);
    }

    private void answerNoService(final OnCreateOrJoinMeetingListener listener, final String meetingNo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCreateOrJoinMeeting(ECError.noService(), meetingNo);
            }
        });
    }

    public <T> void queryMeetingMembersByType(String meetingNo, ECMeetingType type,
                                              final OnQueryMeetingMembersListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryMeetingMembers(ECError.noService(), null);
            }
        });
    }

    /** No meeting is ever joined here, so there is none to leave. */
    public void exitMeeting(ECMeetingType type) {
    }
}
