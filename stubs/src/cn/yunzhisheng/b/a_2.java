// Stand-in for the speech SDK's recognizer (cn.yunzhisheng), kept under the renamed copy's
// member names that the app calls. No speech engine or microphone exists on this host: a session
// starts, reports silence, reports the end of speech once the front silence time has passed, and
// on stop delivers an empty final result and a normal end. It records no audio.
package cn.yunzhisheng.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public class a_2 {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String appKey;
    private String engine = "general";
    private int sampleRate = 16000;
    private boolean recordingData;
    private Map<Integer, List<String>> options;
    private int frontSilenceMs = 3000;
    private int backSilenceMs = 1000;
    private b_2 listener;
    private boolean listening;

    private final Runnable silence = new Runnable() {
        @Override
        public void run() {
            if (listening && listener != null) {
                listener.b();
            }
        }
    };

    public a_2(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    /** Sets the recognition engine, such as "general". */
    public void a(String engine) {
        this.engine = engine;
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Sets the sample rate in Hz. */
    public void a(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Whether the recorded PCM is handed to the listener. */
    public void a(boolean recordingData) {
        this.recordingData = recordingData;
    }

    /** Sets options, such as the phrases of a grammar. */
    public void a(Map<Integer, List<String>> options) {
        this.options = options;
    }

    /** Sets how long silence before and after speech may last, in milliseconds. */
    public void a(int frontSilenceMs, int backSilenceMs) {
        this.frontSilenceMs = frontSilenceMs;
        this.backSilenceMs = backSilenceMs;
    }

    /** Starts a session. */
    public void a() {
        if (listening) {
            return;
        }
        listening = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listening && listener != null) {
                    listener.a();
                    listener.a(0);
                }
            }
        });
        handler.postDelayed(silence, frontSilenceMs);
    }

    /** Stops the session and delivers its (empty) result. */
    public void b() {
        if (!listening) {
            return;
        }
        listening = false;
        handler.removeCallbacks(silence);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a("", true);
                    listener.a((cn.yunzhisheng.a.b_2) null);
                }
            }
        });
    }
}
