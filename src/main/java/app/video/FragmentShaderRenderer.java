/*
 * Renders each frame with the first shader whose frame range contains the timestamp, or with a
 * default shader otherwise. The program is switched lazily, inside draw, only when the chosen
 * shader changes.
 */
package app.video;

import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import app.effects.ShaderProgram;
import app.log.Log2;

/**
 * Applies fragment shaders to a frame
 */

public class FragmentShaderRenderer extends BaseRenderer {
    private static final String TAG = "b";

    private ShaderProgram defaultShader = new FragmentShaderEffect();
    private List shaders = new ArrayList<>();
    private FrameRenderer2 activeShader = null;

    /**
     * Switches the program, releases the old shader's surface, then passes the new program id to
     * the new shader. Any exception is logged and leaves activeShader unchanged, so the next draw
     * tries the switch again.
     */
    private void updateShader(long timeUs) {
        FrameRenderer2 videoShader = findShader(timeUs);
        if (videoShader != activeShader) {
            try {
                GlDebug.checkError("before changeFragmentShader");
                changeFragmentShader(videoShader.getId());
                if (activeShader != null) {
                    GlDebug.checkError("before mActiveShader.dispose");
                    activeShader.releaseSurface();
                }
                GlDebug.checkError("before videoShader.realize");
                videoShader.setRotation(getProgramId());
                activeShader = videoShader;
            } catch (Exception e) {
                Log2.errorWithThrowable(TAG, "Failed changing fragment shader", e);
            }
        }
    }

    /**
     * List order decides overlaps: the first shader whose frame contains timeUs wins.
     */
    private FrameRenderer2 findShader(long timeUs) {
        for (FrameRenderer2 shader : (List<FrameRenderer2>) shaders) {
            if (shader.getFrame().contains(timeUs))
                return shader;
        }
        return defaultShader;
    }

    public void draw(Size size, float[] textureMatrix, float[] modelViewProjMatrix, long timeUs) {
        updateShader(timeUs);
        if (activeShader != null) {
            activeShader.renderFrame(size, textureMatrix, modelViewProjMatrix, timeUs);
        }
        finishFrame();
    }

    /**
     * The list is stored by reference, so later changes to it affect shader lookup.
     */
    public void setShaders(List shaders) {
        this.shaders = shaders;
    }
}
