/*
 * Receives a notification for each frame, carrying its presentation timestamp.
 */
package app.video;

public interface FrameCallback {
    public void onFrame(long pts);
}
