/*
 * A text label overlay with an optional name and description, kept in the composition's overlay
 * list and removed through TimedElement.remove.
 */
package keyframes;

import model.LabelItem;

public class LabelElement extends TimedElement implements LabelItem {
  private final String label;
  private boolean dirty;
  private String name;
  private String description;

  public LabelElement(CompositionImpl composition, String label) {
    super(composition);
    this.dirty = false;
    this.label = label;
  }

  private LabelElement(LabelElement clone) {
    // The copy starts with no container, so remove on it returns false, and it shares the source's
    // time range.
    super(clone);
    dirty = false;
    this.name = clone.name;
    this.label = clone.label;
    this.dirty = clone.dirty;
    this.description = clone.description;
  }

  @Override
  public LabelElement clone() {
    return new LabelElement(this);
  }

  public String getDescription() {
    return description;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
    this.notifyChanged();
  }

  @Override
  public void setName(String name) {
    // Unlike setDescription, sends no change notification.
    this.name = name;
  }

}
