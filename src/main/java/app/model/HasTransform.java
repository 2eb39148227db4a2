package app.model;

import api.RectParam;

/** A clip shown through an animated crop rectangle (percent of the frame). */
public interface HasTransform {
    RectParam getTransform();
}
