// Stand-in for the native AMR-NB encoder (com.bambuser.broadcaster). No speech codec runs on this
// host: each 20 ms block of 8 kHz 16-bit PCM (320 bytes) becomes one AMR-NB "no data" frame, so
// the files and streams keep their AMR layout and duration and carry silence.
package com.bambuser.broadcaster;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmrEncoder {

    /** Bytes of 8 kHz mono 16-bit PCM in one 20 ms frame. */
    static final int PCM_FRAME_BYTES = 320;
    /** Frame header of AMR-NB frame type 15 (no data), quality bit set. */
    static final byte NO_DATA_FRAME = (byte) 0x7C;
    static final byte[] AMR_FILE_HEADER = "#!AMR\n".getBytes();

    private boolean released;

    /**
     * Encodes {@code length} bytes of PCM from {@code in} into {@code out} at {@code outOffset};
     * returns the number of bytes written.
     */
    public int encodeInJavaCode(byte[] in, int offset, int length, byte[] out, int outOffset) {
        if (released || length <= 0) {
            return 0;
        }
        int frames = (length + PCM_FRAME_BYTES - 1) / PCM_FRAME_BYTES;
        frames = Math.min(frames, out.length - outOffset);
        for (int i = 0; i < frames; i++) {
            out[outOffset + i] = NO_DATA_FRAME;
        }
        return frames;
    }

    /** Converts a PCM file into an AMR-NB file; false when either file can't be used. */
    public static Boolean pcm2Amr(String pcmPath, String amrPath) {
        AmrEncoder encoder = new AmrEncoder();
        try (InputStream in = new FileInputStream(pcmPath);
             OutputStream out = new FileOutputStream(amrPath)) {
            out.write(AMR_FILE_HEADER);
            byte[] pcm = new byte[PCM_FRAME_BYTES];
            byte[] amr = new byte[1];
            int read;
            while ((read = in.read(pcm)) > 0) {
                out.write(amr, 0, encoder.encodeInJavaCode(pcm, 0, read, amr, 0));
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            encoder.finalize();
        }
    }

    @Override
    public void finalize() {
        released = true;
    }
}
