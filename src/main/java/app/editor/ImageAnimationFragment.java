/*
 * Adds a still image's display duration and animation settings (zoom, movement, intensity) to the
 * media crop editor. restoreArguments reads these settings from the fragment arguments, with
 * defaults. loadMedia pushes them into the duration picker and the animation view, and
 * createResultBundle reads them back and adds them to the crop result.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.feelmatic.trial.R;
import com.weldavia.editor.ViewImageAnimation;
import com.shawnlin.numberpicker.NumberPicker;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ImageAnimationFragment extends MediaEditorFragment
{
    protected long duration;
    protected int mediaIndex = -1;
    protected NumberPicker durationPicker;
    protected ViewImageAnimation animationView;
    private int intensity;
    private int movement;
    private int zoom;

    public static ImageAnimationFragment newInstance(Bundle arguments)
    {
        ImageAnimationFragment fragment = new ImageAnimationFragment();
        // A null argument becomes an empty bundle, so restoreArguments always reads defaults from
        // a non-null bundle.
        fragment.setArguments(arguments != null ?  arguments : new Bundle());
        return fragment;
    }

    @Override
    protected Bundle createResultBundle(CropImageView.CropResult i)
    {
        // The picker counts seconds, e.g. a value of 4 gives a duration of 4000.
        duration = durationPicker.getValue() * 1000;
        intensity = animationView.getIntensity();
        movement = animationView.getMovement();
        zoom = animationView.getZoom();

        Bundle bundle = super.createResultBundle(i);

        bundle.putLong("duration", duration);
        bundle.putInt("media_index", mediaIndex);
        bundle.putInt("image_zoom", zoom);
        bundle.putInt("image_movement", movement);
        bundle.putInt("image_intensity", intensity);
        return bundle;
    }

    @Override
    protected void restoreArguments()
    {
        Bundle bundle = getArguments();

        duration = bundle.getLong("duration", 3000);
        mediaIndex = bundle.getInt("media_index", -1);

        zoom = bundle.getInt("image_zoom", 0);
        movement = bundle.getInt("image_movement", 0);
        intensity = bundle.getInt("image_intensity", 1);
    }

    @Override
    protected void loadMedia()
    {
        // The cast applies before the division, so the default 3000 shows as 3.
        durationPicker.setValue((int)duration/1000);

        animationView.setIntensity(intensity);
        animationView.setZoom(zoom);
        animationView.setMovement(movement);

        // The animation is shown only when movement or zoom is set; intensity alone doesn't count.
        boolean visible = movement != 0 || zoom != 0;

        animationView.setVisible(visible);
    }

    @Override
    protected View createCropView()
    {
        View view = getLayoutInflater().inflate(R.layout.include_editor_crop_image, null);

        durationPicker = view.findViewById(R.id.number_picker);

        durationPicker.setMinValue(1);
        durationPicker.setMaxValue(10);

        animationView = view.findViewById(R.id.image_animation);

        return view;
    }
}
