package app.effects;

import com.weldavia.mediacore.videffects.VideoEffectDefinition;

import java.util.HashMap;
import java.util.Map;

import geometry.TimeRange;
import keyframes.VideoEffectClip;
import timeline.TimelineClip;

/** A video effect as the shaders apply it: its definition, its parameters by uniform name, its time. */
class EffectModel {
    public final VideoEffectDefinition definition;
    public final Map parameters = new HashMap();
    public final TimeRange timeRange;

    EffectModel(VideoEffectClip clip) {
        this.definition = clip.getDefinition();
        this.timeRange = clip.getTimeRange();
        for (Object parameter : clip.getParameters()) {
            parameters.put(((TimelineClip.NamedParam) parameter).getName(), parameter);
        }
    }
}
