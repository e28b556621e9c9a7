// Stand-in for the native AMR-NB decoder (com.opaque.project). No speech codec runs on this host:
// every frame decodes to 20 ms of silence.
package com.opaque.project;

import java.util.Arrays;

public class AmrCodec {

    private static int lastHandle;

    /** Opens a decoder and returns its handle. */
    public static synchronized int nbInit() {
        return ++lastHandle;
    }

    /** Decodes one frame into {@code out}; returns the number of PCM bytes written. */
    public static int nbDecode(int decoder, byte[] in, int inLength, byte[] out, int outLength) {
        int n = Math.min(outLength, out.length);
        Arrays.fill(out, 0, n, (byte) 0);
        return n;
    }
}
