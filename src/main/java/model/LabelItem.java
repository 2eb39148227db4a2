package model;

import app.model.AnimationModel;

/** A Lottie animation overlay: the animation is named, its description is the text it shows. */
public interface LabelItem extends AnimationModel {
    String getName();

    void setName(String name);

    void setDescription(String description);
}
