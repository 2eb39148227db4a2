/*
 * Keeps one ClipController per model on the timeline's video and audio tracks and fills a
 * presentation's video and audio tracks from them. It also derives transition models between
 * neighbouring video clips for the ShaderScheduler. Timeline changes re-sync the controller maps;
 * any added or removed controller triggers a full rebuild request, and flag 3 also asks for new
 * transitions. The controllers and the timeline subscription live until release, which pause also
 * calls.
 */
package app.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import geometry.Bounds;
import app.model.HasEffect;
import app.model.HasTransform;
import app.model.Subscription;
import app.model.TimeListener;
import geometry.TimeRange;
import model.NamedItem;

import app.shaders.ShaderSpec;
import app.shaders.ShaderSpecs;

import keyframes.CompositionImpl;
import keyframes.FrameProvider;
import keyframes.HasDuration;
import keyframes.ImageClip;
import keyframes.ListenableBase;
import keyframes.VideoClip;

import app.video.Presentation;

import app.log.Log2;

/**
 * The Transitions class is responsible for creating and dispatching transition shaders to the video view
 */
class TransitionManager {
    private static final String TAG = "n";
    public static final Bounds DEFAULT_RECT = new Bounds(.0f, .0f, 100.0f, 100.0f);
    private final CompositionImpl timeline;
    private final EffectTrackListener listener;
    private final ShaderScheduler shaderScheduler;
    /**
     * Separate maps per track, so a model on both tracks gets two controllers that each report its
     * changes.
     */
    private Map<ListenableBase, ClipController> videoItems = new HashMap<>();
    private Map<ListenableBase, ClipController> audioItems = new HashMap<>();
    private final Subscription subscription;

    /**
     * Creates a list of transition models from the timeline model.
     */
    public static List buildTransitions(List<ListenableBase> clips, NamedItem effectListener) {
        List result = new ArrayList();
        long currupos = 0;
        // One candidate per neighbouring pair, so empty or single-clip lists give no transitions
        // and the last clip never starts one.
        for (int i = 0; i < clips.size() - 1; i++) {
            ListenableBase a = clips.get(i);
            ListenableBase b = clips.get(i + 1);

            if (!(a instanceof HasDuration)) {
                Log2.warn(TAG, "A model on the timeline is not derived from HasGetDuration. Fix it");
                // Skipped before the position is advanced, so this clip's length is missing from
                // later transition positions.
                continue;
            }
            if (!(a instanceof FrameProvider && b instanceof FrameProvider)) {
                Log2.warn(TAG, "A model on the timeline is not derived from HasGetFrame. Fix it");
                continue;
            }
            HasDuration av = (HasDuration) a;
            // Position of the boundary after clip a, in the duration-times-1000 unit: clips of
            // 2000 and 3000 ms put the first boundary at 2,000,000.
            currupos += av.getDuration() * 1000;

            NamedItem effect = (a instanceof HasEffect) ? ((HasEffect) a).getEffect() : null;
            if (effect == null || effect.getName() == null) {
                // Clips with no effect, or an unnamed one, fall back to the timeline background
                // item; if that is null too, the pair gets no transition.
                effect = effectListener;
            }
            if (effect == null) {
                continue;
            }
            ShaderSpec ex = ShaderSpecs.find(effect.getName());
            if (ex == null) {
                // Names without a registered ShaderSpec produce no transition.
                continue;
            }

            // Start and end times are applied to the boundary as they stand and clamped at 0. With
            // the boundary at 2,000,000 and start and end times of 500,000, the range is 1,500,000
            // to 2,500,000, stored below as 1500 to 2500.
            long startPos = Math.max(0, currupos - effect.getStartTime());
            long endPos = Math.max(0, effect.getEndTime() + currupos);

            FrameProvider fa = (FrameProvider) a;
            FrameProvider fb = (FrameProvider) b;

            // The frames are requested as Futures: the first frame of the next clip and, through
            // Long.MAX_VALUE, the last frame of the current one. TransitionModel receives the
            // outgoing frame first.
            Future bitmapA = fb.getFrame(0);
            Future bitmapB = fa.getFrame(Long.MAX_VALUE);
            if (bitmapA == null || bitmapB == null) {
                Log2.error(TAG, "Failed extracting bitmap, won't create transition");
                continue;
            }

            Bounds fromRect = DEFAULT_RECT;
            if (a instanceof HasTransform) {
                HasTransform oa = (HasTransform) a;
                // The outgoing rectangle is the current clip's transform at its end, and the
                // incoming one is the next clip's transform at its start. Clips without a
                // transform use the full 0 to 100 rectangle.
                fromRect = (Bounds) oa.getTransform().valueAt(Long.MAX_VALUE);
            }

            Bounds toRect = DEFAULT_RECT;
            if (b instanceof HasTransform) {
                HasTransform ob = (HasTransform) b;
                toRect = (Bounds) ob.getTransform().valueAt(0);
            }

            // The transition range is given in milliseconds
            result.add(new TransitionModel(ex, TimeRange.of(startPos / 1000, endPos / 1000),
                    bitmapB, bitmapA, fromRect, toRect));
        }
        return result;
    }

    public TransitionManager(EffectTrackListener listener, CompositionImpl timeline, ShaderScheduler shaderScheduler) {
        this.timeline = timeline;
        this.listener = listener;
        this.shaderScheduler = shaderScheduler;

        subscription = timeline.subscribe(new TimeListener() {
            @Override
            public void onChanged(int flags) {
                // Flag 3 requests transitions and still falls through to the sync below, which may
                // also ask for a full rebuild.
                if (flags == 3) {
                    TransitionManager.this.listener.requestTransitions();
                }
                if (syncItems()) {
                    TransitionManager.this.listener.requestFullRebuild();
                }
            }
        });
        // Controllers are created and transitions pushed at construction, so the first composition
        // can be built without waiting for a change.
        syncItems();
        rebuildTransitions();
    }

    private ClipController findAudioItem(ListenableBase model) {
        return audioItems.get(model);
    }

    private ClipController findVideoItem(ListenableBase model) {
        return videoItems.get(model);
    }

    private boolean syncItems() {
        boolean itemsChanged = false;
        Map<ListenableBase, ClipController> lastList = new HashMap<>();
        List<ListenableBase> clips = timeline.getVideoTrack();
        for (ListenableBase model : clips) {
            // Existing controllers are reused by key. New ones depend on the model type: ImageClip
            // goes to ImageClipItem, and other types go to the base controller, which adds no
            // media.
            ClipController itm = videoItems.get(model);
            if (itm == null) {
                if (model instanceof VideoClip) {
                    itm = new ImageClipController(listener, (VideoClip) model);
                } else if (model instanceof ImageClip) {
                    itm = new ImageClipItem(listener, (ImageClip) model);
                } else {
                    itm = new ClipController(listener, model);
                }
                itemsChanged = true;
            }
            lastList.put(model, itm);
        }
        for (Map.Entry<ListenableBase, ClipController> itr : videoItems.entrySet()) {
            // Controllers whose model left the track are disposed, which ends their model
            // subscriptions.
            if (!clips.contains(itr.getKey())) {
                itr.getValue().dispose();
                itemsChanged = true;
            }
        }
        // Replacing the map drops the disposed controllers. A track that only reorders its models
        // keeps every controller and reports no change.
        videoItems = lastList;

        lastList = new HashMap<>();
        clips = timeline.getAudioTrack();
        for (ListenableBase model : clips) {
            ClipController itm = audioItems.get(model);
            if (itm == null) {
                if (model instanceof VideoClip) {
                    itm = new ImageClipController(listener, (VideoClip) model);
                } else if (model instanceof ImageClip) {
                    itm = new ImageClipItem(listener, (ImageClip) model);
                } else {
                    itm = new ClipController(listener, model);
                }
                itemsChanged = true;
            }
            lastList.put(model, itm);
        }
        for (Map.Entry<ListenableBase, ClipController> itr : audioItems.entrySet()) {
            if (!clips.contains(itr.getKey())) {
                itr.getValue().dispose();
                itemsChanged = true;
            }
        }
        audioItems = lastList;

        return itemsChanged;
    }

    public void fillComposition(Presentation composition) {
        Presentation.Track video = new Presentation.Track(Presentation.TrackType.VIDEO);
        Presentation.Track audio = new Presentation.Track(Presentation.TrackType.AUDIO);
        for (ListenableBase c : (List<ListenableBase>) timeline.getVideoTrack()) {
            // Assumes syncItems has run for the current tracks; a model without a controller gives
            // null here.
            ClipController cb = findVideoItem(c);
            cb.addVideoTo(video);
        }
        for (ListenableBase c : (List<ListenableBase>) timeline.getAudioTrack()) {
            ClipController cb = findAudioItem(c);
            cb.addAudioTo(audio);
        }
        // Video is added first, which buildComposition relies on when it reads track 0 as the
        // video track.
        composition.tracks.add(video);
        composition.tracks.add(audio);
        // The audio track starts with an empty extra-segment list, which applyAudioTracks later
        // passes to the mixer.
        audio.extraSegments = new ArrayList<>();
    }

    public void pause() {
        release();
    }

    public void release() {
        for (ClipController mp : videoItems.values()) {
            mp.dispose();
        }
        for (ClipController mp : audioItems.values()) {
            mp.dispose();
        }
        videoItems.clear();
        audioItems.clear();
        // After this, no timeline change re-syncs controllers or requests rebuilds.
        subscription.remove();
    }

    public void rebuildTransitions() {
        // The background item is the fallback effect for clips that carry none. The result
        // replaces the scheduler's transition list, which pushes new shaders at once.
        List transitions = TransitionManager.buildTransitions(timeline.getVideoTrack(), timeline.getBackground());
        shaderScheduler.setClipEffects(transitions);
    }
}
