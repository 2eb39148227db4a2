/*
 * Opens one media item, given as a URI string or a plain file path, for metadata reads and sample
 * extraction. A URI whose scheme is not file is opened through the context of the inherited
 * frameCache. A file URI is reduced to its path, and a string with no scheme is used as a path as
 * it is.
 */
package keyframes;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.video.VideoFrameSource;

public class UriMediaSource extends VideoFrameSource {
  private final String uriOrPath;

  public UriMediaSource(AssetCache assetCache, String uriOrPath) {
    super(assetCache);

    this.uriOrPath = uriOrPath;
  }

  @Override
  protected MediaMetadataRetriever getRetriever() {
    MediaMetadataRetriever result = new MediaMetadataRetriever();
    try {
      Uri i = Uri.parse(uriOrPath);
      String scheme = i.getScheme();
      if (scheme != null && !scheme.equals("file")) {
        result.setDataSource(frameCache.getContext(), i);
      } else {
        result.setDataSource(scheme != null ? i.getPath() : uriOrPath);
      }
    } catch (Exception e) {
      try {
        result.release();
      } catch (Exception ignored) {
      }
    }
    return result;
  }

  @Override
  public MediaExtractor createExtractor() {
    MediaExtractor extractor = new MediaExtractor();
    try {
      Uri i = Uri.parse(uriOrPath);
      String scheme = i.getScheme();
      if (scheme != null && !scheme.equals("file")) {
        // The header map is null, so no extra request headers are sent.
        extractor.setDataSource(frameCache.getContext(), i, null);
      } else {
        extractor.setDataSource(scheme != null ? i.getPath() : uriOrPath);
      }
    } catch (Exception e) {
      // The extractor is released before the failure is rethrown unchecked, so callers only ever
      // receive an opened extractor.
      extractor.release();
      throw new RuntimeException(e);
    }
    return extractor;
  }
}
