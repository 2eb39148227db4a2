/*
 * Keyframe track of rectangle bounds, starting from a unit rectangle at the origin, that blends
 * two keyframe rectangles field by field.
 */
package keyframes;

import java.util.ArrayList;
import java.util.List;

import geometry.Bounds;
import api.Interpolators;
import api.RectParam;

public class RectTrack extends KeyframeTrack implements RectParam {
    Bounds interpolator = Interpolators.DEFAULT;
    List entries = new ArrayList();

    public RectTrack() {
        super(new Bounds(0.0f, 0.0f, 1.0f, 1.0f));
    }

    @Override
    public RectTrack clone() {
        RectTrack rTrack = new RectTrack();
        rTrack.interpolator = this.interpolator;
        // Copies element references, so both tracks share the same entry objects.
        rTrack.entries.addAll(this.entries);
        rTrack.setValue(getBaseValue());
        rTrack.getKeys().addAll(getKeys());
        return rTrack;
    }

    protected Bounds lerpRect(Bounds bounds, Bounds bounds2, float f) {
        // Each field moves fraction f of the gap: x from 0 to 10 at f 0.25 gives 2.5, and f
        // outside 0..1 extrapolates.
        return new Bounds(bounds.x + ((bounds2.x - bounds.x) * f), bounds.y + ((bounds2.y - bounds.y) * f), bounds.width + ((bounds2.width - bounds.width) * f), bounds.height + ((bounds2.height - bounds.height) * f));
    }

    @Override
    protected Object interpolate(Object a, Object b, float fraction) {
        return lerpRect((Bounds) a, (Bounds) b, fraction);
    }
}
