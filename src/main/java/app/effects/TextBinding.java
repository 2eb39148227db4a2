package app.effects;

import app.gadget.DelayedGlExecutor;
import app.gadget.TextGadget2;
import app.model.TextModel;

/** Binds a text overlay to its gadget. */
class TextBinding extends ModelBinding {
    TextBinding(DelayedGlExecutor executor, TextModel model, TextGadget2 gadget) {
        super(executor, model, gadget);
    }
}
