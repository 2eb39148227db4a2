/*
 * Builds a Presentation from the timeline, gives it to the player and keeps it current. At
 * construction it wires up the helper objects, builds the composition and audio mix, sets the crop
 * keyframes and opens the presentation. Change requests from clip controllers and audio tracks
 * reach the private UpdateRunnable. It gathers them as bit flags and, 10 ms later on the handler,
 * rebuilds only what was asked. pause and resume each shut the helpers down: pause releases them
 * and detaches the bindings, while resume destroys them and removes the views.
 */
package app.effects;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.model.BaseEffect;
import geometry.Bounds;

import keyframes.CompositionImpl;
import keyframes.HasDuration;
import keyframes.ImageClip;
import keyframes.KeyframeTrack;
import keyframes.ListenableBase;
import keyframes.TimedValue;

import app.gadget.Gadget;

import app.video.CropKeyframe;
import app.video.DefaultSourceFactory;
import app.video.MediaReader;
import app.video.Presentation;
import app.video.SourceFactory;
import app.video.VideoOutput;

import app.log.Log2;

/**
 * Keeps the player's composition, crops and shaders in sync with the timeline
 */
public class TimelineComposer {
    private static final String TAG = "g";
    private static final Bounds DEFAULT_RECT = new Bounds(.0f, .0f, 100.f, 100.f);
    private final Handler handler;
    private final VideoOutput editor;
    private final BindingManager sourceBindings;
    private final EffectListController effectRenderer;
    private final AudioTrackSync clipBindings;
    private final EffectItemFactory frameScheduler;
    private final TransitionManager transitions;
    private final ShaderScheduler shaderScheduler;
    private final MediaReader player;
    private final CompositionImpl timeline;
    private final SourceFactory playerListener;
    /**
     * Replaced on every full rebuild; updateCrops and applyAudioTracks read whichever composition
     * is current.
     */
    private Presentation composition;

    public TimelineComposer(Handler handler, CompositionImpl timeline, MediaReader player, VideoOutput editor, SourceFactory playerListener) {
        this.handler = handler;
        this.timeline = timeline;
        this.editor = editor;
        this.player = player;
        this.playerListener = playerListener;

        // updateTask is already set here, since field initializers run before the constructor body
        // even though it is declared further down.
        sourceBindings = new BindingManager(timeline, editor);
        shaderScheduler = new ShaderScheduler(editor);
        effectRenderer = new EffectListController(timeline, shaderScheduler);
        clipBindings = new AudioTrackSync(updateTask, timeline);
        frameScheduler = new EffectItemFactory(handler, timeline, editor);
        transitions = new TransitionManager(updateTask, timeline, shaderScheduler);

        // transitions and clipBindings must exist before this call, because buildComposition asks
        // them to fill the tracks.
        composition = buildComposition(timeline);
        AudioMixer.buildAudioMix(composition, timeline);
        updateCrops();

        player.setPresentation(composition);
    }

    private void applyAudioTracks() {
        AudioMixer.buildAudioMix(composition, timeline);
        for (Presentation.Track c : (List<Presentation.Track>) composition.tracks) {
            // Pushes each track's extra segments, as left by buildAudioMix, to the player's mixer
            // under the track id without reopening the presentation.
            player.getMixer().setExtraSegments(c.id, c.extraSegments);
        }
    }

    private void updateCrops() {
        Presentation c = composition;

        CompositionImpl t = timeline;
        for (Presentation.Track track : (List<Presentation.Track>) c.tracks) {
            if (track.type == Presentation.TrackType.VIDEO) {
                // Video tracks start each crop pass with an empty extra-segment list.
                track.extraSegments = new ArrayList<>();
            }
        }
        long currupos = 0;
        List<CropKeyframe> cropVal = new ArrayList<>();
        // Positions are kept in the scaled unit, clip duration times 1000, and advance clip by
        // clip: clips of 2000 and 3000 ms span [0, 2,000,000) and [2,000,000, 5,000,000).
        for (ListenableBase ol1 : (List<ListenableBase>) t.getVideoTrack()) {
            if (!(ol1 instanceof HasDuration)) {
                // A clip without a duration would leave every later position unknown, so the whole
                // update fails.
                throw new RuntimeException("A model on the timeline is not derived from HasGetDuration. Fix it");
            }
            HasDuration clip = (HasDuration) ol1;
            long endpos = currupos + clip.getDuration() * 1000;
            if (ol1 instanceof ImageClip) {
                ImageClip ic = (ImageClip) ol1;
                KeyframeTrack speed = ic.getTransform();
                if (ic.getDuration() != 0) {
                    List<TimedValue> keys = speed.getKeys();
                    cropVal.add(new CropKeyframe(currupos, (Bounds) ic.getTransform().valueAt(0)));
                    if (keys.isEmpty() || keys.get(0).time > 0) {
                        // When no key sits at time 0, the start value is added a second time,
                        // giving two keyframes at the clip start.
                        cropVal.add(new CropKeyframe(currupos, (Bounds) ic.getTransform().valueAt(0)));
                    }
                    for (TimedValue key : keys) {
                        long abpos = currupos + key.time * 1000;
                        // Keys at or past the last unit of the clip are cut off, along with every
                        // key after them.
                        if (abpos >= endpos - 1) {
                            break;
                        }
                        cropVal.add(new CropKeyframe(abpos, (Bounds) key.value));
                    }
                    if (keys.isEmpty() || keys.get(keys.size() - 1).time < endpos - 1) {
                        // The closing keyframe, one unit before the clip end, takes the transform
                        // value at the clip's full duration.
                        cropVal.add(new CropKeyframe((endpos - 1), (Bounds) ic.getTransform().valueAt(ic.getDuration())));
                    }
                }
            } else {
                // Other clips are held at the full 0 to 100 rectangle from start to end;
                // zero-length clips add nothing.
                if (endpos != 0) {
                    cropVal.add(new CropKeyframe(currupos, DEFAULT_RECT));
                    cropVal.add(new CropKeyframe((endpos - 1), DEFAULT_RECT));
                }
            }
            currupos += clip.getDuration() * 1000;
        }
        // All keyframes for the track go to the output in one call, in clip order.
        editor.setCrop(cropVal);
    }

    public static void create(Handler handler, CompositionImpl timeline, MediaReader player, VideoOutput editor, DefaultSourceFactory playerListener) {
        // The composer is built and paused straight away, and no reference to it is returned.
        new TimelineComposer(handler, timeline, player, editor, playerListener).pause();
    }

    public Presentation buildComposition(CompositionImpl timeline) {
        Presentation result = new Presentation();
        transitions.fillComposition(result);
        clipBindings.buildAudioTracks(result);
        // Track 0 is the video track, because fillComposition adds video before audio.
        long videoLen = ((Presentation.Track) result.tracks.get(0)).getDuration();

        // Pad the video track with a blank source if it is shorter than the timeline
        if (videoLen / 1000 < timeline.computeDuration()) {
            // Example: a 5000 ms timeline with 4,000,000 units of video gets 1,000,000 units of
            // filler.
            long delta = (timeline.computeDuration() * 1000) - videoLen;
            ((Presentation.Track) result.tracks.get(0)).segments.add(new MediaSources.ImageSource(delta));
        }

        return result;
    }

    /**
     * Pauses the model by pausing all it's behavior.
     */
    public void pause() {
        frameScheduler.release();
        clipBindings.release();
        transitions.pause();
        // Removing the pending update keeps a queued rebuild from running after the helpers are
        // released.
        handler.removeCallbacks(updateTask);
        effectRenderer.release();
        sourceBindings.detach();
    }

    public void resume() {
        frameScheduler.destroy();
        clipBindings.clear();
        transitions.release();
        handler.removeCallbacks(updateTask);
        effectRenderer.destroy();
        sourceBindings.destroy();
    }

    public ModelBinding findBinding(BaseEffect model) {
        return sourceBindings.findBindingForModel(model);
    }

    public ModelBinding findBindingForView(Gadget gadget) {
        return sourceBindings.findBindingForView(gadget);
    }

    public static class TrackSpec {
        public int kind;
        public float originX, originY, scale;
        public List keyframes = new ArrayList<>();

        public TrackSpec(int kind) {
            this.kind = kind;
        }
    }

    // Collects change requests and runs them on the handler
    private final UpdateRunnable updateTask = new UpdateRunnable();

    /**
     * Bits: 1 full rebuild, 2 audio mix, 4 crops, 8 transitions. pendingFlags collects requested
     * bits until run clears them.
     */
    private class UpdateRunnable implements Runnable, EffectTrackListener {
        public int pendingFlags;

        private void scheduleUpdate(int idx) {
            int flags = pendingFlags;
            // A request whose bits are all pending already is dropped without posting. Otherwise
            // its bits are added and another run is posted, so requestCrops then requestAudioMix
            // leave flags 6 and two posts, the second of which finds nothing to do.
            if ((flags & idx) == idx)
                return;
            pendingFlags = flags | idx;
            handler.postDelayed(this, 10);
        }

        @Override
        public void requestFullRebuild() {
            // A full rebuild sets all four bits, so run's later branches find them already
            // cleared.
            scheduleUpdate(1 | 2 | 4 | 8);
        }

        @Override
        public void requestAudioMix() {
            scheduleUpdate(2);
        }

        @Override
        public void requestCrops() {
            scheduleUpdate(4);
        }

        @Override
        public void requestTransitions() {
            scheduleUpdate(8);
        }

        @Override
        public void run() {
            if ((pendingFlags & 1) != 0) {
                Log2.debug(TAG, "Creating composition");
                composition = buildComposition(timeline);
                Log2.debug(TAG, "Computing audio mix");
                AudioMixer.buildAudioMix(composition, timeline);
                Log2.debug(TAG, "Opening composition");
                // The new presentation is opened before the crops are recomputed for it.
                player.setPresentation(composition);
                updateCrops();
                Log2.debug(TAG, "Updating transitions");
                transitions.rebuildTransitions();
                Log2.debug(TAG, "All done");

                // All four bits are cleared because the full path covers them. This path calls
                // buildAudioMix but not the mixer push that applyAudioTracks performs.
                pendingFlags &= ~2;
                pendingFlags &= ~4;
                pendingFlags &= ~1;
                pendingFlags &= ~8;
            }
            if ((pendingFlags & 2) != 0) {
                applyAudioTracks();
                pendingFlags &= ~2;
            }
            if ((pendingFlags & 4) != 0) {
                updateCrops();
                pendingFlags &= ~4;
            }
            if ((pendingFlags & 8) != 0) {
                transitions.rebuildTransitions();
                pendingFlags &= ~8;
            }
        }
    }
}
