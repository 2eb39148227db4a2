/*
 * Wraps a SurfaceTexture with a reference count that starts at 1 and destroys it at zero. When
 * built from a RefCountedSurfaceSource, frame-available events arrive on the source's handler
 * thread and raise updateCount. The producer calls addFrame once per frame it expects, and
 * awaitFrame waits up to 500 ms for updateCount to catch up.
 */
package app.video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

import app.log.Log2;

public class TextureSurface implements TextureReference {
    private static final String TAG = RefCountedSurfaceSource.class.getSimpleName();

    /**
     * Number of live surfaces across all instances, used only in logs.
     */
    private static final AtomicInteger aliveCount = new AtomicInteger(0);

    private final AtomicInteger refCount = new AtomicInteger(1);
    private final SurfaceTexture texture;
    private final RefCountedSurfaceSource frameHandler;

    /**
     * updateCount counts frames that arrived; frameCount counts frames announced through addFrame.
     */
    private int updateCount = 0, frameCount;

    public TextureSurface(RefCountedSurfaceSource frameHandler) {
        long time = System.currentTimeMillis();
        // Texture name 0 is a placeholder; attach later binds the real texture id.
        texture = new SurfaceTexture(0);
        long elapsed = System.currentTimeMillis() - time;
        int newCount = aliveCount.incrementAndGet();
        Log2.info(TAG, "Created surface: alive count = " + newCount + " elapsed = " + elapsed);
        this.frameHandler = frameHandler;
        if(frameHandler != null) {
            frameHandler.retain();
            // The source was retained above, and destroy releases it, so its handler thread
            // outlives this listener.
            texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    incrementFrameCount();
                }
            }, frameHandler.getHandler());
        }
    }

    /**
     * Has no frame source, so no listener is set and updateCount stays 0. awaitFrame succeeds only
     * while no frame has been announced.
     */
    public TextureSurface(int width, int height) {
        this(null);
        texture.setDefaultBufferSize(width,height);
    }

    private final void destroy() {
        texture.release();
        if(frameHandler != null)
            frameHandler.release();
        int newCount = aliveCount.decrementAndGet();
        Log2.info(TAG, "Destroyed SurfaceTexture: alive count = " + newCount);
    }

    private synchronized int incrementFrameCount() {
        updateCount++;
        notifyAll();
        return updateCount;
    }

    /**
     * Waits until updateCount reaches frame or the timeout passes, recomputing the remaining time
     * after each wakeup. For example, expecting 3 with 2 arrived waits for one more event. On
     * interrupt, the flag is restored and the result is false.
     */
    private synchronized boolean waitForFrames(int frame, int msTimeout) {
        long time = System.currentTimeMillis();
        long endTime = time + msTimeout;
        while (updateCount < frame && time < endTime) {
            try {
                wait(endTime - time);
                time = System.currentTimeMillis();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return updateCount >= frame;
    }

    @Override
    public void attach(int textureId) {
        // Detaches from the context that currently owns the texture, then attaches to textureId in
        // the calling thread's current GL context.
        texture.detachFromGLContext();
        texture.attachToGLContext(textureId);
    }

    @Override
    public final void release() {
        if (refCount.decrementAndGet() == 0) {
            destroy();
        }
    }

    @Override
    public final void retain() {
        refCount.incrementAndGet();
    }

    public Surface createSurface() {
        return new Surface(texture);
    }

    /**
     * wait inside waitForFrames releases this monitor fully, even though it is held twice here, so
     * the listener can still increment the count.
     */
    public synchronized boolean awaitFrame() {
        return waitForFrames(frameCount, 500);
    }

    public synchronized void addFrame() {
        frameCount++;
    }

    /**
     * SurfaceTexture requires this to run on a thread whose current GL context holds the attached
     * texture.
     */
    public void updateTexImage(float[] textureTransform) {
        texture.updateTexImage();
        texture.getTransformMatrix(textureTransform);
    }
}
