/*
 * Watches one timeline model and turns its change flags into update requests on an
 * EffectTrackListener. The base addVideoTo and addAudioTo add nothing, so subclasses supply the
 * media.
 */
package app.effects;

import app.model.Subscription;
import app.model.TimeListener;

import keyframes.ListenableBase;

class ClipController {
    public EffectTrackListener listener;
    private final ListenableBase model;
    public Subscription subscription;

    public ClipController(EffectTrackListener listener, ListenableBase model) {
        this.listener = listener;
        this.model = model;

        subscription = model.subscribe(new TimeListener() {
            @Override
            public void onChanged(int flags) {
                onModelEvent(flags);
            }
        });
    }

    public void addVideoTo(app.video.Presentation.Track composition) {

    }

    public void addAudioTo(app.video.Presentation.Track composition) {

    }

    public void dispose() {
        subscription.remove();
    }

    protected void onModelEvent(int flags) {
        // Flag 1 asks only for an audio remix, 2 or 3 ask for transitions, and any other value, 0
        // included, asks for a full rebuild.
        if (flags == 1) {
            listener.requestAudioMix();
        } else if (flags == 2 || flags == 3) {
            listener.requestTransitions();
        } else {
            listener.requestFullRebuild();
        }
    }
}
