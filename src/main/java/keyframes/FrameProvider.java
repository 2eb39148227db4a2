/*
 * Gives a frame for a time offset as a Future, so the result can arrive later.
 */
package keyframes;

import java.util.concurrent.Future;

public interface FrameProvider {
  Future getFrame(long offset);
}
