/*
 * Repeats a caller-supplied Runnable on the main thread every 500 ms between start() and stop().
 * The loop re-posts itself after each tick, so removing its one pending callback ends the
 * repetition.
 */
package com.wellevex.djhaninglagudayak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady interval while started, e.g. to blink a label.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Dropping any pending loop first keeps repeated start() calls from running two loops. The
        // first tick comes one interval later, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
