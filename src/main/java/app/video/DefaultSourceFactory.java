/*
 * Picks a decoder by the format's MIME type: audio tracks get a plain MediaDecoder, and all others
 * get a VideoDecoder sharing this factory's single RefCountedSurfaceSource.
 */
package app.video;

import android.media.MediaFormat;

public class DefaultSourceFactory implements SourceFactory {
  private final RefCountedSurfaceSource sharedState = new RefCountedSurfaceSource();

  @Override
  public MediaDecoder createSource(MediaFormat mediaFormat, String name) {
    String mime = mediaFormat.getString("mime");
    if (mime.startsWith("audio/")) {
      return new MediaDecoder(name, mediaFormat);
    } else return new VideoDecoder(name, mediaFormat, sharedState);
  }
}
