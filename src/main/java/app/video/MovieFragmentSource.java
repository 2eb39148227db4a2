/*
 * Plays a time window of one extracted track as a pull source with zero-based timestamps. A
 * background thread feeds compressed samples, shifted into the window and offset by timeOffset,
 * into the decoder and ends with end of stream. poll, getNextBufferInfo and dispatch start that
 * thread on demand and hold at most one decoded sample. Each seek raises timeOffset by an hour so
 * that older output can be dropped, and gaps in output may be filled with blank samples.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import app.log.Log2;

public class MovieFragmentSource implements MediaSource {
  private static String TAG = "o0";
  private static boolean verbose = false;

  private final SourceFactory factory;
  /**
   * Added to queued input times and subtracted from decoded output; it starts at one day and grows
   * by an hour per seek, so it is 90,000,000,000 µs after the constructor's seek(0).
   */
  public long timeOffset;
  /**
   * Window time of the last sample handed out, or the seek target after a seek; blank samples
   * follow it.
   */
  public long lastPresentationUs;
  private Thread decodeThread;
  private DecoderSession extractor;
  private CodecSample nextSample;
  private MediaDecoder source;
  /**
   * Set once end of stream has been queued; seek then flushes the decoder first.
   */
  private boolean eosQueued;
  private long startOffset;
  private long endTimeUs;
  /**
   * The one decoded sample fetched ahead and held until dispatch, fetchSingle or stopDecodeThread
   * takes it.
   */
  private CodecSample polledSample;
  private TimestampFilter filter;
  private String name;
  private long seekTarget;
  private boolean synthesizeAllowed = true;

  public MovieFragmentSource(SourceFactory factory, MediaTrack def, String name) throws IOException {

    this.factory = factory;
    timeOffset = ONE_DAY_US;
    lastPresentationUs = 0;
    decodeThread = null;
    eosQueued = false;
    startOffset = 0;
    endTimeUs = 0;
    polledSample = null;

    this.name = name;
    if (verbose) Log2.debug(TAG, "("+this.name+") new ");
    MediaExtractor mediaExtractor = null;
    try {
      mediaExtractor = def.extractorSource.createExtractor();

      extractor = new DecoderSession(mediaExtractor, def.trackIndex);
      source = factory.createSource(extractor.getFormat(), name);

    } catch (Exception e) {
      if (mediaExtractor != null) mediaExtractor.release();
      if (extractor != null) extractor.release();
      if (source != null) {
        source.close();
        source = null;
      }
      e.printStackTrace();
      throw new IOException(e);
    }

    startOffset = def.startOffset * 1000L;
    endTimeUs = def.getDurationMs() * 1000L;
    Log2.info(TAG, "Created MediaSourceMovieFragment " + name + " + count = "+(instanceCount.incrementAndGet()));
    // Only sets up offset, filter and target; decoding starts with the first poll,
    // getNextBufferInfo or dispatch.
    seek(0);
  }

  private void decodeLoop() {
    if (verbose) Log2.debug(TAG, "("+name+") decodeLoop started");
    // seek before starting
    try {
      seekReader(seekTarget);

      while (nextSample != null) {
        MediaCodec.BufferInfo info = nextSample.getBufferInfo();

        // Moves the sample into the current offset epoch, which the seek filter and
        // fetchWithTimeout also work in.
        info.presentationTimeUs += timeOffset;

        if (verbose) Log2.debug(TAG, "("+name+") Queueing access unit @" + nextSample.getBufferInfo().presentationTimeUs / 1000000.);

        source.queueInput(nextSample);
        nextSample = fetchNextSample();

        // An interrupt ends feeding here, and in that case no end-of-stream sample is queued.
        if (Thread.currentThread().isInterrupted()) return;
      }

      if (eosQueued) Log2.info(TAG, "????");

      eosQueued = true;
      source.queueInput(BufferSample.endOfStream());
    } catch (Exception e) {
      Log2.errorWithThrowable(TAG, "("+name+") Error in decode loop ", e);
    }
    if (verbose) Log2.debug(TAG, "("+name+") Queueing Eof Access Unit");
  }

  /**
   * Records the handed-out time as lastPresentationUs so that a later blank sample follows it.
   */
  private CodecSample dispatchDecoded() {
    if (polledSample == null) return null;
    else {
      if (verbose) Log2.debug(TAG, "("+name+") Dispatching decoded media sample @" + polledSample.getBufferInfo().presentationTimeUs / 1000000.);
      CodecSample sample = polledSample;
      lastPresentationUs = polledSample.getBufferInfo().presentationTimeUs;
      polledSample = null;
      return sample;
    }
  }

  /**
   * Each new thread first seeks the extractor to seekTarget, even when started again after
   * stopDecodeThread.
   */
  private void startDecodeThread() {
    if (decodeThread == null) {
      if (eosQueued) Log2.info(TAG, "????");
      decodeThread = new Thread() {
        @Override
        public void run() {
          if (verbose) Log2.info(TAG, "("+name+") Decoding loop starting, current sample = " + nextSample);
          decodeLoop();
          if (verbose) Log2.info(TAG, "("+name+") Decoding loop exiting " + MovieFragmentSource.this);
        }
      };
      decodeThread.setName(name + "-DecodeLoop");
      decodeThread.start();
    }
  }

  /**
   * Converts extractor time to window time: for example, 2,500,000 µs with a 2,000,000 µs
   * startOffset gives 500,000, and empty samples get 0. A sample at or past endTimeUs is released
   * and the null ends the feeding.
   */
  private CodecSample fetchNextSample() {
    if (verbose) Log2.debug(TAG, "("+name+") fetchZeroBasedInputMediaSample");
    DecoderSession.Buffer sample = extractor.nextBuffer();
    if (sample == null) return null;

    long sampleTime = sample.getBufferInfo().size == 0 ? 0 : (sample.getBufferInfo().presentationTimeUs - startOffset);

    if (sampleTime >= endTimeUs) {
      releaseSample(sample);
      return null;
    } else {
      // Create a zero based media sample
      MediaCodec.BufferInfo updatedBufferInfo = new MediaCodec.BufferInfo();
      updatedBufferInfo.flags = sample.getBufferInfo().flags;
      updatedBufferInfo.presentationTimeUs = sampleTime;
      updatedBufferInfo.size = sample.getBufferInfo().size;
      updatedBufferInfo.offset = sample.getBufferInfo().offset;
      return new BufferSample(sample, updatedBufferInfo);
    }
  }

  private CodecSample createBlankSample() {
    return BufferSample.blank(lastPresentationUs + 33333);
  }

  private boolean shouldGenerateBlank() {
    if (!synthesizeAllowed) return false;
    // A blank needs room for itself and one more 33,333 µs step. With endTimeUs at 10,000,000, a
    // last time of 9,900,000 sums to 9,966,666 and allows a blank at 9,933,333, while a last time
    // of 9,950,000 does not.
    boolean shouldGenerateBlank = (lastPresentationUs + 33333 + 33333) <= endTimeUs;
    return shouldGenerateBlank;
  }

  /**
   * Keeps the whole call within timeout ms: each dequeue gets only the time left, and frames the
   * filter rejects are released before retrying.
   */
  private CodecSample pollSampleWithTimeout(final int timeout) throws TimeoutException {
    long startTime = System.currentTimeMillis();
    long deadline = startTime + timeout;
    CodecSample sample = null;

    while (startTime < deadline) {
      sample = source.dequeueOutput((int) (deadline - startTime));
      if (sample == null) {
        return null;
      } else if (filter.accept(sample.getBufferInfo())) {
        if (verbose) Log2.info(TAG, "("+name+") Dequeued sample from queue " + sample);
        return sample;
      } else {
        // Filtered out: release the sample and retry
        if (verbose)
          Log2.debug(TAG, "("+name+") Dropping filtered decoded frame @" + sample.getBufferInfo().presentationTimeUs / 1000000.);
        sample.release(false);

        startTime = System.currentTimeMillis();
        // Retry
      }
    }

    return null;
  }

  static private void releaseSample(CodecSample sample) {
    try {
      sample.release(false);
    } catch (Exception e) {
      Log2.errorWithThrowable(TAG, "Failed releasing media sample ", e);
    }
  }

  /**
   * Stops feeding and flushes the decoder before input resumes after end of stream.
   */
  private void resetSource() {
    stopDecodeThread();
    lastPresentationUs = 0;

    source.flush();
  }

  /**
   * Seeks the extractor to startOffset plus the target. If the first sample lands later, for
   * example at 5,400,000 for a 5,000,000 target, it retries one second earlier, clamped at 0. A
   * seek at or before file time 0 skips both checks.
   */
  private void seekReader(long presentationTimeUs) {
    source.ensureCodec();

    long extractorTimeUs = startOffset + presentationTimeUs;

    if (verbose) Log2.debug(TAG, "("+name+") seekReader at " + extractorTimeUs);
    extractor.seek(extractorTimeUs, 0);
    nextSample = fetchNextSample();
    if (nextSample != null && nextSample.getBufferInfo().presentationTimeUs > presentationTimeUs && extractorTimeUs > 0) {
      Log2.info(TAG, "Media Extractor gave us a frame further in time than expected. Either we're at the start of the file, " +
              "or there are some problems.... Let's try one second before");
      extractor.seek(Math.max(0, extractorTimeUs - 1000000L), 0);
      nextSample = fetchNextSample();
    }

    if (nextSample != null && nextSample.getBufferInfo().presentationTimeUs > presentationTimeUs && extractorTimeUs > 0) {
      Log2.warn(TAG, "Media Extractor gave us a frame further in time than what requested, even after trying seeking one second before. " +
              "Either we're at the start of the file, or there are some problems.... ");
    }
  }

  /**
   * Joins the decode thread and releases any held decoded sample unrendered, so that sample is not
   * handed out after a seek.
   */
  private void stopDecodeThread() {
    if (decodeThread != null) {
      ThreadUtils.join(decodeThread);
      decodeThread = null;
    }

    if (polledSample != null) {
      releaseSample(polledSample);
      polledSample = null;
    }
  }

  /**
   * Waits up to 2,000 ms only when nothing is held, so repeated poll calls keep the same sample.
   */
  private void prefetch() {
    if (polledSample == null) polledSample = fetchWithTimeout(2000);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void release() {
    stopDecodeThread();

    if (extractor != null) {
      extractor.release();
      extractor = null;
    }
    if (source != null) {
      source.close();
      source = null;
    }
    Log2.info(TAG, "Released MediaSourceMovieFragment " + name + " count = "+(instanceCount.decrementAndGet()));
  }

  /**
   * Takes the held sample first so that stopDecodeThread does not release it; may return null.
   */
  @Override
  public CodecSample fetchSingle() {
    if (verbose) Log2.debug(TAG, "fetchSingle");
    CodecSample codecSample = dispatchDecoded();
    stopDecodeThread();
    return codecSample;
  }

  @Override
  public MediaFormat getOutputFormat() {
    if (verbose) Log2.debug(TAG, "("+name+") getOutputFormat");
    return source.getOutputFormat();
  }

  /**
   * Returns 1 when no sample or blank is available and 3 once per decoder format change while a
   * sample is held, which then stays for the next call; otherwise returns 0.
   */
  @Override
  public int poll() {
    startDecodeThread();
    prefetch();
    if (verbose) Log2.debug(TAG, "("+name+") poll " + polledSample);

    if (polledSample == null) {
      return 1;
    } else if (source.isOutputFormatChanged()) {
      source.acknowledgeFormatChange();
      return 3;
    } else return 0;
  }

  @Override
  public MediaCodec.BufferInfo getNextBufferInfo() throws IOException {
    startDecodeThread();
    prefetch();

    if (polledSample == null) {
      throw new IOException("No output media sample. Did you call poll() before calling getNextBufferInfo()");
    } else {
      final MediaCodec.BufferInfo bufferInfo = polledSample.getBufferInfo();
      return bufferInfo;
    }
  }

  @Override
  public CodecSample dispatch() {
    startDecodeThread();
    prefetch();
    return dispatchDecoded();
  }

  /**
   * Raises timeOffset by an hour and filters out output below timeOffset plus the target. From
   * 90,000,000,000, a seek to 5,000,000 gives 93,600,000,000 and a filter target of
   * 93,605,000,000. Pre-seek output sits at least an hour lower, so while window times stay under
   * an hour it falls below the new offset and is dropped.
   */
  @Override
  public void seek(long presentationTimeUs) {
    if (verbose) Log2.debug(TAG, "("+name+") Seek at " + presentationTimeUs + " " + timeOffset / 1000000);

    stopDecodeThread();
    timeOffset += ONE_HOUR_US;

    if (eosQueued) {
      resetSource();
      eosQueued = false;
    }

    filter = new TimestampFilter(timeOffset + Math.max(0, presentationTimeUs));
    seekTarget = presentationTimeUs;

    lastPresentationUs = presentationTimeUs;
  }

  /**
   * Subtracts timeOffset from decoder output and drops anything before the offset or at or past
   * endTimeUs; a blank returned when the decoder gives nothing is already in window time.
   */
  public CodecSample fetchWithTimeout(int timeout) {
    CodecSample sample;
    try {
      sample = pollSampleWithTimeout(timeout);
    } catch (TimeoutException e) {
      // Just return in this case
      Log2.warn(TAG, "Timeout while polling the queue while dispatching an element, this should've really not happened, " +
              "as hasNext() should've been called before. Simply returning");
      return null;
    }

    if (sample == null) {
      if (shouldGenerateBlank()) {
        // Simply generate a blank frame between frames
        sample = createBlankSample();
      } else {
        return null;
      }
    } else {
      // Shift all timestamps negatively
      if (sample.getBufferInfo().presentationTimeUs < timeOffset) {
        // Discard packets with timestamps before the current offset
        Log2.warn(TAG, "Packet to dispatch has negative timestamp, this should've not happened. Dropping it");
        sample.release(false);
        return null;
      } else {
        sample.getBufferInfo().presentationTimeUs -= timeOffset;
      }
    }

    // Drop samples past the end of the fragment
    if (sample.getBufferInfo().presentationTimeUs >= endTimeUs) {
      sample.release(false);
      return null;
    }

    if (verbose) Log2.debug(TAG, "("+name+") fetched decoded media sample @" + sample.getBufferInfo().presentationTimeUs / 1000000.);

    return sample;
  }

  /**
   * Drops decoded frames until one reaches targetUs, then accepts all of them; end-of-stream
   * frames pass even before that.
   */
  static private class TimestampFilter {
    private final long targetUs;
    boolean reachedTarget = false;

    public TimestampFilter(long offset) {
      targetUs = offset;
    }

    public boolean accept(MediaCodec.BufferInfo bufferInfo) {
      if (reachedTarget) return true;
      else {

        // Check if we reached the timestamp
        if (bufferInfo.presentationTimeUs >= targetUs) reachedTarget = true;

        return !(!reachedTarget && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
      }
    }
  }
  public static AtomicInteger instanceCount = new AtomicInteger();
  public static long ONE_HOUR_US = 3600000000L;
  public static long ONE_DAY_US = ONE_HOUR_US * 24L;
}
