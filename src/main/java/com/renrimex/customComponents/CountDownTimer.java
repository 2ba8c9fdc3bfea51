/*
 * Counts down on the main thread, calling onTick roughly every interval and onFinish once the time
 * is up. Remaining time is measured against an end point on SystemClock.elapsedRealtime, so
 * wall-clock changes do not shift it. One Runnable reposts itself through a main-looper Handler;
 * the cancelled flag plus removeCallbacks stop it from any state.
 */
package com.renrimex.customComponents;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Countdown on the main looper, used like android.os.CountDownTimer but start() returns this type.
 * onTick is called every countDownInterval ms until millisInFuture has passed, then onFinish.
 */
public abstract class CountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private long stopTimeInFuture;
    private boolean cancelled = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // Example: 10000 total and 3000 interval give ticks at about 10000, 7000, 4000 and
            // 1000 left, then a final 1000 ms wait and onFinish.
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
                return;
            }
            onTick(millisLeft);
            // onTick may call cancel(); without this check the Runnable would repost itself after
            // cancel already removed it.
            if (!cancelled) {
                // Waiting at most millisLeft makes the last wait end on the finish time instead of
                // overshooting it.
                handler.postDelayed(this, Math.min(countDownInterval, millisLeft));
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public CountDownTimer start() {
        cancelled = false;
        // Clears a pending tick so calling start twice does not run two chains at once.
        handler.removeCallbacks(tick);
        if (millisInFuture <= 0) {
            // A zero or negative length finishes at once, on the caller's thread.
            onFinish();
            return this;
        }
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
        return this;
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }
}
