package api;

import java.util.List;

/** A parameter animated by keyframes: a base value and timed keys (times in ms) interpolated between. */
public interface ShaderParam {
    List getKeys();

    Object valueAt(long timeMs);

    void clearKeys();

    ShaderParam setValue(Object value);

    void addKey(Object value, long timeMs);
}
