/*
 * Draws an arc edge: the path restarts at (0, radius·interpolation), sweeps 180−angle degrees,
 * then runs a line to (r·sin angle, r·cos angle) scaled by interpolation.
 */
package app.shape;

import com.google.android.material.shape.ShapePath;

public class ArcEdgeTreatment extends EdgeTreatment {
  float angle = -1f;

  @Override
  public void getEdgePath(
      ShapePath shapePath, float angle, float interpolation, float radius) {
    shapePath.reset(0f, radius * interpolation, 180f, 180f - angle);
    double v1 = Math.sin(Math.toRadians(angle));
    double v2 = radius * v1;
    double v3 = Math.sin(Math.toRadians(90f - angle));
    double v4 = radius * v3;
    shapePath.lineTo((float) (v2 * interpolation), (float) (v4 * interpolation));
  }

}
