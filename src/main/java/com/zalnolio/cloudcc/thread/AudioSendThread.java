package com.zalnolio.cloudcc.thread;

public class AudioSendThread extends AudioThread {

    public AudioSendThread() {
        setDaemon(true);
        setName("AudioSendThread");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    @Override
    protected void doWork() {
        if (audioTask != null) {
            audioTask.onSendReady();
        }
    }

}
