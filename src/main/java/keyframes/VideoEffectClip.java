/*
 * A video effect placed on the timeline, created by CompositionImpl from a registry definition
 * whose name it reports. It keeps the parameter list loaded for that definition and a time range
 * that starts as TimeRange.DEFAULT.
 */
package keyframes;

import com.weldavia.mediacore.videffects.VideoEffectDefinition;

import java.util.Collections;
import java.util.List;

import geometry.TimeRange;
import timeline.TimelineClip;

public class VideoEffectClip extends ListenableBase implements TimelineClip {
  private final VideoEffectDefinition definition;
  private CompositionImpl composition;
  /**
   * Stays empty when loading parameters failed or setParameters was never called.
   */
  private List parameters = Collections.emptyList();
  private TimeRange timeRange = TimeRange.DEFAULT;

  public VideoEffectClip(CompositionImpl composition, VideoEffectDefinition definition) {
    this.composition = composition;
    this.definition = definition;
  }

  public VideoEffectDefinition getDefinition() {
    return definition;
  }

  @Override
  public TimeRange getTimeRange() {
    return timeRange;
  }

  @Override
  public String getName() {
    return definition.getName();
  }

  @Override
  public boolean remove() {
    // The composition link is dropped only after removeEffect succeeds, so a repeat call returns
    // false.
    if (composition == null || !composition.removeEffect(this)) {
      return false;
    }
    composition = null;
    return true;
  }

  @Override
  public List getParameters() {
    return Collections.unmodifiableList(parameters);
  }

  public void setParameters(List parameters) {
    // The given list is stored as it is, and no listener is notified.
    this.parameters = parameters;
  }

  @Override
  public VideoEffectClip setTimeRange(TimeRange timeRange) {
    this.timeRange = timeRange;
    this.notifyChanged();
    return this;
  }
}
