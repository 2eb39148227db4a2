package model;

import android.graphics.Typeface;

import api.ColorParam;
import api.UnitFloatParam;
import app.model.TextModel;
import geometry.Alignment;

/** A text overlay (subtitle). */
public interface TextElement extends TextModel {
    ColorParam getFillColor();

    ColorParam getStrokeColor();

    Track getOffsetX();

    Track getOffsetY();

    Track getShadowOffset();

    UnitFloatParam getShadow();

    void setAlignment(Alignment alignment);

    void setMaxLines(int maxLines);

    void setFallbackTypeface(Typeface typeface);

    void setHeight(float height);

    void setHorizontalAlign(Alignment align);

    void setTypeface(Typeface typeface);

    void setText(String text);

    void setWidth(float width);
}
