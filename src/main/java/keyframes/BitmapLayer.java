/*
 * A timed element backed by a Bitmap. Position, size, opacity and background color are keyframe
 * tracks; anchor, alignments and fill mode are plain fields. Each setter calls notifyChanged. Each
 * track is given this layer as owner, so key or base-value edits on a track reach the layer's
 * listeners. clone goes through the copy constructor, which clones every track and gives the
 * copies this new layer as owner.
 */
package keyframes;

import android.graphics.Bitmap;

import geometry.Alignment;
import api.Anchor;
import api.ColorParam;
import geometry.Dimension;
import app.model.EffectTarget;
import api.FillMode;
import api.FloatParam;
import api.PointParam;
import api.SizeParam;
import geometry.Unit;
import geometry.VerticalAlignment;
import geometry.Vector2;

public class BitmapLayer extends TimedElement implements EffectTarget {
    private Bitmap bitmap;
    private UnitPointTrack position;
    private FloatTrack opacity;
    private Anchor anchor;
    private Alignment align;
    private UnitSizeTrack size;
    private FillMode fillMode;
    private IntTrack backgroundColor;
    /**
     * The only enum field given a default here; anchor, align and fillMode are set in the main
     * constructor.
     */
    private VerticalAlignment verticalAlignment = VerticalAlignment.CENTER;

    public FillMode getFillMode() {
        return this.fillMode;
    }

    public FloatParam getOpacity() {
        return this.opacity;
    }

    @Override
    public EffectTarget setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        notifyChanged();
        return this;
    }

    @Override
    public BitmapLayer setHorizontalAlignment(Alignment align) {
        this.align = align;
        notifyChanged();
        return this;
    }

    @Override
    public BitmapLayer setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        notifyChanged();
        return this;
    }

    @Override
    public VerticalAlignment getVerticalAlignment() {
        return this.verticalAlignment;
    }

    @Override
    public BitmapLayer setAnchor(Anchor anchor) {
        this.anchor = anchor;
        notifyChanged();
        return this;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        notifyChanged();
    }

    @Override
    public Bitmap getBitmap() {
        return this.bitmap;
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
    public Alignment getAlign() {
        return this.align;
    }

    @Override
    public BitmapLayer clone() {
        return new BitmapLayer(this);
    }

    public BitmapLayer(final BitmapLayer otherLayer) {
        // The null composition leaves the copy detached from any parent. The Bitmap reference is
        // shared with the original.
        this(null, otherLayer.bitmap);
        // These setters call notifyChanged, but nothing has subscribed to the new layer yet.
        setTimeRange(otherLayer.getTimeRange());
        setHorizontalAlignment(otherLayer.align);
        setAnchor(otherLayer.anchor);
        setVerticalAlignment(otherLayer.verticalAlignment);
        // A cloned track gets its own key list but still holds the same TimedValue objects. It
        // starts owned by itself, so the setOwner calls below are needed.
        this.position = otherLayer.position.clone();
        this.opacity = otherLayer.opacity.clone();
        this.size = otherLayer.size.clone();
        this.fillMode = otherLayer.fillMode;
        this.backgroundColor = otherLayer.backgroundColor.clone();
        // Without re-owning, edits on these tracks would notify only the tracks' own listeners,
        // not this layer's.
        this.opacity.setOwner(this);
        this.position.setOwner(this);
        this.size.setOwner(this);
        this.backgroundColor.setOwner(this);
    }

    public BitmapLayer(CompositionImpl parentComposition, Bitmap bitmap) {
        super(parentComposition);
        // Defaults: centered, fully opaque, at 0,0 DIPX, filling 100% by 100%, with background
        // color 0.
        this.anchor = Anchor.CENTER;
        this.align = Alignment.CENTER;
        this.opacity = new FloatTrack(1.0f);
        this.position = new UnitPointTrack(Unit.DIPX, new Dimension(0.0f, 0.0f));
        this.backgroundColor = new IntTrack();
        this.fillMode = FillMode.FILL;
        this.size = new UnitSizeTrack(Unit.PCT, new Vector2(100.0f, 100.0f));
        this.bitmap = bitmap;
        this.opacity.setOwner(this);
        this.position.setOwner(this);
        this.size.setOwner(this);
        this.backgroundColor.setOwner(this);
    }
}
