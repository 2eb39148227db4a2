/*
 * A corner size that adds a fixed offset to another size and clamps the sum at zero. Nested
 * offsets are merged when built, so equality compares one inner size and one total offset.
 */
package app.shape;

import android.graphics.RectF;

import java.util.Arrays;

public final class OffsetCornerSize implements CornerSize {
  private final CornerSize cornerSize;
  private final float size;

  public OffsetCornerSize(float offset, CornerSize cornerSize) {
    // Flatten nested offsets into a single one around the innermost size
    while (cornerSize instanceof OffsetCornerSize) {
      // Example: new OffsetCornerSize(2, new OffsetCornerSize(3, s)) stores s with a size of 5.
      offset += ((OffsetCornerSize) cornerSize).size;
      cornerSize = ((OffsetCornerSize) cornerSize).cornerSize;
    }
    this.cornerSize = cornerSize;
    this.size = offset;
  }

  @Override
  public float getCornerSize(RectF bounds) {
    // The clamp applies after the sum: an inner size of 4 with offset −6 gives 0, not −2.
    return Math.max(0, cornerSize.getCornerSize(bounds) + size);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OffsetCornerSize)) {
      return false;
    }
    OffsetCornerSize that = (OffsetCornerSize) o;
    return cornerSize.equals(that.cornerSize) && size == that.size;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {cornerSize, size});
  }
}
