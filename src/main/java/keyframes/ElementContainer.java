/*
 * Lets a child overlay ask its owner to drop it, reporting whether it was present.
 */
package keyframes;

import app.model.BaseEffect;

interface ElementContainer {
  boolean removeChild(BaseEffect child);
}
