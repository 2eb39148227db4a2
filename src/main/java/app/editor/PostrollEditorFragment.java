/*
 * Sets up the image-animation editor for a postroll. It adds a postroll flag, the picked duration
 * and the media index to the result bundle, reads the duration (default 3000) and index (default
 * -1) from the arguments, and hides the animation view.
 */
package app.editor;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageView;

public class PostrollEditorFragment extends ImageAnimationFragment {

    public static PostrollEditorFragment newInstance3(Bundle args) {
        PostrollEditorFragment fragment = new PostrollEditorFragment();

        // A missing bundle is replaced, so restoreArguments always finds arguments.
        if (args == null)
            args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Bundle createResultBundle(CropImageView.CropResult result) {
        Bundle bundle = super.createResultBundle(result);
        bundle.putBoolean("postroll", true);
        // The picker value is multiplied by 1000 (5 gives 5000) and saved to the field as well as
        // to the bundle.
        bundle.putLong("duration", this.duration = durationPicker.getValue() * 1000);
        bundle.putInt("media_index", mediaIndex);
        return bundle;
    }

    @Override
    protected void restoreArguments() {
        BaseBundle args = getArguments();
        this.duration = args.getLong("duration", 3000L);
        mediaIndex = args.getInt("media_index", -1);
    }

    @Override
    protected View createCropView() {
        View view = super.createCropView();
        animationView.setVisibility(View.GONE);
        return view;
    }

}
