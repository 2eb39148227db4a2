package controls;

import android.util.Range;

/**
 * A camera setting moved in steps (0..steps), such as the exposure compensation or the zoom. Setting the progress
 * tells the listener, which applies it to the camera.
 */
public class SliderControl {

    private final SliderListener listener;
    private final int offset;
    private final float max;
    private final int steps;
    private final Range range;
    private float progress;

    public SliderControl(SliderListener listener, int offset, float max, int steps, Range range) {
        this.listener = listener;
        this.offset = offset;
        this.max = max;
        this.steps = steps;
        this.range = range;
        this.progress = offset;
    }

    public void setProgress(float value) {
        progress = Math.max(0, Math.min(steps, value));
        listener.onSliderProgress(this, progress);
    }

    public float getProgress() {
        return progress;
    }

    public int getSteps() {
        return steps;
    }

    public Range getRange() {
        return range;
    }

    // Value of the range for one unit of the maximum
    public float getScale() {
        return (((Number) range.getUpper()).floatValue() - ((Number) range.getLower()).floatValue()) / max;
    }
}
