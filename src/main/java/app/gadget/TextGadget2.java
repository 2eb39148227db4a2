/*
 * Draws a keyframed text clip as an OpenGL quad. The text is rasterised into an ARGB bitmap on the
 * CPU and uploaded into a 2D texture. A fragment shader then tints the texture's alpha with the
 * fill colour over the stroke colour. prepare must run before draw, because it builds the shader
 * program, looks up the two colour uniforms and creates the texture that draw binds. draw
 * rasterises again only when needsRedraw is set or one of the shadow, shadow offset, offset X or
 * offset Y tracks has keys. computeRect sizes the quad from the textBounds stored by the last
 * rasterisation, and edits go to a working clone so restore can return to the constructor's clip.
 */
package app.gadget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import geometry.Alignment;
import geometry.Bounds;
import geometry.Dimension;
import geometry.TimeRange;
import geometry.Unit;
import geometry.Units;
import geometry.Vector2;

import app.log.Log2;

import keyframes.TextClip;

import app.video.BaseRenderer;
import app.video.EditorTiming;
import app.video.GlDebug;

public class TextGadget2 extends BaseGadget {
    private static final String TAG = "k";
    private static boolean DEBUG = false;
    private BaseRenderer program;
    private int bgColorLocation;
    private int fgColorLocation;

    /**
     * Set whenever the texture content may be stale; draw clears it right after renderText uploads
     * a new bitmap.
     */
    private boolean needsRedraw = true;
    private int textureId = -1;
    /**
     * Pixel size of the last uploaded bitmap; it stays 0x0 until the first renderText, so
     * computeRect yields a zero-sized quad before then.
     */
    private Rect textBounds = new Rect(0, 0, 0, 0);

    /**
     * Never edited here, so restore can discard every change made to the clone held in current.
     */
    private final TextClip original;
    private TextClip current;
    private boolean highlighted = false;
    private int layer = 1;

    public TextGadget2(TextClip source) {
        super(30);
        this.original = source;
        this.current = source.clone();
    }

    /**
     * Returns the quad in normalised device coordinates spanning -1..1 on both axes, which is why
     * normalised offsets and sizes are doubled. Its size comes from textBounds, so it reflects the
     * most recent renderText call rather than the current time.
     */
    private Bounds computeRect(Vector2 canvasSize, long timePosition) {
        Dimension textSize = Units.convertSize(Unit.DIPX, textBounds.width(), textBounds.height(), canvasSize);
        Vector2 padding = Units.toNormalized(current.getOffsetX().getUnit(), (Vector2) current.getOffsetX().valueAt(timePosition), canvasSize);
        Vector2 margin = Units.toNormalized(current.getOffsetY().getUnit(), (Vector2) current.getOffsetY().valueAt(timePosition), canvasSize);

        // Default left placement: an offset X of 0.25 gives x = -1 + 0.5 = -0.5, a quarter of the
        // way across the canvas.
        float x = -1f + padding.x * 2;

        // Horizontal alignment is applied only when the shadow value at this time is exactly zero;
        // otherwise the left position computed above is kept.
        if (((Float)current.getShadow().valueAt(timePosition)).floatValue() == 0F) {
            if (current.getHorizontalAlign() == Alignment.CENTER) {
                // The quad is 2*textSize.x wide, so starting it at -textSize.x puts its middle at
                // 0.
                x = -textSize.x;
            } else if (current.getHorizontalAlign() == Alignment.RIGHT) {
                // Example: textSize.x 0.2, padding.x 0.05 and margin.x 0.05 give x = 1 - 0.4 - 0.1
                // = 0.5, so the quad ends at 0.9.
                x = 1 - textSize.x * 2 - padding.x - margin.x;
            }
        }

        // Vertical position comes only from the Y component of the offset Y track.
        return new Bounds(x, -1 + 2 * margin.y,
                2 * textSize.x,
                2 * textSize.y);
    }


    private void renderText(Vector2 canvasSize, long timePosition) {

        Paint paint = new Paint();
        paint.setTypeface(current.getTypeface());
        paint.setTextSize(current.getWidth());
        paint.setDither(true);
        paint.setAntiAlias(true);
        // Drawn white because the shader reads only the texture's alpha; the real colours come
        // from the fill and stroke uniforms.
        paint.setColor(Color.WHITE);

        Paint emoji = new Paint();
        emoji.setTypeface(current.getFallbackTypeface());
        emoji.setTextSize(current.getHeight());
        emoji.setDither(true);
        emoji.setAntiAlias(true);
        emoji.setColor(Color.WHITE);

        // When getMaxLines is 0 the lines are stacked vertically; otherwise they are laid side by
        // side on a single baseline.
        boolean singleLine = current.getMaxLines() == 0;

        float descent = paint.descent();
        float ascent = paint.ascent();
        String[] lines = current.getText().split("\n");
        int[] widths = new int[lines.length];
        int width;
        float textHeight;

        if (singleLine) {
            // Width becomes the widest line, but never less than 10 px; height grows by each
            // line's ascent plus descent.
            width = 10; // Minimum width
            Paint top = paint;
            textHeight = 0;
            for(int i = 0; i < lines.length; i++) {
                float baseline = textHeight - ascent;
                widths[i] = (int)top.measureText(lines[i]);
                width = Math.max(width, widths[i]);
                if (i == 0 && lines.length > 1) {
                    ascent = emoji.ascent();
                    descent = emoji.descent();
                    top = emoji;
                }
                textHeight = baseline + descent;
            }
        } else {
            // Side-by-side mode: width is the sum of all line widths, and height is a single line
            // spanning the larger descent and the taller ascent of the two paints.
            width = 0;
            for(int i = 0; i < lines.length; i++) {
                widths[i] = (int)((i == 0 ? paint : emoji).measureText(lines[i]));
                width += widths[i];
            }
            // Ascents are negative, so Math.min picks the taller of the two.
            textHeight = Math.max(descent, emoji.descent()) - Math.min(ascent, emoji.ascent());
        }
        int height = (int) textHeight;

        // These tracks are converted to pixels here, while computeRect converts the offset tracks
        // to normalised units.
        Vector2 padding = Units.toPixels(current.getShadowOffset().getUnit(), (Vector2) current.getShadowOffset().valueAt(timePosition), canvasSize);
        Vector2 margin = Units.toPixels(current.getOffsetX().getUnit(), (Vector2) current.getOffsetX().valueAt(timePosition), canvasSize);
        Vector2 marginx = Units.toPixels(current.getOffsetY().getUnit(), (Vector2) current.getOffsetY().valueAt(timePosition), canvasSize);
        // The scalar shadow value is placed in a vector's x so it goes through the same unit
        // conversion as the offsets.
        Vector2 shadow = Units.toPixels(current.getShadow().getUnit(), new Vector2((Float) current.getShadow().valueAt(timePosition), 0), canvasSize);

        if(DEBUG) {
            Log2.debug(TAG, "ascents=" + paint.ascent() + "  " + emoji.ascent());
            Log2.debug(TAG, "descents=" + paint.descent() + "  " + emoji.descent());
            Log2.debug(TAG,"canvas=" + width + "x" + height);
            Log2.debug(TAG,"padding=" + padding.x + "," + padding.y);
            Log2.debug(TAG,"marginLeftTop=" + margin.x + "," + margin.y);
            Log2.debug(TAG,"paddingRightBottom=" + marginx.x + "," + marginx.y);
        }
        int imageWidth;
        // A positive shadow value fixes the bitmap width directly, minus the X parts of both
        // offset tracks, instead of deriving it from the text width.
        if (shadow.x > 0) {
            imageWidth = (int)shadow.x - (int)margin.x - (int)marginx.x;
        } else {
            // Example: text 200 px wide with shadow-offset x 8 gives 216; in side-by-side mode
            // with 3 lines, another 2*8 is added for the gaps, giving 232.
            imageWidth = (int)(width + padding.x * 2);
            if (lines.length > 1 && !singleLine) {
                imageWidth = (int)(imageWidth + (lines.length - 1) * padding.x);
            }
        }
        // Bitmap.createBitmap rejects a width of zero or less, so the width is clamped to at least
        // 1.
        imageWidth = Math.max(1, imageWidth);
        int imageHeight = (int)(height + padding.y * 2);

        if (DEBUG) Log2.debug(TAG,"bitmap=" + imageWidth + "x" + imageHeight);

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Records the bitmap's full extent, origin 0,0, for computeRect; this is the only place
        // textBounds changes.
        textBounds = canvas.getClipBounds();
        bitmap.eraseColor(Color.TRANSPARENT);

        if (singleLine) {

            // The first baseline sits one ascent below the top padding; ascent is negative, so
            // subtracting it moves the baseline down.
            int y = (int)(padding.y - paint.ascent());

            for(int i = 0; i < lines.length; i++) {
                int x;
                // Per-line alignment inside the bitmap reads getAlignment, which is separate from
                // the getHorizontalAlign used in computeRect.
                if (current.getAlignment() == Alignment.CENTER) {
                    x = (imageWidth - widths[i]) / 2;
                } else if (current.getAlignment() == Alignment.RIGHT) {
                    x = (imageWidth - widths[i]) - (int)padding.x;
                } else {
                    x = (int)padding.x;
                }
                if (DEBUG) Log2.debug(TAG,"drawText at " + x + "," + y);
                canvas.drawText(lines[i], x, y, paint);

                // From here on the advance uses the fallback paint's line height, matching the
                // measuring loop above.
                if (i == 0) {
                    paint = emoji;
                }
                y = (int)(y + (paint.descent() - paint.ascent()));
            }

        } else {
            int x = (int)padding.x;
            // All lines share one baseline placed below the taller of the two ascents.
            int y = (int) (padding.y - Math.min(paint.ascent(), emoji.ascent()));
            for(int i = 0; i < lines.length; i++) {
                Paint p;
                if (i == 0) {
                    p = paint;
                } else {
                    p = emoji;
                }
                if (DEBUG) Log2.debug(TAG,"drawText at " + x + "," + y);
                canvas.drawText(lines[i], x, y, p);
                // Each following line starts after the previous line's width plus a gap of
                // shadow-offset x, matching the extra width added to imageWidth.
                x += widths[i] + padding.x;
            }
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels were copied into the bound texture by texImage2D, so the bitmap can be
        // recycled at once.
        bitmap.recycle();
    }

    @Override
    public void reset() {
        // Relies on prepare having created program.
        program.release();
        GlDebug.deleteTexture(textureId);
        super.reset();
    }

    @Override
    public void prepare(final Vector2 canvasSize) {
        // Composites fill over stroke with the source-over formula, using texture alpha as the
        // fill's coverage. Example: fg alpha 1, coverage 0.5 and bg alpha 1 give srcA 0.5 and outA
        // = 0.5 + 1*0.5 = 1. The RGB result is divided by outA to un-premultiply it, and a zero
        // outA gives black.
        program = new BaseRenderer("" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform vec4 bgColor;\n" +
                "uniform vec4 fgColor;\n" +
                "void main() {\n" +
                "  float textOpacity = texture2D(sTexture, vTextureCoord).a;\n" +
                "  float srcA = fgColor.a * textOpacity; \n" +
                "  float dstA = bgColor.a; \n" +
                "  vec3 srcRGB = fgColor.rgb; \n" +
                "  vec3 dstRGB = bgColor.rgb; \n" +
                "  float outA = srcA + dstA * (1.0 - srcA); \n" +
                "  vec3 outRGB; " +
                " if(outA != 0.0) {" +
                "     outRGB = (srcRGB * srcA + dstRGB * dstA * (1.0 - srcA)) / outA; \n" +
                "  } else {\n" +
                "     outRGB = vec3(0,0,0);\n" +
                "  }" +
                "  gl_FragColor = vec4(outRGB, outA);\n" +
                "}\n"
        );
        program.use();
        program.setTransform(EditorTiming.IDENTITY_MATRIX);
        bgColorLocation = program.getUniformLocation("bgColor");
        fgColorLocation = program.getUniformLocation("fgColor");
        // A new texture holds no content, so needsRedraw forces an upload on the next draw.
        textureId = GlDebug.createTexture();
        needsRedraw = true;
        super.prepare(canvasSize);
    }

    @Override
    public boolean hitTest(Dimension point, Vector2 canvasSize, long timePosition) {

        // Checks the time with contains, while draw uses isActiveAt.
        if (!current.getTimeRange().contains(timePosition)) return false;

        // Converted to a clip-relative time divided by 1000, the same conversion draw uses, so
        // tracks are evaluated at the same point as when drawing.
        timePosition = (timePosition - current.getTimeRange().getStart()) / 1000;

        Dimension pt = Units.convertPoint(Unit.PX, point, canvasSize);
        Bounds bbox = computeRect(canvasSize, timePosition);
        Log2.info(TAG, "pos = " + pt.x + " " + pt.y);
        Log2.info(TAG, "bbox = " + bbox.x + " " + bbox.y + " " + bbox.width + " " + bbox.height);
        boolean res = bbox.contains(pt);
        Log2.info(TAG, "picked = " + res);
        return res;
    }

    @Override
    public TimeRange getTimeRange() {
        return current.getTimeRange();
    }

    @Override
    public void draw(Vector2 canvasSize, long timePosition) {

        if (!current.isActiveAt(timePosition)) return;

        timePosition = (timePosition - current.getTimeRange().getStart()) / 1000;

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // If any of the four tracks that renderText reads has keys, the bitmap depends on time and
        // is rebuilt every frame; otherwise the cached texture is reused.
        if (needsRedraw || !current.getShadow().getKeys().isEmpty() || !current.getShadowOffset().getKeys().isEmpty() || !current.getOffsetX().getKeys().isEmpty() || !current.getOffsetY().getKeys().isEmpty()) {
            renderText(canvasSize, timePosition);
            needsRedraw = false;
        }

        GLES20.glUseProgram(program.getProgramId());

        // The stroke colour becomes the shader's background and the fill colour its foreground.
        // Each ARGB channel is scaled from 0..255 to 0..1, so an alpha of 0x80 becomes about
        // 0.502.
        Integer bg = (Integer) current.getStrokeColor().valueAt(timePosition);
        GLES20.glUniform4fv(bgColorLocation, 1, new float[]{Color.red(bg) / 255f, Color.green(bg) / 255f, Color.blue(bg) / 255f, Color.alpha(bg) / 255f}, 0);

        Integer fg = (Integer) current.getFillColor().valueAt(timePosition);
        GLES20.glUniform4fv(fgColorLocation, 1, new float[]{Color.red(fg) / 255f, Color.green(fg) / 255f, Color.blue(fg) / 255f, Color.alpha(fg) / 255f}, 0);

        Bounds bbox = computeRect(canvasSize, timePosition);
        Bounds rect = bbox;

        program.drawRect(rect);

        program.finish();
        GlDebug.checkError("TextGadget.draw exit");
    }

    @Override
    public void restore() {
        // A fresh clone replaces every edit, and the text may differ, so the texture must be
        // rebuilt.
        current = original.clone();
        needsRedraw = true;
    }

    public void setLayer(int layer) {
        this.layer = layer;
        // Changing the layer forces the text to be rasterised again on the next draw.
        needsRedraw = true;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        needsRedraw = true;
    }

}
