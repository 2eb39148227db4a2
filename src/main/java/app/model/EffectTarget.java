package app.model;

import android.graphics.Bitmap;

import api.Anchor;
import api.ColorParam;
import api.FillMode;
import api.PointParam;
import api.SizeParam;
import geometry.Alignment;
import geometry.PlacedElement;
import geometry.VerticalAlignment;

/** A bitmap overlay. */
public interface EffectTarget extends BaseEffect, PlacedElement {
    EffectTarget setFillMode(FillMode fillMode);

    EffectTarget setHorizontalAlignment(Alignment align);

    EffectTarget setVerticalAlignment(VerticalAlignment align);

    EffectTarget setAnchor(Anchor anchor);

    void setBitmap(Bitmap bitmap);

    Bitmap getBitmap();

    SizeParam getSize();

    ColorParam getBackgroundColor();

    PointParam getPosition();

    Anchor getAnchor();

    Alignment getAlign();
}
