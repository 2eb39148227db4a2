/*
 * Effect definition for fragment shaders that already use the renderer's own names, so their
 * source is used almost as is. The text is read lazily from /videoeffects/<name>.fsh and cached.
 * buildSource only substitutes the sampling function and entry point names, loadParams parses
 * parameter comments from the same text, and applyUniforms merely activates the program.
 */
package com.weldavia.mediacore.videffects;

import android.opengl.GLES20;
import android.util.Size;

import app.video.GlDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import keyframes.VideoEffectClip;

public class ShaderDefSheraz implements VideoEffectDefinition {
    private String name;
    private String source;

    public ShaderDefSheraz(String name) {
        this.name = name;
    }

    public static Factory shaderFactory(String n) {
        return new Factory() {
            private String name = n;
            public String getName() {
                return name;
            }
            public VideoEffectDefinition create() {
                return new ShaderDefSheraz(name);
            }
        };
    }

    /**
     * Loads once under the instance lock. A missing resource leaves source null and returns null,
     * while a null read result or any read error surfaces as a RuntimeException.
     */
    private synchronized String loadSource() {
        if (source == null) {
            try {
                InputStream in = VideoEffectRegistry.class.getResourceAsStream("/videoeffects/" + getName() + ".fsh");
                if (in != null) {
                    byte[] bytes = GlDebug.readBytes(in);
                    if (bytes == null) {
                        throw new IOException("Can't find code for shader " + getName());
                    }
                    source = new String(bytes);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed loading shader");
            }
        }
        return source;
    }

    public String getName() {
        return name;
    }

    /**
     * No header is added, so the shader file must declare its own uniforms and use the exact names
     * sampleTexture and mainImage for the substitution to reach them.
     */
    public String buildSource(String texture, String main) {
        return loadSource().replace("sampleTexture", texture).replace("mainImage", main);
    }

    public List loadParams(VideoEffectClip clip) throws IOException {
        return ShaderParamParser.parseParams(clip, loadSource());
    }

    /**
     * No uniforms are set here, so any time or resolution values the shader uses are not supplied
     * by this method.
     */
    public void applyUniforms(Size scaledSize, float time, int shader) {
        // activate shader
        GLES20.glUseProgram(shader);
    }
}
