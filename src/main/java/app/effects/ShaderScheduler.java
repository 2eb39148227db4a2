/*
 * Turns transitions and effects into consecutive shader steps and hands them to the ShaderHost
 * whenever either list is replaced. Each step covers the span between two successive start or end
 * events. It carries the transition active at that time and a copy of the effects active then.
 */
package app.effects;

import com.weldavia.mediacore.videffects.ShaderHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import geometry.TimeRange;

public class ShaderScheduler {
    private final ShaderHost host;
    private List clipEffects = new ArrayList<>();
    private List transitionEffects = new ArrayList<>();

    public ShaderScheduler(ShaderHost host) {
        this.host = host;
    }

    /**
     * Events arrive as start, end pairs in insertion order. From the second pair on, a start
     * earlier than the previous pair's end moves to one past that end: pairs [1000, 2000] and
     * [1500, 2500] become [1000, 2000] and [2001, 2500]. Lists with fewer than two pairs are left
     * alone.
     */
    private void enforceMinGaps(List events) {
        int sizeofList = events.size();
        if (sizeofList > 3) {
            long time = ((TimelineEvent) events.get(1)).time;
            for (int i = 2; i < sizeofList; i += 2) {
                TimelineEvent text = (TimelineEvent) events.get(i);
                if (text.time < time) {
                    text.time = time + 1;
                }
                time = ((TimelineEvent) events.get(i + 1)).time;
            }
        }
    }

    private void pushShaders() {
        List shaders = buildSteps();
        host.setShaders(shaders);
    }

    /**
     * Builds a time-ordered list of shader steps from the transitions and effects,
     * moving each transition's start past the end of the previous one.
     */
    public List buildSteps() {
        List result = new ArrayList<>();
        List timeline = new ArrayList<>();

        // Insert the start and end of every transition into the timeline
        for (TransitionModel tm : (List<TransitionModel>) clipEffects) {
            timeline.add(TimelineEvent.transitionStart(tm));
            timeline.add(TimelineEvent.transitionEnd(tm));
        }

        // Gaps are enforced before effects are added, so only the transition pairs are spaced out
        // and effects may overlap freely.
        enforceMinGaps(timeline);

        // Insert the effects into the timeline
        for (EffectModel effect : (List<EffectModel>) transitionEffects) {
            timeline.add(TimelineEvent.effectStart(effect));
            timeline.add(TimelineEvent.effectEnd(effect));
        }

        // Sort the events by time
        Comparator<TimelineEvent> timeComparator = new Comparator<TimelineEvent>() {
            @Override
            public int compare(TimelineEvent hCheckOverlaps, TimelineEvent t1) {
                return Long.compare(hCheckOverlaps.time, t1.time);
            }
        };
        // Collections.sort is stable, so events with equal times keep their insertion order.
        Collections.sort(timeline, timeComparator);

        List effects = new ArrayList<>();
        TransitionModel activeTransition = null;
        for (TimelineEvent e : (List<TimelineEvent>) timeline) {
            long start = e.time;
            if (e.start) {
                if (e.effect != null) {
                    effects.add(e.effect);
                }
                if (e.transition != null) {
                    activeTransition = e.transition;
                }
            } else {
                if (e.transition != null) {
                    // Clearing without checking which transition ended relies on the spacing above
                    // keeping transitions from overlapping.
                    activeTransition = null;
                }
                if (e.effect != null) {
                    effects.remove(e.effect);
                }
            }
            // The effects list is copied so later events do not change steps already built.
            TransitionShaderEffect prevshader = new TransitionShaderEffect(activeTransition, new ArrayList<>(effects));

            prevshader.setSource(TimeRange.startingAt(start));

            // Close the previous step at this time and drop it if it became empty
            if (!result.isEmpty()) {
                TransitionShaderEffect prev = (TransitionShaderEffect) result.get(result.size() - 1);
                prev.setSource(TimeRange.ofMicros(prev.getFrame().getStart(), start));
                // Example: an effect starting at 3000 together with a transition starting at 3000
                // yields a single step from 3000 that carries both.
                if (start == prev.getFrame().getStart()) {
                    result.remove(result.size() - 1);
                }
            }

            // The final step keeps an open-ended range, and empty input lists give an empty
            // result.
            result.add(prevshader);
        }
        return result;
    }

    public void setClipEffects(List effects) {
        this.clipEffects = effects;
        // Each setter rebuilds and pushes the whole list, so setting both lists produces two
        // pushes.
        pushShaders();
    }

    public void setTransitionEffects(List effects) {
        this.transitionEffects = effects;
        pushShaders();
    }
}
