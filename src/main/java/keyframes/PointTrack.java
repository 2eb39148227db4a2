/*
 * A keyframe track of Dimension points; x and y are interpolated separately and linearly, and
 * clone keeps the base value and keys.
 */
package keyframes;

import java.util.List;

import geometry.Dimension;
import api.Vec2Param;

public class PointTrack extends KeyframeTrack implements Vec2Param {

    public PointTrack(Dimension dimension) {
        super(dimension);
    }

    @Override
    public PointTrack clone() {
        return new PointTrack((Dimension) getBaseValue(), getKeys());
    }

    protected Dimension lerpPoint(Dimension dimension, Dimension dimension2, float f) {
        // A new Dimension is built for each sample; for example, (0,10) to (20,30) at 0.5 gives
        // (10,20).
        return new Dimension(dimension.x + ((dimension2.x - dimension.x) * f), dimension.y + ((dimension2.y - dimension.y) * f));
    }

    @Override
    protected Object interpolate(Object a, Object b, float fraction) {
        return lerpPoint((Dimension) a, (Dimension) b, fraction);
    }

    public PointTrack(Dimension dimension, List keys) {
        super(dimension, keys);
    }
}
