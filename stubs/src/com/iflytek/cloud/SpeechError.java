// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a native engine that is not served.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** No speech was heard before the front silence time ran out. */
    public static final int NO_SPEECH = 10118;

    public SpeechError(int errorCode, String description) {
        super(errorCode + ": " + description);
    }
}
