package app.video;

import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.log.Log2;
import geometry.Bounds;

public final class GlDebug {
    private static final String TAG = "GlDebug";

    private GlDebug() {
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Logs the GL errors raised since the last check. */
    public static void checkError(String op) {
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Log2.error(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    private static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkError("createTexture");
        return ids[0];
    }

    /** A 2D texture (for bitmaps). */
    public static int createTexture() {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /** An external texture (for a SurfaceTexture: decoded video, canvas drawings). */
    public static int createExternalTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public static void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * The texture transform showing the crop of a source (a rect in percent of the source) over the
     * whole output, kept in proportion (bands outside the image): base, then crop, then fit.
     */
    public static float[] computeTransformMatrix(float[] base, Size source, Bounds crop, Size output) {
        float[] matrix = base.clone();
        Matrix.translateM(matrix, 0, crop.x / 100f, crop.y / 100f, 0);
        Matrix.scaleM(matrix, 0, crop.width / 100f, crop.height / 100f, 1);
        float sourceRatio = source.getWidth() * crop.width / (source.getHeight() * crop.height);
        float outputRatio = (float) output.getWidth() / output.getHeight();
        float fitX = 1, fitY = 1;
        if (sourceRatio > outputRatio) {
            fitY = outputRatio / sourceRatio;
        } else {
            fitX = sourceRatio / outputRatio;
        }
        Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(matrix, 0, 1 / fitX, 1 / fitY, 1);
        Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0);
        return matrix;
    }

    /** The rect (0..1) in the coordinates of the texture transform: left, top, right, bottom. */
    public static float[] computeClipRect(float[] base, Bounds rect) {
        float[] from = new float[4];
        float[] to = new float[4];
        Matrix.multiplyMV(from, 0, base, 0, new float[]{rect.x, rect.y, 0, 1}, 0);
        Matrix.multiplyMV(to, 0, base, 0, new float[]{rect.x + rect.width, rect.y + rect.height, 0, 1}, 0);
        return new float[]{Math.min(from[0], to[0]), Math.min(from[1], to[1]), Math.max(from[0], to[0]), Math.max(from[1], to[1])};
    }
}
