/*
 * Two-component named shader parameter that the parser builds for vec2 entries; its Dimension
 * default is handed to PointTrack, and the name is fixed at construction.
 */
package com.weldavia.mediacore.videffects;

import geometry.Dimension;
import timeline.TimelineClip;

import keyframes.PointTrack;
import keyframes.VideoEffectClip;

class PointParamImpl extends PointTrack implements TimelineClip.NamedParam {
    private final String paramName;

    public PointParamImpl(VideoEffectClip clip, String name, Dimension defaultValue) {
        super(defaultValue);
        paramName = name;
        setOwner(clip);
    }

    @Override
    public String getName() {
        return paramName;
    }
}
