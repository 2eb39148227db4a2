/*
 * The bounds-based overload gets the corner size for the bounds and passes it as the radius to the
 * abstract overload that subclasses implement.
 */
package app.shape;

import android.graphics.RectF;

import com.google.android.material.shape.ShapePath;

public abstract class EdgeTreatment {

  public void getEdgePath(
      ShapePath shapePath,
      float center,
      float interpolation,
      RectF bounds,
      CornerSize cornerSize) {
    float cornerSizePx = cornerSize.getCornerSize(bounds);
    getEdgePath(shapePath, center, interpolation, cornerSizePx);
  }

  public abstract void getEdgePath(
      ShapePath shapePath,
      float angle,
      float interpolation,
      float radius);
}
