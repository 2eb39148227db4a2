package app.model;

import model.NamedItem;

/** A clip that carries a named transition effect into the next clip. */
public interface HasEffect {
    NamedItem getEffect();

    NamedItem applyEffect(String name);
}
