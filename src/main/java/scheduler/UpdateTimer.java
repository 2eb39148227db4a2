package scheduler;

import android.os.Handler;

/** Runs the task on the handler every interval ms between start and stop. */
public class UpdateTimer {
    private final Handler handler;
    private final long intervalMs;
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, intervalMs);
            }
        }
    };

    public UpdateTimer(Handler handler, long intervalMs, Runnable task) {
        this.handler = handler;
        this.intervalMs = intervalMs;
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
