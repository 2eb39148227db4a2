package app.video;

import geometry.Bounds;

/** The part of the frame shown (in percent of the frame) from a time of the composition on. */
public class CropKeyframe {
    public final long timeUs;
    public final Bounds rect;

    public CropKeyframe(long timeUs, Bounds rect) {
        this.timeUs = timeUs;
        this.rect = rect;
    }
}
