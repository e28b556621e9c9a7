package com.zalnolio.cloudcc.thread;

public class AudioSendThread extends AudioThread {

    public AudioSendThread() {
        setDaemon(true);
        setName("AudioSendThread");
    }

    private boolean prioritySet;

    @Override
    protected void doWork() {
        if (!prioritySet) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            prioritySet = true;
        }
        if (audioTask != null) {
            audioTask.onSendReady();
        }
    }

}
