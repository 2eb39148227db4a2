/*
 * Contract between the effect registry and the renderer: a definition names its effect, builds
 * shader text with caller-chosen sampling and entry point names, creates a clip's parameters and
 * sets per-frame uniforms. Factory defers construction until a name is requested.
 */
package com.weldavia.mediacore.videffects;

import android.util.Size;

import java.io.IOException;
import java.util.List;

import keyframes.VideoEffectClip;

public interface VideoEffectDefinition {
    interface Factory {
        String getName();

        VideoEffectDefinition create();
    }

    String getName();

    String buildSource(String texture, String main);

    List loadParams(VideoEffectClip clip) throws IOException;

    void applyUniforms(Size scaledSize, float time, int shader);
}
