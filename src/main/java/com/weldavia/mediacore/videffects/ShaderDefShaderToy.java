/*
 * Effect definition for fragment shaders written in the ShaderToy style, adapting their entry
 * point and built-in names to the renderer's. The source is read lazily from a classpath resource
 * and cached in the instance. buildSource prepends a small header and renames identifiers,
 * loadParams feeds the same cached text to ShaderParamParser, and applyUniforms binds the program
 * and sets resolution and time. Instances come from the factory returned by shaderFactory, which
 * the registry calls once per name.
 */
package com.weldavia.mediacore.videffects;

import android.opengl.GLES20;
import android.util.Size;

import app.video.GlDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import keyframes.VideoEffectClip;

public class ShaderDefShaderToy implements VideoEffectDefinition {
    public String name;
    public String source;

    public ShaderDefShaderToy(String name) {
        this.name = name;
    }

    /**
     * The factory captures the effect name, and each create call builds a fresh definition whose
     * source is not yet loaded.
     */
    public static Factory shaderFactory(String n) {
        return new Factory() {
            private String name = n;
            public String getName() {
                return name;
            }
            public VideoEffectDefinition create() {
                return new ShaderDefShaderToy(name);
            }
        };
    }

    /**
     * Synchronized so concurrent callers load the text once and then share it. If the resource is
     * absent, the field stays null, null is returned and the next call tries again. Read errors
     * are rethrown unchecked, so callers never see the IOException.
     */
    private synchronized String loadSource() {
        if (source == null) {
            try {
                // Resolved from the classpath root, so the effect named Plasma reads
                // /videoeffects/Plasma.fsh.
                InputStream in = VideoEffectRegistry.class.getResourceAsStream("/videoeffects/" + getName() + ".fsh");
                if (in != null) {
                    byte[] bytes = GlDebug.readBytes(in);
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
     * Shared prelude that declares iChannel0 and iMouse so shader code referring to them compiles.
     * It also defines a texture(int, vec2) overload that ignores the channel and forwards to
     * whatever sampling function buildSource puts in place of sampleTexture.
     */
    public static String header = "uniform int iChannel0;\n" +
            "vec3 iMouse;\n" +
            "vec4 texture(int iChannel, mediump vec2 texCoord) {" +
            "  return sampleTexture(texCoord);" +
            "}\n";

    /**
     * Each rename is a plain substring replace, so identifiers that merely contain a replaced word
     * change too. The texture name is substituted only in the header. For example, with main
     * "effectMain", "void mainImage(out vec4 c, in vec2 p)" becomes "void effectMain(out vec4 c,
     * in vec2 p)", and every "iTime" becomes "time".
     */
    public String buildSource(String texture, String main) {
        return header
                .replace("sampleTexture", texture) +
                loadSource()
                        .replace("mainImage", main)
                        .replace("iTime", "time")
                        .replace("iResolution", "resolution");
    }

    public List loadParams(VideoEffectClip clip) throws IOException {
        return ShaderParamParser.parseParams(clip, loadSource());
    }

    /**
     * Must run with the target GL context current on the calling thread; the program is made
     * active first because glUniform calls write to the program in use.
     */
    public void applyUniforms(Size scaledSize, float time, int shader) {
        // activate shader
        GLES20.glUseProgram(shader);

        // pass resolution and time uniforms
        int iResolution = GLES20.glGetUniformLocation(shader, "iResolution");
        GLES20.glUniform2f(iResolution, scaledSize.getWidth(), scaledSize.getHeight());

        int iTime = GLES20.glGetUniformLocation(shader, "iTime");
        GLES20.glUniform1f(iTime, time);
    }
}
