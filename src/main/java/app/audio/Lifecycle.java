package app.audio;

/**
 * Session lifecycle state: a plan change that needs the session restarted sets {@link #restartRequired};
 * shutting the session down clears it.
 */
public abstract class Lifecycle {
    public static boolean restartRequired = false;

    public static void stopAll() {
        restartRequired = false;
    }
}
