/*
 * Watches one timeline clip and forwards its change notifications to the owner. Change code 1 asks
 * only for an audio remix; any other code asks for a full rebuild.
 */
package app.effects;

import app.model.Subscription;
import app.model.TimeListener;
import keyframes.TimedLayer;

class ClipItem {
    public EffectTrackListener owner;
    private TimedLayer clip;
    public Subscription subscription;

    public ClipItem(EffectTrackListener owner, TimedLayer clip) {
        this.owner = owner;
        this.clip = clip;
        this.subscription = clip.subscribe(new TimeListener() {
            @Override
            public void onChanged(int aClass) {
                ClipItem.this.onEvent(aClass);
            }
        });
    }

    /**
     * Called by the owner when the clip leaves the timeline or when the owner clears its items.
     */
    public void unsubscribe() {
        this.subscription.remove();
    }

    protected void onEvent(int aClass) {
        if (aClass == 1) {
            this.owner.requestAudioMix();
        } else {
            this.owner.requestFullRebuild();
        }
    }
}
