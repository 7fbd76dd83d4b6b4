/*
 * Repeats a task on the main looper: start() posts tick at once, and tick runs the task and
 * reposts itself every INTERVAL ms while running is set. stop() clears the flag and drops the
 * pending tick.
 */
package nl.brinebex.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable every half second on the main thread, from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked here too, so a stop() called from inside task.run() still ends the loop: the
            // repost below happens once more and the next tick does nothing.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
