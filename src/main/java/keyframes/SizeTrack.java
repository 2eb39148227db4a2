/*
 * An abstract keyframe track of Vector2 sizes that interpolates x and y separately; UnitSizeTrack
 * adds the unit.
 */
package keyframes;

import java.util.List;

import geometry.Vector2;

public abstract class SizeTrack extends KeyframeTrack {

    public SizeTrack(Vector2 baseValue, List keys) {
        super(baseValue, keys);
    }

    protected Vector2 lerpSize(Vector2 start, Vector2 end, float fraction) {
        // For example, (50,50) to (100,0) at 0.2 gives (60,40).
        float newA = start.x + ((end.x - start.x) * fraction);
        float newB = start.y + ((end.y - start.y) * fraction);
        return new Vector2(newA, newB);
    }

    @Override
    protected Object interpolate(Object a, Object b, float fraction) {
        return lerpSize((Vector2) a, (Vector2) b, fraction);
    }
}
