package com.weldavia.mediacore;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.gadget.DelayedGlExecutor;
import app.gadget.Gadget;
import app.gadget.VideoGadget;
import app.log.Log2;
import app.model.Project;
import app.video.Clock;
import app.video.CodecSample;
import app.video.CropKeyframe;
import app.video.EditorTiming;
import app.video.FragmentShaderRenderer;
import app.video.FrameRenderer;
import app.video.GlDebug;
import app.video.RenderMode;
import app.video.Renderer;
import app.video.TextureReference;
import app.video.TextureSample;
import geometry.Bounds;
import geometry.Dimension;
import geometry.Vector2;

/**
 * The player's output: shows the video frames through the shaders of the time, with the crop of
 * the time, and the gadgets (overlays) over them. GL work runs on a thread of its own; frames come
 * from a renderer synced to the player's clock while streaming, or as they come while seeking.
 */
public class PlayerView extends TextureView implements Project, DelayedGlExecutor {
    private static final String TAG = "PlayerView";
    private static final Bounds FULL_CROP = new Bounds(0, 0, 100, 100);

    /** Told when the view's surface can be drawn on. */
    public interface SurfaceReadyListener {
        void onReady();
    }

    private final HandlerThread glThread = new HandlerThread("PlayerView GL");
    private final Handler glHandler;
    private final List<Gadget> gadgets = new CopyOnWriteArrayList<>();
    private SurfaceReadyListener readyListener;
    private boolean surfaceAvailable;
    private volatile Size canvasSize = new Size(1, 1);
    private volatile List crops = Collections.emptyList();
    volatile List shaders = new ArrayList();
    private volatile RenderMode playMode = RenderMode.FRAMEBYFRAME;
    private VideoRenderer frameRenderer;
    private Renderer renderer;

    // GL thread
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private FragmentShaderRenderer frameProgram;
    private int frameTexture = -1;
    private TextureReference frameTarget;
    private float[] frameTransform = EditorTiming.IDENTITY_MATRIX;
    volatile Size frameSize = new Size(16, 16);
    private boolean hasFrame;
    volatile long currentTimeUs;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        super.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                canvasSize = new Size(width, height);
                glHandler.post(() -> setUpGl(surface));
                surfaceAvailable = true;
                if (readyListener != null) {
                    readyListener.onReady();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                canvasSize = new Size(width, height);
                finish();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                surfaceAvailable = false;
                glHandler.post(() -> releaseGl());
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void setSurfaceTextureListener(SurfaceReadyListener listener) {
        readyListener = listener;
        if (surfaceAvailable && listener != null) {
            listener.onReady();
        }
    }

    /** The size of the output in pixels. */
    public Size getCanvasSize() {
        return canvasSize;
    }

    private Vector2 canvas() {
        return new Vector2(canvasSize.getWidth(), canvasSize.getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frameRenderer != null) {
            frameRenderer.quit();
        }
        glHandler.post(() -> releaseGl());
        glThread.quitSafely();
    }

    // == VideoOutput

    @Override
    public void setClock(Clock clock) {
        if (frameRenderer != null) {
            frameRenderer.quit();
        }
        frameRenderer = new VideoRenderer(clock);
        renderer = frameRenderer;
    }

    @Override
    public void setCrop(List crop) {
        crops = crop;
        finish();
    }

    @Override
    public void setRenderer(Renderer videoRenderer) {
        renderer = videoRenderer;
    }

    @Override
    public Renderer getRenderer() {
        return renderer;
    }

    @Override
    public void setPause(boolean paused) {
        if (frameRenderer != null) {
            frameRenderer.setPaused(paused);
        }
    }

    @Override
    public void setPlayMode(RenderMode mode) {
        playMode = mode;
        execute(() -> {
            for (Gadget gadget : gadgets) {
                if (gadget instanceof VideoGadget) {
                    ((VideoGadget) gadget).setMode(mode);
                }
            }
        });
    }

    @Override
    public void setShaders(List shaders) {
        execute(() -> {
            this.shaders = shaders;
            if (frameProgram != null) {
                frameProgram.setShaders(shaders);
            }
        });
        finish();
    }

    // == GlExecutor

    @Override
    public void add(Gadget gadget) {
        execute(() -> {
            gadgets.add(gadget);
            List<Gadget> sorted = new ArrayList<>(gadgets);
            Collections.sort(sorted, new Comparator<Gadget>() {
                @Override
                public int compare(Gadget a, Gadget b) {
                    return Integer.compare(a.getZOrder(), b.getZOrder());
                }
            });
            synchronized (gadgets) { // a hit test never sees the list half filled
                gadgets.clear();
                gadgets.addAll(sorted);
            }
        });
    }

    @Override
    public void remove(Gadget gadget) {
        execute(() -> {
            synchronized (gadgets) {
                gadgets.remove(gadget);
            }
            if (gadget.isPrepared()) {
                gadget.reset();
            }
        });
    }

    @Override
    public void execute(Runnable runnable) {
        glHandler.post(runnable);
    }

    @Override
    public void executeDelayed(Runnable runnable, int delayMs) {
        glHandler.postDelayed(runnable, delayMs);
    }

    /** Draws the output again (after changes of the gadgets, crops or shaders). */
    @Override
    public void finish() {
        execute(() -> drawFrame());
    }

    // == Project

    @Override
    public Gadget getGadget(int x, int y) {
        Dimension point = new Dimension(x, y);
        synchronized (gadgets) {
            for (int i = gadgets.size() - 1; i >= 0; i--) {
                Gadget gadget = gadgets.get(i);
                if (gadget.hitTest(point, canvas(), currentTimeUs)) {
                    return gadget;
                }
            }
        }
        return null;
    }

    // == GL thread

    private void setUpGl(SurfaceTexture surfaceTexture) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
                || !EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            Log2.error(TAG, "No EGL display or config, error 0x" + Integer.toHexString(EGL14.eglGetError()));
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            return;
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log2.error(TAG, "eglMakeCurrent failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        frameProgram = new FragmentShaderRenderer();
        frameProgram.setShaders(shaders);
        frameTexture = GlDebug.createExternalTexture();
        frameTarget = null;
        drawFrame();
    }

    private void releaseGl() {
        for (Gadget gadget : gadgets) {
            if (gadget.isPrepared()) {
                gadget.reset();
            }
        }
        if (frameProgram != null) {
            frameProgram.release();
            GlDebug.deleteTexture(frameTexture);
            frameProgram = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }

    /** Takes the frame of the sample into the frame texture and shows it. */
    private void showSample(CodecSample sample) {
        TextureSample textureSample = (TextureSample) sample.getAttachment(TextureSample.class);
        long timeUs = sample.getBufferInfo().presentationTimeUs;
        if (textureSample == null || frameProgram == null) {
            sample.release(false);
        } else {
            TextureReference target = textureSample.getTarget();
            if (target != frameTarget) {
                target.attach(frameTexture);
                frameTarget = target;
            }
            float[] transform = new float[16];
            try {
                if (textureSample.releaseWithTransform(transform) == 0) {
                    frameTransform = transform;
                    hasFrame = true;
                }
            } catch (RuntimeException e) {
                Log2.warnWithException(TAG, "Failed rendering the frame @" + timeUs, e);
            }
        }
        currentTimeUs = timeUs;
        drawFrame();
    }

    /** The crop of the frame at the time, interpolated between the crop keyframes. */
    private Bounds cropAt(long timeUs) {
        List<CropKeyframe> keys = crops;
        CropKeyframe before = null;
        for (CropKeyframe key : keys) {
            if (key.timeUs > timeUs) {
                if (before == null) {
                    return key.rect;
                }
                float t = (float) (timeUs - before.timeUs) / (key.timeUs - before.timeUs);
                Bounds a = before.rect;
                Bounds b = key.rect;
                return new Bounds(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.width + (b.width - a.width) * t, a.height + (b.height - a.height) * t);
            }
            before = key;
        }
        return before != null ? before.rect : FULL_CROP;
    }

    private void drawFrame() {
        if (frameProgram == null) {
            return;
        }
        Size size = canvasSize;
        long timeUs = currentTimeUs;
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (hasFrame) {
            Bounds crop = cropAt(timeUs);
            float[] textureMatrix = GlDebug.computeTransformMatrix(frameTransform, frameSize, crop, size);
            float[] clipRect = GlDebug.computeClipRect(frameTransform, crop.scaled(100f));
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, frameTexture);
            frameProgram.draw(size, textureMatrix, clipRect, timeUs);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Vector2 canvas = canvas();
        for (Gadget gadget : gadgets) {
            if (!gadget.isPrepared()) {
                gadget.prepare(canvas);
            }
            gadget.draw(canvas, timeUs);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }

    /** Shows the samples of the video track: when the clock reaches them while streaming, at once while seeking. */
    private class VideoRenderer extends FrameRenderer {
        VideoRenderer(Clock clock) {
            super(clock);
        }

        @Override
        public void syncToTime(long presentationTimeUs) {
            try {
                while (playMode == RenderMode.STREAM && !isStopped() && clock.getTimeUs() < presentationTimeUs) {
                    Thread.sleep(Math.max(1, Math.min(20, (presentationTimeUs - clock.getTimeUs()) / 1000)));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        protected void renderFrame(CodecSample sample, MediaCodec.BufferInfo bufferInfo) {
            CountDownLatch shown = new CountDownLatch(1);
            boolean posted = glHandler.post(() -> {
                try {
                    showSample(sample);
                } finally {
                    shown.countDown();
                }
            });
            if (!posted) {
                sample.release(false);
                return;
            }
            try {
                shown.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        protected void onFormatChanged(MediaFormat format) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey("crop-right")) {
                width = format.getInteger("crop-right") + 1;
            }
            if (format.containsKey("crop-bottom")) {
                height = format.getInteger("crop-bottom") + 1;
            }
            frameSize = new Size(width, height);
        }
    }
}
