package api;

import geometry.Alignment;
import geometry.TimeRange;
import geometry.VerticalAlignment;
import model.SourceClip;

/** A source clip: a layer with the media entry it plays. */
public interface LayerHandle extends TimedHandle, SourceClip {
    LayerHandle setStartTime(long startTime);

    LayerHandle setFillMode(FillMode fillMode);

    LayerHandle setHorizontalAlignment(Alignment align);

    LayerHandle setVerticalAlignment(VerticalAlignment align);

    LayerHandle setAnchor(Anchor anchor);

    EffectHandle getEffect();

    EffectHandle applyEffect(String effect);

    PointParam getPosition();

    Anchor getAnchor();

    Alignment getAlign();

    LayerHandle applyEasing(TimeRange easing);
}
