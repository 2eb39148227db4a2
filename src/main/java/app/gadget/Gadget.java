/*
 * Contract for a timed layer: reset and prepare bracket its resources, draw renders it at a time,
 * and hitTest tests a point.
 */
package app.gadget;

import geometry.Dimension;
import geometry.TimeRange;
import geometry.Vector2;

public interface Gadget {

    void reset();
    int getZOrder();
    void prepare(Vector2 preview);
    boolean isPrepared();
    boolean hitTest(Dimension point, Vector2 preview, long timeUsec);

    boolean isActiveAt(long timeUsec);

    TimeRange getTimeRange();

    void draw(Vector2 size, long timeUsec);
}
