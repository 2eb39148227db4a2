/*
 * A placeholder gadget with z order -1000 that draws nothing, restores nothing, never reports a
 * hit and spans TimeRange.EMPTY.
 */
package app.gadget;

import geometry.Dimension;
import geometry.TimeRange;
import geometry.Vector2;

public class EmptyGadget extends BaseGadget {

    public EmptyGadget() {
        super(-1000);
    }

    @Override
    public boolean hitTest(Dimension point, Vector2 previewSize,long timeUsec) {
        return false;
    }

    @Override
    public TimeRange getTimeRange() {
        return TimeRange.EMPTY;
    }

    @Override
    public void draw(Vector2 size, long timeNsec) {

    }

    @Override
    public void restore() {

    }
}
