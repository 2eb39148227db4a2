package app.model;

/** A text overlay. */
public interface TextModel extends BaseEffect {
}
