package app.fragments;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.log.Log2;

import java.io.File;

/**
 * Shows the image of argument "input_path" in a crop view, over the area of "crop_rect" when given. Its layout is
 * getLayoutRes(), or when that is 0 fragment_crop (fragment_crop_horizontal with "crop_layout_horizontal").
 */
public abstract class BaseImageFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener {
    protected CropImageView cropImageView;
    protected String imagePath;
    protected boolean loading;

    protected abstract int getLayoutRes();

    protected static Uri toUri(String path) {
        return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    /** Starts loading the image into the crop view */
    protected void setupCropView() {
        cropImageView.setOnSetImageUriCompleteListener(this);
        if (imagePath != null) {
            loading = true;
            cropImageView.setImageUriAsync(toUri(imagePath));
        }
    }

    /** What the crop gives: the area chosen on the image, flattened (Rect.flattenToString) */
    protected String getOutputPath() {
        Rect rect = cropImageView.getCropRect();
        return rect != null ? rect.flattenToString() : null;
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        loading = false;
        if (error != null) {
            Log2.warn("BaseImageFragment", "image not loaded " + uri + " " + error.getMessage());
            return;
        }

        View background = getView() != null ? getView().findViewById(R.id.crop_background) : null;
        if (background != null)
            background.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);

        String cropRect = getArguments() != null ? getArguments().getString("crop_rect") : null;
        Rect rect = cropRect != null ? Rect.unflattenFromString(cropRect) : null;
        if (rect != null)
            view.setCropRect(rect);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = getLayoutRes();
        if (layoutRes == 0) {
            Bundle args = getArguments();
            boolean horizontal = args != null && args.getBoolean("crop_layout_horizontal");
            layoutRes = horizontal ? R.layout.fragment_crop_horizontal : R.layout.fragment_crop;
        }
        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropImageView = view.findViewById(R.id.crop_view);
        imagePath = getArguments() != null ? getArguments().getString("input_path") : null;
    }
}
