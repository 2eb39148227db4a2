package model;

/** An element of a composition that carries a source object (the project asset it shows). */
public interface Animatable {
    void setSource(Object source);

    Object getSource();
}
