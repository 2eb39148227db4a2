/*
 * Edits a preroll's headline, title and subtitle. The values flow from the arguments through
 * restoreArguments into fields, are written into the text inputs by loadMedia, and are read back
 * into the result bundle by createResultBundle. Every input goes through CharacterFilter, and
 * canSave validates all three. The subtitle can be filled from the device location through
 * GeoLocationField once fine-location permission is held. It is requested on a permission grant,
 * after a return from app settings with the permission held, or on resume when no subtitle was
 * restored.
 */
package app.editor;

import android.Manifest;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import com.feelmatic.trial.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.device.PermissionHelper;
import app.delegate.GeoLocationField;
import app.log.Log2;
import app.util2.CharacterFilter;
import app.util2.MediaUiUtils;

public class PrerollEditorFragment extends MediaEditorFragment {

    private TextInputEditText headlineEdit, titleEdit, subtitleEdit;
    private TextInputLayout headlineLayout, titleLayout, subtitleLayout;
    private String headline, title, subtitle;

    private GeoLocationField locationHelper;
    private PermissionHelper permissionHelper;

    /**
     * Set when returning from settings with the permission granted, and consumed by the next
     * onResume.
     */
    private boolean locationPermissionPending = false;

    public static PrerollEditorFragment newInstance(Bundle args) {
        PrerollEditorFragment fragment = new PrerollEditorFragment();

        if (args == null)
            args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Bundle createResultBundle(CropImageView.CropResult result) {
        // The fields are refreshed from the inputs before the bundle is built, so they hold what
        // is saved.
        headline = headlineEdit.getText().toString();
        title = titleEdit.getText().toString();
        subtitle = subtitleEdit.getText().toString();

        Bundle bundle = super.createResultBundle(result);
        bundle.putString("title", title);
        bundle.putString("subtitle", subtitle);
        bundle.putString("headline", headline);
        return bundle;
    }

    @Override
    protected void restoreArguments() {
        super.restoreArguments();
        BaseBundle args = getArguments();
        headline = args.getString("headline");
        title = args.getString("title");
        subtitle = args.getString("subtitle");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1300 is the return logged as coming from app settings, and it is separate
        // from the 1303 given to PermissionHelper.
        if (requestCode == 1300) {
            Log2.debug("FragmentEditorPreroll", "back from app settings");
            locationPermissionPending = permissionHelper.hasPermissions();
        }
    }

    @Override
    protected void loadMedia() {
        headlineEdit.setText(headline);
        titleEdit.setText(title);
        subtitleEdit.setText(subtitle);
    }

    @Override
    protected View createCropView() {
        // Inflated without a parent, and the view is returned to the caller.
        View view = getLayoutInflater().inflate(R.layout.include_editor_crop_preroll, null);

        // One filter array is shared by all three inputs.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new CharacterFilter();

        headlineLayout = view.findViewById(R.id.layout_headline);
        titleLayout = view.findViewById(R.id.layout_title);
        subtitleLayout = view.findViewById(R.id.layout_subtitle);

        headlineEdit = view.findViewById(R.id.edit_headline);
        titleEdit = view.findViewById(R.id.edit_title);
        subtitleEdit = view.findViewById(R.id.edit_subtitle);

        headlineEdit.setFilters(filterArray);
        titleEdit.setFilters(filterArray);
        subtitleEdit.setFilters(filterArray);

        permissionHelper = new PermissionHelper(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1303,
                R.string.permission_location_rationale
        );

        locationHelper = new GeoLocationField(subtitleEdit, permissionHelper);

        return view;
    }

    @Override
    protected boolean canSave() {
        String emptyError = getString(R.string.error_field_required);
        String longError = getString(R.string.error_field_long);
        // The non-short-circuit & runs all three validators, so every invalid field shows its
        // error at once. The subtitle gets no empty-field message.
        return MediaUiUtils.validateTextInput(headlineLayout, emptyError, longError) &
                MediaUiUtils.validateTextInput(titleLayout, emptyError, longError) &
                MediaUiUtils.validateTextInput(subtitleLayout, null, longError);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location request is made only when the helper reports a grant for its own request.
        if (permissionHelper.onRequestPermissionsResult(requestCode, grantResults))
            locationHelper.requestLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending grant from settings takes priority. Otherwise location is requested only when
        // no subtitle was restored and the permission is already held.
        if (locationPermissionPending) {
            locationPermissionPending = false;
            locationHelper.requestLocation();
        } else if (TextUtils.isEmpty(subtitle) && permissionHelper.hasPermissions())
            locationHelper.requestLocation();
    }

}
