/*
 * A Handler that runs on the looper given to its constructor, which need not be the main looper.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler extends Handler {

    private final Looper mainLooper = Looper.getMainLooper();

    public MainThreadHandler(Looper looper) {
        super(looper);
    }

}
