// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
package com.iflytek.cloud;

public interface LexiconListener {
    /** The error is null when the word list was taken. */
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
