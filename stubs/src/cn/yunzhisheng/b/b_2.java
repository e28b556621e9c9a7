// Stand-in for the speech SDK's recognizer listener (cn.yunzhisheng), kept under the renamed
// copy's member names that the app implements.
package cn.yunzhisheng.b;

import java.util.List;

public interface b_2 {

    /** Recording started. */
    void a();

    /** Recognized text; {@code isLast} marks the session's final piece. */
    void a(String text, boolean isLast);

    /** Input volume, 0 to 100. */
    void a(int volume);

    /** No speech for the set time (or speech ended): the caller may stop the session. */
    void b();

    /** The session ended; the error is null when it ended normally. */
    void a(cn.yunzhisheng.a.b_2 error);

    /** A user-data upload finished; the error is null when it succeeded. */
    void b(cn.yunzhisheng.a.b_2 error);

    /** The recorded PCM, when recording data was asked for. */
    void a(List<byte[]> pcm);
}
