package video;

import android.opengl.GLES20;

import app.log.Log2;

public final class ShaderLoader {
    private static final String TAG = "ShaderLoader";

    private ShaderLoader() {
    }

    /** Compiles a shader of the type (GL_VERTEX_SHADER, GL_FRAGMENT_SHADER); 0 if it doesn't compile. */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log2.error(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
