/*
 * Base state machine for one transfer, saved through its TransferRequest after each state change.
 * Outer state 0 is idle, 1 running, 2 paused, 3 finished and 4 failed, and innerState holds the
 * pause or error code. start hands off to startNew or continueTransfer, which end attempts through
 * complete, onError or onPause. Pauses retry after delays from TransferListener.STEPS, and when
 * retries reach STEP_COUNT the transfer fails with inner state -14.
 */
package com.weldavia.shared.client.transfer;

import android.content.Context;

import androidx.annotation.Keep;

import app.log.Log2;

public abstract class Transfer {
    protected static String tag = "Transfer";

    @Keep
    protected long time = 0;

    @Keep
    protected int state = 0;

    @Keep
    protected int innerState = 0;

    @Keep
    protected int retries = 0;

    @Keep
    protected String message;

    @Keep
    protected long pauseTime;

    /**
     * These are transient, so serializers that honour the modifier skip them. start supplies the
     * context and listener, and setTransferable supplies the request.
     */
    protected transient Context context;
    protected transient TransferListener listener;

    protected transient TransferRequest transferable;

    @Keep
    protected Transfer() {

    }

    public Transfer(TransferRequest transferRequest) {
        setTransferable(transferRequest);
        time = System.currentTimeMillis();
    }

    /**
     * STEPS entries are minutes; a step of 5 gives 5 * 60 * 1000 = 300000 ms. Callers check
     * retries < STEP_COUNT first, which keeps the index in range.
     */
    private long getRetryDelay() {
        return TransferListener.STEPS[retries] * 60 * 1000L;
    }

    protected abstract void continueTransfer();

    public final boolean isReadyToStart() {
        // Idle
        if (state == 0) {
            return true;
        }
        // Paused
        if (state == 2) {
            if (innerState == 0) {
                return true;
            }
            // Paused by the user
            if (innerState == 24) {
                return false;
            }
            // Any other paused code becomes ready only while retries remain and once the retry
            // delay, counted from pauseTime, has passed.
            if (retries < TransferListener.STEP_COUNT) {
                long duration = System.currentTimeMillis() - pauseTime;
                long delay = getRetryDelay();
                if (duration > delay) {
                    return true;
                }
            }
        }
        return false;
    }

    protected final void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected abstract void startNew();

    // *** API

    public final long getWaitTime() {
        // Returns the milliseconds until this transfer may start, or Long.MAX_VALUE when there is
        // nothing to wait for. For example, a transfer paused 20 seconds ago with a one-minute
        // step gives 60000 - 20000 = 40000. A zero result is raised to 5000.
        long result = 0;    // Start immediately
        if (state == 0) {
            result = 0;
        } else if (state == 2) {
            if (innerState == 0) {
                result = 0;
            } else if (innerState == 24) {
                result = Long.MAX_VALUE;
            } else {
                // A zero pauseTime means onPause never set it, so the transfer is ready at once.
                if (pauseTime == 0) {
                    result = 0;
                } else if (retries < TransferListener.STEP_COUNT) {
                    long delay = getRetryDelay();
                    result = (pauseTime + delay) - System.currentTimeMillis();
                    if (result < 0) {
                        result = 0;
                    }
                } else {
                    // Out of retries
                    state = 4;

                    innerState = -14;

                    // Running out of retries is saved and reported to the listener here, so this
                    // query can change state.
                    transferable.save();
                    listener.onFinished(this);
                    result = Long.MAX_VALUE;
                }
            }
        } else {
            result = Long.MAX_VALUE;
        }

        if(result == 0) {
            // Add some delay
            result += 5000;
        }

        return result;
    }

    public final void start(Context context, TransferListener listener) {
        this.listener = listener;

        this.context = context;

        // Only idle or paused transfers start. A running, finished or failed one is left
        // unchanged.
        if (state == 0 || state == 2) {
            state = 1;

            // A URL already on the request selects continueTransfer; otherwise startNew is used.
            if ( transferable.getUrl() != null ) {
                continueTransfer();
            }
            else {
                startNew();
            }
        }
    }

    /**
     * Finished and failed transfers are left alone. Any other transfer becomes user-paused (24),
     * which is never retried until resume or reset clears it.
     */
    public final void pause(boolean persist) {
        if (state != 3 && state != 4) {
            state = 2;
            innerState = 24;
            if (persist) {
                transferable.save();
            }
        }
    }

    /**
     * This also clears retries, so the full retry schedule starts over. pauseTime is kept.
     */
    public final void reset() {
        state = 0;
        innerState = 0;
        message = null;
        retries = 0;
        transferable.save();
    }

    public final void resume() {
        if (state == 2) {
            innerState = 0;
            transferable.save();
        }
    }

    public final int getState() {
        return state;
    }

    public final int getInnerState() {
        return innerState;
    }

    public final String getMessage() {
        return message;
    }

    public final TransferRequest getTransferable() {
        return transferable;
    }

    public void setTransferable(TransferRequest transferable) {
        this.transferable = transferable;
    }

    public final boolean isRunning() {
        return (state == 1);
    }

    public final boolean isActive() {
        return !(state == 4 || state == 3);
    }

    protected final void complete(String token) {
        state = 3;
        message = "OK";

        transferable.setToken(token);
        transferable.save();

        listener.onFinished(this);
    }

    /**
     * 401 pauses as unauthorized (23), any 5xx as server (25) and -11 as connection (22), and all
     * of these are retried later. Any other code fails the transfer with that code as innerState;
     * for example 404 gives state 4 with inner 404.
     */
    protected void onError(int code, String text) {
        Log2.debug(tag, "onError " + code + " " + text);
        if (code == 401) {
            onPause(23, text);
        } else if(code >= 500 && code <= 599) {
            onPause(25, text);
        } else if (code == -11) {
            onPause(22, text);
        } else {
            state = 4;
            message = text;
            innerState = code;

            transferable.save();

            listener.onFinished(this);
        }
    }

    /**
     * Each pause counts as a retry. With STEP_COUNT 3, the third pause fails the transfer with
     * inner -14 instead of pausing it.
     */
    protected void onPause(int code, String text) {
        Log2.debug(tag, "onPause " + code);

        message = text;

        state = 2;
        innerState = code;

        pauseTime = System.currentTimeMillis();
        retries++;

        if (retries >= TransferListener.STEP_COUNT) {
            state = 4;
            innerState = -14;
        }

        transferable.save();
        listener.onFinished(this);
    }

    /**
     * True exactly in the state pause() sets, paused with inner 24.
     */
    public boolean isCancelled() {
        if (state == 2 && innerState == 24) {
            Log2.debug(tag, "transfer was cancelled");
            return true;
        }

        return false;
    }
}
