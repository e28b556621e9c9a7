// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
// No engine or microphone exists on this host. A session reports silence; when the front
// silence time ("vad_bos", in ms) runs out, or when it is stopped, it reports that no speech was
// heard (SpeechError.NO_SPEECH). Cancel ends it without a report. Word lists are kept here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Map<String, String> lexicons = new HashMap<String, String>();
    private RecognizerListener listener;
    private boolean listening;

    private final Runnable frontSilence = new Runnable() {
        @Override
        public void run() {
            if (listening) {
                listening = false;
                listener.onError(new SpeechError(SpeechError.NO_SPEECH, "no speech"));
            }
        }
    };

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener recognizerListener) {
        cancel();
        listener = recognizerListener;
        listening = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listening) {
                    listener.onVolumeChanged(0, new byte[0]);
                }
            }
        });
        handler.postDelayed(frontSilence, millis("vad_bos", 5000));
        return 0;
    }

    private long millis(String key, long fallback) {
        try {
            return Long.parseLong(parameters.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        handler.removeCallbacks(frontSilence);
        listening = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
                listener.onError(new SpeechError(SpeechError.NO_SPEECH, "no speech"));
            }
        });
    }

    public boolean isListening() {
        return listening;
    }

    public void cancel() {
        handler.removeCallbacks(frontSilence);
        listening = false;
    }

    /** Keeps a word list under its id; returns 0. */
    public int updateLexicon(final String lexiconId, String contents, final LexiconListener lexiconListener) {
        lexicons.put(lexiconId, contents);
        if (lexiconListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lexiconListener.onLexiconUpdated(lexiconId, null);
                }
            });
        }
        return 0;
    }
}
