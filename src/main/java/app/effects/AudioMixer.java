/*
 * Computes volume keyframes for the player's audio tracks and stores them as each track's
 * extraSegments. Each clip on the main audio track and each layered clip adds a four-point
 * envelope. The points are sorted by time, and at each one every track is walked from highest kind
 * to lowest, so upper layers scale down the tracks beneath them. The presentation must already
 * hold two tracks plus one per layer: index 1 gets the main track's keyframes, and each index from
 * 2 gets one layer.
 */
package app.effects;

import app.log.Log2;
import app.video.Presentation;
import keyframes.CompositionImpl;
import keyframes.HasDuration;
import keyframes.TimedLayer;
import keyframes.VideoClip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AudioMixer {

    private static final String LOG_TAG = "b";

    /**
     * Appends a keyframe, but first drops the last one when the last two already carry the same
     * value, so a flat run keeps only its first and newest point. Example: three 0.5 points in a
     * row leave the first and the third.
     */
    private static void addVolumePoint(List list, long time, float volume) {
        if (list.size() >= 2 && ((Presentation.SpeedChange) list.get(list.size() - 1)).speed == volume && ((Presentation.SpeedChange) list.get(list.size() - 2)).speed == volume) {
            list.remove(list.size() - 1);
        }
        list.add(new Presentation.SpeedChange(time, volume));
    }

    public static void buildAudioMix(Presentation presentation, CompositionImpl timeline) {

        // Audio tracks are reset first, so an early return below leaves empty lists rather than
        // old keyframes.
        for (Presentation.Track track : (List<Presentation.Track>) presentation.tracks) {
            if (track.type == Presentation.TrackType.AUDIO) {
                track.extraSegments = new ArrayList();
            }
        }

        int numAudioTrack = 1 + 1 + timeline.getClipsByLayer().size();

        if (presentation.tracks.size() != numAudioTrack) {
            Log2.warn(LOG_TAG, "No match between player track and composition track, can't compute audio mix");
            return;
        }

        List volumePoints = new ArrayList();
        Map trackSpecs = new HashMap();
        long curStart = 0;
        for (Object clip : timeline.getAudioTrack()) {
            if (clip instanceof VideoClip) {
                VideoClip videoClip = (VideoClip) clip;
                float volume = videoClip.getSpeed();
                long duration = videoClip.getDuration() * 1000;
                long trimStart = curStart + videoClip.getTrimStart();
                long trimEnd = curStart + duration - videoClip.getTrimEnd();
                long mid = curStart + duration / 2;
                // Clamping to the midpoint keeps trimStart at or before trimEnd, so the four
                // points stay in order even when the trims overlap. Example: start 0, duration
                // 10000, trimStart 8000 and trimEnd 1000 give 5000 and 9000.
                trimStart = Math.min(trimStart, mid);
                trimEnd = Math.max(trimEnd, mid);
                // The last argument is the envelope weight: 0 at the clip edges and 1 between the
                // trim points. The scale for lower tracks is fixed at 1 on the main track.
                volumePoints.add(VolumePoint.create(1, curStart, volume, 1f, 0f));
                volumePoints.add(VolumePoint.create(1, trimStart, volume, 1f, 1f));
                volumePoints.add(VolumePoint.create(1, trimEnd, volume, 1f, 1f));
                volumePoints.add(VolumePoint.create(1, curStart + duration, volume, 1f, 0f));
            }

            // Every clip advances the cursor, including clips that are not VideoClip and add no
            // points.
            if (clip instanceof HasDuration) {
                curStart += ((HasDuration) clip).getDuration() * 1000;
            } else {
                throw new RuntimeException("A model on the timeline is not derived from HasGetDuration. Fix it");
            }
        }

        trackSpecs.put(1, new TimelineComposer.TrackSpec(0));

        int trackLayer = 2;
        for (List layers : (Collection<List>) timeline.getClipsByLayer().values()) {
            for (Object clip : layers) {
                TimedLayer layer = (TimedLayer) clip;
                long curLayerStart = layer.getTimeOffset() * 1000;
                long duration = layer.getDuration() * 1000;
                long trimStart = curLayerStart + layer.getTrimStart();
                long trimEnd = curLayerStart + duration - layer.getTrimEnd();
                long mid = curLayerStart + duration / 2;
                trimStart = Math.min(trimStart, mid);
                trimEnd = Math.max(trimEnd, mid);
                float volume = layer.getSpeed();
                float scale = layer.getScale();
                volumePoints.add(VolumePoint.create(trackLayer, curLayerStart, volume, scale, 0f));
                volumePoints.add(VolumePoint.create(trackLayer, trimStart, volume, scale, 1f));
                volumePoints.add(VolumePoint.create(trackLayer, trimEnd, volume, scale, 1f));
                volumePoints.add(VolumePoint.create(trackLayer, curLayerStart + duration, volume, scale, 0f));
                // Each clip in a layer overwrites this entry, so the last clip's index decides the
                // layer's kind and therefore its place in the processing order.
                trackSpecs.put(trackLayer, new TimelineComposer.TrackSpec(layer.getIndex() * 65536 + trackLayer));
            }
            trackLayer++;
        }

        if (trackLayer != presentation.tracks.size()) {
            Log2.warn(LOG_TAG, "audio track count form model and player composition do not match, can't compute audio mix");
            return;
        }

        // Sort the volume points by time
        Collections.sort(volumePoints, new Comparator() {
            public int compareTimes(VolumePoint volumePoint, VolumePoint volumePoint2) {
                // Collections.sort is stable, so points at equal times keep their insertion order,
                // with main-track points first.
                return Long.compare(volumePoint.time, volumePoint2.time);
            }

            @Override
            public int compare(Object o, Object o2) {
                return compareTimes((VolumePoint) o, (VolumePoint) o2);
            }
        });

        List trackSpecs2 = new ArrayList(trackSpecs.values());
        Collections.sort(trackSpecs2, new Comparator() {

            public int compareKinds(TimelineComposer.TrackSpec trackSpec, TimelineComposer.TrackSpec trackSpec2) {
                // Negated so that the highest kind comes first.
                return -Integer.compare(trackSpec.kind, trackSpec2.kind);
            }

            @Override
            public int compare(Object o, Object o2) {
                return compareKinds((TimelineComposer.TrackSpec) o, (TimelineComposer.TrackSpec) o2);
            }
        });


        for (Object volumePoint : volumePoints) {
            VolumePoint vpoint = (VolumePoint) volumePoint;
            TimelineComposer.TrackSpec trackSpec2 = (TimelineComposer.TrackSpec) trackSpecs.get(vpoint.track);
            // The TrackSpec fields hold each track's current state: originY the volume, scale the
            // scale for lower tracks, and originX the envelope weight. Only this point's track
            // changes here.
            trackSpec2.originY = vpoint.volume;
            trackSpec2.scale = vpoint.fadeIn;
            trackSpec2.originX = vpoint.fadeOut;

            float volume = 1f;
            float fadeIn = 0f;
            // volume is the gain left for the next track, and fadeIn is the share already taken by
            // tracks above. Example: a layer at weight 1, volume 0.5 and scale 0.2 sits above the
            // main track at weight 1 and volume 1. The layer yields 0.5, after which fadeIn
            // becomes 1 and volume 0.2, so the main track yields 0.2.
            for (TimelineComposer.TrackSpec trackSpec : (List<TimelineComposer.TrackSpec>) trackSpecs2) {
                float fadeOut = trackSpec.originX * (1f - fadeIn);
                addVolumePoint(trackSpec.keyframes, vpoint.time, trackSpec.originX * trackSpec.originY * volume);
                fadeIn += trackSpec.originX * (1f - fadeIn);
                volume = volume * (1f - fadeOut) + trackSpec.scale * fadeOut;
            }
        }

        // Map keys are presentation track indexes, so index 0 is never assigned here.
        for (Map.Entry entry : (Set<Map.Entry>) trackSpecs.entrySet()) {
            ((Presentation.Track) presentation.tracks.get((Integer) entry.getKey())).extraSegments = ((TimelineComposer.TrackSpec) entry.getValue()).keyframes;
        }
    }

    /**
     * One envelope point for one presentation track: volume holds the clip's speed value, fadeIn
     * the scale applied to lower tracks, and fadeOut the envelope weight.
     */
    public static final class VolumePoint {

        final int track;
        final long time;
        final float volume;
        final float fadeIn;
        final float fadeOut;

        private VolumePoint(int n, long time, float volume, float fadeIn, float fadeOut) {
            this.track = n;
            this.time = time;
            this.volume = volume;
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
        }

        public static VolumePoint create(int n, long time, float volume, float fadeIn, float fadeOut) {
            return new VolumePoint(n, time, volume, fadeIn, fadeOut);
        }

    }
}
