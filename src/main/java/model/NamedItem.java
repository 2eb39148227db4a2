package model;

/** A named transition with the time it takes before and after the cut (µs). */
public interface NamedItem {
    long getStartTime();

    String getName();

    long getEndTime();
}
