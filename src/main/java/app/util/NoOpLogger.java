package app.util;

/**
 * Every method ignores its arguments, so a call costs only evaluating those arguments.
 */
public abstract class NoOpLogger {
    public static void logMarker() {
        //do nothing
    }
    public static void logMessage(String message) {
        //do nothing
    }
    public static void logValue(String tag, Object value) {
        //do nothing
    }
    public static void logValues(String msg, Object v1, Object v2, Object v3) {
        //do nothing
    }
}
