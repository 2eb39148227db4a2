/*
 * Keeps one ClipItem subscription per timeline clip and asks the listener for a full rebuild
 * whenever a timeline notification changes the set of clips. It also builds one player audio track
 * per timeline layer. The constructor's first sync only creates the items; its result triggers no
 * rebuild.
 */
package app.effects;

import app.model.Subscription;
import app.model.TimeListener;
import app.video.Presentation;
import keyframes.CompositionImpl;
import keyframes.TimedLayer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AudioTrackSync {
    private final CompositionImpl timeline;
    private final EffectTrackListener listener;
    private final Subscription subscription;
    private Map items = new HashMap();

    public AudioTrackSync(EffectTrackListener effectTrackListener, CompositionImpl compositionImpl) {
        this.timeline = compositionImpl;
        this.listener = effectTrackListener;
        this.subscription = compositionImpl.subscribe(new TimeListener() {
            @Override
            public void onChanged(int aClass) {
                if (AudioTrackSync.this.syncItems()) {
                    AudioTrackSync.this.listener.requestFullRebuild();
                }
            }
        });
        syncItems();
    }

    /**
     * Reuses the existing ClipItem for each current clip, creates one for each new clip, and
     * unsubscribes items whose clip is gone. Returns true when any item was added or removed.
     */
    private boolean syncItems() {
        boolean z = false;
        Map hashMap = new HashMap();
        List clips = this.timeline.getClips();
        for (TimedLayer timedLayer : (List<TimedLayer>) clips) {
            ClipItem clipItem = (ClipItem) this.items.get(timedLayer);
            if (clipItem == null) {
                clipItem = new ClipItem(this.listener, timedLayer);
                z = true;
            }
            hashMap.put(timedLayer, clipItem);
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.items.entrySet()) {
            if (!clips.contains(entry.getKey())) {
                ((ClipItem) entry.getValue()).unsubscribe();
                z = true;
            }
        }
        this.items = hashMap;
        return z;
    }

    public void buildAudioTracks(Presentation presentation) {
        for (List layers : (Collection<List>) this.timeline.getClipsByLayer().values()) {
            Presentation.Track track = new Presentation.Track(Presentation.TrackType.AUDIO);
            presentation.tracks.add(track);

            // lastLayer is the previous clip's end plus one, and a clip that starts later is
            // preceded by a blank segment filling the gap. Example: a clip at 0 lasting 100 ends
            // at 101, so a clip at 150 gets a blank of 49 before it.
            long lastLayer = 0;
            for (Object layer : layers) {
                long curLayerStart = ((TimedLayer) layer).getTimeOffset();
                if(curLayerStart > lastLayer) {
                    track.segments.add(MediaSources.createBlankSource(curLayerStart - lastLayer));
                }

                track.segments.add(MediaSources.createAudioSource((TimedLayer) layer));
                lastLayer = curLayerStart + 1 + ((TimedLayer) layer).getDuration();
            }
        }
    }

    public void release() {
        clear();
    }

    /**
     * release and clear both detach from the timeline and from every clip, then empty the item
     * map.
     */
    public void clear() {
        this.subscription.remove();
        for (ClipItem unsubscribe : (Collection<ClipItem>) this.items.values()) {
            unsubscribe.unsubscribe();
        }
        this.items.clear();
    }
}
