package app.model;

/** An animation (Lottie) overlay. */
public interface AnimationModel extends BaseEffect {
}
