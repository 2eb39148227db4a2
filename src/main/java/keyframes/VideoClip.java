/*
 * A clip cut from a FrameSource by a time range and placed on the video track, the audio track or
 * both. getFrame maps a clip-relative offset into the source and clamps it to the range and the
 * media length. getDuration reports the overlap of media and range divided by 1000. Speed and
 * effect changes notify with their own codes, while a new range uses notifyChanged.
 */
package keyframes;

import java.util.concurrent.Future;

import app.video.ClipRange;
import app.video.EditorTiming;
import timeline.FrameSource;
import model.MediaClip;
import model.NamedItem;
import geometry.TimeRange;

public class VideoClip extends ListenableBase
    implements MediaClip, HasDuration, FrameProvider {

  private CompositionImpl compo;
  private float speed = 1.0f;
  private NamedRange effect;
  private TimeRange timeRange;
	protected long trimStart = EditorTiming.DEFAULT_TRIM_START;
	protected long trimEnd = EditorTiming.DEFAULT_TRIM_END;
  public final FrameSource media;

  public VideoClip(CompositionImpl compo, FrameSource media) {
    this(compo, media, TimeRange.DEFAULT);
  }

  public VideoClip(CompositionImpl compo, FrameSource media, TimeRange timeRange) {
    this.compo = compo;
    this.media = media;
    this.timeRange = timeRange;
  }

  public float getSpeed() {
    return this.speed;
  }

  @Override
  public TimeRange getTimeRange() {
    return timeRange;
  }

  public ClipRange createSource() {
    return new ClipRange(this.media, timeRange);
  }

  @Override
  public NamedItem getEffect() {
    return effect;
  }

  @Override
  public long getDuration() {
    // Integer division truncates: an overlap of 2,500,999 gives 2500.
    return ClipRange.intersectDuration(this.media, timeRange) / 1000;
  }

  public CompositionImpl getComposition() {
    return compo;
  }

  @Override
  public Future getFrame(long offsetUs) {
    // Example: start 2,000,000 and offset 500,000 give 2,500,000; with an end of 2,400,000 the
    // clamp below lowers it to 2,400,000. media.getDuration() is scaled by 1000 before it caps the
    // value.
    long uSourceOffset = timeRange.getStart() + offsetUs;
    // Any negative sum, including one from a negative offset, is raised to Long.MAX_VALUE and then
    // pulled down by the clamps to the range end or the media limit.
    if (uSourceOffset < 0) {
      // Guard against timestamp overflow.
      uSourceOffset = Long.MAX_VALUE;
    }
    uSourceOffset = Math.min(uSourceOffset, timeRange.getEnd());
    uSourceOffset = Math.min(uSourceOffset, timeRange.getStart() + media.getDuration() * 1000);
    return this.media.getFrame(uSourceOffset);
  }

  @Override
  public MediaClip setSpeed(float speed) {
    this.speed = speed;
    notifyListeners(1);
    return this;
  }

  @Override
  public NamedItem applyEffect(String animationName) {
    this.effect = NamedRange.create(this.compo, animationName);
    this.notifyListeners(2);
    return effect;
  }

  @Override
  public MediaClip setTimeRange(TimeRange timeRange) {
    this.timeRange = timeRange;
    this.notifyChanged();
    return this;
  }

  @Override
  public void remove() {
    if (compo != null) {
      // Removal is tried on both tracks because the clip may be on either.
      compo.removeFromVideoTrack(this);
      compo.removeFromAudioTrack(this);
    }
  }

	public long getTrimStart() {
		return trimStart;
	}

	public long getTrimEnd() {
		return trimEnd;
	}
}
