package com.zalnolio.cloudcc.thread;

public class AudioPlayThread extends AudioThread {

    public AudioPlayThread() {
        super();
        setName("AudioPlayThread");
        setDaemon(true);
    }

    private boolean waiting = false;

    @Override
    public void run() {
        while (!stopped) {
            if (paused) {
                synchronized (this) {
                    waiting = false;

                    try {
                        log.logDebug("Thread " + Thread.currentThread().getName() + " paused!");
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            log.logDebug("play thread");

            if (!waiting) {
                waiting = true;
                synchronized (this) {
                    try {
                        wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            doWork();
        }

        log.logDebug("Thread " + Thread.currentThread().getName() + " stopped!");
    }

    @Override
    protected void doWork() {
        if (audioTask != null) {
            audioTask.onPlayReady();
        }
    }

}
