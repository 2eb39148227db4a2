/*
 * Edits the current user's profile: first and last name, description, birthday, gender, interest
 * categories and picture. Values go from the cached current user into the arguments bundle in
 * newInstance, then into fields in restoreState, then into views in bindForm; readForm copies the
 * text back and saveState writes the fields into a bundle under the same keys. The confirm menu
 * item runs validateForm, which calls submitProfile when every check passes. That sends a
 * multipart request and, on success, updates the cached user and asks the host to close. Date and
 * image results come back through onActivityResult and are written to both the fields and the
 * arguments.
 */
package app.fragments;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.ChangeState;
import app.audio.ConfigManager;
import app.audio.FeatureFlags;
import app.recycler2.ChipSelection;
import app.device.PermissionHelper;
import app.dialog.BaseDialog;
import app.host.ProfileEditHost;
import app.index.UserIndex;
import app.log.Log2;
import api.ApiCallback;
import app.dialog.DatePickerFragment;
import app.recycler.SwipeableAdapter;
import app.ui.adapter.InterestAdapter;
import app.util.StringUtils;
import app.util2.BundleUtils;
import app.util2.FileUtils;
import app.util2.MediaUiUtils;
import app.ui.ViewUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.User;
import com.weldavia.client.model.Category;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Profile;
import com.weldavia.client.services.ApiServices;
import com.weldavia.ui.TouchDownListener;
import com.weldavia.util.GlideUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileEditFragment extends Fragment implements
    ChipSelection.ChipSelectionListener {

  /**
   * Request code given to the date picker in showDatePicker and matched in onActivityResult.
   */
  private static final int REQUEST_DATE = 1205;
  /**
   * Matched in onActivityResult for a result that carries the cropped image path under
   * "output_path".
   */
  private static final int REQUEST_IMAGE_PICK = 1255;

  /**
   * Request code handed to PermissionHelper for the camera permission request.
   */
  private static final int PERMISSION_REQUEST_ID = 1302;

  /**
   * Used by updateBirthdayText to show the date with an abbreviated month and the year, without a
   * time.
   */
  private static final int dateFormatFlags = DateUtils.FORMAT_ABBREV_MONTH
      | DateUtils.FORMAT_SHOW_DATE
      | DateUtils.FORMAT_SHOW_YEAR;

  /**
   * Upper bound on selected interests, enforced in onItemAction by dropping one selection before
   * adding another.
   */
  private static final int maxInterests = 3;

  private View formView;
  private View progressView;

  private TextInputLayout firstNameLayout;
  private TextInputLayout lastNameLayout;
  private TextInputLayout descriptionLayout;
  private TextInputLayout birthdayLayout;
  private TextInputLayout sexLayout;

  private TextInputEditText firstNameInput;
  private TextInputEditText lastNameInput;
  private TextInputEditText descriptionInput;
  private TextInputEditText birthdayInput;
  private AutoCompleteTextView sexDropdown;

  private View interestsContainer;
  private RecyclerView interestsGrid;
  private InterestAdapter interestsAdapter;

  private ImageButton pictureButton;
  private ImageView pictureImage;

  /**
   * Working copy of the form. saveState and submitProfile read from these fields, so readForm must
   * run first or the typed text is lost.
   */
  private String firstName;
  private String lastName;
  private String description;
  /**
   * Set from the dropdown as position plus one. Null or a value of zero or less leaves the
   * dropdown blank in bindForm.
   */
  private Integer gender;

  /**
   * Epoch milliseconds, as used by DateUtils.formatDateTime and the age check in validateForm.
   */
  private Long birthday;
  /**
   * Category ids, not adapter positions. restoreInterestSelection maps them back to positions.
   */
  private List interests;

  /**
   * Server-side picture value, loaded against the configured base URL. It is replaced by the
   * response body after a successful submit.
   */
  private String pictureUrl;
  /**
   * Local file from the image result. While set, it is shown instead of pictureUrl and uploaded as
   * the picture part.
   */
  private String pictureInputPath;
  /**
   * Category list from ConfigManager; its indices are the adapter positions in the interests grid.
   */
  private List categories;
  private PermissionHelper permissionRequester;

  private ProfileEditHost profileHost;

  /**
   * Kept so onPause can dismiss a date picker that is still open.
   */
  private BaseDialog datePickerDialog;

  /**
   * Snapshots the current user into a bundle using the keys restoreState reads. A missing user,
   * profile, birthday, gender or interest list simply leaves its key out, so restoreState gets
   * null for it.
   */
  private static Bundle buildArguments() {
    Bundle args = new Bundle();
    Contact user = UserIndex.getInstance().getCurrentUser();
    if (user != null) {
      args.putString("picture", user.getPicture());

      Profile profile = user.getProfile();
      if (profile != null) {
        args.putString("first_name", profile.getFirstName());
        args.putString("last_name", profile.getLastName());
        args.putString("description", profile.getDescription());
        args.putString("nick", profile.getNick());

        Long birthday = profile.getBirthday();
        if (birthday != null) {
          args.putLong("birthday", birthday);
        }

        if (profile.getGender() != null) {
          args.putInt("gender", profile.getGender());
        }

        if (profile.getInterests() != null) {
          args.putIntegerArrayList("interests", new ArrayList<>(profile.getInterests()));
        }
      }
    }

    return args;
  }

  /**
   * Pushes the field values into the views, so it needs the lookups done in onViewCreated. The
   * gender is located in profile_genre_values and that index is used as the label position. For
   * example, if gender 2 sits at index 1, the label at index 1 is shown; an index out of range
   * shows nothing.
   */
  private void bindForm() {
    Log2.debug("FragmentProfileEdit", "bindForm");

    clearErrors();
    firstNameInput.setText(firstName);
    lastNameInput.setText(lastName);
    descriptionInput.setText(description);

    if (gender != null && gender.intValue() > 0) {
      int index = BundleUtils.indexOf(getResources().getIntArray(R.array.profile_genre_values),
          gender);
      if (index > -1 && index < sexDropdown.getAdapter().getCount()) {
        sexDropdown.setText(sexDropdown.getAdapter()
            .getItem(index)
            .toString(), false);
      }
    }

    // With the analytics flag on, the interests section is hidden and no selection is restored.
    if (FeatureFlags.analyticsEnabled) {
      interestsContainer.setVisibility(View.GONE);
    } else {
      restoreInterestSelection();
    }

    updateBirthdayText();

    // A picture picked but not yet uploaded takes precedence over the server picture.
    if (StringUtils.isNotEmpty(pictureInputPath)) {
      GlideUtils.loadFile(pictureInputPath, pictureImage, true);
    } else {
      GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, pictureUrl, pictureImage);
    }
  }

  private void clearErrors() {
    firstNameLayout.setError(null);
    lastNameLayout.setError(null);
    descriptionLayout.setError(null);
    birthdayLayout.setError(null);
    sexLayout.setError(null);
  }

  private void onPickerButtonClick(View view) {
    profileHost.showImageCrop(this);
  }

  /**
   * When checkPermissions returns false, the picker is opened later from
   * onRequestPermissionsResult once hasPermissions is true.
   */
  private void onPictureImageClick(View view) {
    if (permissionRequester.checkPermissions()) {
      openImagePicker();
    }
  }

  /**
   * State is written into the arguments before leaving, so the values typed so far can be restored
   * from them when the view is rebuilt.
   */
  private void openImagePicker() {
    saveState(getArguments());
    profileHost.showImageCrop(this);
  }

  /**
   * Only the three text inputs are read; birthday, gender and interests are updated by their own
   * listeners and results.
   */
  private void readForm() {
    firstName = firstNameInput.getText()
        .toString();
    lastName = lastNameInput.getText()
        .toString();

    description = descriptionInput.getText()
        .toString();
  }

  /**
   * Marks each category whose id appears in interests at that category's position. For example,
   * ids [4, 7, 9] with interests [9, 4] give setState(2, 9) and setState(0, 4). Null interests
   * leave the grid unselected.
   */
  private void restoreInterestSelection() {
    if (this.interests != null) {
      int size = categories.size();
      for (int j = 0; j < size; j++) {
        Category category = (Category) categories.get(j);
        List<Integer> interests = this.interests;
        for (Integer interest : interests) {
          if (category.id == interest.intValue()) {
            Log2.debug("FragmentProfileEdit", "mAdapterInterests " + j + " " + category.id);
            this.interestsAdapter.setState(j, category.id);
          }
        }
      }
    }

  }

  /**
   * Each value is looked up by key in the arguments and the saved state through BundleUtils, then
   * the form is rebound.
   */
  private void restoreState(Bundle savedInstanceState) {
    Log2.debug("FragmentProfileEdit", "loadState " + savedInstanceState);
    Bundle args = getArguments();

    firstName = BundleUtils.getStringWithFallback("first_name", args, savedInstanceState);
    lastName = BundleUtils.getStringWithFallback("last_name", args, savedInstanceState);
    description = BundleUtils.getStringWithFallback("description", args, savedInstanceState);

    birthday = BundleUtils.getLongOrNull("birthday", args, savedInstanceState);
    gender = BundleUtils.getIntegerOrNull("gender", args, savedInstanceState);
    interests = BundleUtils.getIntegerList("interests", args, savedInstanceState);

    pictureUrl = BundleUtils.getStringWithFallback("picture", args, savedInstanceState);
    pictureInputPath = BundleUtils.getStringWithFallback("input_path", args, savedInstanceState);

    bindForm();
  }

  /**
   * readForm touches the input views, so it runs only while a view exists. Null fields are
   * skipped, which leaves any earlier value under that key in the bundle in place.
   */
  private void saveState(Bundle args) {
    Log2.debug("FragmentProfileEdit", "saveState");

    if (getView() != null) {
      readForm();
    }

    args.putString("first_name", firstName);
    args.putString("last_name", lastName);
    args.putString("description", description);

    if (birthday != null) {
      args.putLong("birthday", birthday.longValue());
    }

    if (gender != null) {
      args.putInt("gender", gender.intValue());
    }

    if (interests != null) {
      // putIntegerArrayList needs an ArrayList, so the list is copied.
      args.putIntegerArrayList("interests", new ArrayList<>(interests));
    }

    if (pictureUrl != null) {
      args.putString("picture", pictureUrl);
    }

    if (pictureInputPath != null) {
      args.putString("input_path", pictureInputPath);
    }

  }

  /**
   * The current birthday, if any, is passed as the initial "value". The chosen date returns
   * through onActivityResult under REQUEST_DATE.
   */
  private void showDatePicker() {
    Bundle args = new Bundle();
    if (birthday != null) {
      args.putLong("value", birthday.longValue());
    }
    datePickerDialog = DatePickerFragment.newInstance(args);
    datePickerDialog.showForResult(this, REQUEST_DATE);
  }

  /**
   * Shows the progress view and sends the profile. Both callbacks touch views only while the
   * fragment is still added.
   */
  private void submitProfile() {
    progressView.setVisibility(View.VISIBLE);

    ApiCallback callback = new ApiCallback() {
      @Override
      public void onError(String error) {
        if (isAdded()) {
          progressView.setVisibility(View.GONE);
          ViewUtils.showMessage(formView, getString(R.string.message_error_occurred, error), false);
        }
      }

      @Override
      public void onSuccess(String response) {
        User user = UserIndex.getInstance()
            .getCurrentUser();

        // A non-empty response is taken as the new picture value. When a local picture was sent,
        // the cached user gets it and the file is moved to the user photo path. pictureInputPath
        // is then cleared so a later submit does not upload it again.
        if (!TextUtils.isEmpty(response)) {
          pictureUrl = response;
          if (StringUtils.isNotEmpty(pictureInputPath)) {
            user.setPicture(response);

            FileUtils.renameFile(pictureInputPath, UserIndex.getInstance()
                .getPhotoPath());

            ChangeState.profileDirty = true;
            pictureInputPath = null;
          }
        }

        // The cached user is updated even if the fragment was detached meanwhile.
        user.setProfileItems(interests);
        user.updateProfileDetails(firstName, lastName, description, gender, birthday);

        if (isAdded()) {
          progressView.setVisibility(View.GONE);
          profileHost.closeProfile();
        }
      }
    };

    ApiServices.ApiService apiService = ApiServices.getApiService();

    MultipartBody.Part picture = null;
    // The picture part is added only when a local file was picked; otherwise null is passed for
    // it.
    if (pictureInputPath != null) {
      File sourceFile = new File(pictureInputPath);

      picture = MultipartBody.Part.createFormData("picture", "profile.jpg",
          RequestBody.create(sourceFile, MediaType.parse("image/jpeg")));
    }

    // An unset selection is sent as an empty list rather than null.
    if (interests == null) {
      interests = new ArrayList<>();
    }

    apiService.updateProfile(RequestBody.create(firstName, MediaType.parse("text/plain")),
        RequestBody.create(lastName, MediaType.parse("text/plain")),
        RequestBody.create(description, MediaType.parse("text/plain")), birthday, gender,
        interests, picture)
        .enqueue(callback);
  }

  /**
   * Validates the form and submits only when no error was flagged.
   */
  private void validateForm() {
    ViewUtils.hideKeyboard(getActivity());

    clearErrors();
    readForm();

    boolean errors;

    String required = getString(R.string.error_field_required);
    String long_ = getString(R.string.error_field_long);

    boolean firstNameValidated =
        MediaUiUtils.validateTextInputWithLimit(firstNameLayout, firstName, required, long_);
    // The non-short-circuit | makes both name validators run, so each layout shows its own error
    // at once.
    errors = !firstNameValidated
        | !MediaUiUtils.validateTextInputWithLimit(lastNameLayout, lastName, required, long_);
    // Passing null as the required message makes the description optional; only its length is
    // checked.
    errors |= !MediaUiUtils.validateTextInputWithLimit(descriptionLayout, description, null, long_);

    // the birthday must lie more than 364 days in the past
    if (birthday != null
        && birthday.longValue() > System.currentTimeMillis() - 31449600000L) {
      birthdayLayout.setError(getString(R.string.error_field_invalid));
      errors = true;
    }

    if (!errors) {
      submitProfile();
    }
  }

  /**
   * Arguments are pre-filled from the current user.
   */
  public static ProfileEditFragment newInstance() {
    ProfileEditFragment fragment = new ProfileEditFragment();
    fragment.setArguments(buildArguments());
    return fragment;
  }

  /**
   * Only RESULT_OK results are handled. Values go into both the fields and the arguments, so
   * restoreState picks them up if the view is recreated.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log2.debug("FragmentProfileEdit", "onActivityResult " + requestCode);

    if (resultCode == Activity.RESULT_OK) {
      Bundle extras = data.getExtras();
      Bundle args = getArguments();

      switch (requestCode) {
        case REQUEST_IMAGE_PICK:
          String outputPath = extras.getString("output_path");
          // An image result without "output_path" leaves the current picture unchanged.
          if (outputPath != null) {
            pictureInputPath = outputPath;
            args.putString("input_path", outputPath);
          }
          break;

        case REQUEST_DATE:
          birthday = Long.valueOf(extras.getLong("value"));
          args.putLong("birthday", birthday.longValue());
          updateBirthdayText();
          break;
      }
    }
  }

  /**
   * profileHost stays null unless the context implements ProfileEditHost.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ProfileEditHost) {
      profileHost = (ProfileEditHost) context;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_ok, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Toggles a chip. An unselected chip is selected, but when three are already selected the last
   * entry of getStatedPositions is removed first. For example, positions [1, 4, 6] and a tap on 2
   * remove 6 and select 2. A selected chip is cleared only while more than one interest remains,
   * so the last one cannot be removed. interests is then rebuilt from the adapter.
   */
  @Override
  public void onItemAction(ChipSelection.EffectItem aChip, int viewId, int position) {
    if (interestsAdapter.getState(position) == SwipeableAdapter.defaultPosition) {
      List<Integer> outInterests = interestsAdapter.getStatedPositions();
      int size = outInterests.size();
      if (size >= maxInterests) {
        Integer lastInterest = outInterests.get(size - 1);
        interestsAdapter.removeState(lastInterest.intValue());
      }

      interestsAdapter.setState(position, ((Category) categories.get(position)).id);
    } else if (this.interests != null && this.interests.size() > 1) {
      interestsAdapter.removeState(position);
    }

    interests = interestsAdapter.getStatedValues();

    ViewUtils.hideKeyboard(getActivity());
  }

  /**
   * Enables the options menu so the confirm item from menu_ok appears.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    return inflater.inflate(R.layout.fragment_profile_edit, container, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_ok) {
      validateForm();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Dismisses an open date picker before the fragment pauses.
   */
  @Override
  public void onPause() {
    Log2.debug("FragmentProfileEdit", "onPause");
    if (datePickerDialog != null) {
      datePickerDialog.dismiss();
    }

    super.onPause();
  }

  /**
   * The result is forwarded to the helper, and the picker opens once the permission is held.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    permissionRequester.onRequestPermissionsResult(requestCode, grantResults);
    if (permissionRequester.hasPermissions()) {
      openImagePicker();
    }
  }

  /**
   * Captures the typed text before the views go away, because saveState skips readForm when there
   * is no view.
   */
  @Override
  public void onDestroyView() {
    readForm();
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log2.debug("FragmentProfileEdit", "onSaveInstanceState");
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  /**
   * Looks up the views, wires their listeners, and builds the interests adapter before
   * restoreState, since bindForm needs all of them.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Log2.debug("FragmentProfileEdit", "onViewCreated");

    firstNameInput = view.findViewById(R.id.edit_first_name);
    lastNameInput = view.findViewById(R.id.edit_last_name);
    descriptionInput = view.findViewById(R.id.edit_description);
    birthdayInput = view.findViewById(R.id.edit_birthday);
    sexDropdown = view.findViewById(R.id.edit_sex);

    interestsContainer = view.findViewById(R.id.container_interests);
    pictureButton = view.findViewById(R.id.button_picture);
    pictureImage = view.findViewById(R.id.image_picture);

    firstNameLayout = view.findViewById(R.id.layout_first_name);
    lastNameLayout = view.findViewById(R.id.layout_last_name);
    descriptionLayout = view.findViewById(R.id.layout_description);
    birthdayLayout = view.findViewById(R.id.layout_birthday);
    sexLayout = view.findViewById(R.id.layout_sex);

    interestsGrid = view.findViewById(R.id.grid_interests);

    // The birthday cannot be typed; touching it hides the keyboard and opens the date picker.
    birthdayInput.setKeyListener(null);
    birthdayInput.setOnTouchListener(new TouchDownListener() {
      @Override
      public void onTouchDown(View v) {
        ViewUtils.hideKeyboard(getActivity());
        showDatePicker();
      }
    });

    sexDropdown.setDropDownBackgroundResource(R.drawable.background_menu_bottom_sheet);
    // Gender can be chosen only from the list, not typed.
    sexDropdown.setKeyListener(null);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.item_dropdown_popup,
        getContext().getResources().getStringArray(R.array.profile_genre_labels));
    sexDropdown.setAdapter(adapter);
    sexDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The second label, at position 1, stores gender 2.
        gender = position + 1;
        sexDropdown.clearListSelection();
      }
    });

    pictureButton.setOnClickListener(view1 -> onPickerButtonClick(view1));
    pictureImage.setOnClickListener(view1 -> onPictureImageClick(view1));

    categories = ConfigManager.getInstance()
        .getCategories();
    // The interest chips are laid out three to a row.
    interestsGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
    interestsGrid.setHasFixedSize(true);

    interestsAdapter = new InterestAdapter(categories, this);
    interestsGrid.setAdapter(interestsAdapter);

    formView = view.findViewById(R.id.form);
    progressView = view.findViewById(R.id.progress);

    restoreState(savedInstanceState);

    MediaUiUtils.setActionBarTitle(getContext(), getString(R.string.title_edit_profile));

    permissionRequester = new PermissionHelper(this,
        new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_ID,
        R.string.permission_take_photo_rationale);
    permissionRequester.setAskedOnce(true);
  }

  /**
   * Shows an empty field when no birthday is set.
   */
  private void updateBirthdayText() {
    birthdayInput.setText(birthday != null
        ? DateUtils.formatDateTime(getContext(), birthday.longValue(), dateFormatFlags)
        : "");
  }
}
