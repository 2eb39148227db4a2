package contract;

import android.graphics.Point;
import android.view.View;

import com.weldavia.archive.project.Asset;

import app.effects.ModelHolder;
import app.model.BaseEffect;

/** The editor's preview: its overlays by asset or by point, and what it lets the user do. */
public interface EditorSurface {
    BaseEffect findEffect(Asset asset);

    ModelHolder getAssetView(Asset asset);

    /** The overlay shown at the point of the view, or null. */
    BaseEffect pickEffect(int x, int y);

    /** The point of the view in the canvas' coordinates. */
    Point toCanvasPoint(int x, int y);

    void applyAssetMute(Asset asset, boolean mute, int volume);

    void setInteractive(boolean interactive);

    void setTouchListener(View.OnTouchListener listener);
}
