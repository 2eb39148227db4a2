/*
 * Extends the plain model binding with a playback switch that runs on the executor's thread.
 * setPlaybackEnabled queues a task that sets the gadget's loop flag and then calls finish.
 */
package app.effects;

import app.model.AnimationModel;

import app.gadget.DelayedGlExecutor;
import app.gadget.LottieGadget;

/**
 * Binding for animation models whose playback can be switched on and off on the gl thread
 */
class ThreadedBinding extends ModelBinding implements ToggleBinding {
    private final LottieGadget effectRenderer;
    private final DelayedGlExecutor executor;
    private final AnimationModel clipModel;

    public ThreadedBinding(DelayedGlExecutor executor, AnimationModel model, LottieGadget renderer) {
        super(executor, model, renderer);
        this.executor = executor;
        this.clipModel = model;
        this.effectRenderer = renderer;
    }

    @Override
    public void setPlaybackEnabled(final boolean enable) {
        // The gadget is touched only inside the queued task, so the change takes effect when the
        // executor runs it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                effectRenderer.setLoop(enable);
                executor.finish();
            }
        });
    }
}
