package app.video;

/**
 * A unit of work for the media reader's command loop: a playback action (start, seek, pause...)
 * with optional parameters. Callers can wait on {@link #awaitFinished()} until it completes.
 */
public final class Command {
    /**
     * STOP and PAUSE only interrupt reading, while EXIT ends the reader's command loop.
     */
    public enum Action {EXIT, STOP, START, RESUME, PAUSE, SEEK};
    /**
     * Guarded by this object's monitor; it is set once and never reset.
     */
    boolean finished = false;
    final Action action;
    final String streamId;
    final long positionUs;


    public Command(Action action) {
        // Uses no stream id and position zero.
        this(action, null, 0);
    }

    public synchronized void markFinished() {
        finished = true;
        notifyAll();
    }

    /**
     * The loop guards against spurious wakeups and returns at once if the command is already
     * finished.
     */
    public synchronized void awaitFinished() throws InterruptedException {
        while (!finished) {
            wait();
        }
    }

    public Command(Action action, String streamId) {
        this(action, streamId, 0);
    }

    public Command(Action action, String streamId, long positionUs) {
        this.streamId = streamId;
        this.action = action;
        this.positionUs = positionUs;
    }
}
