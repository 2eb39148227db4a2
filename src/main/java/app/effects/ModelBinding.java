/*
 * Ties a gadget to its model: any change event on the model restores the gadget and calls finish
 * on the renderer, until unsubscribe ends the subscription. Subclasses override onModelChanged or
 * add behaviour on top.
 */
package app.effects;

import app.model.BaseEffect;
import app.model.Subscription;
import app.model.TimeListener;

import app.gadget.BaseGadget;
import app.gadget.GlExecutor;
import app.gadget.Gadget;

/**
 * Binds together a gadget and a model
 */
public class ModelBinding {
    private final BaseEffect model;
    public final Gadget view;
    public Subscription subscription;
    private final GlExecutor renderer;

    public ModelBinding(GlExecutor renderer, BaseEffect model, BaseGadget gadget) {
        this.renderer = renderer;
        this.view = gadget;
        this.model = model;

        // The listener ignores the flags, so every kind of change refreshes the gadget the same
        // way.
        subscription = model.subscribe(new TimeListener() {
            @Override
            public void onChanged(int flags) {
                onModelChanged(gadget);
            }
        });
    }

    public BaseEffect getModel() {
        return model;
    }

    public void unsubscribe() {
        subscription.remove();
    }

    public GlExecutor getRenderer() {
        return renderer;
    }

    protected void onModelChanged(BaseGadget gadget) {
        gadget.restore();
        renderer.finish();
    }
}
