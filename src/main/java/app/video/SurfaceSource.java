/*
 * Produces 30 fps frames for a fixed duration by painting on a texture-backed Surface instead of
 * decoding. Samples from dispatch and fetchSingle share one small buffer, and each holds a
 * reference on the source. A sample released for rendering calls drawFrame, which subclasses
 * override, and posts the frame. The surface and renderer are freed once release and every
 * outstanding sample have dropped their references.
 */
package app.video;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import app.log.Log2;

public class SurfaceSource implements MediaSource {
  private static final String TAG = "n0";
  private static boolean verbose = false;
  private final TextureSurface renderer;
  private final long startTick;
  private final long lastFrame;
  /**
   * One 8-byte buffer shared by every sample and never filled here; the frame itself goes to the
   * surface.
   */
  private final ByteBuffer buffer;
  private final Size size;
  private final String name;
  private final Surface surface;
  private long frameIndex;
  private MediaFormat format;
  private boolean released = false;
  private boolean formatSent = false;
  /**
   * Starts at 1 for the source's own reference, which release drops; each live SurfaceSample holds
   * one more.
   */
  private final AtomicInteger refCount = new AtomicInteger(1);

  public SurfaceSource(String name, long durationUs, Size size) {
    this.startTick = 0;
    // Last frame index at 30 per second: 2,000,000 µs gives 60, and poll allows index 60, so 61
    // frames are produced.
    this.lastFrame = (durationUs * 30L) / 1000000L;
    this.frameIndex = 0;
    this.buffer = ByteBuffer.allocate(8);
    this.size = size;
    this.renderer = new TextureSurface(size.getWidth(), size.getHeight());

    format = new MediaFormat();
    format.setString("mime", "audio/raw");
    format.setInteger("width", size.getWidth());
    format.setInteger("height", size.getHeight());

    surface = renderer.createSurface();
    this.name = name;
  }

  private final void addRef() {
    int r = refCount.incrementAndGet();
    if (verbose) Log2.debug(TAG, this + " AddRef, Reference count is now " + r);
  }

  private final void internalRelease() {
    int r = refCount.decrementAndGet();
    if (verbose) Log2.debug(TAG, this + " internalRelease, Reference count is now " + r);
    if (r == 0) destroy();
  }

  private final void destroy() {
    surface.release();
    renderer.release();
  }

  /**
   * Synchronized so that concurrent sample releases cannot lock the surface canvas at the same
   * time.
   */
  private final synchronized void drawToSurface() {
    final Rect dirtyRect = new Rect(0, 0, size.getWidth(), size.getHeight());
    final Canvas surfaceCanvas = surface.lockCanvas(dirtyRect);
    drawFrame(surfaceCanvas);
    surface.unlockCanvasAndPost(surfaceCanvas);
  }

  private final void checkNotReleased() {
    if (released) {
      throw new IllegalStateException("This source has already been released");
    }
  }

  private final MediaCodec.BufferInfo createBufferInfo(long presentationTimeUs) {
    checkNotReleased();

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    bufferInfo.flags = 0;
    bufferInfo.offset = 0;

    bufferInfo.presentationTimeUs = presentationTimeUs;
    bufferInfo.size = 8;

    return bufferInfo;
  }

  @Override
  public final String getName() {
    return name;
  }

  /**
   * A second release throws; the surface itself is freed only once outstanding samples are
   * released too.
   */
  @Override
  public final void release() {
    checkNotReleased();
    released = true;
    internalRelease();
  }

  /**
   * Builds a sample for the current frame without advancing frameIndex, unlike dispatch.
   */
  @Override
  public final CodecSample fetchSingle() {
    checkNotReleased();
    long presentationTimeUs = (frameIndex * 1000000L) / 30L;
    return new SurfaceSample(createBufferInfo(presentationTimeUs));
  }

  @Override
  public final MediaFormat getOutputFormat() {
    checkNotReleased();
    return format;
  }

  /**
   * Returns 3 on the first call that finds frames left and 1 once frameIndex passes lastFrame;
   * otherwise returns 0.
   */
  @Override
  public final int poll() {
    checkNotReleased();
    if (frameIndex > lastFrame) {
      return 1; // We have reached the last frame
    } else if (!formatSent) {
      formatSent = true;
      return 3;
    } else return 0;
  }

  @Override
  public final MediaCodec.BufferInfo getNextBufferInfo() {
    checkNotReleased();
    long presentationTimeUs = (frameIndex * 1000000L) / 30L;
    return createBufferInfo(presentationTimeUs);
  }

  @Override
  public final CodecSample dispatch() {
    checkNotReleased();
    CodecSample sample = new SurfaceSample(getNextBufferInfo());
    frameIndex++;
    return sample;
  }

  @Override
  public final void seek(long timeUs) {
    checkNotReleased();

    if (verbose) Log2.debug(TAG, "seekAt " + timeUs);
    // Clamped into 0..lastFrame; for example, 1,510,000 µs rounds down to frame 45, which is timed
    // at 1,500,000 µs.
    frameIndex = (timeUs * 30L) / 1000000L;
    frameIndex = Math.min(frameIndex, lastFrame);
    frameIndex = Math.max(frameIndex, startTick);
  }

  /**
   * Fills the whole canvas with black.
   */
  protected void drawFrame(Canvas canvas) {
    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPaint(paint);
  }

  /**
   * A sample whose release with render set draws the frame onto the source's surface; it holds a
   * source reference from construction until its first release.
   */
  private class SurfaceSample extends BufferSample implements TextureSample {
    public boolean released = false;

    public SurfaceSample(MediaCodec.BufferInfo info) {
      super(SurfaceSource.this.buffer, info);
      SurfaceSource.this.addRef();
      if (verbose)
        Log2.debug(TAG, "Created sample " + this + " for surface " + SurfaceSource.this);
    }

    @Override
    public Object getAttachment(Class cls) {
      if (cls == TextureSample.class) return this;
      else return super.getAttachment(cls);
    }

    @Override
    public int releaseWithTransform(float[] matrix) {
      return releaseInternal(true, matrix);
    }

    @Override
    public int release(boolean b) {
      return releaseInternal(b, null);
    }

    private int releaseInternal(boolean render, float[] matrix) {
      // Later releases return -1 and do nothing, so the source reference is dropped only once.
      if (released) return -1;
      released = true;
      try {
        if (render) {
          drawToSurface();
          if (verbose)
            Log2.debug(TAG, "Released sample " + this + " for surface " + SurfaceSource.this);
          // The texture update runs only when a transform matrix is given, after the frame is
          // posted.
          if (matrix != null) renderer.updateTexImage(matrix);
        }
      } finally {
        SurfaceSource.this.internalRelease();
      }
      return 0;
    }

    @Override
    public TextureReference getTarget() {
      return renderer;
    }

    @Override
    public MediaFormat getFormat() {
      return SurfaceSource.this.format;
    }
  }
}
