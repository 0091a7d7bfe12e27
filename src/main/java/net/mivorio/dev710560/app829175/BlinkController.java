package net.mivorio.dev710560.app829175;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second, on the main thread, from start() until stop().
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            BlinkController.this.tick.run();
            BlinkController.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again restarts the cycle; ticks never run twice over.
     */
    public void start() {
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
