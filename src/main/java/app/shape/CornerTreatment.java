/*
 * Base corner treatment: it draws a straight line to (angle, 0) and always reports itself as not
 * empty.
 */
package app.shape;

import com.google.android.material.shape.ShapePath;

public class CornerTreatment {
  boolean isEmpty() {
    return false;
  }
  public void getCornerPath(
      float angle,
      float interpolation,
      float pointy,
      ShapePath shapePath) {
    shapePath.lineTo(angle, 0f);
  }
}
