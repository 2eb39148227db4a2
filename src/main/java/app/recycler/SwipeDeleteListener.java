/*
 * Contract for swipe deletion: SwipeToDeleteCallback.onMove consults canDelete, and onItemDeleted
 * runs once a swiped removal is not undone.
 */
package app.recycler;

public interface SwipeDeleteListener {
    boolean canDelete(int position, Object item);
    void onItemDeleted(int position, Object item);
}
