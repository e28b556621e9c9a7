/*
 * Runs a java.util.Timer that calls the registered TickListener on the timer's own background
 * thread, first after delay milliseconds and then every period milliseconds. start() always
 * replaces any running timer, and stop() cancels the timer and its task.
 */
package com.zalnolio.cloudcc;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimer {

    private TickListener listener;

    private long period = 0;

    private long delay = 0;

    private Timer timer;

    private TimerTask timerTask;

    public PeriodicTimer(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    public void setListener(TickListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public void start() {
        // A cancelled Timer cannot be scheduled again, so each start() discards the old Timer and
        // task and builds new ones.
        stop();
        timer = new Timer();
        timerTask = new TickTask();
        timer.schedule(timerTask, delay, period);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public interface TickListener {
        void onTick();
    }

    private class TickTask extends TimerTask {

        @Override
        public void run() {
            if (listener != null) {
                listener.onTick();
            }
        }
    }
}
