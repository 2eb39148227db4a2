package app.gadget;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import geometry.Bounds;

import app.video.EditorTiming;
import video.ShaderLoader;

/**
 * Draws single-colored line segments with a small GLES 2.0 program; rectangles are four segments.
 * Construct and use it only while a GL context is current.
 */
public class ShapeDrawer {

    // number of coordinates per vertex in this array
    static final int COORDS_PER_VERTEX = 3;
    // start and end point of a single line
    static float vertices[] = {
            0, 0, 0.0f,
            1, 0, 0.0f,
    };

    /**
     * Filled from the static vertices array, which all ShapeDrawer instances share. setVertices
     * rewrites that array before every draw.
     */
    private FloatBuffer vertexBuffer;

    /**
     * Two vertices of three floats each give vertexCount 2 and a stride of 12 bytes.
     */
    private final int vertexCount = vertices.length / COORDS_PER_VERTEX;
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float


    // Set color with red, green, blue and alpha (opacity) values
    float color[] = {0.0f, 0.0f, 0.0f, 1.0f};
    protected int colorHandle;
    protected int positionHandle;
    protected int mvpHandle;
    protected int program;

    private final String vertexShaderCode =
            // This matrix member variable provides a hook to manipulate
            // the coordinates of the objects that use this vertex shader
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    // the matrix must be included as a modifier of gl_Position
                    // Note that the uMVPMatrix factor *must be first* in order
                    // for the matrix multiplication product to be correct.
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";

    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";


    public ShapeDrawer() {

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                vertices.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(vertices);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        // prepare shaders and OpenGL program
        int vertexShader = ShaderLoader.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ShaderLoader.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        program = GLES20.glCreateProgram(); // create empty OpenGL Program
        GLES20.glAttachShader(program, vertexShader); // add the vertex shader to program
        GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(program); // create OpenGL program executables
    }

    /**
     * Each call rewrites the vertices and draws at once, so segments are never batched.
     */
    public void drawLine(float x1, float y1,float x2, float y2) {
        setVertices(x1, y1, 0f, x2, y2, 0f);
        draw(EditorTiming.IDENTITY_MATRIX);
    }

    /**
     * Attribute and uniform locations are looked up on every call. The program stays bound
     * afterwards, but the attribute array is disabled.
     */
    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(program);

        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");

        // Enable a handle to the line vertices
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Prepare the line coordinate data
        GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        // get handle to fragment shader's vColor member
        colorHandle = GLES20.glGetUniformLocation(program, "vColor");

        // Set color for drawing the line
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        // get handle to shape's transformation matrix
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        // Draw the line
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    /**
     * Outline from corner (x1,y1) to (x2,y2), drawn as four separate draw calls.
     */
    public void drawRectOutline(float x1, float y1, float x2, float y2) {
        drawLine(x1,y1,x2,y1);
        drawLine(x2,y1,x2,y2);
        drawLine(x2,y2,x1,y2);
        drawLine(x1,y2,x1,y1);
    }

    public void drawBounds(Bounds rect) {
        float x = rect.x;
        float y = rect.y;
        drawRectOutline(x, y, x + rect.width, y + rect.height);
    }

    /**
     * Components range from 0 to 1. The color applies to every later draw until it is changed.
     */
    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void setVertices(float x1, float y1, float z1, float x2, float y2, float z2) {
        vertices[0] = x1;
        vertices[1] = y1;
        vertices[2] = z1;

        vertices[3] = x2;
        vertices[4] = y2;
        vertices[5] = z2;

        // Re-uploads both endpoints and rewinds the buffer so glVertexAttribPointer reads from the
        // start.
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }
}
