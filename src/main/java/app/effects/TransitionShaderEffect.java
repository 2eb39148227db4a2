/*
 * Builds and drives one fragment shader that chains an optional transition and a list of video
 * effects over the main video. The constructor assembles the source in order: the base shader, the
 * transition helpers and transition code, then each effect's code reading the previous stage by
 * name, and finally a main that outputs the last stage. When a transition is present, setRotation
 * must run before renderFrame, because it looks up the transition uniform locations and uploads
 * both transition stills. renderFrame then sets the per-frame uniforms, picks the still from the
 * transition progress, and applies every effect parameter at the frame time.
 */
package app.effects;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniform4fv;
import static android.opengl.GLES20.glUniformMatrix4fv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import geometry.Dimension;
import api.FloatParam;
import api.ColorParam;
import geometry.Bounds;
import api.ShaderParam;
import api.Vec2Param;
import app.shaders.ShaderSpec;
import app.log.Log2;
import app.video.EditorTiming;
import app.video.GlDebug;

import com.weldavia.mediacore.videffects.VideoEffectDefinition;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class TransitionShaderEffect extends ShaderProgram {

    private static final String LOG_TAG = "a";
    private final TransitionModel transition;
    /**
     * The complete generated source. getId returns it, so instances built from the same transition
     * and effect chain report the same id.
     */
    private final String shaderSource;
    private final List effects;
    private int progressLocation;
    private int transitionTextureLocation;
    private int transitionMatrixLocation;
    /**
     * -1 means no texture was uploaded; releaseSurface deletes only ids other than -1.
     */
    private int fromTexture = -1;
    private int toTexture = -1;
    /**
     * Effect parameters keyed by uniform name, merged from every effect. A later effect with the
     * same name replaces the earlier entry.
     */
    private Map uniforms = new HashMap();
    private int clipRectLocation2;

    public TransitionShaderEffect(TransitionModel transition, List effects) {
        this.transition = transition;
        this.effects = effects;

        // build the shader program
        StringBuffer sb = new StringBuffer();
        sb.append(FRAGMENT_SHADER);

        // Name of the stage the next piece of code reads from. It starts as the main video sampler
        // and becomes each stage's name in turn.
        String upstream = "sampleMainVideo";

        if (transition != null) {
            ShaderSpec shaderSpec = transition.shaderSpec;
            upstream = shaderSpec.getName();
            // The transition reads the main video and is exposed under its own name, which the
            // first effect then reads.
            String shaderSource = shaderSpec.buildSource("sampleMainVideo", upstream);
            appendTransitionFunctions(sb, "sampleMainVideo", shaderSource);
        }

        for (EffectModel effectModel : (List<EffectModel>) effects) {

            VideoEffectDefinition definition = effectModel.definition;
            String effectUpstream = upstream;
            // Example: transition T followed by effects A and B gives the chain sampleMainVideo,
            // T, A, B, and main outputs B(vTextureCoord). Without a transition, A reads
            // sampleMainVideo directly.
            upstream = definition.getName();
            String nss = definition.buildSource(effectUpstream, upstream);
            appendSource(sb, nss);
            addUniforms(effectModel.parameters);
        }
        appendMain(sb, upstream);

        this.shaderSource = sb.toString();
    }

    @Override
    public void releaseSurface() {
        super.releaseSurface();

        // Both stills were created by uploadTexture and are deleted after the base class releases
        // its surface.
        if (fromTexture != -1) {
            glDeleteTextures(1, new int[]{fromTexture}, 0);
        }
        if (toTexture != -1) {
            glDeleteTextures(1, new int[]{toTexture}, 0);
        }
    }


    @Override
    public void setRotation(int rotation) {
        super.setRotation(rotation);
        if (transition != null) {
            // The argument is used directly as the program id for the uniform lookups.
            int programId = rotation;
            progressLocation = GLES20.glGetUniformLocation(programId, "progress");
            transitionTextureLocation = GLES20.glGetUniformLocation(programId, "transitionTexture");
            transitionMatrixLocation = GLES20.glGetUniformLocation(programId, "uTransitionTextureMatrix");
            clipRectLocation2 = GLES20.glGetUniformLocation(programId, "uTransitionTextureClipRect");

            // The transition sampler reads texture unit 1, the unit on which uploadTexture and
            // renderFrame bind the stills.
            glUniform1i(transitionTextureLocation, 1);

            try {
                // get blocks until each bitmap is ready. If either fails, the error is logged, and
                // any texture not yet uploaded keeps -1.
                fromTexture = uploadTexture((Bitmap) this.transition.fromBitmap.get());
                toTexture = uploadTexture((Bitmap) this.transition.toBitmap.get());
            } catch (InterruptedException e) {
                Log2.errorWithThrowable(LOG_TAG, "Failed extracting bitmap, rendering will be corrupted", e);
            } catch (ExecutionException e) {
                Log2.errorWithThrowable(LOG_TAG, "Failed extracting bitmap, rendering will be corrupted", e);
            }
        }

        realize();

    }


    @Override
    public void renderFrame(Size size, float[] stMatrix, float[] positionMatrix, long presentationTimeUs) {
        super.renderFrame(size, stMatrix, positionMatrix, presentationTimeUs);
        int programId = getProgramId();

        float width = size.getWidth();
        float height = size.getHeight();

        // Output resolution
        GLES20.glUniform2f(GLES20.glGetUniformLocation(programId, "resolution"), width, height);
        // Elapsed time in seconds
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "time"), (float) presentationTimeUs / 1000000);
        // Ratio width / height of the render view/texture
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "ratio"), width / height);

        for (EffectModel effectModel : (List<EffectModel>) effects) {
            // Each effect definition sets its own uniforms from the output size and the frame time
            // in seconds, before the parameter loop below.
            effectModel.definition.applyUniforms(size, (float) presentationTimeUs / 1000000, programId);
        }

        // prepare the transition
        if (transition != null) {
            long start = transition.timing.getStart();
            // Progress runs from 0 at the transition start to 1 at its end. Example: start
            // 1000000, end 3000000 and frame 2500000 give 0.75.
            double d = (double) (presentationTimeUs - start) / (double) (transition.timing.getEnd() - start);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

            // In the second half the shader's getFromColor samples the bound texture, so the from
            // still is bound. In the first half getToColor samples it, so the to still is bound.
            // In both halves the other side comes from the main video.
            if (d >= 0.5) {
                GLES20.glBindTexture(GL_TEXTURE_2D, fromTexture);
                try {
                    setTransitionUniforms((Bitmap) transition.fromBitmap.get(), transition.fromConfig, size);
                } catch (ExecutionException e) {
                    Log2.debug(LOG_TAG, "Failed computing uniforms, possibly transition bitmap not available (see logs above) " + e.getMessage());
                } catch (InterruptedException e) {
                    Log2.debug(LOG_TAG, "Failed computing uniforms, possibly transition bitmap not available (see logs above) " + e.getMessage());
                }
            } else {
                GLES20.glBindTexture(GL_TEXTURE_2D, toTexture);
                try {
                    setTransitionUniforms((Bitmap) transition.toBitmap.get(), transition.toConfig, size);
                } catch (ExecutionException e) {
                    Log2.debug(LOG_TAG, "Failed computing uniforms, possibly transition bitmap not available (see logs above) " + e.getMessage());
                } catch (InterruptedException e) {
                    Log2.debug(LOG_TAG, "Failed computing uniforms, possibly transition bitmap not available (see logs above) " + e.getMessage());
                }
            }
            GlDebug.checkError("prepareRendering");
            // Unit 0 is made active again, so later binds do not replace the still on unit 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            glUniform1f(progressLocation, (float) d);
        }

        for (Object o : uniforms.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            ShaderParam value = (ShaderParam) entry.getValue();

            // Uniform names that the compiled program lacks are skipped with a message.
            int location = GLES20.glGetUniformLocation(programId, key);
            if (location < 0) {
                System.err.println("Can't find uniform param " + key);
                continue;
            }
            GlDebug.checkError("before applying shader parameters");

            if (value instanceof FloatParam) {
                // Parameters are evaluated at the frame time divided by 1000, using integer
                // division of the long value.
                GLES20.glUniform1f(location, (Float) ((FloatParam) value).valueAt(presentationTimeUs / 1000));
            } else if (value instanceof ColorParam) {
                int color = (Integer) ((ColorParam) value).valueAt(presentationTimeUs / 1000);
                // The channels of the packed color int are scaled to the range 0 to 1. Example:
                // 0x80FF0000 gives 1, 0, 0 and about 0.5 for alpha.
                GLES20.glUniform4f(location, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
            } else if (value instanceof Vec2Param) {
                Dimension point = (Dimension) ((Vec2Param) value).valueAt(presentationTimeUs / 1000);
                GLES20.glUniform2f(location, point.x, point.y);
            }
            GlDebug.checkError("after applying shader parameters");
        }
    }

    @Override
    public String getId() {
        return shaderSource;
    }

    /**
     * Writes the final stage, sampled at the vertex texture coordinate, to the fragment color.
     */
    public void appendMain(StringBuffer sb, String upstream) {

        appendSource(sb,
                "void main() {\n" +
                        "  gl_FragColor = " + upstream + "(vTextureCoord);\n" +
                        "}\n");
    }

    public void appendSource(StringBuffer sb, String shaderSource) {
        sb.append(shaderSource);
    }

    public void addUniforms(Map params) {
        uniforms.putAll(params);
    }

    /**
     * Defines the functions the transition code calls. getFromColor and getToColor each switch at
     * progress 0.5 between the named upstream stage and the still. sampleTransitionTexture maps a
     * coordinate through the still's matrix and returns opaque black outside the clip rectangle.
     */
    public void appendTransitionFunctions(StringBuffer sb, String shaderUpstreamName, String shaderSource) {
        appendSource(sb,
                "uniform sampler2D transitionTexture;\n" +
                        "uniform mat4 uTransitionTextureMatrix;\n" +
                        "uniform vec4 uTransitionTextureClipRect;\n" +
                        "vec4 sampleTransitionTexture(vec2 vertexCoord) {\n" +
                        "  vec4 texCoord = uTransitionTextureMatrix * vec4(vertexCoord.x, vertexCoord.y, 0.0, 1.0);\n" +
                        "  float x = clamp(texCoord.x, uTransitionTextureClipRect[0], uTransitionTextureClipRect[2]);\n" +
                        "  float y = clamp(texCoord.y, uTransitionTextureClipRect[1], uTransitionTextureClipRect[3]);\n" +
                        "  if(x != texCoord.x || y != texCoord.y) {\n" +
                        "    return vec4(0,0,0,1);\n" +
                        "  }\n" +
                        "  return texture2D(transitionTexture, vec2(x,y));\n" +
                        "}\n" +
                        "\n" +
                        "vec4 leftTexture(vec2 texCoord, float progress) {\n" +
                        "    if(progress < 0.5) {\n" +
                        "        return " + shaderUpstreamName + "(texCoord);\n" +
                        "    } else {\n" +
                        "        return sampleTransitionTexture(texCoord);\n" +
                        "    }\n" +
                        "}\n" +
                        "\n" +
                        "vec4 rightTexture(vec2 texCoord, float progress) {\n" +
                        "    if(progress < 0.5) {\n" +
                        "        return sampleTransitionTexture(texCoord);\n" +
                        "    } else {\n" +
                        "        return " + shaderUpstreamName + "(texCoord);\n" +
                        "    }\n" +
                        "}\n" +
                        "\n" +
                        "vec4 getFromColor(vec2 texCoord) {\n" +
                        "    return leftTexture(texCoord, progress);\n" +
                        "}\n" +
                        "\n" +
                        "vec4 getToColor(vec2 texCoord) {\n" +
                        "    return rightTexture(texCoord, progress);\n" +
                        "}\n");

        // The transition code comes after the helpers, so the functions it calls are already
        // defined.
        appendSource(sb, shaderSource);
    }

    /**
     * Checks for a pending GL error, then calls getProgramId and discards the returned id.
     */
    public void realize() {
        GlDebug.checkError("before videoShader.realize");
        getProgramId();
    }

    /**
     * The still's transform is computed from the bitmap size, the bounds and the output size. The
     * clip rectangle comes from the bounds scaled by 100.
     */
    public void setTransitionUniforms(Bitmap render, Bounds config, Size size) {

        float[] bitmapTransform = GlDebug.computeTransformMatrix(EditorTiming.IDENTITY_MATRIX, new Size(render.getWidth(), render.getHeight()), config, size);
        glUniformMatrix4fv(transitionMatrixLocation, 1, false, bitmapTransform, 0);

        float[] clipRect = GlDebug.computeClipRect(EditorTiming.IDENTITY_MATRIX, (config.scaled(100f)));
        glUniform4fv(clipRectLocation2, 1, clipRect, 0);
    }


    /**
     * Creates a texture on unit 1 with nearest minification, linear magnification and edge
     * clamping, then uploads the bitmap as level 0. Unit 1 stays active and the new texture stays
     * bound on return.
     */
    public int uploadTexture(Bitmap bitmap) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        IntBuffer iBuffer = IntBuffer.allocate(1);
        GLES20.glGenTextures(1, iBuffer);
        int textureId = iBuffer.get(0);

        GLES20.glBindTexture(GL_TEXTURE_2D, textureId);

        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        return textureId;
    }


}
