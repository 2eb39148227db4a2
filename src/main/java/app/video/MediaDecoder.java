/*
 * Wraps one lazily created codec for a named media stream and counts references to it. Input
 * samples go in through queueInput, which creates the codec on first use, and decoded samples come
 * back through CodecCallback into a shared output queue that consumers poll with dequeueOutput.
 * The reference count starts at 1 for the owner; retain and release move it, and the decoder is
 * torn down only when it drops to zero. A format-change flag is raised by the codec callback and
 * cleared by the consumer through acknowledgeFormatChange.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import app.log.Log2;
import threading.HandlerThreadPool;

/**
 * Reference counted wrapper around a {@link CodecWrapper}: owns buffered output samples and
 * allows multiple consumers to read from one decoder. Release decrements the reference count;
 * when it reaches zero the resources are destroyed.
 */
public class MediaDecoder {
    /**
     * Built as the class simple name plus the decoder name, so a decoder named "video" logs as
     * "MediaDecoder-video".
     */
    protected final String tag;
    protected final HandlerThreadPool trace;
    private String codecName;
    private MediaFormat format;
    private CodecWrapper codec = null;
    /**
     * Starts true so the first isOutputFormatChanged check reports a change; only
     * acknowledgeFormatChange clears it, and the codec callback sets it again.
     */
    private boolean outputFormatChanged = true;
    private CodecCallback callback;
    private final LayoutConfig outputQueue;
    private AtomicInteger refCount = new AtomicInteger(1); // owner holds the initial reference
    /**
     * Shared by all decoders, so the counts in the create and destroy log lines cover every live
     * instance, not just this one.
     */
    private static AtomicInteger instanceCount = new AtomicInteger();
    private static Executor executor = Executors.newCachedThreadPool();


    public MediaDecoder(String name, MediaFormat format) {
        this.tag = MediaDecoder.class.getSimpleName() + "-" + name;
        outputQueue = new LayoutConfig();
        this.codecName = name;
        trace = HandlerThreadPool.obtain(name);
        callback = new CodecCallback(this);
        this.format = format;

        Log2.debug(tag, "Created Decoder, count = " + instanceCount.incrementAndGet());
    }

    /** Buffers decoded output: released right away if nobody is consuming, otherwise queued for {@link #dequeueOutput}. */
    private void queueOutput(CodecWrapper.OutputSample sample) {
        // Locks on the queue object, so the empty check and the add happen as one step relative to
        // other code that locks the same queue.
        synchronized (outputQueue) {
            if (outputQueue.isEmpty()) {
                // ignoring sample if nobody is taking output
                sample.release(false);
            } else {
                outputQueue.add(wrapOutput(sample));
            }
        }
    }

    /**
     * Detaches the callback from this decoder before dropping it, so a late callback no longer
     * points at a destroyed instance.
     */
    private void clearCodec() {
        codec = null;
        if (callback != null)
            callback.decoder = null;
        callback = null;
    }

    public void acknowledgeFormatChange() {
        outputFormatChanged = false;
    }

    protected CodecWrapper createCodec(MediaFormat format, CodecWrapper.CodecListener callback) throws IOException {
        CodecWrapper cw = CodecWrapper.createDecoder(GlDebug.getMimeType(format), callback, trace);
        cw.setName(codecName);
        cw.configure(format);

        // The codec is configured with the stream format before it is started.
        cw.start();
        return cw;
    }

    protected BufferedSample wrapOutput(CodecWrapper.OutputSample sample) {
        return new BufferedSample(this, sample);
    }

    /** Decrements the reference count; destroys the decoder when it reaches zero. */
    public void release() {
        // Example: a new decoder holds 1; one retain makes 2; two releases bring it to 0 and
        // destroy it, and a third release would reach -1 and throw.
        int count = refCount.decrementAndGet();
        if (count < 0)
            throw new RuntimeException("Invalid decRef, ref count is now < 0");
        if (count == 0)
            destroy();
    }

    protected void destroy() {
        long t0 = System.currentTimeMillis();
        int count = instanceCount.decrementAndGet();
        Log2.debug(tag, "Destroyed decoder, count = " + count);
        outputQueue.release();
        trace.release();

        // Stops before releasing, then nulls the field so a later ensureCodec would build a new
        // codec.
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        clearCodec();
        Log2.debug(tag, "Disposed decoder " + getCodecName() + " in " + (System.currentTimeMillis() - t0) + " ms");
    }

    public void ensureCodec() {
        // When creation throws IOException, the error is only logged and codec stays null;
        // queueInput then reports this with an IllegalStateException.
        if (codec == null) {
            try {
                codec = createCodec(format, callback);
            } catch (IOException e) {
                Log2.errorWithThrowable(tag, "Failed creating decoder", e);
            }
        }
    }

    public String getCodecName() {
        return codecName;
    }

    public MediaFormat getOutputFormat() {
        ensureCodec();
        return codec.getOutputFormat();
    }

    protected void retain() {
        // A result of 1 means the count was already 0 and the decoder may already be destroyed, so
        // reviving it is refused.
        if (refCount.incrementAndGet() == 1)
            throw new RuntimeException("Invalid incRef on zero-refcounted decoder");
    }

    public boolean isOutputFormatChanged() {
        if (outputFormatChanged)
            Log2.debug(tag, codecName + " isOutputFormatChanged");
        return outputFormatChanged;
    }

    public CodecSample dequeueOutput(int timeoutUs) throws TimeoutException {
        return outputQueue.poll(timeoutUs);
    }

    /** Feeds an input sample to the codec, releasing the sample once it has been queued. */
    public synchronized void queueInput(CodecSample sample) {
        ensureCodec();

        if (codec == null)
            throw new IllegalStateException("Decoder is null, possibly not configured");
        sample.getBufferInfo();
        try {
            codec.queueInputSample(sample);

            sample.release(false);
        } catch (InterruptedException e) {
            Log2.warn(tag, "Failed queueing mediaSample to mediaCodec " + getCodecName() + " due to Interrupt Request, releasing sample and signaling interrupt state");
            sample.release(false);
            // The sample is still released, and the thread's interrupt flag is set again so
            // callers further up can see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        outputQueue.release();
        release();
    }

    public final void flush() {
        if (codec != null)
            codec.flush2();
        // Also drops samples buffered before the flush, so consumers do not receive output from
        // the old position.
        outputQueue.clear();
    }

    protected static class CodecCallback implements CodecWrapper.CodecListener {
        private MediaDecoder decoder;

        private CodecCallback(MediaDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public void onOutputSample(CodecWrapper.OutputSample sample) {
            // Any exception is caught and logged here, so a failure in dispatching never
            // propagates back into the codec's callback.
            try {
                sample.getBufferInfo();
                decoder.queueOutput(sample);
            } catch (Exception e) {
                Log2.errorWithThrowable(decoder.tag, "Failed dispatching output buffer!", e);
            }
        }

        @Override
        public void onError3(CodecWrapper mediaCodec, MediaCodec.CodecException e) {
            Log2.errorWithThrowable(decoder.tag, "Codec exception ", e);
        }

        @Override
        public void onOutputFormatChanged2(CodecWrapper mediaCodec, MediaFormat data) {
            decoder.outputFormatChanged = true;
        }
    }
}
