package app.video;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.log.Log2;
import geometry.Bounds;
import video.ShaderLoader;

/**
 * A GL program drawing a textured rect: a vertex shader of its own (passing vTextureCoord, the
 * texture coordinates through the transform set with {@link #setTransform}) and the fragment
 * shader it's given. Rects are in GL coordinates (x, y the bottom left corner), texture rects 0..1.
 */
public class BaseRenderer {
    private static final String TAG = "BaseRenderer";
    private static final Bounds FULL_SCREEN = new Bounds(-1, -1, 2, 2);
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "uniform mat4 uTexTransform;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uTexTransform * aTextureCoord).xy;\n"
            + "}\n";

    private final FloatBuffer positions = allocate(8);
    private final FloatBuffer textureCoords = allocate(8);
    private int programId;
    private int positionHandle;
    private int textureCoordHandle;
    private int transformHandle;

    private static FloatBuffer allocate(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public BaseRenderer() {
        setRect(FULL_SCREEN, Bounds.FULL);
    }

    public BaseRenderer(String fragmentSource) {
        this();
        changeFragmentShader(fragmentSource);
    }

    /** Replaces the program by one with the fragment shader. */
    public void changeFragmentShader(String fragmentSource) {
        release();
        int vertexShader = ShaderLoader.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = ShaderLoader.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log2.error(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(programId));
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        transformHandle = GLES20.glGetUniformLocation(programId, "uTexTransform");
        use();
        setTransform(EditorTiming.IDENTITY_MATRIX);
        GlDebug.checkError("changeFragmentShader");
    }

    public int getProgramId() {
        return programId;
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(programId, name);
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    /** The transform of the texture coordinates (a 4x4 matrix); the program must be in use. */
    public void setTransform(float[] matrix) {
        GLES20.glUniformMatrix4fv(transformHandle, 1, false, matrix, 0);
    }

    public void setRect(Bounds position, Bounds texture) {
        positions.put(new float[]{
                position.x, position.y,
                position.x + position.width, position.y,
                position.x, position.y + position.height,
                position.x + position.width, position.y + position.height}).position(0);
        textureCoords.put(new float[]{
                texture.x, texture.y,
                texture.x + texture.width, texture.y,
                texture.x, texture.y + texture.height,
                texture.x + texture.width, texture.y + texture.height}).position(0);
    }

    /** Draws the rect last set. */
    public void draw() {
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlDebug.checkError("draw");
    }

    public void drawRect(Bounds position) {
        setRect(position, Bounds.FULL);
        draw();
    }

    public void drawTexturedRect(Bounds position, Bounds texture) {
        setRect(position, texture);
        draw();
    }

    /** Ends drawing with the program. */
    public void finish() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
    }

    /** Draws the whole output with the program. */
    public void finishFrame() {
        drawTexturedRect(FULL_SCREEN, Bounds.FULL);
        finish();
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
