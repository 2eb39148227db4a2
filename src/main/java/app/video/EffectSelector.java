/*
 * Finds, through the renderer's bindings, the ModelHolder bound either to an effect or to the
 * gadget at a track slot of the project.
 */
package app.video;

import android.content.Context;

import app.effects.ModelBinding;
import app.effects.ModelHolder;
import app.gadget.Gadget;
import app.model.BaseEffect;
import app.model.Project;

public class EffectSelector extends PlaybackController {
  private final Project effectSource;

  public EffectSelector(Context context, Project effectSource) {
    super(context, effectSource);
    this.effectSource = effectSource;
  }

  /**
   * Returns null both when no binding was found and when the binding is not a ModelHolder, so
   * callers handle the two cases alike.
   */
  private ModelHolder castEffect(ModelBinding gadget) {
    if (gadget instanceof ModelHolder) {
      return (ModelHolder) gadget;
    } else return null;
  }

  public ModelHolder createEffect(BaseEffect effect) {
    ModelBinding gadget = getRenderer().findBinding(effect);
    return castEffect(gadget);
  }

  public ModelHolder createEffectAt(int trackIndex, int slotIndex) {
    Gadget gadget = effectSource.getGadget(trackIndex, slotIndex);
    if (gadget != null) {
      return castEffect(getRenderer().findBindingForView(gadget));
    }

    return null;
  }
}
