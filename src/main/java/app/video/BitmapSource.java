/*
 * Feeds a still bitmap through the surface source, which is sized to the bitmap and calls
 * drawFrame for each frame released for rendering.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Size;

public class BitmapSource extends SurfaceSource {
  private final Bitmap bitmap;

  public BitmapSource(String name, Bitmap bitmap, long durationUs) {
    super(name, durationUs, new Size(bitmap.getWidth(), bitmap.getHeight()));
    this.bitmap = bitmap;
  }

  @Override
  protected void drawFrame(Canvas canvas) {
    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.STROKE);
    // Drawn at the origin unscaled, it covers the whole surface, since both have the same size.
    canvas.drawBitmap(bitmap, 0, 0, paint);
  }
}
