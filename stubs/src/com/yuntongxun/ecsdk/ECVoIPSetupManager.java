// Stand-in for the YunTongXun cloud-communication SDK (com.yuntongxun.ecsdk), a native VoIP and
// meeting SDK that is not served: call settings. Ring tones and audio processing are
// kept; the loudspeaker switch goes to the platform's audio manager.
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import com.yuntongxun.ecsdk.voip.video.ECCaptureView;

public class ECVoIPSetupManager {

    public enum AudioType {
        AUDIO_AGC, AUDIO_EC, AUDIO_NS
    }

    public enum AudioMode {
        EC_Unchanged, EC_Aec, EC_Aecm
    }

    private final Context context;
    private String incomingRing;
    private String outgoingRing;
    private String busyTone;
    private VoIPCallUserInfo userInfo;
    private SurfaceView remoteView;
    private ECCaptureView localView;

    ECVoIPSetupManager(Context context) {
        this.context = context;
    }

    public void setInComingRingUrl(boolean enabled, String url) {
        incomingRing = enabled ? url : null;
    }

    public void setOutGoingRingUrl(boolean enabled, String url) {
        outgoingRing = enabled ? url : null;
    }

    public void setBusyRingTone(boolean enabled, String url) {
        busyTone = enabled ? url : null;
    }

    public void setAudioConfigEnabled(AudioType type, boolean enabled, AudioMode mode) {
    }

    public void setVoIPCallUserInfo(VoIPCallUserInfo info) {
        userInfo = info;
    }

    public void enableLoudSpeaker(boolean on) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setSpeakerphoneOn(on);
        }
    }

    public void setVideoView(SurfaceView remote, ECCaptureView local) {
        remoteView = remote;
        localView = local;
    }
}
