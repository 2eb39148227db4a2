/*
 * Fragment for editing an overlay layer taken from the project's layers. loadMediaInfo copies the
 * layer's weight, area, alignment, position and animations into fields and reads the free time
 * range around it. resetEdits writes those copies back to the layer, and restoreState pushes them
 * into the seekbar and layer view. The layer-view callbacks and the weight seekbar write changes
 * straight into the layer. canApply checks that the marked span fits the free range before
 * applyEdit places it.
 */
package app.editor;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Pip;
import com.weldavia.editor.ViewLayer;
import com.weldavia.ui.ViewSeekbar;

import app.audio.DefaultSettings;
import app.audio.FeatureFlags;
import app.dialog.DialogFactory;
import app.log.Log2;
import app.project.LayerCallback;
import app.util2.MediaUiUtils;

public class PipEditorFragment extends CutFragment implements LayerCallback {

    private static String TAG = "FragmentPip";

    /**
     * Free span for this layer as returned by the project; first and second are read as long start
     * and end.
     */
    protected Pair timeRange;
    private Size area;
    private int alignment;
    private Point position;
    protected int weight;
    private ViewLayer viewLayer;
    private String animationIn, animationOut;
    private ViewSeekbar weightSeekbar;

    public PipEditorFragment() {
    }

    public static PipEditorFragment newInstance() {
        return new PipEditorFragment();
    }

    /**
     * Keeps the marked length and the current start, moving the span back only if it overruns the
     * free range. Example: end 10000, start 8000, markers 1000 to 4000 give length 3000 and to
     * 11000, so to becomes 10000 and from 7000.
     */
    @Override
    public void applyEdit() {

        long availFrom = (long) timeRange.first;
        long availTo = (long) timeRange.second;
        long inTime = startMarker;
        long outTime = endMarker;

        long length = outTime - inTime;
        long from = media.getFrom();
        long to = from + length;

        if (to > availTo) {

            to = availTo;
            from = to - length;

            // If the span is longer than the range, moving it back can push from below the start;
            // this only logs a warning and still stores the values.
            if (from < availFrom) {
                Log2.warn(TAG, "We should never be here!!");
            }
        }

        media.setMarkIn(inTime);
        media.setMarkOut(outTime);
        media.setFrom(from);
        media.setTo(to);

    }

    @Override
    protected void restoreState() {
        super.restoreState();
        if (hasMedia) {
            weightSeekbar.setProgress(weight);
            viewLayer.setOverlay(alignment, area);
            // Either stored animation turns the transition toggle on.
            if (animationIn != null || animationOut != null)
                viewLayer.setTransition(true);
        }
    }

    @Override
    public boolean canApply() {

        long availFrom = (long) timeRange.first;
        long availTo = (long) timeRange.second;
        long availLength = (availTo - availFrom);

        long inTime = startMarker;
        long outTime = endMarker;

        // length of new asset to be added
        long length = outTime - inTime;

        // A length exactly equal to the free span is accepted.
        if (length <= availLength) {
            return true;
        }

        // The free length is divided by 1000 for the message, so a 2000 to 7000 range reports 5.0.
        String message = getString(R.string.asset_not_fit, availLength / 1000f);
        dialogFragment = DialogFactory.create(message);
        dialogFragment.showFor(this);

        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_pip;
    }

    @Override
    public void onOverlayChanged(Size area, int alignment) {
        Pip pip = (Pip) media;
        pip.setArea(area);
        pip.setAlignment(alignment);
        // A new alignment also resets the position to the default origin.
        pip.setPosition(DefaultSettings.origin);
        if (alignment != 4)
            MediaUiUtils.postViewToast(viewLayer, getString(R.string.preview_not_available));
    }

    @Override
    protected int getTitleRes() {
        return R.string.overlay_video;
    }

    /**
     * Writes the values saved by loadMediaInfo back to the layer, undoing changes made through the
     * overlay, transition and weight controls.
     */
    @Override
    protected void resetEdits() {
        super.resetEdits();
        Pip pip = (Pip) media;
        pip.setArea(area);
        pip.setAlignment(alignment);
        pip.setPosition(position);
        pip.setWeight(weight);
        pip.setAnimationIn(animationIn);
        pip.setAnimationOut(animationOut);
    }

    @Override
    public void onAspectRatioChanged(AspectRatio aspectRatio) {
    }

    @Override
    protected void loadMediaInfo() {
        Pip pip = (Pip) media;
        weight = pip.getWeight();
        area = pip.getArea();
        alignment = pip.getAlignment();
        position = pip.getPosition();
        animationIn = pip.getAnimationIn();
        animationOut = pip.getAnimationOut();
        super.loadMediaInfo();
        // Read after the parent has loaded the media, as the range is looked up for that media.
        timeRange = project.getAvailableTimeRange(media);
        // Allows lengths from 1000 up to the full free span.
        rangeValidator.setRange(1000, (long) timeRange.second - (long) timeRange.first);
    }

    @Override
    protected Media getMediaFromArguments() {
        return (Pip) project.getLayers().get(itemIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        viewLayer = view.findViewById(R.id.view_layer);

        viewLayer.setAspectRatioVisible(false);
        viewLayer.setAreaVisible(false);

        weightSeekbar = view.findViewById(R.id.seekbar_weight);
        weightSeekbar.setViewSeekbarListener(new ViewSeekbar.ViewSeekbarListener() {

            @Override
            public void onValueChanged(int value) {
                // Seekbar events with no media loaded are ignored.
                if (hasMedia) {
                    ((Pip) media).setWeight(value);
                    host.onAssetEditing(media);
                }
            }
        });

        weightSeekbar.setVisibility(FeatureFlags.GeneralFlags.showVolumeControls ? View.VISIBLE : View.GONE);
        volumeSeekbar.setVisibility(FeatureFlags.GeneralFlags.showVolumeControls ? View.VISIBLE : View.GONE);
        viewLayer.setViewLayerCallback(this);

        viewLayer.setVisibility(FeatureFlags.GeneralFlags.showLayerControls ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onSizeChanged(int area) {
    }

    @Override
    public void onTransitionChanged(boolean active) {
        // Active sets the same named animation for entry and exit; inactive clears both to null.
        String flag = null;
        if (active) {
            flag = "flash";
        }
        Pip pip = (Pip) media;
        pip.setAnimationIn(flag);
        pip.setAnimationOut(flag);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        weightSeekbar = null;
    }

}
