/*
 * Drives a MediaCodec in asynchronous callback mode. The callback pushes free input buffer indices
 * into a blocking queue, which queueInputSample drains. It also wraps each output buffer in an
 * OutputSample that stays in a busy set until the receiver releases it. flush2 and stop switch the
 * callback to dropping mode, mark every busy sample flushed and clear the input queue; flush2 then
 * restarts at once. start clears dropping mode, through the handler when one is set. The factories
 * build the codec on the handler thread. release frees the codec once and cuts all internal links,
 * after which the wrapper must not be used.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.log.Log2;

/**
 * Wrap a media codec, handling configuration, flush/stop/release, callback
 * and buffer lifecycles.
 */
public class CodecWrapper {
    public static final String TAG = "b0";

    private CodecCallback callback;
    private MediaCodec codec;
    /**
     * Input buffer indices handed back by the codec, filled on the callback side and consumed by
     * queueInputSample. The queue is unbounded, so the callback never blocks on it.
     */
    private BlockingQueue freeInputBuffers = new LinkedBlockingQueue();
    /**
     * Output samples delivered to the listener and not yet released, keyed by buffer index.
     */
    private BusyBufferSet busyBuffers = new BusyBufferSet(this);
    /**
     * Passed to MediaCodec.configure: the decoder factory uses 0, and the encoder factory uses 1,
     * the encode flag.
     */
    private int configureFlags = 0;
    private final Handler handler;
    private String name = "MediaCodec";
    /**
     * Set once an input sample carrying the end-of-stream flag is queued; further input throws
     * until flush2 clears it.
     */
    private boolean endOfStream;
    /**
     * True from a flush or stop until the next start. While it is set, releaseOutput does not hand
     * buffers back to the codec.
     */
    private boolean stopped;
    private boolean released;
    private boolean started;
    /**
     * Inputs queued since the last start. While it is zero, a one-second wait without a free
     * buffer is treated as failure rather than retried.
     */
    private int pendingInputs = 0;
    /**
     * Live codec count across all wrappers: raised on creation, lowered on release, and used only
     * in debug logs.
     */
    private static AtomicInteger instanceCount = new AtomicInteger();

    private static boolean debug = false;

    /**
     * Thread-safe registry of outstanding output samples for one wrapper; every method locks the
     * set itself.
     */
    public static class BusyBufferSet {
        private Map busyOutputBuffers = new HashMap();
        private CodecWrapper owner;

        public BusyBufferSet(CodecWrapper owner) {
            this.owner = owner;
        }

        /**
         * A repeated index means the codec handed out a buffer that is still held, so this throws
         * rather than overwriting the first sample.
         */
        private synchronized void markBusy(OutputSample sample) {
            if (busyOutputBuffers.containsKey(sample.getIndex()))
                throw new IllegalStateException(owner.name + " Buffer " + sample.getIndex() + "already busy!!!");
            busyOutputBuffers.put(sample.getIndex(), sample);
            if (debug)
                Log2.debug(TAG, owner.name + " Marking buffer " + sample.getIndex() + " as busy, now busy = " + busyOutputBuffers.size());
        }

        /**
         * Marks every outstanding sample flushed so its later release returns -2 without touching
         * the codec, which reclaims all buffers on flush. The set is then emptied.
         */
        public synchronized void flushAll() {
            for (Map.Entry entry : (Set<Map.Entry>) busyOutputBuffers.entrySet()) {
                if (debug)
                    Log2.debug(TAG, owner.name + " Output Buffer " + ((OutputSample) entry.getValue()).getIndex() + "/" + entry.getKey() + " flushed");
                ((OutputSample) entry.getValue()).markFlushed();
            }
            busyOutputBuffers.clear();
            notifyAll();
        }

        /**
         * An index not present, for example one already removed by flushAll, only logs a warning.
         */
        public synchronized void markFree(OutputSample sample) {
            if (!busyOutputBuffers.containsKey(sample.getIndex())) {
                Log2.warn(TAG, owner.name + "Trying to remove buffer which is not available");
                return;
            }
            busyOutputBuffers.remove(sample.getIndex());
            if (debug)
                Log2.debug(TAG, owner.name + " Marked output buffer " + sample.getIndex() + " not busy, total busy = " + busyOutputBuffers.size());
            notifyAll();
        }
    }

    /**
     * Receives codec events. onOutputSample hands over a sample that stays busy until its release
     * is called.
     */
    public interface CodecListener {
        void onOutputSample(OutputSample result);

        void onError3(CodecWrapper codec, MediaCodec.CodecException e);

        void onOutputFormatChanged2(CodecWrapper codec, MediaFormat format);
    }

    /**
     * Every method locks the callback, so setDropAll cannot interleave with a delivery. In drop
     * mode, buffers reported by the codec are ignored and their indices are never queued.
     */
    private static class CodecCallback extends MediaCodec.Callback {
        private CodecListener listener;
        private boolean dropAll = false;
        private CodecWrapper owner;

        public CodecCallback(CodecWrapper owner, CodecListener listener) {
            this.listener = listener;
            this.owner = owner;
        }

        public synchronized void setDropAll(boolean value) {
            this.dropAll = value;
        }

        @Override
        public synchronized void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log2.info(TAG, owner.name + " onError " + e.getMessage());
            listener.onError3(owner, e);
        }

        @Override
        public synchronized void onInputBufferAvailable(MediaCodec codec, int index) {
            if (dropAll) {
                if (debug)
                    Log2.debug(TAG, owner.name + " onInputBufferAvailable " + index + " Dropped as we're in DropAll mode");
                return;
            }
            if (debug)
                Log2.debug(TAG, owner.name + " onInputBufferAvailable " + index);
            try {
                // put only throws if the calling thread is interrupted, since the queue has no
                // capacity limit.
                owner.freeInputBuffers.put(index);
            } catch (InterruptedException ex) {
                Log2.error(TAG, owner.name + " Timeout while putting back free buffex index, it should not happen!");
            }
            if (debug)
                Log2.debug(TAG, owner.name + " Received free input buffer " + index + " now free = " + owner.freeInputBuffers.size());
        }

        @Override
        public synchronized void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (dropAll) {
                if (debug)
                    Log2.debug(TAG, owner.name + " onOutputBufferAvailable " + index + " + Dropped as we're in DropAll mode");
                return;
            }
            // The sample is marked busy before the listener sees it, so a release made inside the
            // listener finds it in the set.
            OutputSample result = new OutputSample(owner.busyBuffers, owner, index, info);

            if (debug)
                Log2.debug(TAG, owner.name + " onOutputBufferAvailable " + info.size + " " + codec.getOutputFormat(index));
            owner.busyBuffers.markBusy(result);
            listener.onOutputSample(result);
        }

        @Override
        public synchronized void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log2.info(TAG, owner.name + " onOutputFormatChanged " + format);
            listener.onOutputFormatChanged2(owner, format);
        }
    }

    /**
     * One codec output buffer. State moves from VALID to RELEASED through release, or to FLUSHED
     * when the wrapper flushes. Buffer access is refused in either end state.
     */
    public static class OutputSample implements CodecSample {
        private final BusyBufferSet pool;
        private CodecWrapper codec;
        private String name;
        private final int index;
        private BufferState state;
        private final MediaCodec.BufferInfo info;

        /**
         * Drops the wrapper reference so a sample that is still held does not keep the codec
         * wrapper reachable.
         */
        private void detachCodec() {
            codec = null;
        }

        private synchronized void checkState() {
            if (state == BufferState.RELEASED)
                throw new IllegalStateException(name + " Media Sample has already been released");
            if (state == BufferState.FLUSHED)
                throw new IllegalStateException(name + " Media Sample not valid as it has been flushed");
        }

        /**
         * checkState runs first, so a released or flushed sample throws IllegalStateException
         * instead of reaching the detached codec field.
         */
        @Override
        public ByteBuffer getBuffer() {
            checkState();
            return codec.getOutputBuffer(index);
        }

        /**
         * No attachments are kept for raw codec output, so the result is always null.
         */
        @Override
        public Object getAttachment(Class type) {
            return null;
        }

        /**
         * Returns 0 on success, -1 if already released, -2 if flushed, and -3 if freeing or
         * returning the buffer failed. The state check and switch happen under the lock, so only
         * one of several concurrent calls proceeds. Codec calls run outside the lock.
         */
        @Override
        public int release(boolean render) {
            synchronized (OutputSample.this) {
                if (state == BufferState.RELEASED) {
                    Log2.info(TAG, name + " Buffer has already been released");
                    detachCodec();
                    return -1;
                }
                if (state == BufferState.FLUSHED) {
                    Log2.info(TAG, name + "Buffer has been flushed by a flush() call");
                    detachCodec();
                    return -2;
                }
                state = BufferState.RELEASED;
            }
            try {
                if (debug)
                    Log2.debug(TAG, name + " Releasing buffer " + getIndex());
                // The index leaves the busy set before the codec gets the buffer back. Otherwise
                // the codec could report the same index again while it is still present, and
                // markBusy would throw.
                pool.markFree(this);
                codec.releaseOutput(getIndex(), render);
            } catch (Exception e) {
                Log2.errorWithThrowable(TAG, name + " Failed releasing buffer", e);
                // On failure the state stays RELEASED and the codec reference is kept.
                return -3;
            }
            detachCodec();
            return 0;
        }

        @Override
        public MediaCodec.BufferInfo getBufferInfo() {
            return info;
        }

        public int getIndex() {
            return index;
        }

        private enum BufferState {
            VALID,
            RELEASED,
            FLUSHED
        }

        private OutputSample(BusyBufferSet pool, CodecWrapper codec, int index, MediaCodec.BufferInfo info) {
            this.pool = pool;
            this.codec = codec;
            // The name is copied so log messages still work after detachCodec.
            this.name = codec.name;
            this.index = index;
            this.info = info;
            state = BufferState.VALID;
        }

        public synchronized void markFlushed() {
            state = BufferState.FLUSHED;
        }
    }

    /**
     * With a handler, the codec is built on the handler thread, and the caller blocks in task.get
     * until it exists. The caller therefore must not be on that handler's thread. Without a
     * handler, the codec is built on the calling thread. Any failure is rethrown as
     * RuntimeException.
     */
    public static CodecWrapper createDecoder(String mimeType, CodecListener listener, Handler handler) {
        final String m = mimeType;
        final CodecListener l = listener;
        final Handler h = handler;
        Callable result = new Callable() {
            public CodecWrapper call() throws IOException {
                MediaCodec decoder = MediaCodec.createDecoderByType(m);
                int newCount = CodecWrapper.instanceCount.incrementAndGet();
                if (debug)
                    Log2.debug(TAG, "Created media codec decoder, count = " + newCount);
                return new CodecWrapper(decoder, l, h, 0);
            }
        };
        FutureTask task = new FutureTask(result);
        try {
            if (handler != null) {
                h.post(task);
                return (CodecWrapper) task.get();
            } else {
                return (CodecWrapper) result.call();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The handler is required here and is used directly. Creation errors, including runtime ones,
     * travel through the future and reach the caller as IOException.
     */
    public static CodecWrapper createEncoder(String codecName, CodecListener listener, Handler handler) throws IOException {
        final String codecName1 = codecName;
        final CodecListener listener1 = listener;
        final Handler handler1 = handler;
        final SettableFuture future = new SettableFuture();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodec encoder = MediaCodec.createByCodecName(codecName1);
                    int newCount = CodecWrapper.instanceCount.incrementAndGet();
                    if(debug)
                        Log2.debug(TAG, "Created media codec encoder, count = " + newCount);
                    future.set(new CodecWrapper(encoder, listener1, handler1, 1));
                } catch (IOException e) {
                    future.setException(e);
                } catch (RuntimeException e) {
                    future.setException(new IOException(e));
                }
            }
        });
        try {
            return (CodecWrapper) future.get();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }

    /**
     * Breaks the links among the wrapper, callback, busy set and listener, so held samples or a
     * lingering callback do not keep them reachable.
     */
    private void clearReferences() {
        codec = null;
        callback.owner = null;
        callback.listener = null;
        callback = null;
        busyBuffers.owner = null;
        busyBuffers = null;
        freeInputBuffers = null;
    }

    private void releaseOutput(int index, boolean render) {
        if (!stopped)
            codec.releaseOutputBuffer(index, render);
    }

    public void configure(MediaFormat format) {
        configure(format, null);
    }

    public void configure(MediaFormat format, Surface surface) {
        if (debug)
            Log2.debug(TAG, name + " configure " + format);
        // The callback is already installed by the constructor, which asynchronous mode requires
        // before configure.
        codec.configure(format, surface, null, configureFlags);
    }

    public Surface createInputSurface() {
        return codec.createInputSurface();
    }

    /**
     * Order matters. Drop mode is set first, so buffers reported during the flush are ignored.
     * Busy samples are then invalidated and stale input indices discarded before codec.flush. An
     * asynchronous codec needs start after a flush, so start is called at the end; it also resets
     * pendingInputs and turns drop mode off.
     */
    public void flush2() {
        Log2.debug(TAG, name + " flush");
        callback.setDropAll(true);
        busyBuffers.flushAll();
        freeInputBuffers.clear();
        codec.flush();
        stopped = true;
        endOfStream = false;
        start();
    }

    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    /**
     * Blocks until the codec offers an input buffer, then copies the sample's valid bytes into it.
     * The wait polls in one-second steps. It fails only while no input has been queued since
     * start; otherwise it keeps waiting.
     */
    public void queueInputSample(CodecSample sample) throws InterruptedException {
        if (sample == null)
            throw new IllegalArgumentException(name + " Invalid null sample");
        if (!started)
            throw new IllegalStateException(name + " Not started");
        if (endOfStream)
            throw new IllegalStateException(name + " Sending media after EOF!");
        if (debug)
            Log2.debug(name, name + " Requesting free input buffer, now free = " + freeInputBuffers.size());
        Integer index = null;
        for (; ; ) {
            index = (Integer) freeInputBuffers.poll(1, TimeUnit.SECONDS);
            if (index == null) {
                if (pendingInputs == 0) {
                    throw new RuntimeException(name + " Failed acquiring free buffer");
                }
                if (debug)
                    Log2.warn(name, name + " Waiting for free input buffer...");
            } else
                break;
        }

        MediaCodec.BufferInfo info = sample.getBufferInfo();
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            endOfStream = true;
        if (debug)
            Log2.debug(TAG, name + " Queueing input buffer " + index + " flags = " + info.flags + " now free = " + freeInputBuffers.size());
        ByteBuffer buffer = sample.getBuffer();
        // When the valid bytes do not span the whole buffer, a duplicate is narrowed to them,
        // leaving the sample's own position and limit untouched. For example, offset 100 with size
        // 400 gives position 100 and limit 500.
        if (info.offset != 0 || info.size != buffer.limit()) {
            buffer = buffer.duplicate();
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
        }
        ByteBuffer inputBuffer = getInputBuffer(index);
        inputBuffer.position(0);
        // ByteBuffer.put throws BufferOverflowException if the sample is larger than the input
        // buffer's remaining space.
        inputBuffer.put(buffer);
        // The offset is 0 because the data was copied to the start of the input buffer.
        codec.queueInputBuffer(index, 0, info.size, info.presentationTimeUs, info.flags);
        pendingInputs++;
    }

    /**
     * Idempotent through the released flag. It removes every pending callback and message on the
     * handler, not only those of this wrapper.
     */
    synchronized public void release() {
        if (debug)
            Log2.debug(name, name + " release");
        if (released)
            return;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        codec.release();
        int newCount = instanceCount.decrementAndGet();
        if (debug)
            Log2.debug(name, name + " Released media codec, count = " + newCount);
        released = true;
        clearReferences();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }

    /**
     * Resets the input count and resumes delivery. With a handler, clearing drop mode is posted,
     * so it runs after messages already queued on that handler. Input queued before the next start
     * throws unless started is already set.
     */
    public void start() {
        if (debug)
            Log2.debug(TAG, name + " start");
        started = true;
        pendingInputs = 0;
        if (handler == null)
            callback.setDropAll(false);
        else
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.setDropAll(false);
            }
        });
        stopped = false;
        codec.start();
    }

    /**
     * Same invalidation as flush2, but a failing flush is only logged, and the codec is then
     * stopped, not restarted. stopped stays true until start.
     */
    public void stop() {
        if (debug)
            Log2.debug(name, name + " stop");
        callback.setDropAll(true);
        busyBuffers.flushAll();
        freeInputBuffers.clear();
        try {
            codec.flush();
        } catch (Exception e) {
            Log2.warnWithException(name, name + " Failed flushing", e);
        }
        stopped = true;
        codec.stop();
    }

    /**
     * Installing the callback here means every wrapper runs in asynchronous mode from
     * construction, before configure.
     */
    private CodecWrapper(MediaCodec codec, CodecListener listener, Handler handler, int flags) {
        if (listener == null)
            throw new IllegalArgumentException("Callback can't be null");
        this.handler = handler;
        configureFlags = flags;
        this.codec = codec;
        callback = new CodecCallback(this, listener);
        codec.setCallback(callback);
    }

}
