/*
 * A handle that presents one Layer and one of its entries through LayerHandle. Placement calls go
 * to the layer; ease and duration calls go to the entry. Setters return the wrapper, so chained
 * calls stay on the handle. Effects and speed throw UnsupportedOperationException.
 */
package keyframes;

import geometry.Alignment;
import api.Anchor;
import api.ColorParam;
import api.EffectHandle;
import api.FillMode;
import api.LayerHandle;
import api.LayerModel;
import api.PointParam;
import api.SizeParam;
import geometry.TimeRange;
import api.TimedHandle;
import geometry.VerticalAlignment;

class LayerWrapper implements LayerHandle {
    private final Layer layer;
    private final LayerModel.Entry entry;
    private final CompositionImpl composition;

    public LayerWrapper(CompositionImpl composition, Layer layer, LayerModel.Entry entry) {
        this.composition = composition;
        this.layer = layer;
        this.entry = entry;
    }

    @Override
    public long getStartTimeMs() {
        // The start time lives on the layer, so every handle for that layer reports the same
        // value.
        return this.layer.getStartTimeMs();
    }

    @Override
    public TimeRange getEase() {
        return this.entry.getEase();
    }

    @Override
    public LayerHandle setStartTime(long time) {
        this.layer.setStartTime(time);
        return this;
    }

    @Override
    public TimedHandle setEasing(TimeRange easing) {
        // Both easing methods set the entry's ease, which notifies the layer's listeners with mask
        // 10.
        return applyEasing(easing);
    }

    @Override
    public long getDuration() {
        return this.entry.getDuration();
    }

    @Override
    public void setSource(Object value) {
        // The source is stored on the layer, not on the entry.
        this.layer.setSource(value);
    }

    @Override
    public Object getSource() {
        return this.layer.getSource();
    }

    @Override
    public LayerHandle setFillMode(FillMode fillMode) {
        this.layer.setFillMode(fillMode);
        return this;
    }

    @Override
    public EffectHandle getEffect() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public TimedHandle setSpeed(float speed) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public SizeParam getSize() {
        return this.layer.getSize();
    }

    @Override
    public ColorParam getBackgroundColor() {
        return this.layer.getBackgroundColor();
    }

    @Override
    public LayerHandle setHorizontalAlignment(Alignment align) {
        // Maps to Layer.setAlign.
        this.layer.setAlign(align);
        return this;
    }

    @Override
    public LayerHandle setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.layer.setVerticalAlignment(verticalAlignment);
        return this;
    }

    @Override
    public PointParam getPosition() {
        return this.layer.getPosition();
    }

    @Override
    public LayerHandle setAnchor(Anchor anchor) {
        this.layer.setAnchor(anchor);
        return this;
    }

    @Override
    public Anchor getAnchor() {
        return this.layer.getAnchor();
    }

    @Override
    public EffectHandle applyEffect(String effect) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void remove() {
        // The composition first drops this wrapper through removeSourceClip. Then Layer.remove
        // calls removeSource on the layer's own composition, if it has one.
        this.composition.removeSourceClip(this);
        this.layer.remove();
    }

    @Override
    public Alignment getAlign() {
        return this.layer.getAlign();
    }

    @Override
    public LayerHandle applyEasing(TimeRange easing) {
        this.entry.setEase(easing);
        return this;
    }
}
