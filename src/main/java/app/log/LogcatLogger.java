/*
 * Log2 backend that writes each level to Android's logcat through android.util.Log under the given
 * tag; flush and init are empty.
 */
package app.log;

import android.content.Context;
import android.util.Log;

public class LogcatLogger implements Log2.LogSink {

    @Override
    public void warn(String tag, String message) {
        Log.w(tag,message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag,message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag,message);
    }

    @Override
    public void errorWithThrowable(String tag, String message, Throwable throwable) {
        // The throwable goes to Log.e so its stack trace is logged with the message.
        Log.e(tag, message, throwable);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag,message);
    }

    @Override
    public void flush(String tag) {

    }

    @Override
    public void init(Context ctx) {

    }
}
