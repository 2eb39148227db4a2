package app.video;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import java.util.Objects;

import app.effects.TimelineComposer;
import keyframes.CompositionImpl;
import model.Composition;
import video.FontProvider;

/**
 * Drives video playback: owns the renderer, clock, and reading engine, and orchestrates
 * stream lifecycle, seeking, and playback speed.
 */
public abstract class PlaybackController {
    private final Context context;
    private final Renderer source;
    private final VideoOutput playbackSettings;
    private SourceFactory syncClock;
    private final TrackSink engine;
    private final TrackSink audioSink;
    private final BaseEffectTrack clock;
    private final MediaReader reader;
    private Handler handler;
    private int streamCounter = 0;
    private CompletionListener completionListener;
    /**
     * Posted with a 500 ms delay; seekTo and release remove it, so a seek soon after the end
     * cancels completion.
     */
    private Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            if (completionListener != null)
                completionListener.onCompleted();
        }
    };
    private TimelineComposer renderer;

    /** Sets the listener that is notified when all tracks have reached the end of stream. */
    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public PlaybackController(Context context, VideoOutput playbackSettings) {
        this.context = context;
        handler = new Handler(context.getMainLooper());

        this.playbackSettings = playbackSettings;
        clock = new BaseEffectTrack();
        playbackSettings.setClock(clock);

        source = playbackSettings.getRenderer();

        // wraps the clock; the reader passes it the mixed audio samples
        engine = new TrackSink(clock);

        // wraps the output renderer; the reader passes it the video samples
        audioSink = new TrackSink(source);

        syncClock = new DefaultSourceFactory();
        // MediaReader takes the video sink before the audio sink, so audioSink gets video and
        // engine gets the mixed audio.
        reader = new MediaReader(context, audioSink, engine, syncClock);
        // This applies only to presentations set from now on; the reader's initial empty
        // presentation is already built.
        reader.setLowLatency(true);
        CompositionImpl composition = new CompositionImpl(context);
        FontProvider.init(context);
        renderer = new TimelineComposer(handler, composition, reader, playbackSettings, syncClock);
    }

    private void scheduleCompletionCheck() {
        // Completion needs both sinks at end of stream, so whichever ends second schedules the
        // check.
        if (engine.isEndOfStream() && audioSink.isEndOfStream()) {
            handler.postDelayed(completionCheck, 500);
        }
    }

    protected TimelineComposer getRenderer() {
        return renderer;
    }

    /** Returns the current playback position in milliseconds. */
    public long getPositionMs() {
        MediaCodec.BufferInfo lastBufferInfo = engine.lastBufferInfo;
        long timeUs = clock.getTimeUs();
        // Falls back when the clock is over a second from the last sample, e.g. clock 5,200,000
        // against sample 3,900,000 differs by 1.3 s.
        if (lastBufferInfo == null || Math.abs(timeUs - lastBufferInfo.presentationTimeUs) > 1_000_000)  {
            // no sample info yet, or the clock is more than a second away from the last sample
            return clock.playbackPositionUs / 1000;
        }
        return timeUs / 1000;
    }

    /**
     * Replaces the current composition with the given one. The previous composer is
     * handed over to {@code resume()} before a new one is created.
     */
    public void open(Composition composition){

        if (!(composition instanceof CompositionImpl)){
            throw new IllegalArgumentException("open method expected arguments of type CompositionImpl");
        }

        CompositionImpl compositionImpl = (CompositionImpl) composition;
        renderer.resume();
        renderer = new TimelineComposer(handler, compositionImpl, reader, playbackSettings, syncClock);
    }

    public void pause(){
        playbackSettings.setPause(true);
        reader.pause();
    }

    public void release(){
        playbackSettings.setPause(false);
        playbackSettings.setPlayMode(RenderMode.FRAMEBYFRAME);
        clock.setRunning(true);
        // Readers are stopped and released while the reader thread still runs, and shutdown then
        // ends that thread.
        reader.reset();
        handler.removeCallbacks(completionCheck);
        clock.reset();
        if (source != null)
            playbackSettings.setRenderer(source);
        reader.shutdown();
        renderer.resume();
    }

    public void seekTo(long timeMs){
        playbackSettings.setPause(false);
        clock.setRunning(false);
        // Converts milliseconds to microseconds: 1500 ms becomes 1,500,000 for both the clock and
        // the reader.
        clock.setPositionUs(timeMs * 1000);
        playbackSettings.setPlayMode(RenderMode.FRAMEBYFRAME);
        reader.seekTo(timeMs * 1000);
        handler.removeCallbacks(completionCheck);
    }

    /** Registers a listener that receives the presentation duration in milliseconds. */
    public void setProgressListener(FrameCallback listener){
        reader.setProgressListenerTo(listener);
    }

    public void setPlaybackSpeed(float speed){
        clock.setSpeed(speed);
    }

    /** Starts reading a new stream under a fresh stream id. */
    public void startStream(){
        // Ids run 0, 1, 2 and so on; only engine gets the expected id, so only engine records
        // buffer info.
        String streamId = Integer.toString(streamCounter++);
        // Set before the reader starts, so onStreamStarted with this id matches.
        engine.setStreamId(streamId);
        playbackSettings.setPause(false);
        clock.setRunning(true);
        playbackSettings.setPlayMode(RenderMode.STREAM);
        reader.startStream(streamId);
    }


    /*
     * Forwards samples to a delegate sink, remembers the buffer info of the last sample
     * of the expected stream and tracks when the stream ends so playback can be marked as completed.
     */
    private class TrackSink extends BaseSink implements StreamListener {
        private String expectedStreamId;
        private String playingStreamId;
        private boolean endOfStream;
        private MediaCodec.BufferInfo lastBufferInfo;

        @Override
        public void onStreamStarted(String streamId) {
            playingStreamId = streamId;
            // A new stream clears the previous end-of-stream flag.
            endOfStream = false;
        }

        public boolean isEndOfStream() {
            return endOfStream;
        }

        public TrackSink(Renderer delegate) {
            super(delegate);
        }

        @Override
        public Object getAttachment(Class key) {
            if (key == StreamListener.class) {
                // This is how MediaReader finds the sink to call onStreamStarted on.
                return  this;
            } else {
                return super.getAttachment(key);
            }
        }

        /**
         * Passes the sample on to the delegate and records its buffer info while the
         * playing stream is the expected one.
         *
         * @param sample the sample to forward
         */
        @Override
        public void onSample(CodecSample sample) {
            // The flag is set before forwarding, so an end-of-stream sample's buffer info is never
            // recorded.
            if ((sample.getBufferInfo().flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
                scheduleCompletionCheck();
            }
            delegate.onSample(sample);
            if (!endOfStream && Objects.equals(playingStreamId, expectedStreamId))
                lastBufferInfo = sample.getBufferInfo();
        }

        /**
         * Sets the stream whose buffer info is recorded and clears the last recorded info.
         * @param streamId associated with following data
         */
        public void setStreamId(String streamId) {
            expectedStreamId = streamId;
            // Cleared so getPositionMs uses the clock fallback until a sample of the new stream
            // arrives.
            lastBufferInfo = null;
        }
    }
}
