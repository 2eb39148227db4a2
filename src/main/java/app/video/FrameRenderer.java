/*
 * Renders decoded samples in arrival order on its own max-priority thread. onSample and
 * queueFormat append to one queue under the object's lock and wake the thread; a queued format
 * reaches onFormatChanged just before the sample that follows it. Each non-empty sample that is
 * not end of stream is timed with syncToTime and then drawn by renderFrame. quit stops the loop
 * and waits for the thread, which releases any leftover samples unrendered.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.ArrayDeque;
import java.util.Deque;

import app.log.Log2;

public abstract class FrameRenderer implements Renderer {
  private static final String logTag = "m1";
  private static boolean verbose = false;
  protected final Clock clock;
  /**
   * Holds MediaFormat and CodecSample entries in arrival order; guarded by this object's monitor.
   */
  private Deque queue;
  private Thread renderThread;
  private boolean stopped = false;
  private boolean paused;
  private String threadName = "VideoRenderer";

  public FrameRenderer(Clock clock) {
    queue = new ArrayDeque();
    this.clock = clock;
    paused = false;
    renderThread = new Thread() {
      public void run() {
        FrameRenderer.this.runLoop();
      }
    };
    renderThread.setPriority(Thread.MAX_PRIORITY);
    renderThread.setName(threadName);
    renderThread.start();
  }

  private synchronized CodecSample takeSample() throws InterruptedException {
    CodecSample sample = null;
    // Wait while paused or while the queue is empty, unless stopped
    while ((paused || (sample = pollSample()) == null) && !stopped) {
      if (verbose) Log2.debug(logTag, "Waiting for packet to dequeue, paused = " + paused);
      wait(1000);
    }

    // A sample taken just as stop was requested is released unrendered, and the null then ends
    // runLoop.
    if (stopped && sample != null) {
      sample.release(false);
      sample = null;
    }

    return sample;
  }

  private void stop() {
    synchronized (this) {
      stopped = true;
      notifyAll();
    }
  }

  /**
   * Polls a sample from the queue, applying any format changes found before it
   *
   * @return The next sample to render, or null if the queue is empty
   */
  private synchronized CodecSample pollSample() {
    Object element = null;
    while ((element = queue.pollFirst()) != null) {
      if (element instanceof MediaFormat) {
        // Format change
        MediaFormat f = (MediaFormat) element;
        onFormatChanged(f);
      } else {
        // Otherwise, this is a buffer
        return (CodecSample) element;
      }
    }

    return null;
  }

  private void runLoop() {
    try {
      CodecSample sample;
      while ((sample = takeSample()) != null) {
        renderSample(sample);
      }
    } catch (InterruptedException e) {
      Log2.error(logTag, "Exiting thread on exception, this should not happen, as this case is not handled correctly");
    }

    // Release all the pending samples still in the queue
    CodecSample sample;
    Log2.info(logTag, "Flushing queue");
    // Anything still queued when the loop ends is released without rendering; format entries met
    // on the way still reach onFormatChanged.
    while ((sample = pollSample()) != null) {
      sample.release(false);
      Log2.info(logTag, "Flushing media sample");
    }

    Log2.error(logTag, "Exiting thread");
  }

  public abstract void syncToTime(long presentationTimeUs);

  @Override
  public Object getAttachment(Class interfaceClass) {
    return null;
  }

  protected void renderSample(CodecSample sample) {
    MediaCodec.BufferInfo bufferInfo = sample.getBufferInfo();

    // End-of-stream samples are released without rendering even if they carry data, and empty
    // samples are dropped; only the rest go through syncToTime and renderFrame.
    final boolean isEos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    final boolean shouldRender = bufferInfo.size != 0;

    if (isEos) {
      sample.release(false);
      return;
    }

    if (!shouldRender) {
      sample.release(false); // Nothing to render, simply drop the sample
    } else {
      syncToTime(bufferInfo.presentationTimeUs);
      renderFrame(sample, bufferInfo);
    }
  }

  @Override
  public synchronized void onSample(CodecSample sample) {
    queue.addLast(sample);
    notifyAll();
  }

  @Override
  public synchronized void queueFormat(MediaFormat format) {
    queue.addLast(format);
    notifyAll();
  }

  public boolean isStopped() {
    return stopped;
  }

  /**
   * Blocks until the render thread has flushed the queue and exited; an interrupt during the wait
   * is only printed.
   */
  public void quit() {
    stop();

    try {
      renderThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  abstract protected void renderFrame(CodecSample sample, MediaCodec.BufferInfo bufferInfo);

  abstract protected void onFormatChanged(MediaFormat format);

  /**
   * The notify wakes the render thread so a resume takes effect without waiting out its one-second
   * wait.
   */
  public synchronized void setPaused(boolean paused) {
    this.paused = paused;
    notifyAll();
  }
}
