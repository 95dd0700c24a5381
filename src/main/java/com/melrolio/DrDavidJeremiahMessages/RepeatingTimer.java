package com.melrolio.DrDavidJeremiahMessages;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every intervalMillis while running. The owner starts it by
 * posting task to handler and setting running.
 */
class RepeatingTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable task;

    RepeatingTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so a tick already dequeued when stop() runs does not
                // reschedule.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // This works because the loop reposts task itself, not the given runnable.
        handler.removeCallbacks(task);
    }
}
