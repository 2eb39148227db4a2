/*
 * A keyframe track of Float values that are linearly interpolated; clone copies the base value and
 * the key list into a new track.
 */
package keyframes;

import java.util.List;

import api.FloatParam;

public class FloatTrack extends KeyframeTrack implements FloatParam {
    public FloatTrack(float baseValue) {
        super(Float.valueOf(baseValue));
    }

    @Override
    public FloatTrack clone() {
        return new FloatTrack((Float) getBaseValue(), getKeys());
    }

    protected Float lerpFloat(Float start, Float end, float fraction) {
        // For example, start 2, end 10 and fraction 0.25 give 2 + 8 * 0.25 = 4.
        return Float.valueOf(start.floatValue() + ((end.floatValue() - start.floatValue()) * fraction));
    }

    @Override
    protected Object interpolate(Object start, Object end, float fraction) {
        return lerpFloat((Float) start, (Float) end, fraction);
    }

    public FloatTrack(Float baseValue, List keys) {
        super(baseValue, keys);
    }
}
