/*
 * A keyframe track of packed ARGB ints, blended one channel at a time. It starts at 0 unless a
 * base value is given. clone carries over the base value and the keys.
 */
package keyframes;

import java.util.List;

import api.ColorParam;

public class IntTrack extends KeyframeTrack implements ColorParam {

    public IntTrack() {
        super(new Integer(0));
    }

    public IntTrack(Integer baseValue) {
        super(baseValue);
    }

    public IntTrack(Integer baseValue, List keys) {
        super(baseValue, keys);
    }

    @Override
    public IntTrack clone() {
        return new IntTrack((Integer) getBaseValue(), getKeys());
    }

    protected Integer interpolateArgb(Integer num, Integer num2, float f) {
        // Alpha, red, green and blue are split with ColorUtils, blended one by one and then
        // repacked.
        return util.ColorUtils.argb(lerpChannel(util.ColorUtils.alpha(num), util.ColorUtils.alpha(num2), f), lerpChannel(util.ColorUtils.red(num), util.ColorUtils.red(num2), f), lerpChannel(util.ColorUtils.green(num), util.ColorUtils.green(num2), f), lerpChannel(util.ColorUtils.blue(num), util.ColorUtils.blue(num2), f));
    }

    protected Integer lerpChannel(int value1, int value2, float fraction) {
        // The int cast truncates toward zero, so channels 0 and 255 at fraction 0.5 give 127.5,
        // which becomes 127.
        return Integer.valueOf((int) (value1 + (fraction * (value2 - value1))));
    }

    @Override
    protected Object interpolate(Object a, Object b, float fraction) {
        return interpolateArgb((Integer) a, (Integer) b, fraction);
    }
}
