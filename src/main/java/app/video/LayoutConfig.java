package app.video;

import java.util.ArrayDeque;
import java.util.Deque;

/** The queue of a decoder's output samples, waiting to be taken; once released it takes no more. */
public class LayoutConfig {
    private final Deque<CodecSample> samples = new ArrayDeque<>();
    private boolean released;

    /** True once released: nobody takes output any more. */
    public synchronized boolean isEmpty() {
        return released;
    }

    public synchronized void add(CodecSample sample) {
        samples.addLast(sample);
        notifyAll();
    }

    /** The first sample, waiting for one up to the timeout (ms); null if none came. */
    public synchronized CodecSample poll(int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (samples.isEmpty() && !released) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return samples.pollFirst();
    }

    /** Releases the waiting samples. */
    public synchronized void clear() {
        for (CodecSample sample = samples.pollFirst(); sample != null; sample = samples.pollFirst()) {
            sample.release(false);
        }
    }

    public synchronized void release() {
        released = true;
        clear();
        notifyAll();
    }
}
