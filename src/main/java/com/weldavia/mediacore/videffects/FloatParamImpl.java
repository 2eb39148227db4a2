/*
 * Float-valued named shader parameter that the parser builds for float entries; value handling
 * comes from FloatTrack, while this class keeps the name plus the min and max read from the
 * shader's declaration.
 */
package com.weldavia.mediacore.videffects;

import timeline.TimelineClip;

import keyframes.FloatTrack;
import keyframes.VideoEffectClip;

class FloatParamImpl extends FloatTrack implements TimelineClip.FloatEntry {
    private final String paramName;
    private final float minValue;
    private final float maxValue;

    public FloatParamImpl(VideoEffectClip clip, String name, float defaultValue, float min, float max) {
        super(defaultValue);
        paramName = name;
        minValue = min;
        maxValue = max;
        setOwner(clip);
    }

    @Override
    public String getName() {
        return paramName;
    }
}
