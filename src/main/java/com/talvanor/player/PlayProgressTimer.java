/*
 * Calls a listener once a second on a daemon timer thread, first one second after start, until
 * stop. start cancels any running timer first, so each instance runs at most one schedule, and
 * both methods lock the instance.
 */
package com.talvanor.player;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放进度定时器：开始后约每秒回调一次（非主线程），直到 stop。
 */
class PlayProgressTimer {

    private static final long PERIOD_MS = 1000L;

    private Timer timer;

    public synchronized void start(final ProgressTimerListener listener) {
        stop();
        // A daemon thread, so a timer left running does not keep the JVM alive.
        timer = new Timer("PlayProgressTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onProgress();
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface ProgressTimerListener {
        void onProgress();
    }
}
