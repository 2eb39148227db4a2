package app.editor;

/** What the user does with the media track of the timeline (positions in the project's media list). */
public interface ZoomCallback {
    /** The transition after the media at the position. */
    void onTransitionSelected(int position);

    void onMediaDoubleTap(int position);

    void onMediaDelete(int position);

    void onMediaMoved(int fromPosition, int toPosition);

    void onDragRequested();

    /** toLeft: dragged to the left; left, right: where the item is on the screen. */
    void onMediaDragging(int position, boolean toLeft, int left, int right);

    void onDragFinished();
}
