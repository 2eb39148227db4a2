package app.video;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Interrupts the thread and waits until it has ended. */
    public static void join(Thread thread) {
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
