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
        rTrack.entries.addAll(this.entries);
        return rTrack;
    }

    protected Bounds lerpRect(Bounds bounds, Bounds bounds2, float f) {
        return new Bounds(bounds.left + ((bounds2.left - bounds.left) * f), bounds.top + ((bounds2.top - bounds.top) * f), bounds.right + ((bounds2.right - bounds.right) * f), bounds.bottom + ((bounds2.bottom - bounds.bottom) * f));
    }

    @Override
    protected Object interpolate(Object a, Object b, float fraction) {
        return lerpRect((Bounds) a, (Bounds) b, fraction);
    }
}
