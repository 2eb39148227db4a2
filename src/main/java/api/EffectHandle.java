package api;

/** An effect applied to a layer. */
public interface EffectHandle {
}
