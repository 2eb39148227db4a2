/*
 * Keeps one view and one binding for each overlay on the timeline. At construction, and on every
 * timeline change, rebuildBindings compares the current overlays with the live map. For each new
 * model it creates a gadget, adds it to the renderer and binds it; models no longer listed have
 * their views removed and their subscriptions ended. Specialised bindings are chosen only when the
 * renderer is a DelayedGlExecutor. detach and destroy both end the timeline subscription and drop
 * all bindings, and differ only in whether the gadgets are removed from the renderer.
 */
package app.effects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.AnimationModel;
import app.model.BaseEffect;
import app.model.EffectTarget;
import app.model.Subscription;
import app.model.TextModel;
import app.model.TimeListener;

import app.gadget.BaseGadget;
import app.gadget.DelayedGlExecutor;
import app.gadget.EmptyGadget;
import app.gadget.GlExecutor;
import app.gadget.Gadget;
import app.gadget.LottieGadget;
import app.gadget.TextGadget;
import app.gadget.TextGadget2;

import keyframes.BitmapLayer;
import keyframes.CompositionImpl;
import keyframes.LabelElement;
import keyframes.TextClip;

/**
 * Creates and manages the bindings between models on the timeline and views in the gl thread
 */
class BindingManager {
    private final CompositionImpl timeline;
    private final GlExecutor renderer;
    private final Subscription subscription;
    /**
     * Live map from overlay model to its binding. It is replaced as a whole on each rebuild and
     * looked up by key, so a model keeps its existing view across rebuilds.
     */
    private Map<BaseEffect, ModelBinding> bindings = new HashMap<>();

    public BindingManager(CompositionImpl timeline, GlExecutor renderer) {
        this.timeline = timeline;
        this.renderer = renderer;

        subscription = timeline.subscribe(new TimeListener() {
            @Override
            public void onChanged(int flags) {
                rebuildBindings();
            }
        });

        // Run once straight away so overlays already on the timeline get views without waiting for
        // a change event.
        rebuildBindings();
    }

    /**
     * The casts assume the view came from createRenderer for the same model, so a model matched
     * here must also have matched the corresponding gadget type there; otherwise the cast throws
     * ClassCastException.
     */
    private ModelBinding createBinding(BaseEffect model, BaseGadget view) {
        if (renderer instanceof DelayedGlExecutor) {
            DelayedGlExecutor dle = (DelayedGlExecutor) renderer;
            if (model instanceof TextModel) {
                return new TextBinding(dle, (TextModel) model, (TextGadget2) view);
            }
            if (model instanceof EffectTarget) {
                return new ShaderEffectHost(dle, (EffectTarget) model, (TextGadget) view);
            }
            if (model instanceof AnimationModel) {
                return new ThreadedBinding(dle, (AnimationModel) model, (LottieGadget) view);
            }
        }

        return new ModelBinding(renderer, model, view);
    }

    private BaseGadget createRenderer(BaseEffect model) {
        if (model instanceof TextClip) {
            return new TextGadget2((TextClip) model);
        }
        if (model instanceof BitmapLayer) {
            return new TextGadget((BitmapLayer) model);
        }
        if (model instanceof LabelElement) {
            return new LottieGadget((LabelElement) model);
        }
        // Any model type not listed still gets an empty gadget, so every overlay ends up with a
        // view and a binding.
        return new EmptyGadget();
    }

    private void releaseBindings(boolean destroyView) {
        for (ModelBinding b : bindings.values()) {
            if (destroyView) {
                this.renderer.remove(b.view);
            }
            b.unsubscribe();
        }
        bindings.clear();
        // Ending the timeline subscription means no later change event rebuilds the bindings after
        // detach or destroy.
        subscription.remove();
    }

    private void rebuildBindings() {
        // Despite its name, this map collects the bindings for the current overlays and becomes
        // the live map at the end.
        Map<BaseEffect, ModelBinding> oldBindings = new HashMap<>();
        List<BaseEffect> newMods = timeline.getOverlays();
        for (BaseEffect mod : newMods) {
            ModelBinding binding = bindings.get(mod);
            if (binding == null) {
                BaseGadget view = createRenderer(mod);
                renderer.add(view);
                binding = createBinding(mod, view);
            }
            oldBindings.put(mod, binding);
        }

        // Remove any remaining old items
        for (Map.Entry<BaseEffect, ModelBinding> itr : bindings.entrySet()) {
            // Stale bindings are looked up in the previous map before it is replaced; their views
            // leave the renderer and their model subscriptions end.
            if (!newMods.contains(itr.getKey())) {
                renderer.remove(itr.getValue().view);
                itr.getValue().unsubscribe();
            }
        }

        bindings = oldBindings;
    }

    public void detach() {
        releaseBindings(false);
    }

    public void destroy() {
        releaseBindings(true);
    }

    /**
     * Linear scan comparing by identity, returning null when no binding holds the model;
     * findBindingForView works the same way on the view.
     */
    public ModelBinding findBindingForModel(BaseEffect model) {
        for (ModelBinding b : bindings.values()) {
            if (b.getModel() == model)
                return b;
        }
        return null;
    }

    public ModelBinding findBindingForView(Gadget gadget) {
        for (ModelBinding b : bindings.values()) {
            if (b.view == gadget)
                return b;
        }
        return null;
    }
}
