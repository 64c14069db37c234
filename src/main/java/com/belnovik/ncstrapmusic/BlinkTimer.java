/*
 * Calls a toggle every 500 ms on the main thread. Each tick runs the toggle and then reposts
 * itself, so the chain continues until stop() removes the pending tick.
 */
package com.belnovik.ncstrapmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a second start() from running two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
