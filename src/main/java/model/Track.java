package model;

import api.ShaderParam;
import geometry.Unit;

/** A keyframed parameter whose values are given in a unit. */
public interface Track extends ShaderParam {
    Unit getUnit();
}
