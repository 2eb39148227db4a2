package app.video;

import android.media.MediaFormat;

/** A sink of the samples a media reader reads. */
public interface Renderer {
    void onSample(CodecSample sample);

    void queueFormat(MediaFormat format);

    /** An object of the given type this sink offers (e.g. a {@link StreamListener}), or null. */
    Object getAttachment(Class type);
}
