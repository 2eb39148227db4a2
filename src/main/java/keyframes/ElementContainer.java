package keyframes;

import model.BaseEffect;

interface ElementContainer {
  boolean removeChild(BaseEffect child);
}
