package fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.log.Log2;

import java.io.File;

/**
 * Editor of an image cropped to a file: the image of argument "input_path" (or one taken from the camera or the
 * gallery) is cropped over "crop_rect" to "output_path" at crop_width x crop_height, and the result bundle (the
 * arguments with the crop) goes to the target fragment. Menu: OK saves, reload starts again, delete hands back
 * "crop_deleted".
 */
public abstract class BaseMediaFragment extends Fragment
        implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    private static final String TAG = "BaseMediaFragment";
    private static final int REQUEST_GALLERY = 1208;
    private static final int REQUEST_CAMERA = 1209;

    protected CropImageView cropImageView;
    protected String mediaSource;
    protected String outputPath;
    protected String cropRect;
    protected int cropWidth, cropHeight;
    protected int cropShape;
    protected boolean transparent;
    // an image is loaded, so it can be loaded again
    protected boolean reloadable;
    private File captureFile;

    /** Reads the subclass's own arguments (the common ones are read before) */
    protected void restoreArguments() {
    }

    private void readArguments() {
        Bundle args = requireArguments();
        mediaSource = args.getString("input_path");
        outputPath = args.getString("output_path", mediaSource);
        cropRect = args.getString("crop_rect");
        cropWidth = args.getInt("crop_width", 0);
        cropHeight = args.getInt("crop_height", 0);
        cropShape = args.getInt("logo_shape", 0);
        transparent = args.getBoolean("transparent");
        restoreArguments();
    }

    private void loadImage() {
        reloadable = false;
        cropImageView.setCropShape(cropShape == 1 ? CropImageView.CropShape.OVAL : CropImageView.CropShape.RECTANGLE);
        if (mediaSource != null) {
            cropImageView.setImageUriAsync(mediaSource.contains("://") ? Uri.parse(mediaSource) : Uri.fromFile(new File(mediaSource)));
        }
    }

    private void sendResult(Bundle result) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(result));
        }
        getParentFragmentManager().popBackStack();
    }

    private void pickFromGallery(View button) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void takePicture(View button) {
        captureFile = new File(requireContext().getFilesDir(), "capture.jpg");
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", captureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** The image is in the crop view (fail null) or could not be loaded */
    protected void onLoaded(Exception fail) {
        if (fail != null) {
            Log2.warn(TAG, "image not loaded " + mediaSource + " " + fail.getMessage());
            Toast.makeText(requireContext(), fail.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        reloadable = true;
        getView().findViewById(R.id.crop_background).setVisibility(View.GONE);
        cropImageView.setVisibility(View.VISIBLE);
        if (cropWidth > 0 && cropHeight > 0)
            cropImageView.setAspectRatio(cropWidth, cropHeight);
        Rect rect = cropRect != null ? Rect.unflattenFromString(cropRect) : null;
        if (rect != null)
            cropImageView.setCropRect(rect);
        requireActivity().invalidateOptionsMenu();
    }

    /** The result handed back: the arguments with the input, the output and the crop */
    protected Bundle createResultBundle(CropImageView.CropResult result) {
        Bundle bundle = new Bundle(requireArguments());
        Rect rect = reloadable ? cropImageView.getCropRect() : null;
        bundle.putString("input_path", mediaSource);
        bundle.putString("output_path", outputPath);
        bundle.putInt("crop_width", cropWidth);
        bundle.putInt("crop_height", cropHeight);
        bundle.putInt("logo_shape", cropShape);
        bundle.putString("crop_rect", rect != null ? rect.flattenToString() : cropRect);
        return bundle;
    }

    /** Crops the image to outputPath; the result goes back when the file is written */
    protected void saveMedia() {
        if (!reloadable || outputPath == null) {
            Toast.makeText(requireContext(), R.string.request_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        cropImageView.saveCroppedImageAsync(Uri.fromFile(new File(outputPath)),
                transparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100,
                cropWidth, cropHeight, CropImageView.RequestSizeOptions.RESIZE_EXACT);
    }

    /** Starts again from the arguments */
    protected void resetAndLoad() {
        readArguments();
        loadImage();
    }

    /** Drops the area chosen on the image */
    protected void resetMediaEdits() {
        cropRect = null;
        if (reloadable)
            cropImageView.resetCropRect();
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (isAdded())
            onLoaded(error);
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() == null) {
            sendResult(createResultBundle(result));
        } else {
            Toast.makeText(requireContext(), result.getError().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean horizontal = requireArguments().getBoolean("crop_layout_horizontal");
        return inflater.inflate(horizontal ? R.layout.fragment_crop_horizontal : R.layout.fragment_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cropImageView = view.findViewById(R.id.crop_view);
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnCropImageCompleteListener(this);

        view.findViewById(R.id.crop_toolbar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.button_gallery).setOnClickListener(this::pickFromGallery);
        view.findViewById(R.id.button_camera).setOnClickListener(this::takePicture);

        readArguments();
        loadImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            mediaSource = data.getData().toString();
        } else if (requestCode == REQUEST_CAMERA && captureFile != null) {
            mediaSource = captureFile.getPath();
        } else {
            return;
        }
        cropRect = null;
        loadImage();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor_crop, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_ok).setVisible(reloadable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_ok) {
            saveMedia();
        } else if (id == R.id.menu_reload) {
            resetAndLoad();
        } else if (id == R.id.menu_delete) {
            Bundle result = createResultBundle(null);
            result.putBoolean("crop_deleted", true);
            sendResult(result);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
