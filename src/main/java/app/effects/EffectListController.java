/*
 * Keeps the listener's list of effect models in step with the timeline. It subscribes to the
 * timeline and to each clip in its effect list. A notification from either source rebuilds the
 * whole list from the timeline's effects and hands it to setTransitionEffects, while timeline
 * notifications also add or drop the per-clip subscriptions. destroy first sends an empty list;
 * release leaves the last list in place.
 */
package app.effects;

import app.model.Subscription;
import app.model.TimeListener;
import timeline.TimelineClip;
import app.log.Log2;
import keyframes.CompositionImpl;
import keyframes.VideoEffectClip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EffectListController {
    private final CompositionImpl timeline;
    private final ShaderScheduler listener;
    private final Subscription subscription;
    private Map items = new HashMap();

    public EffectListController(CompositionImpl compositionImpl, ShaderScheduler listener) {
        this.timeline = compositionImpl;
        this.listener = listener;
        this.subscription = compositionImpl.subscribe(new TimeListener() {
            @Override
            public void onChanged(int aClass) {
                EffectListController.this.reload();
            }
        });
        syncItems();
        publishEffects();
    }

    /**
     * The flag decides whether the listener is cleared first. In both cases every clip
     * subscription is removed, then the timeline subscription.
     */
    private void dispose(boolean z) {
        Log2.debug("VideoEffetListControlle", "dispose");
        if (z) {
            clearEffects();
        }
        for (EffectItem unsubscribe : (Collection<EffectItem>) this.items.values()) {
            unsubscribe.unsubscribe();
        }
        this.items.clear();
        this.subscription.remove();
    }

    /**
     * Subscriptions are synced before publishing, and the sync result is ignored, so every
     * timeline notification republishes.
     */
    private void reload() {
        syncItems();
        publishEffects();
    }

    /**
     * Effects are read from getEffects, while subscriptions follow getEffectList. Each publish
     * wraps every effect in a new EffectModel.
     */
    private void publishEffects() {
        List arrayList = new ArrayList();
        for (VideoEffectClip effectModel : (List<VideoEffectClip>) this.timeline.getEffects()) {
            arrayList.add(new EffectModel(effectModel));
        }
        this.listener.setTransitionEffects(arrayList);
    }

    private void clearEffects() {
        this.listener.setTransitionEffects(Collections.emptyList());
    }

    /**
     * Returns true when a clip was added or removed. A clip seen before keeps its existing
     * EffectItem and subscription.
     */
    private boolean syncItems() {
        boolean z = false;
        Map hashMap = new HashMap();
        List effectList = this.timeline.getEffectList();
        for (TimelineClip timelineClip : (List<TimelineClip>) effectList) {
            // find existing controller for the clip
            EffectItem effectItem = (EffectItem) this.items.get(timelineClip);
            // if not found create one, and indicate we have side effects
            if (effectItem == null) {
                effectItem = new EffectItem(timelineClip);
                z = true;
            }
            hashMap.put(timelineClip, effectItem);
        }
        // drop the controllers of clips that are gone
        for (Map.Entry entry : (Set<Map.Entry>) this.items.entrySet()) {
            if (!effectList.contains(entry.getKey())) {
                ((EffectItem) entry.getValue()).unsubscribe();
                z = true;
            }
        }
        this.items = hashMap;
        return z;
    }

    public void release() {
        dispose(false);
    }

    public void destroy() {
        dispose(true);
    }

    /**
     * Subscribes to one effect clip, so any change to that clip republishes the full effect list.
     */
    private class EffectItem {
        public Subscription subscription;

        public EffectItem(TimelineClip clip) {
            this.subscription = clip.subscribe(new TimeListener() {
                @Override
                public void onChanged(int aClass) {
                    EffectListController.this.publishEffects();
                }
            });
        }

        public void unsubscribe() {
            this.subscription.remove();
        }
    }
}
