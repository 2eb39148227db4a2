/*
 * Future completed by hand. set or setException records the outcome and wakes threads blocked in
 * get. cancel also wakes them, but supplies no value.
 */
package app.video;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SettableFuture implements Future {
    boolean cancelled = false;
    boolean done;
    private Object result;
    Exception exception;

    public SettableFuture() {
    }

    /**
     * After cancel, the future is marked done but the exception is dropped, so get returns the
     * stored result, usually null.
     */
    public synchronized void setException(Exception e) {
        done = true;
        if(!cancelled) {
            exception = e;
            notifyAll();
        }
    }

    public synchronized void set(Object result) {
        if (!cancelled) {
            this.result = result;
            done = true;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        notifyAll();
        return false;
    }

    @Override
    public synchronized Object get() throws InterruptedException, ExecutionException {
        while (!done && !cancelled) {
            wait();
        }
        if(exception != null) {
            throw new ExecutionException(exception);
        }
        return result;
    }

    @Override
    public synchronized Object get(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Creates a future that is already complete, so get returns result at once.
     */
    public SettableFuture(Object result) {
        done = true;
        this.result = result;
    }

}
