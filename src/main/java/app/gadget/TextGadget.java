/*
 * Draws a bitmap layer as a textured quad. The layer's animated size and position give a rect in
 * preview pixels, the bitmap's aspect ratio is fitted into that rect by fill mode and alignment,
 * and the result is converted from pixels before drawing. The bitmap is uploaded to the texture
 * only when marked dirty, which happens on the first draw after prepare or restore. Unless skipped
 * for a zero colour, a background colour fills the rest of the layer rect, and hitTest reuses the
 * same geometry.
 */
package app.gadget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import geometry.Bounds;
import geometry.Dimension;
import geometry.TimeRange;
import geometry.Unit;
import geometry.Units;
import geometry.Vector2;

import keyframes.BitmapLayer;

import app.video.BaseRenderer;
import app.video.EditorTiming;
import app.video.GlDebug;

public class TextGadget extends BaseGadget {

    private final BitmapLayer originalState;
    private BitmapLayer currentState;
    private BaseRenderer shaderProgram;
    private int textureId = -1;
    /**
     * Set by prepare and restore; draw uploads the bitmap and clears it.
     */
    private boolean textureDirty = true;
    private int opacityHandle;
    private int backgroundColorHandle;
    private ShapeDrawer borderDrawer;
    private boolean drawBorder = false;

    public TextGadget(BitmapLayer layerState) {
        super(20);
        this.originalState = layerState;
        this.currentState = originalState.clone();
    }

    /**
     * Same geometry as draw: the layer rect in pixels, then the fitted bitmap rect inside it,
     * converted from pixels with Unit.PX against the canvas size. l is milliseconds since the
     * layer start.
     */
    private Bounds computeTransform(Vector2 canvasSize, long l) {

        Bounds rectAt = GadgetLayout.computeRectAt(currentState, canvasSize, l);

        Bounds fittedBounds = GadgetLayout.alignInside(getSourceSize(), currentState.getAlign(), currentState.getVerticalAlignment(), currentState.getFillMode(), rectAt);

        return Units.convertBounds(Unit.PX, fittedBounds, canvasSize);
    }

    private Vector2 getSourceSize() {

        Bitmap bitmap = currentState.getBitmap();
        return new Vector2(bitmap.getWidth(), bitmap.getHeight());

    }

    @Override
    public void reset() {

        // Only the program and texture are released; prepare recreates both and marks the texture
        // dirty.
        shaderProgram.release();
        GlDebug.deleteTexture(textureId);

        super.reset();
    }

    @Override
    public void prepare(Vector2 preview) {

        // texture coordinates outside 0..1 are filled with the background color
        shaderProgram = new BaseRenderer("precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float uOpacity;\n" +
                "uniform vec4 uBackgroundColor;\n" +
                "void main() {\n" +
                "  vec4 textureColor;" +
                "  if(vTextureCoord.x < 0.0 || vTextureCoord.y < 0.0 || vTextureCoord.x > 1.0 || vTextureCoord.y > 1.0) {\n" +
                "    textureColor = uBackgroundColor;\n" +
                "  } else {" +
                "    textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "  }" +
                "  gl_FragColor = vec4(textureColor.rgb, textureColor.a * uOpacity);\n" +
                "}\n");
        textureId = GlDebug.createTexture();
        shaderProgram.use();
        shaderProgram.setTransform(EditorTiming.transformMatrix);
        opacityHandle = shaderProgram.getUniformLocation("uOpacity");
        backgroundColorHandle = shaderProgram.getUniformLocation("uBackgroundColor");
        // A fresh texture is empty, so the bitmap must be uploaded again on the next draw.
        textureDirty = true;
        borderDrawer = new ShapeDrawer();

        super.prepare(preview);
    }

    @Override
    public boolean hitTest(Dimension point, Vector2 preview, long timeUsec) {

        if (!currentState.getTimeRange().contains(timeUsec)) {
            return false;
        }

        // The point is converted the same way as the bounds, so contains compares like units.
        Dimension unitPoint = Units.convertPoint(Unit.PX, point, preview);

        Bounds transform = computeTransform(preview, (timeUsec - currentState.getTimeRange().getStart()) / 1000);

        return transform.contains(unitPoint);

    }

    @Override
    public TimeRange getTimeRange() {
        return currentState.getTimeRange();
    }

    @Override
    public void draw(Vector2 size, long timeUsec) {

        if (!currentState.isActiveAt(timeUsec)) {
            return;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The upload goes to the bound texture, so the bind above must come first.
        if (textureDirty) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, currentState.getBitmap(), 0);
            textureDirty = false;
        }

        shaderProgram.use();

        // Keyframes are sampled in milliseconds since the layer start.
        long l = (timeUsec - currentState.getTimeRange().getStart()) / 1000;

        GLES20.glUniform1f(opacityHandle, (Float) currentState.getOpacity().valueAt(l));
        int backgroundColor = (Integer) currentState.getBackgroundColor().valueAt(l);

        GlDebug.checkError("glUniform1f");

        Bounds rectAt = GadgetLayout.computeRectAt(currentState, size, l);

        Bounds fittedBounds = GadgetLayout.alignInside(getSourceSize(), currentState.getAlign(), currentState.getVerticalAlignment(), currentState.getFillMode(), rectAt);

        fittedBounds = Units.convertBounds(Unit.PX, fittedBounds, size);

        // A zero colour is fully transparent, so only the fitted bitmap rect is drawn, with full
        // texture coordinates.
        if (EditorTiming.SKIP_TRANSPARENT_BACKGROUND && backgroundColor == 0) {

            shaderProgram.use();
            shaderProgram.setRect(fittedBounds, Bounds.FULL);
            shaderProgram.draw();

        } else {

            // draw the whole background rect, mapping the text texture into its fitted part
            Bounds backBounds = Units.convertBounds(Unit.PX, rectAt, size);
            float textPxWidth = fittedBounds.width;
            float backPxWidth = backBounds.width;
            float textPxHeight = fittedBounds.height;
            float backPxHeight = backBounds.height;

            // Texture coordinates are stretched over the background rect so that 0..1 lands
            // exactly on the fitted rect. Example: a background at x 0 with width 200 and a fitted
            // rect at x 50 with width 100 give an offset of -0.5 and a width of 2, spanning
            // -0.5..1.5. The shader paints the parts outside 0..1 with the background colour.
            float offsetH = (backBounds.x - fittedBounds.x) / textPxWidth;
            float offsetV = (backBounds.y - fittedBounds.y) / textPxHeight;

            Bounds uvRect = new Bounds(offsetH, offsetV, backPxWidth / textPxWidth, backPxHeight / textPxHeight);

            shaderProgram.use();

            // The packed ARGB int is split into channels normalised to 0..1.
            GLES20.glUniform4f(backgroundColorHandle, Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f, Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);

            shaderProgram.setRect(backBounds, uvRect);
            shaderProgram.draw();
        }

        if (drawBorder) {

            fittedBounds.getCenter();
            fittedBounds.getSize();

            GLES20.glLineWidth(8f);
            borderDrawer.setColor(1f, 0f, 0f, 1f);
            // ShapeDrawer draws with the identity matrix, so the converted bounds are used
            // directly as vertex coordinates.
            borderDrawer.drawBounds(fittedBounds);
        }


        GlDebug.checkError("TextGadget.draw exit");

    }

    @Override
    public void restore() {
        currentState = originalState.clone();
        // Marks the texture dirty so that the restored state's bitmap is uploaded on the next
        // draw.
        textureDirty = true;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }
}
