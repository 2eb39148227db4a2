package app.video;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.log.Log2;

/**
 * Reads samples from one or more {@link MediaSource}s and dispatches them to their sinks.
 * The reader runs on its own thread, driven by a queue of commands
 * (start, seek, pause, resume, stop, exit).
 */
public class MediaReader {
    private static final String logTag = "v";
    private final AudioMixState mixer;
    private final Context context;
    private final Renderer audioSink;
    private final Renderer videoSink;
    private final SourceFactory syncClock;
    private Presentation presentation;
    /**
     * The video track is added before the mixer, so it wins ties in selectNextReader. Every entry
     * needs a sink in readerSinks.
     */
    private List readers = new ArrayList(); // sources we are reading from based on a presentation
    private Map readerSinks = new HashMap(); // maps a reader, aka source track, to a sink
    private long seekPositionUs = 0;
    /**
     * Holds the last enqueued action, not the one the reader thread is running.
     */
    private Command.Action currentAction = Command.Action.STOP;
    private Thread readerThread;
    private LinkedList commandQueue = new LinkedList();
    private FrameCallback progressListener;
    private MediaSource videoReader = null; // source of the video track, if any
    /**
     * setPresentation reads this, so a change only affects tracks created afterwards.
     */
    private boolean lowLatency = false;

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }

    /**
     * Creates media reading source.
     *
     * @param videoSink  Destination for video samples
     * @param audioSink  Destination for audio samples
     * @param sourceFactory used to create the track readers
     */
    public MediaReader(Context context, Renderer videoSink, Renderer audioSink, SourceFactory sourceFactory) {
        this.syncClock = sourceFactory;
        this.context = context;
        mixer = new AudioMixState();
        this.audioSink = audioSink;
        this.videoSink = videoSink;

        // The thread must run before setPresentation below, whose reset blocks in stopAndWait
        // until this thread marks the STOP finished.
        readerThread = new Thread() {
            @Override
            public void run() {
                try {
                    runCommandLoop();
                } catch (Exception e) {
                    if (e instanceof InterruptedException)
                        Log2.warn(logTag, "Media reader thread interrupted");
                    else
                        Log2.errorWithThrowable(logTag, "Media reader thread failed", e);
                }
            }
        };
        readerThread.setName("Media Reader");
        readerThread.start();

        // Until a real presentation is set, the audio mixer is the only reader.
        setPresentation(new Presentation());
    }

    /** Queues a stop command and blocks until it has been processed. */
    private void stopAndWait() {
        // Queuing STOP makes a running read loop exit, and since commands run in order, earlier
        // ones finish before this returns.
        Command command = new Command(Command.Action.STOP);
        enqueue(command);
        try {
            command.awaitFinished();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void joinThread(Thread thread) {
        if (thread != null) {
            // The interrupt wakes the wait in takeCommand, ending the command loop with a logged
            // warning.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log2.error(logTag, "Failed joining thread");
            }
        }
    }

    private Command takeCommand() throws InterruptedException {
        synchronized (commandQueue) {
            while (commandQueue.isEmpty())
                commandQueue.wait();
            return (Command) commandQueue.removeFirst();
        }
    }

    /**
     * Reads and dispatches samples.
     * <p>
     * Loops through all tracks and reads/dispatches the next sample based on the earliest
     * timestamp first. When a track reports a non-zero status after reading, its sink receives
     * an end-of-stream sample. The loop ends when no track has a sample or a command is queued.
     */
    private void readLoop() throws IOException {
        Log2.debug(logTag, "doRead");

        // Each pass reads one sample, from the reader with the earliest adjusted timestamp.
        for (; ; ) {
            MediaSource reader = selectNextReader(readers);
            if (reader == null)
                break;

            // stop the loop on any queued command
            if (!isQueueEmpty()) {
                Log2.debug(logTag, "Exiting loop on action request");
                break;
            }
            CodecSample sample = reader.dispatch();
            Renderer sink = (Renderer) readerSinks.get(reader);
            if (sample != null)
                sink.onSample(sample);

            // selectNextReader skips readers whose status is non-zero.
            if (drainReader(reader, sink) != 0) {
                sink.onSample(BufferSample.endOfStream());
            }
        }
    }

    /**
     * Only the video track is seeked and a single frame is pushed; audio readers are left
     * untouched.
     */
    private void seekVideo(long positionUs) throws IOException {
        if (videoReader == null)
            return;
        videoReader.seek(positionUs);
        Renderer sink = (Renderer) readerSinks.get(videoReader);
        // Format changes reach the sink before the frame that depends on them.
        drainReader(videoReader, sink);

        CodecSample sample = videoReader.fetchSingle();
        if (sample != null)
            sink.onSample(sample);
    }

    /**
     * This is used to make an initial fill of samples into all codec queues at a given playback position.
     * @param seekPosUs playback position in microseconds
     * @throws IOException data read failed
     */
    private void startFrom(long seekPosUs) throws IOException {
        Log2.debug(logTag, "doStart  seekPosUs=" + seekPosUs);
        // prepare readers to read samples from the given playback position
        if (videoReader != null)
            videoReader.seek(seekPosUs);
        for (Object reader : readers) {
            if (reader == videoReader)
                continue; // already done
            ((MediaSource) reader).seek(seekPosUs);
            Renderer sink = (Renderer) readerSinks.get(reader);
            // A non-zero status right after seeking sends end-of-stream before reading starts.
            if (0 != drainReader((MediaSource) reader, sink)) {
                sink.onSample(BufferSample.endOfStream());
            }
        }
        readLoop();
    }

    /** Adds a command to the queue. */
    private void enqueue(Command command) {
        synchronized (commandQueue) {
            commandQueue.addLast(command);
            commandQueue.notifyAll();
        }
        // Set on the calling thread at enqueue time; startStream relies on this to see a pending
        // pause.
        this.currentAction = command.action;
    }

    private Command.Action getCurrentAction() {
        return currentAction;
    }

    private void notifyProgress() {
        long durationMs = 0L;
        // Only the first track's segments count, and an empty presentation reports 0.
        if (!presentation.tracks.isEmpty()) {
            for (MediaSource2 source : (List<MediaSource2>) ((Presentation.Track) presentation.tracks.get(0)).segments) {
                // Sums microseconds from getDuration; e.g. segments of 2,000,000 and 3,500,000
                // give 5,500,000, posted as 5500.
                durationMs += source.getDuration();
            }
        }

        final long totalUs = durationMs;
        if (progressListener != null)
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because shutdown may clear the listener
                    // before the post runs.
                    if (progressListener != null)
                        progressListener.onFrame(totalUs / 1000);
                }
            });
    }

    private boolean isQueueEmpty() {
        boolean empty;
        synchronized (commandQueue) {
            empty = commandQueue.isEmpty();
        }
        return empty;
    }

    private void enqueueStart(String streamId, long positionUs) {
        // Holding the lock makes drop-and-add one step for other enqueuers; the lock is reentrant,
        // so the nested locking in removeCommands and enqueue does not block.
        synchronized (commandQueue) {
            // Only the newest start or seek position survives.
            removeCommands(Command.Action.SEEK);
            removeCommands(Command.Action.START);
            enqueue(new Command(Command.Action.START, streamId, positionUs));
        }
    }

    /** Passes format changes to the sink until the reader reports another status, which is returned. */
    private int drainReader(MediaSource reader, Renderer sink) throws IOException {
        while (true) {
            int status = reader.poll();
            // Consecutive status-3 results keep looping, so callers always get some other status.
            if (3 != status)
                return status;
            sink.queueFormat(reader.getOutputFormat());
        }
    }

    private void processCommand(Command command) {
        Command.Action action = command.action;
        // PAUSE and STOP need no work, since taking any command already ended the read loop.
        if (action != Command.Action.PAUSE && action != Command.Action.STOP) {
            if (action == Command.Action.START) {
                try {
                    // Listeners get the stream id before any sample of that stream is sent.
                    if (audioSink.getAttachment(StreamListener.class) != null)
                        ((StreamListener) audioSink.getAttachment(StreamListener.class)).onStreamStarted(command.streamId);
                    if (videoSink.getAttachment(StreamListener.class) != null)
                        ((StreamListener) videoSink.getAttachment(StreamListener.class)).onStreamStarted(command.streamId);
                    startFrom(command.positionUs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action == Command.Action.RESUME) {
                try {
                    if (audioSink.getAttachment(StreamListener.class) != null)
                        ((StreamListener) audioSink.getAttachment(StreamListener.class)).onStreamStarted(command.streamId);
                    if (videoSink.getAttachment(StreamListener.class) != null)
                        ((StreamListener) videoSink.getAttachment(StreamListener.class)).onStreamStarted(command.streamId);
                    readLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action == Command.Action.SEEK) {
                try {
                    seekVideo(command.positionUs);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Removes all queued commands of a given action, e.g. re-seeking means dropping older seek requests. */
    private void removeCommands(Command.Action action) {
        synchronized (commandQueue) {
            List newQueue = new ArrayList();
            Iterator it = commandQueue.iterator();
            while (it.hasNext()) {
                Command command = (Command) it.next();
                if (command.action != action)
                    newQueue.add(command);
            }
            commandQueue.clear();
            commandQueue.addAll(newQueue);
        }
    }

    /** Releases all readers and clears the reader state. */
    private void releaseReaders() {
        for (Object source : readers) {
            ((MediaSource) source).release();
        }
        mixer.release();
        readers.clear();
        readerSinks.clear();
    }

    private void enqueueResume(String streamId) {
        enqueue(new Command(Command.Action.RESUME, streamId));
    }


    private void runCommandLoop() throws InterruptedException {
        Command.Action exitCommand = Command.Action.EXIT;
        Command command;
        for (; ; ) {
            command = takeCommand();
            if (exitCommand == command.action)
                break;

            // Failures are logged and the command is still marked finished, so a failing command
            // does not leave waiters blocked.
            try {
                processCommand(command);
            } catch (Exception e) {
                Log2.errorWithThrowable(logTag, "Failed processing command " + command.action.name(), e);
            }
            command.markFinished();
        }
        // EXIT is marked finished too, after the loop ends.
        command.markFinished();
    }

    private MediaSource selectNextReader(List readers) throws IOException {
        MediaSource optimalReader = null;
        long minimalPtsOffsetUs = Long.MAX_VALUE;
        for (Object item : readers) {
            MediaSource reader = (MediaSource) item;
            // Video gets a 50,000 µs head start: video at 1,030,000 scores 980,000 and is read
            // before audio at 1,000,000.
            long prefetchUs = reader == videoReader ?  50000 : 0;
            Renderer sink = (Renderer) readerSinks.get(reader);
            int status = drainReader(reader, sink);
            // Readers with a non-zero status are skipped; if all are skipped, null ends readLoop.
            if (status != 0)
                continue;
            long ptsUs = reader.getNextBufferInfo().presentationTimeUs;
            // Strict less-than keeps the earlier list entry on ties.
            if (ptsUs + prefetchUs < minimalPtsOffsetUs) {
                optimalReader = reader;
                minimalPtsOffsetUs = ptsUs + prefetchUs;
            }
        }
        return optimalReader;
    }

    /**
     * Sets the listener that receives the presentation duration; {@code null} removes it.
     */
    public void setProgressListenerTo(FrameCallback progressListener) {
        this.progressListener = progressListener;
    }

    /** Starts reading with an empty stream id. */
    public void start() {
        startStream("");
    }

    /** Starts (or resumes) the reading loop for a given stream id. */
    public void startStream(String streamId) {
        // After a pause, reading resumes in place; otherwise it stops and restarts from the last
        // seek position.
        if (getCurrentAction() == Command.Action.PAUSE) {
            enqueueResume(streamId);
        } else {
            stopAndWait();
            enqueueStart(streamId, seekPositionUs);
        }
    }

    /** Stops reading, releases all readers and resets the seek position. */
    public void reset() {
        stopAndWait();
        releaseReaders();
        // Reset after releasing, so the next start begins at zero.
        this.seekPositionUs = 0;
    }

    public void clearQueue() {
        synchronized (commandQueue) {
            // Pending commands are dropped without waiting for the reader thread.
            commandQueue.clear();
        }
        releaseReaders();
        this.seekPositionUs = 0;
    }

    public AudioMixState getMixer() {
        return mixer;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    /**
     * Creates source reader instances from a presentation object. This also releases any
     * source readers that were previously configured.
     *
     * @param presentation Defines the audio and video tracks to read.
     */
    public void setPresentation(Presentation presentation) {
        reset();
        this.presentation = presentation;
        videoReader = null;
        mixer.release();
        int audioTrackCount = 0;
        for (Presentation.Track track : (List<Presentation.Track>) presentation.tracks) {
            try {
                if (Presentation.TrackType.VIDEO == track.type) {
                    // A second video track throws and is caught below, so only the first one is
                    // read.
                    if (videoReader != null)
                        throw new RuntimeException("No support for multiple video tracks");
                    MediaSources videoTrack = MediaSources.video(track.segments, track.startOffsetUs, syncClock);
                    videoTrack.setLowLatency(lowLatency);
                    videoTrack.setTag("VideoTrack");
                    readers.add(videoTrack);
                    readerSinks.put(videoTrack, videoSink);
                    videoReader = videoTrack;
                } else {
                    // Audio tracks are not read directly; each one feeds the mixer together with
                    // its track id.
                    MediaSources audioTrack = MediaSources.audio(track.segments, track.startOffsetUs, syncClock);
                    audioTrack.setLowLatency(lowLatency);
                    audioTrack.setTag("AudioTrack-" + audioTrackCount++);
                    mixer.addTrack(audioTrack, track.id);
                    mixer.setExtraSegments(track.id, track.extraSegments);
                }
            } catch (Exception e) {
                // A failing track is reported and skipped, and the remaining tracks are still
                // added.
                Toast.makeText(context, "Failed adding track", Toast.LENGTH_SHORT).show();
                Log2.warn(logTag, "Failed adding track " + track.toString());
            }
        }
        // the audio mixer is read as a single source after the video track
        readers.add(mixer);
        readerSinks.put(mixer, audioSink);
        notifyProgress();
    }

    public void pause() {
        enqueue(new Command(Command.Action.PAUSE));
    }

    public void shutdown(){
        // Cleared first, so an already posted progress callback does nothing.
        progressListener = null;
        enqueue(new Command(Command.Action.EXIT));
        if (readerThread != null)
            joinThread(readerThread);
    }

    public void seekTo(long positionUs) {
        synchronized (commandQueue) {
            removeCommands(Command.Action.SEEK);
            removeCommands(Command.Action.START);
            enqueue(new Command(Command.Action.SEEK, null, positionUs));
        }
        // Remembered so the next startStream that is not a resume begins here.
        this.seekPositionUs = positionUs;
    }

}
