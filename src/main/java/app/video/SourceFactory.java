/*
 * Creates the decoder for one track's format, with a name for it.
 */
package app.video;

import android.media.MediaFormat;

public interface SourceFactory {
  MediaDecoder createSource(MediaFormat mediaFormat, String name);
}
