/*
 * Declares access to the model an object is bound to.
 */
package app.effects;

import app.model.BaseEffect;

public interface ModelHolder {
    BaseEffect getModel();
}
