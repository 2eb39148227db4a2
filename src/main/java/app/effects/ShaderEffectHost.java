/*
 * Binds an effect target to a text gadget. On setPlaying, it queues onto the GL executor a task
 * that turns the gadget's border drawing on while playing and off otherwise.
 */
package app.effects;

import app.gadget.DelayedGlExecutor;
import app.gadget.TextGadget;
import app.model.EffectTarget;

class ShaderEffectHost extends ModelBinding implements PlayableListener {
    private final DelayedGlExecutor executor;
    private final EffectTarget target;
    private final TextGadget controller;

    public ShaderEffectHost(DelayedGlExecutor executor, EffectTarget effectTarget, TextGadget fx) {
        super(executor, effectTarget, fx);
        this.executor = executor;
        this.target = effectTarget;
        this.controller = fx;
    }

    @Override
    public void setPlaying(final boolean playing) {
        this.executor.execute(new Runnable() {

            @Override
            public void run() {
                controller.setDrawBorder(playing);
                // finish is called inside the queued task, after the border change.
                executor.finish();
            }
        });
    }
}
