/*
 * Calls the given tick on the main looper every PERIOD_MS, the first time one period after start()
 * rather than at once; the loop reposts itself after each tick until stop() removes its pending
 * post.
 */
package com.briritra.hanishakir;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). Starting a running
 * timer does not start a second loop.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting only after the tick runs means a slow tick delays the later ones rather
            // than letting them pile up.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this flag a second start() would post loop again and double the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
