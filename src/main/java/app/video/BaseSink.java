package app.video;

import android.media.MediaFormat;

/** A sink passing everything on to another sink. */
public class BaseSink implements Renderer {
    protected final Renderer delegate;

    public BaseSink(Renderer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSample(CodecSample sample) {
        delegate.onSample(sample);
    }

    @Override
    public void queueFormat(MediaFormat format) {
        delegate.queueFormat(format);
    }

    @Override
    public Object getAttachment(Class type) {
        return delegate.getAttachment(type);
    }
}
