/*
 * An effect applied to a clip and identified by name, whose start and end times both default to
 * EditorTiming.DEFAULT_EFFECT_TIME and have no setters.
 */
package keyframes;

import animation.Animations;
import app.video.EditorTiming;
import model.NamedItem;

public class NamedRange extends ListenableBase implements NamedItem {

  private long startTime = EditorTiming.DEFAULT_EFFECT_TIME;
  /**
   * Field initializers run in order, so startTime is already set when endTime copies it.
   */
  private long endTime = startTime;
  private final String name;
  private CompositionImpl compo;

  private NamedRange(CompositionImpl compo, String animation) {
    this.compo = compo;
    this.name = animation;
  }

  public static NamedRange create(CompositionImpl compo, String animationName) {
    // A null name or Animations.EMPTY means no effect, so callers get null instead of an object.
    return (animationName == null || animationName.equals(Animations.EMPTY)) ? null : new NamedRange(compo, animationName);
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getEndTime() {
    return endTime;
  }
}
