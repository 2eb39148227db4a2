package app.listener;

/**
 * Host of EventEditFragment: told when the server has created, updated or revoked the event (its id).
 */
public interface EventEditListener {
    void onEventCreated(String id);

    void onEventUpdated(String id);

    void onEventRemoved(String id);
}
