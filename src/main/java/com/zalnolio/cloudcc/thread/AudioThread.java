package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Logger2;
import com.zalnolio.cloudcc.audio.AudioTaskListener;

public abstract class AudioThread extends Thread {

    protected AudioTaskListener audioTask;

    protected Logger2 log = Logger2.getInstance();

    protected volatile boolean stopped = false;
    protected volatile boolean paused = false;

    public void setAudioTask(AudioTaskListener audioTask) {
        this.audioTask = audioTask;
    }

    public synchronized void stopWork() {
        stopped = true;
        this.notifyAll();
    }

    public synchronized void pauseWork() {
        paused = true;
    }

    public synchronized void resumeWork() {
        log.logDebug("resumeWork time->" + System.currentTimeMillis());
        paused = false;
        this.notifyAll();
    }

    public synchronized boolean isPaused(){
    	return paused;
    }
    
    @Override
    public void run() {
        while (!stopped) {
            if (paused) {
                synchronized (this) {
                    try {
                        log.logDebug("Thread " + Thread.currentThread().getName() + " paused!");
                        while (paused && !stopped) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            doWork();
        }

        log.logDebug("Thread " + Thread.currentThread().getName() + " stopped!");
    }

    protected abstract void doWork();

}
