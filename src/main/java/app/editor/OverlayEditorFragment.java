/*
 * Edits one image overlay layer of the project. On view creation it loads the Overlay at itemIndex
 * and snapshots its values for resetEdits, then embeds a CropFragment and installs a drag listener
 * on the preview. Crop results arrive in onCropUpdated. They are shown in the preview renderer
 * only while playerReady is true, which is set in onResume or onLoaded and cleared in onPause.
 * Otherwise they are held and applied when the player loads. The cropped bitmap is written over
 * the overlay's file only in applyEdit. onAttach must run before loadOverlay, because
 * setPlaybackEnabled uses previewView.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import app.audio.DefaultSettings;
import app.builder.CompositionBuilder;
import app.effects.ModelHolder;
import app.effects.PlayableListener;
import app.log.Log2;
import app.project.LayerCallback;
import app.callbacks.PlaybackCallback;
import contract.EditorSurface;
import app.callbacks.ProjectEditor;
import app.model.BaseEffect;
import app.model.EffectTarget;
import app.util2.FileUtils;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Overlay;
import com.weldavia.editor.ViewLayer;

import java.io.File;
import java.io.FileOutputStream;

public class OverlayEditorFragment extends EditorFragment2 implements
        CropFragment.CropCallback, LayerCallback, PlaybackCallback {

    private Overlay overlay;
    private EffectTarget renderer;
    private EditorSurface previewView;
    private CropFragment cropFragment;
    private ViewLayer viewLayer;
    private ProjectEditor projectEditor;

    /**
     * croppedBitmap stays null until the first crop update, and non-null marks a crop that
     * applyEdit must save. frameBitmap is the renderer's bitmap captured when the player was
     * ready, and resetEdits puts it back.
     */
    private Bitmap croppedBitmap, frameBitmap;
    /**
     * inputPath and cropRect are the overlay's stored values. origin and rect start equal to them
     * and then follow onCropUpdated, which is what applyEdit writes back.
     */
    private String inputPath, cropRect, rect, origin;
    private String animationIn, animationOut;

    /**
     * Snapshot taken in loadOverlay and restored by resetEdits.
     */
    private Point position;
    private Size area;
    /**
     * cropWidth and cropHeight form the ratio handed to the crop fragment, where 0 by 0 means
     * free.
     */
    private int alignment, fit, cropWidth, cropHeight;
    private boolean playerReady;

    public OverlayEditorFragment() {
    }

    public static OverlayEditorFragment newInstance() {
        return new OverlayEditorFragment();
    }

    /**
     * Only model holders that implement PlayableListener can be started or stopped. Any other
     * holder is left as is.
     */
    private void setPlaybackEnabled(boolean enabled) {
        ModelHolder modelHolder = previewView.getAssetView(overlay);
        if (modelHolder instanceof PlayableListener)
            ((PlayableListener) modelHolder).setPlaying(enabled);
    }

    @Override
    protected void applyEdit() {
        Log2.debug("FragmentOverlay", "apply");
        // save new bitmap only if crop was updated
        if (croppedBitmap != null) {
            try {
                String outPath = overlay.getPath();
                Log2.debug("FragmentOverlay", "overwrite existing file " + outPath);
                // An extension equal to ".png" keeps PNG. Anything else is written as JPEG at
                // quality 100.
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (".png".equals(FileUtils.getExtension(outPath))) {
                    format = Bitmap.CompressFormat.PNG;
                }
                // Overwrites the overlay's own file. Try-with-resources closes the stream even
                // when compress throws.
                try (FileOutputStream out = new FileOutputStream(outPath)) {
                    croppedBitmap.compress(format, 100, out);
                }

                // The metadata and file size are updated only after the write returned without an
                // exception.
                overlay.setOrigin(origin);
                overlay.setRect(rect);
                overlay.setSize(new File(outPath).length());
            } catch (Exception e) {
                Log2.errorWithThrowable("FragmentOverlay", "Failed saving overlay", e);
                MediaUiUtils.showToast(getActivity(), "Failed saving image");
                // On any failure the layer goes back to its snapshot and the preview goes back to
                // its original bitmap.
                resetEdits();
            }
        }
    }

    @Override
    protected void restoreState() {

        // 1280 by 720 is a 16:9 default, used when the overlay has no stored crop rect.
        cropWidth = 1280;
        cropHeight = 720;

        if (cropRect != null) {
            // The flattened rect is parsed and its shape classified. 500x500 gives 1:1. 1600x900
            // gives w/16 = h/9 = 100, so 16:9. 1000x900 gives 62.5 against 100, so it is free.
            Rect rect = Rect.unflattenFromString(cropRect);
            float w = rect.width();
            float h = rect.height();
            if (w == h) {
                cropWidth = 1;
                cropHeight = 1;
                viewLayer.setAspectRatio(AspectRatio.RATIO_1_1);
            } else if (Math.abs(w / 16 - h / 9) <= 0.1) {
                cropWidth = 16;
                cropHeight = 9;
                viewLayer.setAspectRatio(AspectRatio.RATIO_16_9);
            }
            else
            {
                cropWidth = 0;
                cropHeight = 0;
                viewLayer.setAspectRatio(AspectRatio.RATIO_FREE);
            }
        }
        else
        {
            viewLayer.setAspectRatio(AspectRatio.RATIO_16_9);
        }

        // The layer controls start from the snapshot alignment and area.
        viewLayer.setOverlay(alignment, area);

        if (animationIn != null || animationOut != null)
            viewLayer.setTransition(true);

        // The image is reloaded only when a crop fragment already exists and the stored input
        // differs from the current origin. In onViewCreated the crop fragment is created after
        // this call.
        if (cropFragment != null && inputPath != null && !inputPath.equals(origin)) {
            origin = inputPath;
            cropFragment.setImagePath(origin);
        }
    }

    @Override
    public void finish() {
        setPlaybackEnabled(false);
        super.finish();
    }

    @Override
    protected Asset getAsset() {
        return overlay;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_overlay;
    }

    /**
     * Changing area or alignment moves the overlay back to DefaultSettings.origin, then tells the
     * host so the preview is updated.
     */
    @Override
    public void onOverlayChanged(Size area, int alignment) {
        overlay.setArea(area);
        overlay.setAlignment(alignment);
        overlay.setPosition(DefaultSettings.origin);
        host.onAssetEditing(overlay);
    }

    @Override
    protected int getTitleRes() {
        return R.string.overlay_image;
    }

    @Override
    protected void resetEdits() {
        overlay.setPosition(position);
        overlay.setArea(area);
        overlay.setFit(fit);
        overlay.setAlignment(alignment);
        overlay.setAnimationIn(animationIn);
        overlay.setAnimationOut(animationOut);

        // The preview is reverted only if a crop was shown and a renderer was found. frameBitmap
        // is the bitmap captured when the player was ready.
        if (croppedBitmap != null && renderer != null) {
            renderer.setBitmap(frameBitmap);
        }
    }

    @Override
    public void onAspectRatioChanged(AspectRatio aspectRatio) {
        // Maps the layer's ratio to the crop fragment's ratio: 1:1 gives 1,1; free gives 0,0,
        // which clears the ratio; any other value gives 16,9.
        Size s;
        switch (aspectRatio) {

            case RATIO_1_1:
                s = new Size(1, 1);
                break;

            case RATIO_FREE:
                s = new Size(0, 0);
                break;

            default:
                s = new Size(16, 9);
                break;
        }
        cropFragment.setAspectRatio(s.getWidth(), s.getHeight());
    }

    protected void loadOverlay() {
        Log2.debug("FragmentOverlay", "load");
        // The cast assumes the layer at itemIndex is an Overlay.
        overlay = (Overlay) project.getLayers().get(itemIndex);

        position = overlay.getPosition();
        area = overlay.getArea();
        alignment = overlay.getAlignment();
        fit = overlay.getFit();
        cropRect = overlay.getRect();
        inputPath = overlay.getOrigin();
        animationIn = overlay.getAnimationIn();
        animationOut = overlay.getAnimationOut();

        rect = cropRect;
        origin = inputPath;

        // previewView comes from onAttach, so this needs the fragment to be attached.
        setPlaybackEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement ProjectEditor, or this cast throws.
        projectEditor = (ProjectEditor) getParentFragment();
        previewView = projectEditor.getPlayerControl();
    }

    @Override
    public void onSizeChanged(int area) {
        // The single size value becomes a square area.
        overlay.setArea(new Size(area, area));
        host.onAssetEditing(overlay);
    }

    @Override
    public void onPlaybackComplete() {
    }

    /**
     * One switch drives both animations: "flash" when on, null when off. restoreState treats
     * either one being non-null as on.
     */
    @Override
    public void onTransitionChanged(boolean active) {
        String flag = null;
        if (active) {
            flag = "flash";
        }
        overlay.setAnimationIn(flag);
        overlay.setAnimationOut(flag);
    }

    @Override
    public void onCropUpdated(String path, Bitmap bitmap, String rectString) {
        Log2.debug("FragmentOverlay", "onCropUpdated " + path + " " + rectString);
        origin = path;
        rect = rectString;
        // When the player is not ready, the bitmap is only stored, and onLoaded applies it later.
        if (playerReady)
            renderer.setBitmap(bitmap);
        croppedBitmap = bitmap;
    }

    @Override
    public void onTimeChanged(long position) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the drag listener that onViewCreated installed on the shared preview.
        previewView.setTouchListener(null);
    }

    @Override
    public void onPause() {
        projectEditor.removePlaybackCallback(this);
        // Clearing the flag stops onCropUpdated from touching the renderer until the player
        // reports ready again.
        playerReady = false;
        super.onPause();
    }

    @Override
    public void onAspectRatioRequested() {
        // Answers CropFragment's request from its onAttach with the ratio currently selected in
        // the layer controls.
        onAspectRatioChanged(viewLayer.getAspectRatio());
    }

    @Override
    public void onResume() {
        super.onResume();
        projectEditor.addPlaybackCallback(this);
        // This is an assignment inside the condition. It stores the player state and fetches the
        // renderer only when the player is already ready.
        if (playerReady = projectEditor.isPlayerReady()) {
            renderer = (EffectTarget) previewView.findEffect(overlay);
            frameBitmap = renderer.getBitmap();
        }
    }

    @Override
    public void onLoaded(long duration, long position) {
        Log2.debug("FragmentOverlay", "onPlayerReady");
        playerReady = true;
        // The renderer's current bitmap is saved for resetEdits before any crop replaces it. A
        // crop made before the player was ready is shown now.
        renderer = (EffectTarget) previewView.findEffect(overlay);
        frameBitmap = renderer.getBitmap();

        if (croppedBitmap != null)
            renderer.setBitmap(croppedBitmap);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        enabled = false;
        super.onViewCreated(view, savedInstanceState);

        viewLayer = view.findViewById(R.id.view_layer);

        // loadOverlay must run before restoreState, which reads the snapshot. viewLayer must
        // already be found, because restoreState calls it.
        loadOverlay();
        restoreState();

        viewLayer.setViewLayerCallback(this);

        // The crop settings are passed as arguments to the crop fragment, with the ratio that
        // restoreState worked out.
        Bundle args = new Bundle();
        args.putString("input_path", inputPath);
        args.putString("crop_rect", cropRect);
        args.putInt("crop_width", cropWidth);
        args.putInt("crop_height", cropHeight);
        args.putBoolean("crop_layout_horizontal", true);
        cropFragment = CropFragment.newInstance(args);
        cropFragment.setCallback(this);

        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // at the cost of losing the transaction if the state is restored.
        getChildFragmentManager()
                .beginTransaction().replace(
                R.id.container_crop,
                cropFragment,
                cropFragment.getClass().getSimpleName()
        ).commitAllowingStateLoss();

        // A drag starts only when the touch-down lands on this overlay's renderer. Each move then
        // sets the position from the start point plus the total finger offset, and touch-up ends
        // the drag.
        previewView.setTouchListener(new View.OnTouchListener() {

            private boolean dragging;
            private Point startPosition, downPoint;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int posX = (int) event.getX();
                int posY = (int) event.getY();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        if (!dragging) {

                            BaseEffect hit = previewView.pickEffect(posX, posY);
                            if (renderer == hit) {

                                downPoint = new Point(posX, posY);
                                // The position is captured at touch-down, so each move is applied
                                // to that start rather than added up event by event.
                                startPosition = overlay.getPosition();
                                dragging = true;

                                return true;
                            }
                        }

                        return false;

                    case MotionEvent.ACTION_MOVE:

                        if (dragging) {

                            // The offset is measured from the touch-down point and converted to
                            // canvas units.
                            Point delta = previewView.toCanvasPoint(posX - downPoint.x, posY - downPoint.y);

                            Point currentPosition;

                            // the direction of each axis depends on the overlay's alignment
                            switch (overlay.getAlignment()) {

                                // Alignment 0 follows the finger on both axes, 1 mirrors x, 2
                                // mirrors y, and any other value mirrors both. The vertical offset
                                // is scaled by 9/16 in integer math: 32 gives 288/16 = 18, and -5
                                // gives -45/16 = -2 (truncated toward zero).
                                case 0:
                                    currentPosition = new Point(startPosition.x + delta.x, startPosition.y + delta.y * 9 / 16);
                                    break;

                                case 1:
                                    currentPosition = new Point(startPosition.x - delta.x, startPosition.y + delta.y * 9 / 16);
                                    break;

                                case 2:
                                    currentPosition = new Point(startPosition.x + delta.x, startPosition.y - delta.y * 9 / 16);
                                    break;

                                default:
                                    currentPosition = new Point(startPosition.x - delta.x, startPosition.y - delta.y * 9 / 16);
                                    break;
                            }

                            overlay.setPosition(currentPosition);
                            // Updating both the model and the renderer moves the overlay live in
                            // the preview.
                            CompositionBuilder.setPosition(renderer, currentPosition);

                            return true;
                        }

                        return false;

                    case MotionEvent.ACTION_UP:

                        // Touch-up is consumed only when it ends a drag this listener started.
                        if (dragging) {
                            dragging = false;
                            return true;
                        }

                        break;
                }

                return false;
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // Stops the overlay's preview playback before back handling continues.
        setPlaybackEnabled(false);
        return super.handleBackPressed();
    }
}
