package com.weldavia.archive.project;

import androidx.annotation.Keep;

/**
 * A Lottie animation layer: the name of its raw animation and the text it shows.
 */
@Keep
public class Lottie extends Asset {

    private String name;
    private String text;

    private Lottie() {
        type = TYPE_LOTTIE;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return from + " " + to + " " + name;
    }

    public Lottie(String name, long from, long to) {
        this.name = name;
        this.from = from;
        this.to = to;

        type = TYPE_LOTTIE;
    }
}
