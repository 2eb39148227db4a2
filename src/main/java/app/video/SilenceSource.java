/*
 * Generates silent mono 48 kHz raw audio of a given duration as a pull source. frameIndex selects
 * the current frame: poll reports the format once and then whether frames remain,
 * getNextBufferInfo describes the current frame, and dispatch returns a zero-filled buffer for it
 * and advances.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class SilenceSource implements MediaSource {
  public long frameIndex;
  private boolean formatSent;
  private final MediaFormat format;
  private final long minTick, maxTick;

  public SilenceSource(long durationUs) {
    this.minTick = 0;
    // Each frame holds 1024 samples at 48 kHz
    this.maxTick = (48000 * durationUs) / 1024000000L;
    this.frameIndex = 0;
    format = new MediaFormat();
    format.setString("mime", "audio/raw");
    format.setInteger("channel-count", 1);
    format.setInteger("sample-rate", 48000);
    formatSent = false;
  }

  @Override
  public String getName() {
    return "Silence";
  }

  @Override
  public void release() {
  }

  @Override
  public CodecSample fetchSingle() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public MediaFormat getOutputFormat() {
    return format;
  }

  @Override
  public int poll() {
    if (frameIndex > maxTick) {
      return 1;
    } else {
      if (!formatSent) {
        formatSent = true;
        return 3;
      } else return 0;
    }
  }

  @Override
  public MediaCodec.BufferInfo getNextBufferInfo() {
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    bufferInfo.flags = 0;
    bufferInfo.offset = 0;

    // Frame 10 starts at 1,024,000,000 × 10 / 48,000 = 213,333 µs; 2,048 bytes gives two bytes for
    // each of the 1,024 mono samples.
    long presentationTimeUs = 1024000000L * frameIndex / 48000L;
    bufferInfo.presentationTimeUs = presentationTimeUs;
    bufferInfo.size = 2048;

    return bufferInfo;
  }

  @Override
  public CodecSample dispatch() {
    MediaCodec.BufferInfo bufferInfo = getNextBufferInfo();

    ByteBuffer b = ByteBuffer.allocate(bufferInfo.size);
    CodecSample bufferSample = new BufferSample(b, bufferInfo);
    frameIndex++;
    return bufferSample;
  }

  @Override
  public void seek(long presentationTimeUs) {
    // Converts a time to a frame and clamps it into 0..maxTick; for example, 500,000 µs gives
    // frame 23.
    frameIndex = (48000 * presentationTimeUs) / 1024000000;
    frameIndex = Math.min(frameIndex, maxTick);
    frameIndex = Math.max(frameIndex, minTick);
  }
}
