// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
// No engine exists on this host; the microphone hears what the start driver's "say" gives
// (hear). A session that hears nothing reports silence; when the front silence time ("vad_bos",
// in ms) runs out, or when it is stopped, it reports that no speech was heard
// (SpeechError.NO_SPEECH). A session that hears text (said while it listens, or just before it
// starts) reports the beginning of speech, and when the back silence time ("vad_eos") runs out,
// or when it is stopped, the end of speech and the text as its last result, in the engine's JSON.
// Cancel ends it without a report. Word lists are kept here.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Map<String, String> lexicons = new HashMap<String, String>();
    /** What the microphone heard that no session has taken yet, or null. */
    private static String heard;
    /** The sessions listening, the newest last. */
    private static final List<SpeechRecognizer> recognizers = new ArrayList<SpeechRecognizer>();
    private RecognizerListener listener;
    private boolean listening;
    /** The text this session heard, or null. */
    private String speech;

    private final Runnable frontSilence = new Runnable() {
        @Override
        public void run() {
            if (listening) {
                listening = false;
                listener.onError(new SpeechError(SpeechError.NO_SPEECH, "no speech"));
            }
        }
    };

    private final Runnable backSilence = new Runnable() {
        @Override
        public void run() {
            if (listening) {
                listening = false;
                end();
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
        recognizers.remove(this);
        recognizers.add(this);
        take();
        return 0;
    }

    /** The microphone hears the text (null: nothing): a listening session takes it, else the next one that starts. */
    public static void hear(String text) {
        heard = text;
        for (int i = recognizers.size() - 1; i >= 0 && heard != null; i--) {
            recognizers.get(i).take();
        }
    }

    /** A listening session takes what the microphone heard: speech begins, and ends after the back silence. */
    private void take() {
        if (!listening || heard == null) {
            return;
        }
        speech = speech == null ? heard : speech + heard;
        heard = null;
        handler.removeCallbacks(frontSilence);
        handler.removeCallbacks(backSilence);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        handler.postDelayed(backSilence, millis("vad_eos", 1000));
    }

    /** The end of speech, and the text heard as the last result, in the engine's JSON; without one, no speech. */
    private void end() {
        listener.onEndOfSpeech();
        if (speech == null) {
            listener.onError(new SpeechError(SpeechError.NO_SPEECH, "no speech"));
            return;
        }
        String word = speech.replace("\\", "\\\\").replace("\"", "\\\"");
        speech = null;
        listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"" + word + "\"}]}]}"), true);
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
        handler.removeCallbacks(backSilence);
        listening = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                end();
            }
        });
    }

    public boolean isListening() {
        return listening;
    }

    public void cancel() {
        handler.removeCallbacks(frontSilence);
        handler.removeCallbacks(backSilence);
        listening = false;
        speech = null;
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
