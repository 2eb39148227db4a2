/*
 * A clip that also acts as an AudioItem, adding an index, a weight stored as scale and a time
 * offset. Weight changes notify with mask 1, while time-offset changes use notifyChanged.
 * setEasing, withTimeRange and applyTimeRange all set the time range, and each returns this layer.
 */
package keyframes;

import timeline.FrameSource;
import geometry.TimeRange;
import api.TimedHandle;
import api.TimedLayerModel;
import composition.AudioItem;

public class TimedLayer extends VideoClip implements AudioItem {
    private int index;
    private float scale = 1.0f;
    private long timeOffset = 0;

    public float getScale() {
        return this.scale;
    }

    @Override
    public TimedLayer setSpeed(float speed) {
        super.setSpeed(speed);
        return this;
    }

    @Override
    public TimedLayer setWeight(float newFactor) {
        this.scale = newFactor;
        // Mask 1 lets listeners tell a weight change apart from the general change sent as mask 0.
        notifyListeners(1);
        return this;
    }

    @Override
    public TimedLayer setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
        notifyChanged();
        return this;
    }

    public TimedLayer applyTimeRange(TimeRange easing) {
        super.setTimeRange(easing);
        return this;
    }

    @Override
    public long getTimeOffset() {
        return this.timeOffset;
    }

    @Override
    public TimedLayerModel withTimeRange(TimeRange timeRange) {
        return applyTimeRange(timeRange);
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public void remove() {
        // A clip without a composition is left as is.
        if (getComposition() != null) {
            getComposition().removeClip(this);
        }
    }

    public TimedLayer(CompositionImpl parent, int index, FrameSource spec) {
        super(parent, spec);
        // The index is fixed here; nothing in this class changes it.
        this.index = index;
    }

    @Override
    public TimedHandle setEasing(TimeRange easing) {
        return applyTimeRange(easing);
    }
}
