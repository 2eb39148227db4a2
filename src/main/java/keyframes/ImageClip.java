/*
 * Shows a still bitmap for a duration that stays 0 until setDuration is called; CompositionImpl
 * places it on the video track, the audio track or both. Its transform starts at bounds 0, 0, 100,
 * 100, and any change to it is forwarded to this clip's listeners as code 7.
 */
package keyframes;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

import app.video.SettableFuture;
import geometry.Bounds;
import model.ImageElement;
import model.NamedItem;
import app.model.TimeListener;
import app.model.HasTransform;

/** A still image shown for a set duration. */
public class ImageClip extends ListenableBase
    implements ImageElement, HasDuration, FrameProvider, HasTransform {
  public final Bitmap bitmap;

  private long duration;
  private CompositionImpl composition;
  private NamedRange effect;
  private RectTrack transform = new RectTrack();

  public ImageClip(CompositionImpl composition, Bitmap bitmap) {
    this.composition = composition;
    this.bitmap = bitmap;
    transform.setValue(new Bounds(0, 0, 100, 100));
    transform.subscribe(
        new TimeListener() {
          @Override
          public void onChanged(int property) {
            notifyListeners(7);
          }
        });
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public Future getFrame(long timeUs) {
    // The time is ignored; every call wraps the same bitmap.
    return new SettableFuture(this.bitmap);
  }

  @Override
  public NamedItem applyEffect(String name) {
    // A null or empty effect name makes NamedRange.create return null, which clears the effect.
    this.effect = NamedRange.create(composition, name);
    this.notifyListeners(2);
    return effect;
  }

  @Override
  public NamedItem getEffect() {
    return effect;
  }

  @Override
  public long getDuration() {
    return duration;
  }

  @Override
  public RectTrack getTransform() {
    return transform;
  }

  @Override
  public void remove() {
    if (composition != null) {
      // Removes from both tracks because the clip may be on either; a track that lacks it ends up
      // unchanged but is still notified.
      composition.removeFromVideoTrack(this);
      composition.removeFromAudioTrack(this);
    }
  }

  @Override
  public ImageClip setDuration(long duration) {
    this.duration = duration;
    this.notifyChanged();
    return this;
  }
}
