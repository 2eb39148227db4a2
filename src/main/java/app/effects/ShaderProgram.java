/*
 * Shared base for frame renderers that draw from an external video texture. FRAGMENT_SHADER
 * declares the uniforms and a sampling helper; setRotation selects a linked program and caches its
 * uniform locations; renderFrame uploads the texture matrix and clip rect before each frame.
 * setRotation has to run before renderFrame, because until then the program id is 0.
 */
package app.effects;

import android.opengl.GLES20;
import android.util.Size;

import geometry.TimeRange;

import app.video.FrameRenderer2;

public abstract class ShaderProgram implements FrameRenderer2 {
    /**
     * sampleMainVideo transforms the coordinate by uTextureMatrix and clamps it to the clip rect,
     * given as left, top, right, bottom. For any point the clamp moved, it returns opaque black
     * rather than stretching the edge pixels.
     */
    public static String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform mat4 uTextureMatrix;\n"
            + "uniform vec4 uTextureClipRect;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform vec2 resolution;\n"
            + "uniform float time;\n"
            + "uniform float progress;\n"
            + "uniform float ratio;\n"
            + "vec4 sampleMainVideo(mediump vec2 vertexCoord) {"
            + "  vec4 texCoord = uTextureMatrix * vec4(vertexCoord.x, vertexCoord.y, 0.0, 1.0); \n"
            + "  float x = clamp(texCoord.x, uTextureClipRect[0], uTextureClipRect[2]);\n"
            + "  float y = clamp(texCoord.y, uTextureClipRect[1], uTextureClipRect[3]);\n"
            + "  if(x != texCoord.x || y != texCoord.y) {\n"
            + "    return vec4(0,0,0,1);\n"
            + "  }\n"
            + "  return texture2D(sTexture, vec2(x,y));\n}\n";
    private TimeRange source;
    private int programId = 0;
    private int clipRectLocation;
    private int matrixLocation;

    @Override
    public void setRotation(int programId) {
        GLES20.glUseProgram(programId);
        this.programId = programId;
        clipRectLocation = GLES20.glGetUniformLocation(programId, "uTextureClipRect");
        matrixLocation = GLES20.glGetUniformLocation(this.programId, "uTextureMatrix");
    }

    @Override
    public void renderFrame(Size size, float[] matrix, float[] rect, long timeMs) {
        GLES20.glUseProgram(programId);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        // rect needs at least four floats, in the left, top, right, bottom order the shader
        // expects; matrix needs sixteen.
        GLES20.glUniform4fv(clipRectLocation, 1, rect, 0);
    }

    @Override
    public void releaseSurface() {
    }

    @Override
    public TimeRange getFrame() {
        return source;
    }

    public int getProgramId() {
        return programId;
    }

    public void setSource(TimeRange source) {
        this.source = source;
    }
}
