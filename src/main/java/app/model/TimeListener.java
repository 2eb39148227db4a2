package app.model;

public interface TimeListener {
    /** @param property what changed (0 for any change, other values name a property) */
    void onChanged(int property);
}
