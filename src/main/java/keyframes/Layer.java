/*
 * A layer model holding placement tracks and settings, plus an ordered list of LayerEntry clips
 * that each pair a FrameSource with an ease TimeRange. Plain setters notify with mask 0. addEntry
 * notifies with mask 11, and an entry's setEase notifies its parent layer with mask 10. The copy
 * constructor makes a detached layer with a null composition, cloned tracks and new entries that
 * point at the same sources.
 */
package keyframes;

import java.util.ArrayList;
import java.util.List;

import geometry.Alignment;
import api.Anchor;
import api.ColorParam;
import geometry.Dimension;
import api.FillMode;
import api.LayerModel;
import timeline.FrameSource;
import api.PointParam;
import api.SizeParam;
import geometry.TimeRange;
import geometry.Unit;
import geometry.Vector2;
import geometry.VerticalAlignment;
import app.video.ClipRange;

public class Layer extends ListenableBase implements LayerModel {
    private UnitSizeTrack size;
    private IntTrack backgroundColor;
    private UnitPointTrack position;
    private Anchor anchor;
    private Alignment align;
    /**
     * Used only by remove; null for copies.
     */
    private CompositionImpl composition;
    private long startTime = 0L;
    private FillMode fillMode = FillMode.FILL;
    private VerticalAlignment verticalAlignment = VerticalAlignment.CENTER;

    /**
     * Returns the live list of LayerEntry objects, not a copy.
     */
    public List getEffects() {
        return effects;
    }

    public static class LayerEntry extends ListenableBase implements Entry {
        private TimeRange ease;
        private final FrameSource spec;
        private final ListenableBase parent;

        public LayerEntry(ListenableBase parent, FrameSource spec) {
            // Each entry starts with TimeRange.DEFAULT until setEase replaces it.
            this.ease = TimeRange.DEFAULT;
            this.spec = spec;
            this.parent = parent;
        }

        @Override
        public TimeRange getEase() {
            return this.ease;
        }

        @Override
        public long getDuration() {
            // Computed on each call by ClipRange from the source and the current ease; nothing is
            // stored.
            return ClipRange.intersectDuration(this.spec, this.ease);
        }

        @Override
        public Entry setEase(TimeRange newEase) {
            this.ease = newEase;
            // Mask 10 goes to the parent's listeners, so a layer hears about ease changes on any
            // of its entries.
            this.parent.notifyListeners(10);
            return this;
        }

        public ClipRange getTiming() {
            return new ClipRange(this.spec, this.ease);
        }

        /**
         * Standalone entry copy: its parent is itself, so setEase notifies the entry's own
         * listeners. The Layer copy constructor does not use this; it rebinds copies to the new
         * layer.
         */
        public LayerEntry(LayerEntry other) {
            this.ease = TimeRange.DEFAULT;
            this.spec = other.spec;
            this.ease = other.ease;
            this.parent = this;
        }
    }

    public LayerModel setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        notifyChanged();
        return this;
    }

    public Layer setAlign(Alignment align) {
        this.align = align;
        notifyChanged();
        return this;
    }

    public Layer setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        notifyChanged();
        return this;
    }

    @Override
    public VerticalAlignment getVerticalAlignment() {
        return this.verticalAlignment;
    }

    public Layer setStartTime(long startTime) {
        this.startTime = startTime;
        notifyChanged();
        return this;
    }

    public Layer setAnchor(Anchor anchor) {
        this.anchor = anchor;
        notifyChanged();
        return this;
    }

    public long getStartTimeMs() {
        // Integer division truncates, so a start time of 1999 gives 1.
        return this.startTime / 1000;
    }

    @Override
    public SizeParam getSize() {
        return this.size;
    }

    @Override
    public ColorParam getBackgroundColor() {
        return this.backgroundColor;
    }

    @Override
    public PointParam getPosition() {
        return this.position;
    }

    @Override
    public Anchor getAnchor() {
        return this.anchor;
    }

    @Override
    public void remove() {
        // Detached layers, such as clones, have no composition, so remove does nothing for them.
        if (this.composition != null) {
            this.composition.removeSource(this);
        }
    }

    public LayerModel.Entry addEntry(FrameSource spec) {
        LayerEntry layerEntry = new LayerEntry(this, spec);
        this.effects.add(layerEntry);
        // Mask 11 tells listeners an entry was added, as distinct from mask 10 for an ease change.
        notifyListeners(11);
        return layerEntry;
    }

    @Override
    public Alignment getAlign() {
        return this.align;
    }

    @Override
    public Layer clone() {
        return new Layer(this);
    }

    public FillMode getFillMode() {
        return this.fillMode;
    }

    Layer(CompositionImpl composition) {
        this.size = new UnitSizeTrack(Unit.PCT, new Vector2(50.0f, 50.0f));
        this.anchor = Anchor.CENTER;
        this.align = Alignment.CENTER;
        this.position = new UnitPointTrack(Unit.DIPX, new Dimension(0.0f, 0.0f));
        this.backgroundColor = new IntTrack();
        // The main constructor leaves fillMode, verticalAlignment and startTime at their field
        // defaults.
        this.effects = new ArrayList();
        this.composition = composition;
    }

    Layer(Layer other) {
        this.size = new UnitSizeTrack(Unit.PCT, new Vector2(50.0f, 50.0f));
        this.anchor = Anchor.CENTER;
        this.align = Alignment.CENTER;
        this.position = new UnitPointTrack(Unit.DIPX, new Dimension(0.0f, 0.0f));
        this.backgroundColor = new IntTrack();
        this.effects = new ArrayList();
        this.composition = null;
        this.startTime = other.startTime;
        // These setters notify, but nothing has subscribed to the new layer yet. The next two
        // fields are set directly without notifying.
        setAlign(other.align);
        setAnchor(other.anchor);
        this.verticalAlignment = other.verticalAlignment;
        this.fillMode = other.fillMode;
        // These cloned tracks replace the defaults built above and, like them, keep themselves as
        // owner.
        this.position = other.position.clone();
        this.size = other.size.clone();
        this.backgroundColor = other.backgroundColor.clone();
        // Each entry is rebuilt with this layer as parent, so ease changes on the copy reach the
        // copy's listeners. The FrameSource is shared and the ease is copied by reference.
        for (LayerEntry ornament : (List<LayerEntry>) other.effects) {
            LayerEntry copy = new LayerEntry(this, ornament.spec);
            copy.ease = ornament.ease;
            this.effects.add(copy);
        }
    }

    /**
     * This initializer runs before either constructor body, and each constructor then swaps in a
     * new empty list.
     */
    private List effects = new ArrayList();

}
