package threading;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * A handler on a background thread shared by name: obtain starts the thread or takes one more reference to it,
 * release drops a reference and ends the thread with the last one.
 */
public class HandlerThreadPool extends Handler {
    private static final Map<String, HandlerThreadPool> pool = new HashMap<>();

    private final String name;
    private final HandlerThread thread;
    private int references = 1;

    private HandlerThreadPool(String name, HandlerThread thread) {
        super(thread.getLooper());
        this.name = name;
        this.thread = thread;
    }

    public static synchronized HandlerThreadPool obtain(String name) {
        HandlerThreadPool handler = pool.get(name);
        if (handler != null) {
            handler.references++;
            return handler;
        }
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new HandlerThreadPool(name, thread);
        pool.put(name, handler);
        return handler;
    }

    public void release() {
        synchronized (HandlerThreadPool.class) {
            if (--references > 0) {
                return;
            }
            pool.remove(name);
        }
        thread.quitSafely();
    }
}
