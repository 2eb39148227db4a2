/*
 * Shares one pooled handler thread among texture surfaces through a reference count. The creator
 * holds the first reference, each TextureSurface created from it takes another, and the handler is
 * released when the count reaches zero.
 */
package app.video;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

import app.log.Log2;
import threading.HandlerThreadPool;

public class RefCountedSurfaceSource {
    private static final String TAG = "b1";

    private final AtomicInteger refCount = new AtomicInteger(1);
    private final HandlerThreadPool handler = HandlerThreadPool.obtain("Frame Available Handler");

    private void dispose() {
        Log2.debug(TAG, "dispose");
        handler.release();
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    /**
     * The new TextureSurface retains this source in its constructor, so the source stays alive
     * until that surface is destroyed.
     */
    public final synchronized TextureSurface createTexture() {
        return new TextureSurface(this);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Only the transition to zero disposes. Further releases take the count negative without
     * disposing again.
     */
    public void release() {
        if (refCount.decrementAndGet() == 0) {
            dispose();
        }
    }

}
