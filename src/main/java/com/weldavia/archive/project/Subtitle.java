package com.weldavia.archive.project;

import androidx.annotation.Keep;

/**
 * A subtitle: its text and style (size, colour, alignment, whether width and height are swapped).
 */
@Keep
public class Subtitle extends Asset {

    private String text;
    private int textSize;
    private int textColor;
    private int alignment;
    private boolean swapSize;

    private Subtitle() {
        type = TYPE_SUBTITLE;
    }

    public String getText() {
        return text;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getAlignment() {
        return alignment;
    }

    public boolean getSwapSize() {
        return swapSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setSwapSize(boolean swapSize) {
        this.swapSize = swapSize;
    }

    public Subtitle(String text, long from, long to) {
        this.text = text;
        this.from = from;
        this.to = to;

        type = TYPE_SUBTITLE;
    }
}
