package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Logger2;

import java.io.IOException;

public abstract class LoopThread extends Thread {
    protected volatile boolean stopped = false;
    protected Logger2 log = Logger2.getInstance();

    public void stopRunning() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        log.logDebug(Thread.currentThread().getName() + " start");

        while (!stopped) {
            try {
                step();
            } catch (IOException e) {
                e.printStackTrace();

                stopRunning();
            }
        }

        log.logDebug(Thread.currentThread().getName() + " stop");
    }

    public abstract void step() throws IOException;

}
