package app.video;

import android.util.Size;

import geometry.TimeRange;

/** Renders frames of a media source onto a target viewport. */
public interface FrameRenderer2 {
    /** Draws a frame to a viewport. */
    void renderFrame(Size viewport, float[] transform, float[] mixMatrix, long timeUs);

    /** Configures rotation. */
    void setRotation(int degrees);

    /** Releases the resources held for rendering. */
    void releaseSurface();

    TimeRange getFrame();

    /**
     *
     * @return a unique id identifying this object
     */
    String getId();
}
