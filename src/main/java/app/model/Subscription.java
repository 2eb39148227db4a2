package app.model;

public interface Subscription {
    void remove();
}
