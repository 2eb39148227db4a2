/*
 * Renders a Lottie animation, parsed from the layer's label as JSON, into an external OES texture
 * drawn by a GL program. Loading starts in the constructor and completes a future. prepare blocks
 * on that future, then builds the program, texture, SurfaceTexture, Surface and scaled drawable,
 * so it must run before draw or reset, which both use them. Each draw picks a frame from the layer
 * time, paints the drawable onto the Surface's canvas, latches that frame into the texture and
 * draws it. restore replaces the working state with a fresh clone of the source layer.
 */
package app.gadget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.ExecutionException;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;
import com.airbnb.lottie.TextDelegate;
import com.airbnb.lottie.model.Marker;

import geometry.Dimension;
import geometry.TimeRange;
import geometry.Vector2;

import keyframes.LabelElement;

import app.log.Log2;

import app.video.BaseRenderer;
import app.video.EditorTiming;
import app.video.GlDebug;
import app.video.SettableFuture;

public class LottieGadget extends BaseGadget {

    private static final String TAG = "g";
    /**
     * Completed with the parsed LottieComposition or with the load failure; it is read once, in
     * prepare.
     */
    private final SettableFuture compositionResult;
    private final LabelElement sourceState;
    private LabelElement currentState;
    private Surface surface;
    private BaseRenderer program;
    private LottieDrawableWrapper lottieDrawable;

    private SurfaceTexture surfaceTexture;

    private int textureId = -1;

    private boolean loop = false;
    private List markers;
    /**
     * Holds the composition's frame rate, used to convert between frames and seconds.
     */
    private float compositionScale;
    private TextDelegate textLayer;
    private float compositionDuration;

    public LottieGadget(LabelElement layerState) {
        super(40);
        this.sourceState = layerState;
        this.currentState = layerState.clone();
        compositionResult = loadComposition();
    }

    /**
     * Maps layer time to a composition frame using two markers. Before the first marker the intro
     * plays once, the span between the markers repeats, and the part after the second marker is
     * timed to end with the layer. Example: a layer of 0–10 s and a 90-frame composition at 30 fps
     * with markers at frames 30 and 60. Then t=0.5 s gives frame 15, and t=4.25 s gives ((3.25 %
     * 1) + 1) s, which is frame 37.5. At t=9.5 s only 0.5 s is left against a 1 s tail, which
     * gives 2.5 s, or frame 75.
     */
    private float computeLottieFrame(long timeUsec) {

        // get composition markers
        // find preview area markers start and end
        // translate to correct frameRate frames in composition

        float totalLeft = currentState.getTimeRange().getStartMs() / 1000f;
        float totalRight = currentState.getTimeRange().getEndMs() / 1000f;
        float totalDuration = totalRight - totalLeft;

        float l = timeUsec / 1000000f - totalLeft;

        float endDuration = totalDuration - l;

        Marker previewStartMarker = (Marker) markers.get(0);
        Marker previewEndMarker = (Marker) markers.get(1);

        float leftPreviewMarkerTime = previewStartMarker.startFrame / compositionScale;
        float rightPreviewMarkerTime = previewEndMarker.startFrame / compositionScale;

        float compositionLength = compositionDuration;
        float rightCompositionMarkerTime = compositionLength - rightPreviewMarkerTime;

        float rightLeftPreviewMarkerDuration = rightPreviewMarkerTime - leftPreviewMarkerTime;

        float playedSeconds;
        // With loop set, the frame is held at the first marker whatever the time.
        if (loop) {
            playedSeconds = leftPreviewMarkerTime;

        } else if (l < leftPreviewMarkerTime) {

            playedSeconds = l;

        } else {

            if (endDuration <= rightCompositionMarkerTime) {

                // in tail of composition
                playedSeconds = compositionLength - endDuration;

            } else {

                // use preview marker positions and mod timestamp
                playedSeconds = ((l - leftPreviewMarkerTime) % rightLeftPreviewMarkerDuration) + leftPreviewMarkerTime;
            }
        }

        return playedSeconds * compositionScale;

    }

    private float computeProgress(long timeUsec) {

        // timeUsec / 1000 is long division, so elapsed time is whole milliseconds since the layer
        // start. Example: a range of 2000–6000 ms at 4,000,000 µs gives 2.0 in seconds mode, and
        // 0.5 as a fraction of the range otherwise.
        float l = timeUsec / 1000 - currentState.getTimeRange().getStartMs();

        if (EditorTiming.progressInSeconds) {
            return l / 1000f;
        }
        return l / (currentState.getTimeRange().getEndMs() - currentState.getTimeRange().getStartMs());
    }

    /**
     * Fills the text delegate's placeholders from the description, after first blanking $LINE_0 to
     * $LINE_9. $LINE_ALL gets the whole text, and $LINE_1 to $LINE_10 get successive lines, blank
     * past the end, with any further lines dropped. $LINE_LAST gets the final line only when there
     * are two or more lines. Example: a\nb sets $LINE_1 to a, $LINE_2 to b and $LINE_LAST to b.
     */
    private void updateTextLines() {

        String text = currentState.getDescription();

        if (text == null || textLayer == null) {
            return;
        }

        int maxLines = 10;
        for (int i = 0; i < maxLines; i++) {
            textLayer.setText("$LINE_" + i, "");
        }

        textLayer.setText("$LINE_ALL", text);

        String[] lines = text.split("\n");
        for (int i = 0; i < maxLines; i++) {
            String line;
            if (i < lines.length) {
                line = lines[i];
            } else {
                line = "";
            }
            textLayer.setText("$LINE_" + (i + 1), line);
        }

        String last;
        if (lines.length > 1) {
            last = lines[lines.length - 1];
        } else {
            last = "";
        }

        textLayer.setText("$LINE_LAST", last);

    }

    @Override
    public void reset() {

        // Releases everything prepare created, so prepare must have run; the texture id goes back
        // to -1.
        surfaceTexture.release();
        surface.release();

        program.release();
        GlDebug.deleteTexture(textureId);
        textureId = -1;

        super.reset();
    }

    @Override
    public void prepare(Vector2 preview) {

        program = new BaseRenderer("#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "  vec4 texColor = texture2D(sTexture, vTextureCoord);\n" +
                "  gl_FragColor = vec4(texColor.r,texColor.g,texColor.b,texColor.a);\n" +
                "}\n");

        textureId = GlDebug.createExternalTexture();
        surfaceTexture = new SurfaceTexture(textureId);

        lottieDrawable = new LottieDrawableWrapper();
        lottieDrawable.setRepeatCount(1);

        // A text delegate is made only when the layer has a description, so otherwise the text
        // update in restore returns without effect.
        if (currentState.getDescription() != null) {

            textLayer = new TextDelegate(lottieDrawable);
            updateTextLines();
            lottieDrawable.setTextDelegate(textLayer);

        }

        try {
            // Blocks until the asynchronous load completes.
            LottieComposition composition = (LottieComposition) compositionResult.get();
            Rect bounds = composition.getBounds();
            lottieDrawable.setComposition(composition);

            markers = composition.getMarkers();
            compositionScale = composition.getFrameRate();
            compositionDuration = composition.getDurationFrames() / compositionScale;

            // Uniform scale that fits the composition inside the preview. Example: preview
            // 1080x1920 and bounds 540x540 give 2 and about 3.56, so the scale is 2.
            float scaleHor = preview.x / (float) bounds.right;
            float scaleVert = preview.y / (float) bounds.bottom;
            lottieDrawable.setScale(Math.min(scaleHor, scaleVert));
        } catch (ExecutionException e) {
            Log2.warn(TAG, "Failed loading composition, will draw nothing");
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when get throws.
            Thread.currentThread().interrupt();
        }

        // The buffer takes the drawable's bounds so the canvas matches what the drawable paints.
        surfaceTexture.setDefaultBufferSize(lottieDrawable.getBounds().right, lottieDrawable.getBounds().bottom);

        surface = new Surface(surfaceTexture);

        program.use();
        program.setTransform(EditorTiming.transformMatrix);

        super.prepare(preview);

    }

    @Override
    public boolean hitTest(Dimension point, Vector2 preview, long timeUsec) {
        return false;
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

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        Canvas holder = surface.lockCanvas(null);

        // Exactly two markers select the marker-based frame mapping; otherwise time is applied as
        // progress.
        if (markers == null || markers.size() != 2) {

            float progress = computeProgress(timeUsec);
            lottieDrawable.setProgress(progress);

        } else {

            float frame = computeLottieFrame(timeUsec);

            lottieDrawable.setFrame((int) frame);

        }

        // Clearing with PorterDuff CLEAR wipes the previous frame so transparent regions stay
        // transparent.
        holder.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        lottieDrawable.draw(holder);

        surface.unlockCanvasAndPost(holder);

        // updateTexImage latches the frame just posted into the external texture, so it must
        // follow unlockCanvasAndPost and happen with the texture bound.
        bindSurfaceTexture();
        GlDebug.checkError("after bindTexture");
        surfaceTexture.updateTexImage();
        GlDebug.checkError("after updateTexImage");
        program.use();
        GlDebug.checkError("after useProgram");
        program.draw();
        GlDebug.checkError("LottieGadget.draw exit");

    }

    @Override
    public void restore() {
        currentState = sourceState.clone();
        if (currentState.getDescription() != null) {
            updateTextLines();
        }
    }

    protected void bindSurfaceTexture() {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlDebug.checkError("after bind texture");
    }

    public SettableFuture loadComposition() {

        // Applied before the composition is parsed.
        LottieDrawableWrapper.overrideDpScale();

        String name;
        if (currentState.getName() != null) {
            name = currentState.getName();
        } else {
            // Without a name, the label's hash becomes the cache key, so identical labels share
            // one cached composition.
            name = String.valueOf(currentState.getLabel().hashCode());
        }
        LottieTask task = LottieCompositionFactory.fromJsonString(currentState.getLabel(), "cache" + name);

        SettableFuture future = new SettableFuture();

        task.addListener(new LottieListener() {

            @Override
            public void onResult(Object result) {
                future.set((LottieComposition) result);
            }
        });

        task.addFailureListener(new LottieListener() {
            @Override
            public void onResult(Object result) {
                Throwable error = (Throwable) result;
                // Throwables that are not Exceptions are wrapped so the future can carry them.
                Exception e = (error instanceof Exception) ? ((Exception) error) : new RuntimeException(error);
                future.setException(e);
            }
        });

        return future;

    }

    /**
     * Only affects the two-marker frame mapping.
     */
    public void setLoop(boolean set) {
        this.loop = set;
    }

}
