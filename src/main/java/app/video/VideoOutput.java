package app.video;

import app.gadget.GlExecutor;
import com.weldavia.mediacore.videffects.ShaderHost;

import java.util.List;

/**
 * Combines GL execution and shader hosting with clock, crop, renderer, pause and play-mode
 * control.
 */
public interface VideoOutput extends GlExecutor, ShaderHost {
  void setClock(Clock clock);

  void setCrop(List crop);

  /**
   * Sets the object responsible for rendering the current video frame.
   *
   * @param videoRenderer The renderer object to use
   */
  void setRenderer(Renderer videoRenderer);

  Renderer getRenderer();

  void setPause(boolean paused);

  void setPlayMode(RenderMode mode);
}
