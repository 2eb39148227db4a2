/*
 * Plays a layer's sequence of video clips as an OpenGL quad. Each effect's timing becomes a media
 * source, and the sources are concatenated into one decoder whose frames arrive as external OES
 * textures. prepare builds the shader and decoder and creates the external texture, and reset
 * releases them. updateDuration computes durationUs, which getTimeRange depends on. draw fetches a
 * sample by seeking (file mode) or by advancing the stream (stream mode), latches it onto the
 * texture in renderSample, then drawFrame draws it with the surface transform, while pollDecoder
 * keeps videoSize in step with decoder format changes for layout.
 */
package app.gadget;

import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import geometry.Bounds;
import geometry.Dimension;
import geometry.TimeRange;
import geometry.Unit;
import geometry.Units;
import geometry.Vector2;

import app.log.Log2;

import app.source.ClipSources;

import keyframes.Layer;

import app.video.BaseRenderer;
import app.video.CodecSample;
import app.video.DefaultSourceFactory;
import app.video.EditorTiming;
import app.video.GlDebug;
import app.video.MediaSource;
import app.video.MediaSources;
import app.video.RenderMode;
import app.video.TextureReference;
import app.video.TextureSample;

public class VideoGadget extends BaseGadget {

    private static final String TAG = "l";
    private static boolean DEBUG = false;
    private BaseRenderer program;
    private int backgroundColorLocation;

    private int textureId = -1;
    private TextureReference surfaceTexture;
    /**
     * Stream mode starts with forceSync set, so the first streamed fetch seeks before reading.
     */
    private RenderMode mode = RenderMode.STREAM;
    private boolean forceSync = true;
    /**
     * Set once any sample has reached the texture; it lets draw redraw the last frame when no new
     * sample arrives.
     */
    private boolean frameRendered = false;
    private MediaFormat format = new MediaFormat();
    /**
     * Texture transform from the latest surface release; getOutputSize reads its first element to
     * decide whether width and height are swapped.
     */
    private float[] transform = EditorTiming.IDENTITY_MATRIX;
    /**
     * Stays 1x1 until the decoder reports its first output format change.
     */
    private Size videoSize = new Size(1, 1);
    private MediaSource mediaSource;
    private final DefaultSourceFactory clock;
    /**
     * Sum of the effect durations in microseconds; it stays 0 until updateDuration runs, and
     * getTimeRange uses it for the range end.
     */
    private long durationUs = 0;

    private Layer currentSource;
    private final Layer source;

    @Override
    public void reset() {

        // Cleared so a gadget that is prepared again does not redraw a frame from the released
        // texture.
        frameRendered = false;

        Log2.debug(TAG, "unrealize");
        releaseDecoder();
        program.release();
        GlDebug.deleteTexture(textureId);
        textureId = -1;

        super.reset();
    }

    public VideoGadget(Layer source) {
        super(10);
        this.source = source;
        this.currentSource = source.clone();
        clock = new DefaultSourceFactory();
    }

    @Override
    public void prepare(final Vector2 canvasSize) {
        Log2.debug(TAG, "realize");
        frameRendered = false;
        program = new BaseRenderer(
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform vec4 uBackgroundColor;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "  if(vTextureCoord.x < 0.0 || vTextureCoord.y < 0.0 || vTextureCoord.x > 1.0 || vTextureCoord.y > 1.0) {\n" +
                "    gl_FragColor = uBackgroundColor;\n" +
                "  } else {" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "  }"+
                "}\n"
        );
        program.use();
        program.setTransform(EditorTiming.IDENTITY_MATRIX);
        backgroundColorLocation = program.getUniformLocation("uBackgroundColor");
        // The decoder is created before the texture; renderSample attaches a sample's surface to
        // textureId only when that surface first appears.
        mediaSource = createDecoder();
        textureId = GlDebug.createExternalTexture();

        super.prepare(canvasSize);
    }

    @Override
    public boolean hitTest(Dimension point, Vector2 canvasSize, long timePosition) {
        if (!getTimeRange().contains(timePosition)) return false;
            Dimension pt = Units.convertPoint(Unit.PX, point, canvasSize);
            // Uses the same clip-relative time divided by 1000 as draw's frameTime, so the hit
            // area is laid out like the drawn frame.
            return computeRect(canvasSize, (timePosition - getTimeRange().getStart()) / 1000).contains(pt);
    }

    @Override
    public TimeRange getTimeRange() {
        // The end is start plus durationUs/1000; for example, start 2000 with 5,000,000 µs gives
        // 2000..7000.
        return TimeRange.of(currentSource.getStartTimeMs(), currentSource.getStartTimeMs() + durationUs / 1000);
    }

    @Override
    public void draw(Vector2 canvasSize, long timePosition) {

        if (! getTimeRange().contains(timePosition)) return;

        // frameTime drives layout and background keyframes, while the sample fetch below uses
        // timePosition minus getStart without dividing.
        long frameTime = (timePosition / 1000) - getTimeRange().getStartMs();
        if (DEBUG) Log2.debug(TAG, "Rendering video overlay @" + timePosition / 1e6);
        boolean doRender = false;
        try {

            CodecSample codecSample = getSample(timePosition - getTimeRange().getStart());
            if (codecSample != null) {

                long sampleTime = codecSample.getBufferInfo().presentationTimeUs;

                TextureSample textureSample = (TextureSample) codecSample.getAttachment(TextureSample.class);
                if (textureSample != null) {
                    // The texture reference is retained around renderSample and released in
                    // finally, so the release happens even if rendering throws.
                    textureSample.getTarget().retain();
                    try {
                        if (DEBUG) Log2.debug(TAG, "Rendering sample @" + sampleTime / 1e6 + " @rendering time " + timePosition / 1e6);
                        doRender = renderSample(codecSample, textureSample);
                        if (doRender) {
                            frameRendered = true;
                        } else {
                            Log2.warn(TAG, "Failed processing sample @" + sampleTime / 1e6 + " @rendering time " + timePosition / 1e6);
                        }
                    } finally {
                        textureSample.getTarget().release();
                    }

                } else {
                    // Samples without a texture attachment cannot be drawn, so they are handed
                    // back to the decoder without rendering.
                    codecSample.release(false); // not a texture, discard
                    Log2.warn(TAG, "Not surface backed sample @" + sampleTime / 1e6 + " @rendering time " + timePosition / 1e6);
                }
            } else {
                if(DEBUG) Log2.debug(TAG, "No media sample @rendering time " + timePosition / 1e6);
            }
        } catch (IOException e) {
            Log2.warn(TAG, "Failed getting sample @rendering time " + timePosition / 1e6);
        }

        // With no new frame, the texture's previous content is redrawn only when a frame was
        // rendered before and REDRAW_LAST_FRAME is on; otherwise nothing is drawn this call.
        if (!doRender) {
            if (frameRendered) {
                if (EditorTiming.REDRAW_LAST_FRAME) {
                    doRender = true;
                }
            }
            Log2.debug(TAG, "Forcing redraw empty frame @rendering time " + timePosition / 1e6);
        }


        if (doRender) {
            drawFrame(canvasSize, frameTime);
        }
    }

    /**
     * Same three layout steps as drawFrame uses for its fitted video rect, so the hit area matches
     * the drawn video.
     */
    private Bounds computeRect(Vector2 outputSize, long time) {
        Bounds r = GadgetLayout.computeRectAt(currentSource, outputSize, time);
        Bounds sc = GadgetLayout.alignInside(getOutputSize(), currentSource.getAlign(), currentSource.getVerticalAlignment(), currentSource.getFillMode(), r);
        return Units.convertBounds(Unit.PX, sc, outputSize);
    }

    /**
     * Builds one source per effect, concatenated in list order. A failing seek(0) is only printed,
     * and the decoder is returned anyway.
     */
    private MediaSource createDecoder() {
        List<MediaSource> videoSources = new ArrayList<>();
        for(Layer.LayerEntry effect : (List<Layer.LayerEntry>) currentSource.getEffects()) {
            videoSources.add(ClipSources.create(effect.getTiming()));
        }
        MediaSource decoder = MediaSources.concat(videoSources, 0, new DefaultSourceFactory());
        try {
            decoder.seek(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decoder;
    }

    private CodecSample getSample(long time) throws IOException {
        // Stream mode advances from the decoder's current position; any other mode seeks for every
        // frame.
        if (mode == RenderMode.STREAM) {
            return getStreamSample(time);
        } else {
            return getFileSample(time);
        }
    }

    private CodecSample getFileSample(long time) throws IOException {
        mediaSource.seek(time);
        pollDecoderLogged(mediaSource);
        CodecSample codecSample = mediaSource.fetchSingle();
        return codecSample;
    }

    /**
     * With forceSync set, it seeks once to time, clears the flag and returns the first dispatched
     * sample. Otherwise it dispatches while the next buffer is earlier than time and releases each
     * superseded sample. Example: buffers at 0, 33 and 66 with time 50 dispatch 0, release it,
     * dispatch 33, then stop at 66 and return 33. If the next buffer is already at or past time,
     * nothing is dispatched and null is returned.
     */
    private CodecSample getStreamSample(long time) throws IOException {
        pollDecoderLogged(mediaSource);
        MediaCodec.BufferInfo bufferInfo = mediaSource.getNextBufferInfo();
        CodecSample codecSample = null;

        if (bufferInfo != null) {
            long dt = time - bufferInfo.presentationTimeUs;

            boolean forceSeek = forceSync;
            if (forceSeek) {
                if (forceSeek) {
                    Log2.info(TAG, "Forcing seek, as mForceSync flag is true (just changed to stream mode?)");
                } else {
                    Log2.info(TAG, "Forcing seek, as rendering time is " + time + " and decoder is at " + bufferInfo.presentationTimeUs + " distance = " + dt);
                }
                forceSync = false;
                mediaSource.seek(time);

                pollDecoderLogged(mediaSource);

                codecSample = mediaSource.dispatch();
                if (codecSample == null) {
                    Log2.warn(TAG, "Uhm... got null mediasample from mediaSource after seek at " + time);
                } else {
                    Log2.info(TAG, "After seek.... mediaSample is " + codecSample + " seek time was " + time);
                }
                return codecSample;
            } else {


                // Clear old media sample (if any)
                while(true) {
                    if (mediaSource.getNextBufferInfo() != null && mediaSource.getNextBufferInfo().presentationTimeUs < time) {
                        if (codecSample != null) {
                            codecSample.release(false);
                        }
                        pollDecoderLogged(mediaSource);
                        codecSample = mediaSource.dispatch();
                        if (codecSample == null) {
                            Log2.warn(TAG, "Uhmm... got null mediasample from mediaSource, this is very unfortunate");
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            Log2.error(TAG, "Returning null media sample, no bufferInfo");
            return null;
        }

        if(codecSample == null) {
            Log2.info(TAG, "Returning null media sample, this should happen only in EOF case");
        }
        return codecSample;
    }

    private Vector2 getOutputSize() {
        // A first element of exactly 1 is treated as unrotated; any other value swaps the axes, so
        // 1920x1080 is reported as 1080x1920.
        if (transform[0] == 1) {
            return new Vector2(videoSize.getWidth(), videoSize.getHeight());
        } else {
            return new Vector2(videoSize.getHeight(), videoSize.getWidth());
        }
    }

    // Polls until the result is not a format change (3), updating the video size on every format change
    private int pollDecoder(MediaSource decoder) throws IOException {
        while (true) {
            int result = decoder.poll();
            if (3 != result) {
                return result;
            }
            // The format is read from the mediaSource field rather than the decoder argument; both
            // callers pass mediaSource.
            format = mediaSource.getOutputFormat();

            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Crop values are inclusive pixel indices, so +1 gives the visible size: crop-right
            // 1919 gives a width of 1920.
            if (format.containsKey("crop-right")) {
                width = format.getInteger("crop-right") + 1;
            }
            if (format.containsKey("crop-bottom")) {
                height = format.getInteger("crop-bottom") + 1;
            }
            videoSize = new Size(width, height);
        }
    }

    private void pollDecoderLogged(MediaSource decoder) throws IOException {
        int result = pollDecoder(decoder);
        // 0 is the expected poll result; any other value is only logged and the caller continues.
        if (result != 0) {
            Log2.warn(TAG, "Poll result = " + result + " Expect the worst");
        }
    }

    private boolean renderSample(CodecSample codecSample, TextureSample surface) {

        // An empty buffer carries no frame, so it is released back without touching the texture.
        if (codecSample.getBufferInfo().size <= 0) {
            Log2.warn(TAG, "Won't render zero sized buffer");
            codecSample.release(false);
            return false;
        }

        TextureReference newSurfaceTexture = surface.getTarget();
        // Attaches only when the surface reference changes, binding the new surface to this
        // gadget's external texture.
        if (newSurfaceTexture != surfaceTexture) {
            newSurfaceTexture.attach(textureId);
            surfaceTexture = newSurfaceTexture;
        }
        float[] newTransform = new float[16];
        // A nonzero result means the frame could not be latched; the previous transform is kept
        // and nothing is drawn from this sample.
        if (surface.releaseWithTransform(newTransform) != 0) {
            Log2.warn(TAG, "Failed releaseAndUpdateTexture for this MediaSample, this sample can't be used for texture");
            return false;
        }
        transform = newTransform;
        return true;
    }

    private void releaseDecoder() {

        if (mediaSource != null) {
            mediaSource.release();
            mediaSource = null;
        }
    }

    private void drawFrame(Vector2 canvasSize, long time) {

        Bounds r = GadgetLayout.computeRectAt(currentSource, canvasSize, time);
        Bounds sc = GadgetLayout.alignInside(getOutputSize(), currentSource.getAlign(), currentSource.getVerticalAlignment(), currentSource.getFillMode(), r);
        Bounds rect = Units.convertBounds(Unit.PX, sc, canvasSize);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        program.use();
        program.setTransform(transform);
        if (DEBUG) Log2.info(TAG, "transform = " + Arrays.toString(transform));

        GlDebug.checkError("glUniform1f");

        Integer bgColor = (Integer) currentSource.getBackgroundColor().valueAt(time);

        // With a transparent background and the skip flag on, only the fitted video rect is drawn
        // with full texture coordinates. Otherwise the whole layout rect is drawn, and the shader
        // paints the background colour wherever texture coordinates fall outside 0..1.
        if (EditorTiming.SKIP_TRANSPARENT_BACKGROUND && bgColor == Color.TRANSPARENT) {

            program.use();
            program.drawTexturedRect(rect, Bounds.FULL);
            program.finish();
        } else {
            Bounds real = Units.convertBounds(Unit.PX, r, canvasSize);

            // Maps the layout rect into the video's texture space. Example: layout x 0 and width
            // 200 with video x 50 and width 100 gives scaleX 2 and offsetX -0.5, so coordinates
            // run from -0.5 to 1.5 and the video fills the middle.
            float scaleX = real.width / rect.width;
            float scaleY = real.height / rect.height;
            float offsetX = (real.x - rect.x) / rect.width;
            float offsetY = (real.y - rect.y) / rect.height;

            // Texture coordinates of the video within the full background rect
            Bounds texRect = new Bounds(offsetX, offsetY, scaleX, scaleY);

            program.use();
            GLES20.glUniform4f(backgroundColorLocation, Color.red(bgColor) / 255f, Color.green(bgColor) / 255f, Color.blue(bgColor) / 255f, Color.alpha(bgColor) / 255f);
            program.drawTexturedRect(real, texRect);
            program.finish();
        }

        GlDebug.checkError("VideoGadget.draw exit");
    }

    @Override
    public void restore() {
        currentSource = source.clone();
    }

    public void updateDuration() {
        // When prepared, the decoder is rebuilt so it reflects the current effects; afterwards
        // durationUs is summed again. getTimeRange depends on that sum, so this must run after the
        // effects change and before draw.
        if (isPrepared()) {
            releaseDecoder();
            mediaSource = createDecoder();
        }
        durationUs = 0;
        for(Layer.LayerEntry effect : (List<Layer.LayerEntry>) currentSource.getEffects()) {
            durationUs += effect.getTiming().getDuration();
        }
    }

    public void setMode(RenderMode mode) {
        this.mode = mode;
        // Entering stream mode sets forceSync so the next streamed fetch seeks to the requested
        // time first; any other mode clears it.
        forceSync = mode == RenderMode.STREAM;
    }
}
