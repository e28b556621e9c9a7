// Stand-in for the speech SDK's recognizer (cn.yunzhisheng), kept under the renamed copy's
// member names that the app calls. No speech engine exists on this host; the microphone hears
// what the start driver's "say" gives (hear). A session starts and reports silence. With nothing
// heard it reports the end of speech once the front silence time has passed; a session that
// hears text (said while it listens, or just before it starts) reports it once the back silence
// time has passed. On stop it hands back, when asked to, the microphone's sound for the time it
// listened, then delivers what it heard (empty for nothing) as the final result and a normal end.
package cn.yunzhisheng.b;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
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
    /** What the microphone heard that no session has taken yet, or null. */
    private static String heard;
    /** The sessions started, the newest last. */
    private static final List<a_2> recognizers = new ArrayList<a_2>();
    private b_2 listener;
    private boolean listening;
    /** The text this session heard. */
    private String speech = "";
    /** When this session started listening. */
    private long started;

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
        started = SystemClock.uptimeMillis();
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
        recognizers.remove(this);
        recognizers.add(this);
        take();
    }

    /** The microphone hears the text (null: nothing): a listening session takes it, else the next one that starts. */
    public static void hear(String text) {
        heard = text;
        for (int i = recognizers.size() - 1; i >= 0 && heard != null; i--) {
            recognizers.get(i).take();
        }
    }

    /** A listening session takes what the microphone heard; speech ends after the back silence time. */
    private void take() {
        if (!listening || heard == null) {
            return;
        }
        speech += heard;
        heard = null;
        handler.removeCallbacks(silence);
        handler.postDelayed(silence, backSilenceMs);
    }

    /** Stops the session and delivers what it heard as its result. */
    public void b() {
        if (!listening) {
            return;
        }
        listening = false;
        handler.removeCallbacks(silence);
        final String result = speech;
        speech = "";
        final List<byte[]> sound = recordingData ? record(SystemClock.uptimeMillis() - started) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (sound != null) {
                        listener.a(sound);
                    }
                    listener.a(result, true);
                    listener.a((cn.yunzhisheng.a.b_2) null);
                }
            }
        });
    }

    /** The microphone's 16-bit mono sound at the sample rate for that many milliseconds, in the pieces it reads. */
    private List<byte[]> record(long millis) {
        List<byte[]> sound = new ArrayList<byte[]>();
        AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        microphone.startRecording();
        for (long left = millis * sampleRate * 2 / 1000; left > 0; ) {
            byte[] piece = new byte[(int) Math.min(left, 3200)];
            int read = microphone.read(piece, 0, piece.length);
            if (read <= 0) {
                break;
            }
            sound.add(read == piece.length ? piece : java.util.Arrays.copyOf(piece, read));
            left -= read;
        }
        microphone.stop();
        microphone.release();
        return sound;
    }
}
