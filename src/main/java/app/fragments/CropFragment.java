/*
 * Lets the user take a photo or pick one from the gallery, shows it in a CropImageView, and
 * returns the cropped file and its crop rectangle to the target fragment. onResume either loads
 * the current input image or, once only, opens a camera-or-gallery chooser. onActivityResult turns
 * the picked or captured image into inputPath, and the following onResume loads it. Loading clears
 * cropReady, and onImageLoaded sets it again, reveals the crop view and restores any saved crop
 * rectangle. The OK menu item starts an asynchronous save, and onCropImageComplete sends a result
 * bundle to the target fragment and leaves.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.feelmatic.trial.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.camera.BaseCameraFragment;
import app.device.PermissionHelper;
import app.log.Log2;
import app.media.MediaUtil;
import app.util2.BundleUtils;
import app.util2.FragmentNav;
import app.util2.MediaStoreUtils;
import app.util2.MediaUiUtils;

import java.io.File;

/**
 * An {@link BaseCameraFragment} subclass for cropping images,
 * and also for taking new images.
 */
public class CropFragment extends BaseCameraFragment
        implements
        CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnCropImageCompleteListener,
        MediaScannerConnection.OnScanCompletedListener
{
    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private static final int PERMISSION_REQUEST_CAMERA = 1302;
    private static final int REQUEST_PICK_FROM_GALLERY = 1208;
    private static final int REQUEST_CAPTURE_PICTURE = 1209;
    private static final int REQUEST_PICK_OR_CAPTURE = 1210;

    protected Button cameraButton;
    protected Button galleryButton;
    private View cropToolbar;
    private View cropBackground;
    protected CropImageView cropView;
    /**
     * Holds the MediaStore URI string created for a camera capture. A non-null, accessible value
     * tells onActivityResult that a capture, not a gallery pick, produced the image.
     */
    private String capturePath;

    /**
     * Set only after an image finishes loading with an output path. It gates the OK menu item.
     */
    protected boolean cropReady;
    protected int logoShape;
    protected String inputPath;
    protected String outputPath;
    protected int cropWidth;
    protected int cropHeight;
    protected boolean transparent;
    /**
     * The crop rectangle in Rect.flattenToString form, relative to the unrotated image. It is
     * reapplied after the image loads, and cleared whenever a new input image is chosen.
     */
    protected String cropRect;

    // whether to automatically launch the camera/gallery
    // chooser upon resuming
    protected boolean shouldLaunchCamera = true;
    private PermissionHelper permissionRequester;

    private void launchCamera(View view) {
        FragmentActivity a = getActivity();
        // The permission check runs only on devices that report a camera.
        if (a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // When the check does not pass, nothing is launched from this click.
            if (permissionRequester.checkPermissions()) {
                Uri uri = MediaStoreUtils.insertImage(getContext());
                // The capture target is created before the intent starts, so onActivityResult can
                // recognise the capture through capturePath.
                capturePath = uri.toString();
                Intent intent = MediaUiUtils.createImageCaptureIntent(capturePath);
                startActivityForResult(intent, REQUEST_CAPTURE_PICTURE);
            }
        } else {
            MediaUiUtils.showToast(a, "Camera not available");
        }
    }

    private void launchGallery(View view) {
        // Clearing capturePath makes onActivityResult read the picked image from the result intent
        // instead of a capture.
        capturePath = null;
        Intent intent = MediaUiUtils.createOpenImageIntent();
        startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }

    public static CropFragment newInstance(Bundle args) {
        CropFragment f = new CropFragment();
        f.setArguments(args);
        return f;
    }


    /** Rotate an existing rect around the top-left corner of the base rect,
     * as if the bitmap had been rotated. Both rects are absolute, not relative
     * to each other
     * @param rect the rectangle to be rotated, modified in place
     * @param base unmodified, ideally the size of bitmap+pad containing rect
     * @param offset the rotation to apply
     */
    public static void rotateRect(int offset, Rect base, Rect rect) {
        Matrix m = new Matrix();
        m.setRotate(-offset);

        RectF b = new RectF(base);
        RectF r = new RectF(rect);

        m.mapRect(b);
        m.mapRect(r);

        // reset discards the rotation, so that the second mapping only translates r.
        m.reset();
        m.setTranslate(-b.left, -b.top);
        m.mapRect(r);

        rect.set(
                (int) r.left,
                (int) r.top,
                (int) r.right,
                (int) r.bottom);

    }

    private void loadImage() {
        // Clearing cropReady before the asynchronous load keeps the OK action unavailable until
        // onImageLoaded runs.
        cropReady = false;
        capturePath = null;
        // clear Ok menu item
        getActivity().invalidateOptionsMenu();


        // Local file paths need a file URI, while content URIs and other strings are parsed as
        // they are.
        Uri input = MediaUtil.isLocalFile(inputPath)
                ? Uri.fromFile(new File(inputPath))
                : Uri.parse(inputPath);

        // The result arrives in onSetImageUriComplete, which forwards it to onImageLoaded.
        cropView.setImageUriAsync(input);
    }

    private void promoteCaptureToInput() {
        // A new input invalidates any crop rectangle saved for the old image.
        inputPath = capturePath;
        cropRect = null;
    }

    private void handleGalleryResult(Intent data) {
        // take persistent read permission on the picked image
        Uri temporaryUri = MediaUiUtils.getIntentUri(data);
        if (temporaryUri != null) {
            // Permission is taken before the URI is stored as inputPath, so the later isAccessible
            // check in onResume can read it.
            MediaStoreUtils.takeReadPermission(getContext(), temporaryUri);
            String s = temporaryUri.toString();
            inputPath = s;
            cropRect = null;
        }
    }

    // CropImageView.OnSetImageUriCompleteListener way to learn that the
    // bitmap has been decoded to display size
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri input, Exception exception) {
        onImageLoaded(exception);
    }

    /**
     * The result argument is not read, which lets the delete menu action call this with null.
     */
    protected Bundle buildResultBundle(CropImageView.CropResult result) {
        String TAG = "FragmentCrop";
        Log2.debug(TAG, "cropped to " + outputPath);
        Bundle b = new Bundle();
        b.putString("output_path", outputPath);
        b.putString("input_path", inputPath);
        b.putInt("crop_width", cropWidth);
        b.putInt("crop_height", cropHeight);
        b.putInt("logo_shape", logoShape);
        // The bundle reports the rectangle in unrotated image coordinates, so a caller can pass it
        // back as crop_rect.
        b.putString("crop_rect", readCropRect());

        return b;
    }

    protected String readCropRect() {
        // With no crop rectangle from the view, the method returns null.
        Rect currentRect = cropView.getCropRect();
        String rect = null;
        if (currentRect != null) {

            int requestedRotation = cropView.getRotatedDegrees();
            // undo the display rotation so the rect is relative to the unrotated image
            if (requestedRotation != 0) {
                // The rotation is negated so that rotateRect maps the rect back onto the image as
                // it was before display rotation.
                rotateRect(-requestedRotation, cropView.getWholeImageRect(), currentRect);
            }

            String TAG = "FragmentCrop";
            Log2.debug(TAG, "getCurrentCropRect " + requestedRotation + " -> " + currentRect);
            rect = currentRect.flattenToString();
        }

        return rect;
    }

    protected int getMenuRes() {
        return R.menu.menu_editor_crop;
    }

    protected void onImageLoaded(Exception exception) {
        // The asynchronous load can finish after the fragment is detached, and in that case
        // nothing is touched.
        if (!isAdded()) return;

        if (exception == null) {
            // Without an output path the crop stays disabled even though the image loaded.
            if (outputPath != null)  {
                cropReady = true;
                showCropView();
                getActivity().invalidateOptionsMenu();
                String TAG = "FragmentCrop";
                Log2.debug(TAG, "cropRect " + cropRect);
                // The saved rectangle is applied only after the image is in the view.
                if (cropRect != null) {
                    Rect r = Rect.unflattenFromString(cropRect);
                    cropView.setCropRect(r);
                }
            }
        } else {
            MediaUiUtils.postViewToast(cropView, exception.getMessage());
        }
    }

    protected void onCropSetup() {
        // override and do something useful
    }

    protected void requestCrop() {
        String TAG = "FragmentCrop";
        Log2.debug(TAG, "requestCrop " + cropWidth + "x" + cropHeight);
        // Output is PNG when transparency is requested and JPEG otherwise, at quality 100 and
        // resized exactly to cropWidth x cropHeight. The view reports back through
        // onCropImageComplete.
        cropView.saveCroppedImageAsync(Uri.fromFile(new File(outputPath)),
                transparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                100,
                cropWidth,
                cropHeight,
                CropImageView.RequestSizeOptions.RESIZE_EXACT);
    }

    protected void reloadImage() {
        cropView.resetCropRect();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        String TAG = "FragmentCrop";
        // The content URI is preferred over the raw path when the scan produced one.
        if (uri != null) {
            Log2.debug(TAG, "picture taken to " + uri);
            path = uri.toString();
        } else {
            Log2.warn(TAG, "Failed to add" + path + " to content provider");
        }

        // Any earlier crop rectangle is dropped, and the new input loads immediately.
        inputPath = path;
        cropRect = null;
        loadImage();
    }

    @Override
    public boolean handleBackPressed() {
        String TAG = "FragmentCrop";
        Log2.debug(TAG, "onBackPressed");
        Fragment f = getTargetFragment();
        if (f != null) {
            // The target fragment is told about the cancel before this method returns false.
            f.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context a = getContext();
        String TAG = "FragmentCrop";
        Log2.debug(TAG, "onActivityResult " + requestCode);

        // On success, all three request codes share one path. Any other result code cleans up a
        // capture and may leave the fragment.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_PICK_FROM_GALLERY:
                        // fall through
                    case REQUEST_CAPTURE_PICTURE:
                        // fall through
                    case REQUEST_PICK_OR_CAPTURE:
                        // An accessible capturePath means the camera wrote the image. Otherwise
                        // the image comes from the intent, as for a gallery pick or a chooser
                        // answer that chose the gallery.
                        if (MediaUtil.isAccessible(a, capturePath)) {
                            promoteCaptureToInput();
                        } else {
                            handleGalleryResult(data);
                        }
                        break;
                }
                break;
            default:
                // Only requests that created a capture entry delete it, so an unused MediaStore
                // row does not remain after a cancel.
                if (requestCode == REQUEST_CAPTURE_PICTURE || requestCode == REQUEST_PICK_OR_CAPTURE) {
                    // delete any previously captured image
                    if (capturePath != null) {
                        MediaUtil.deleteMedia(a, capturePath);
                    }
                }
                // if they cancelled the chooser, leave this fragment
                if (requestCode == REQUEST_PICK_OR_CAPTURE) {
                    FragmentNav.popBackStackIfAny(this);
                }
                break;
        }

        // Cleared on every path, including after promotion, so a stale capture is never reused or
        // deleted twice.
        capturePath = null;
    }

    protected void showCropView() {
        cropView.setVisibility(View.VISIBLE);
        cropToolbar.setVisibility(View.VISIBLE);
        // The background view is hidden while the cropper and its toolbar are shown.
        cropBackground.setVisibility(View.GONE);
    }

    // menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuRes = getMenuRes();
        // A zero resource id adds no menu items of its own.
        if (menuRes != 0) {
            inflater.inflate(menuRes, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // portrait or landscape layout
        int layoutRes = R.layout.fragment_crop;
        Bundle b = getArguments();
        // Missing arguments fall back to the portrait layout.
        boolean  horizontal = b != null && b.getBoolean("crop_layout_horizontal");

        if (horizontal) {
            layoutRes = R.layout.fragment_crop_horizontal;
        }

        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int doneId = R.id.action_ok;

        //noinspection SimplifiableIfStatement
        if (id == doneId) {
            requestCrop();
            return true;
        } else if (id == R.id.menu_reload) {
            reloadImage();
            return true;
        } else if (id == R.id.menu_delete) {
            // repurpose delete to signal a special case where
            // they get back a tell-tale bundle, and we can
            // clear out the image and start over
            Fragment f = getTargetFragment();
            if (f != null) {
                // only build result bundle if caller expects to get it processed
                Bundle result = buildResultBundle(null);
                result.putBoolean("crop_deleted", true);
                Intent res = new Intent().putExtras(result);

                // The result is sent as RESULT_OK with crop_deleted set to true, so the caller
                // must check that flag to tell a delete from a crop.
                f.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, res);
                FragmentNav.popBackStackIfAny(this);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This only ever makes the OK item visible. loadImage clears cropReady and rebuilds the
        // menu so that this step is skipped until the image has loaded.
        if(cropReady && getMenuRes() != 0) {
            MenuItem done = menu.findItem(R.id.action_ok);
            done.setVisible(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        String TAG = "FragmentCrop";
        Log2.debug(TAG, "onResume " + cropWidth + "x" + cropHeight + " " + inputPath);

        // Loading an accessible input takes precedence over the chooser, which covers returning
        // from a pick or capture.
        if (inputPath != null && MediaUtil.isAccessible(getContext(), inputPath)) {
            loadImage();
            return;
        }

        if (shouldLaunchCamera) {
            // The flag is cleared before launching, so the chooser opens at most once for each
            // instance.
            shouldLaunchCamera = false;

            // The chooser gets a fresh capture target, and onActivityResult either promotes it or
            // deletes it on cancel.
            Uri uri = MediaStoreUtils.insertImage(getContext());
            capturePath = uri.toString();
            Log2.debug(TAG, "starting camera to " + capturePath);
            Intent intent = MediaUiUtils.createImageChooserIntent(capturePath, getString(R.string.crop_photo_or_gallery));
            startActivityForResult(intent, REQUEST_PICK_OR_CAPTURE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capture_path", capturePath);
        outState.putString("input_path", inputPath);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        cropToolbar = view.findViewById(R.id.crop_toolbar);
        cropBackground = view.findViewById(R.id.crop_background);
        cropView = view.findViewById(R.id.crop_view);
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);

        cameraButton = view.findViewById(R.id.button_camera);
        cameraButton.setOnClickListener(view1 -> CropFragment.this.launchCamera(view1));
        galleryButton = view.findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(view1 -> CropFragment.this.launchGallery(view1));

        // persisted state
        capturePath = BundleUtils.getStringWithFallback("capture_path", null, bundle);
        // passed-in params
        Bundle b = getArguments();
        // getArguments must be non-null here, as newInstance ensures by setting them.
        inputPath = b.getString("input_path");
        // outputPath is taken before the saved input overrides inputPath, so the output stays the
        // argument's path. For example, with an argument of a.jpg and a saved value of a content
        // URI, output stays a.jpg while input becomes the URI.
        outputPath = b.getString("output_path", inputPath);
        inputPath = BundleUtils.orDefault(BundleUtils.getString("input_path", bundle), inputPath);
        cropWidth = b.getInt("crop_width", 100);
        cropHeight = b.getInt("crop_height", 100);
        transparent = b.getBoolean("transparent");
        cropRect = b.getString("crop_rect");
        logoShape = b.getInt("logo_shape", 0);

        // Subclasses can adjust the fields read above before they configure the crop view.
        onCropSetup();

        // set up circular mask or set crop size
        cropView.setCropShape(logoShape == 1 ? CropImageView.CropShape.OVAL : CropImageView.CropShape.RECTANGLE);
        // When either dimension is zero no aspect ratio is set, and the view is only told to keep
        // its aspect ratio fixed.
        if (cropWidth != 0 && cropHeight != 0)
            cropView.setAspectRatio(cropWidth, cropHeight);
        else
            cropView.setFixedAspectRatio(true);

        permissionRequester = new PermissionHelper(this,
                CAMERA_PERMISSIONS, PERMISSION_REQUEST_CAMERA, R.string.permission_take_photo_rationale);
        // The helper is marked as having already asked once before any camera request is made.
        permissionRequester.setAskedOnce(true);
    }

    /** receive results of the crop */
    @Override
    public void onCropImageComplete(CropImageView cropView, CropImageView.CropResult result) {
        // Only a successful crop reaches the target, and a failure shows the error message and
        // stays on this screen.
        if (result.getError() == null) {
            Fragment f = getTargetFragment();
            if (f != null) {
                Bundle b = buildResultBundle(result);
                Intent res = new Intent().putExtras(b);

                f.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, res);
                FragmentNav.popBackStackIfAny(this);

            }
        } else {
            MediaUiUtils.postViewToast(cropView, result.getError().getMessage());
        }
    }
}
