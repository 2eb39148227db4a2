package app.video;

import android.media.MediaFormat;

/** A decoded video sample rendered into a texture. */
public interface TextureSample extends CodecSample {
    /** Renders the sample into its texture and fills the texture transform; 0 on success. */
    int releaseWithTransform(float[] matrix);

    TextureReference getTarget();

    MediaFormat getFormat();
}
