/*
 * Integer-valued named shader parameter that the parser builds for color entries; its value
 * handling comes from IntTrack and it reports the name given at construction.
 */
package com.weldavia.mediacore.videffects;

import timeline.TimelineClip;

import keyframes.IntTrack;
import keyframes.VideoEffectClip;

class ColorParamImpl extends IntTrack implements TimelineClip.NamedParam {
    private final String paramName;

    public ColorParamImpl(VideoEffectClip clip, String name, int defaultValue) {
        super(defaultValue);
        paramName = name;
        setOwner(clip);
    }

    @Override
    public String getName() {
        return paramName;
    }
}
