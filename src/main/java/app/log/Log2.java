/*
 * Static logging facade that forwards each level to a replaceable LogSink, which is Logcat by
 * default. While debugEnabled is true, every call except flush also echoes the message to standard
 * output with a level prefix.
 */
package app.log;

import android.content.Context;
import android.util.Log;

public abstract class Log2 {

    private static LogSink delegate = new LogcatLogger();
    private static boolean debugEnabled = false;

    public static void install(Class loggerClass, Context ctx) {

        try {
            // newInstance needs an accessible no-argument constructor; if it throws, the previous
            // sink stays in place and the stack trace is printed.
            Log2.delegate = (LogSink) loggerClass.newInstance();
            Log2.delegate.init(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            System.out.println("DEBUG " + tag + " " + message);
        }
        delegate.debug(tag, message);
    }

    public static void error(String tag, String message) {
        if (debugEnabled) {
            System.out.println("ERROR " + tag + " " + message);
        }
        delegate.error(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable err) {
        if (debugEnabled) {
            System.out.println("ERROR " + tag + " " + message);
        }
        delegate.errorWithThrowable(tag, message, err);
    }

    public static void info(String tag, String message) {
        if (debugEnabled) {
            System.out.println("INFO " + tag + " " + message);
        }
        delegate.info(tag, message);
    }

    public static void flush(String tag) {
        delegate.flush(tag);
    }

    public static void warn(String tag, String message) {
        if (debugEnabled) {
            System.out.println("WARN " + tag + " " + message);
        }
        delegate.warn(tag, message);
    }

    /**
     * The stack trace is folded into the message, so this goes out as a plain warn and is echoed
     * like one.
     */
    public static void warnWithException(String tag, String message, Throwable err) {
        warn(tag, message + '\n' + Log.getStackTraceString(err));
    }

    /**
     * Backend contract; install calls init with the context right after creating the sink.
     */
    public interface LogSink {

        void warn(String tag, String message);

        void info(String tag, String message);

        void error(String tag, String message);

        void errorWithThrowable(String tag, String message, Throwable ex);

        void debug(String tag, String message);

        void flush(String tag);

        void init(Context ctx);
    }
}
