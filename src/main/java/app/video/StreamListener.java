package app.video;

/** Told by the media reader when it starts reading a stream. */
public interface StreamListener {
    void onStreamStarted(String streamId);
}
