/*
 * Shows a user's profile header and a paged wall of that user's videos, with the user taken from
 * the "user_uid" extra of the host activity's intent. onResume loads the contact from the server,
 * falling back to the cached UserIndex user on error, and showContact fills the header, counters,
 * teams and filter tabs according to whether this is the current user and which FeatureFlags are
 * set. Video actions open bottom sheets and dialogs for result with numeric request codes.
 * onActivityResult reads "item_index" and "value" from the result and dispatches to the delete,
 * privacy and report requests, which update the list on success. The next page is loaded from the
 * NestedScrollView scroll listener, and the filterMode chosen on the tabs goes with every
 * listVideoUser request.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.audio.FeatureFlags;
import app.audio.Personalizer;
import app.audio.VideoSurfacePlayer;
import app.delegate.ProfileDelegate;
import app.dialog.MenuBottomSheetDialog;
import app.dialog.RadioDialog;
import app.index.UserIndex;
import app.log.Log2;
import app.ui.adapter.VideoAdapter;
import app.util2.BundleUtils;
import app.util2.MediaUiUtils;
import com.weldavia.archive.User;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Profile;
import com.weldavia.client.model.Team;
import com.weldavia.client.model.Video;
import com.weldavia.client.services.ApiServices;
import com.weldavia.util.GlideUtils;
import com.feelmatic.trial.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import api.ApiCallback;
import app.host.ProfileEditHost;
import app.util.StringUtils;
import app.base.BaseListFragment2;
import app.recycler2.ChipSelection;
import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import retrofit2.Call;
import app.ui.ViewUtils;
import callbacks.ContactCallback;

import java.util.List;

public class FragmentProfile extends BaseListFragment2<Video>
        implements ProfileDelegate.ProfileActionListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = "FragmentProfile";

    /**
     * Distance in pixels from the bottom of the scroll content at which the scroll listener starts
     * loading the next page. It is static, so all instances share it.
     */
    private static int scrollThreshold = 50;

    private NestedScrollView scroller;
    private ProfileDelegate contactController;
    private TextView descriptionView;
    private TextView videoCounter;
    private TextView usersCounter;
    private ImageView pictureView;
    private ImageButton pictureButton;
    private TextView userNameView;
    private ViewGroup headerUser;
    private TextView lastNameView;
    private Contact contact;
    /**
     * 0 for the first filter tab and 2 for the second. It is sent with listVideoUser and used by
     * updatePrivacy2 to decide whether a changed video leaves the list.
     */
    private int filterMode = 0;
    private MenuItem editMenuItem;
    private ProfileEditHost profileHost;
    /**
     * The last dialog or sheet shown, dismissed in onDestroyView.
     */
    private DialogFragment openedDialog;
    private ChipGroup teamsGroup;
    private TabLayout filterTabs;

    /**
     * Clears any earlier chips and adds one chip per team. The group is made visible only when at
     * least one chip was added, and it is never hidden here.
     */
    private void showTeams() {
        Context context = getContext();
        teamsGroup.removeAllViews();
        boolean showChips = false;
        Profile p = contact.getProfile();
        if (p != null) {
            List<Team> teams = p.getTeams();
            if (teams != null) {
                for (Team team : teams) {
                    Chip chip = new Chip(
                            context,
                            null,
                            R.attr.ChipStyleDark);
                    chip.setText(team.getName());
                    teamsGroup.addView(chip);
                    showChips = true;
                }
            }
        }
        if (showChips) {
            teamsGroup.setVisibility(View.VISIBLE);
        }
    }

    private void updateVideoCounter() {
        Integer videoCount = totalCount;
        // totalCount comes from the base class. When it is null or zero the counter's parent
        // becomes INVISIBLE, so its space is kept.
        if (videoCount != null && videoCount > 0) {
            videoCounter.setText(String.valueOf(totalCount));
            MediaUiUtils.setParentVisibility(videoCounter, View.VISIBLE);
        } else {
            MediaUiUtils.setParentVisibility(videoCounter, View.INVISIBLE);
        }
    }

    /**
     * The uid is taken from the row at call time, and on success the same index is removed, so the
     * list must not have shifted in between.
     */
    private void deleteVideo2(final int index) {
        Video video = items.get(index);
        String uid = video.uid;
        ApiServices.getApiService()
            .deleteVideo(uid)
            .enqueue(new ApiCallback() {
            @Override
            public void onError(String message) {
                showError(R.string.message_error_occurred, message);
            }

            @Override
            public void onSuccess(String message) {
                if (isAdded()) {
                    removeItem(index);
                    updateVideoCounter();
                    showToast(R.string.text_video_deleted_from_server);
                }
            }
        });
    }

    private void hideLoading() {
        // The progress view stays visible while a page load is in progress.
        if (!loadingPage) {
            progressView.setVisibility(View.GONE);
        }
    }

    private void loadContact(final String uid) {
        Log2.debug(TAG, "loadContact");
        UserIndex userIndex = UserIndex.getInstance();
        showLoading();
        ApiServices.getApiService().loadProfile(uid).enqueue(new ContactCallback() {
            @Override
            public void onError(String message) {
                if (isAdded()) {
                    hideLoading();
                    // fall back to the cached user when the request fails
                    User user = (User) userIndex.findById(uid);
                    // With no cached user, only the error message is shown.
                    if (user != null) {
                        showContact(user);
                    }
                    showError(R.string.message_error_occurred, message);
                }
            }

            @Override
            public void onSuccess(Object o) {
                handleContact((Contact) o);
            }

            public void handleContact(Contact contactObj) {
                // The contact is cached in UserIndex when it is the current user or when the
                // response carries relations; the screen is updated only while the fragment is
                // attached.
                if (userIndex.isCurrentUser(uid)) {
                    userIndex.addContact(contactObj);
                } else if (contactObj.getRelations() != null) {
                    userIndex.addContact(contactObj);
                }
                if (isAdded()) {
                    hideLoading();
                    showContact(contactObj);
                }
            }
        });
    }

    public static Fragment newInstance() {
        return new FragmentProfile();
    }

    private void showContact(Contact contact) {
        // The contact is stored before updateEditVisibility runs, because that method reads
        // this.contact.
        this.contact = contact;
        updateEditVisibility();
        String uid = this.contact.getUid();
        String picture = contact.getPicture();
        UserIndex userIndex = UserIndex.getInstance();
        boolean currentUser = userIndex.isCurrentUser(uid);
        boolean analyticsEnabled = FeatureFlags.analyticsEnabled;
        // For the current user with analytics off, the filter tabs are shown and the recycler's
        // top margin is set to 0.
        if (currentUser) {
            if (!analyticsEnabled) {
                filterTabs.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView
                        .getLayoutParams();
                params.topMargin = 0;
            }
        }

        loadPicture(picture, currentUser);
        Profile profile = contact.getProfile();
        if (profile != null) {
            userNameView.setText(profile.getFirstName());
            lastNameView.setText(profile.getLastName());
            // Friends get a gradient circle border behind the picture.
            if (contact.isFriend()) {
                pictureView.setBackgroundResource(R.drawable.border_circle_gradient_8dp);
            }
            String description = profile.getDescription();
            if (TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            }
            // With analytics on, team chips are shown; otherwise the friends counter is shown.
            if (analyticsEnabled) {
                showTeams();
            } else {
                updateFriendsCounter();
            }
        }
        // For other users with analytics off, the delegate binds the contact. The picture button
        // appears only when Personalizer is not valid and legacy mode is on, and it opens the user
        // page through the host.
        if (!currentUser && !analyticsEnabled) {
            Log2.debug(TAG, "refreshing contact");
            contactController.bindContact(contact);
            Personalizer personalizer = Personalizer.getInstance();
            boolean supportsPictures = personalizer.isValid();
            boolean legacyMode = FeatureFlags.TimingFlags.legacyMode;
            if (!supportsPictures && legacyMode) {
                pictureButton.setVisibility(View.VISIBLE);
                pictureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        profileHost.openUserPage(FragmentProfile.this.contact.getUid(),
                                FragmentProfile.this.contact.getName());
                    }
                });
            }
        }
    }

    /**
     * reason is the value chosen in the report dialog; only a toast follows success.
     */
    private void reportBan2(final int index, int reason) {
        Video video = items.get(index);
        String uid = video.uid;
        ApiServices.getApiService().reportBan(uid, reason)
            .enqueue(new ApiCallback() {
                @Override
                public void onError(String message) {
                    showError(R.string.message_error_occurred, message);
                }

                @Override
                public void onSuccess(String message) {
                    if (isAdded()) {
                        showToast(R.string.text_video_ban_reported);
                    }
                }
        });
    }

    /**
     * The play report does not wait for a result, and a failure is only logged.
     */
    private void reportPlay2(String uid) {
        ApiServices.getApiService()
                .reportPlay(uid)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onError(String message) {
                        Log2.debug(TAG, "Failed reporting play " + message);
                    }

                    @Override
                    public void onSuccess(String message) {
                    }
                });
    }

    private void updatePrivacy2(final int index, final int newPrivacyMode) {
        final Video video = items.get(index);
        int privacyMode = video.privacy;
        // No request is sent when the privacy is unchanged. On success video.privacy is updated
        // even if the fragment has been detached.
        if (privacyMode != newPrivacyMode) {
            ApiServices.getApiService()
                    .updatePrivacy(video.uid, newPrivacyMode)
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onError(String message) {
                            showError(R.string.message_error_occurred, message);
                        }

                        @Override
                        public void onSuccess(String response) {
                            video.privacy = newPrivacyMode;
                            if (isAdded()) {
                                // the video no longer matches the current filter tab
                                boolean remove = (filterMode == 0
                                        && newPrivacyMode == 2)
                                        || (filterMode == 2
                                        && newPrivacyMode != 2);
                                // For example, with filterMode 0 a change to 2 removes the row
                                // while a change to 1 keeps it; with filterMode 2, any change away
                                // from 2 removes it.
                                if (remove) {
                                    removeItem(index);
                                    updateVideoCounter();
                                }
                                showToast(R.string.text_video_privacy_updated);
                            }
                        }
                    });
        }
    }

    private void showDeleteDialog(int videoIndex) {
        ConfirmDialog dialog = ConfirmDialog.newInstance(R.string.dialog_video_delete_title,
                R.string.dialog_video_delete_message, R.string.delete, R.string.cancel);
        Bundle args = dialog.getArguments();
        // Stores the row index under "item_index", the key onActivityResult reads from the result
        // extras for request 1201.
        args.putInt("item_index", videoIndex);
        dialog.showForResult(this, 1201);
        openedDialog = dialog;
    }

    private void showActionSheet(int videoMenuResId, int videoIndex) {
        MenuBottomSheetDialog sheet = MenuBottomSheetDialog.newInstance(videoMenuResId);
        // Index 0 is not stored. Since Bundle.getInt returns 0 for a missing key, row 0 and "no
        // index" both come back as 0.
        if (videoIndex != 0) {
            sheet.putArgument("item_index", videoIndex);
        }
        sheet.show(this, 1221);
        openedDialog = sheet;
    }

    private void showError(int resId, String message) {
        // Does nothing once the fragment is detached; message is inserted into the format string
        // resId.
        if (isAdded()) {
            View container = getView();
            String error = getString(resId, message);
            ViewUtils.showMessage(container, error, false);
        }
    }

    private void showPrivacyDialog(int videoIndex) {
        Video video = items.get(videoIndex);
        BaseDialog dialog = RadioDialog.newInstance(R.string.dialog_video_privacy_title,
                R.layout.dialog_video_privacy, R.string.save, R.string.cancel);
        Bundle args = dialog.getArguments();
        // "value" preselects the video's current privacy in the radio dialog.
        args.putInt("value", video.privacy);
        args.putInt("item_index", videoIndex);
        dialog.showForResult(this, 1258);
        openedDialog = dialog;
    }

    private void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void showReportDialog(int videoIndex) {
        BaseDialog dialog = RadioDialog.newInstance(R.string.dialog_video_report_title,
                R.layout.dialog_video_report, R.string.report, R.string.cancel);
        Bundle args = dialog.getArguments();
        args.putInt("item_index", videoIndex);
        dialog.showForResult(this, 1257);
        openedDialog = dialog;
    }

    private void showToast(int resId) {
        // Unlike showError this does not check isAdded, and its callers check it before calling.
        ViewUtils.showMessage(getView(), resId, true);
    }

    private void updateEditVisibility() {
        // Runs from both showContact and onCreateOptionsMenu because either may happen first, and
        // it acts only once both the contact and the menu item exist.
        if (contact != null && editMenuItem != null) {
            String uid = contact.getUid();
            UserIndex userIndex = UserIndex.getInstance();
            boolean show = userIndex.isCurrentUser(uid);
            editMenuItem.setVisible(show);
        }
    }

    private void updateFriendsCounter() {
        Profile profile = contact.getProfile();
        if (profile != null) {
            Profile.Counters counters = profile.getCounters();
            if (counters != null) {
                int total = counters.friends;
                if (total > 0) {
                    usersCounter.setText(String.valueOf(total));
                    MediaUiUtils.setParentVisibility(usersCounter, View.VISIBLE);
                    return;
                }
            }
            // Reached when counters are missing or friends is 0 or less; with no profile at all,
            // the counter is left unchanged.
            MediaUiUtils.setParentVisibility(usersCounter, View.GONE);
        }
    }

    private void loadPicture(String picture, boolean currentUser) {
        // Nothing is loaded when picture is null, even for the current user. When picture is set,
        // the current user's local photo path is preferred if valid; otherwise the remote URL is
        // loaded with userPhoto passed as the third argument.
        if (picture != null) {
            String userPhoto = UserIndex.getInstance().getPhotoPath();
            String baseUrl = FeatureFlags.ServerUrls.pictureBaseUrl;
            String pictureUrl = baseUrl + picture;
            if (currentUser) {
                if (StringUtils.isValid(userPhoto)) {
                    GlideUtils.load(userPhoto, pictureView);
                } else {
                    GlideUtils.load(pictureUrl, pictureView,
                            userPhoto);
                }
            } else {
                GlideUtils.load(pictureUrl, pictureView);
            }
        }
    }

    @Override
    protected Drawable getEmptyDrawable() {
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.no_video);
        return d;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.empty_video_wall_message);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_profile;
    }

    @Override
    protected void onDataLoaded(List list) {
        super.onDataLoaded(list);
        // Refreshes the video counter after every page, since totalCount may have changed.
        updateVideoCounter();
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry extras are handled; a missing index or value is read as 0.
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                int index = extras.getInt("item_index");
                int menuIndex = extras.getInt("value");
                switch (requestCode) {
                    // delete confirmation
                    case 1201: {
                        deleteVideo2(index);
                        break;
                    }
                    // privacy dialog
                    case 1258:
                        updatePrivacy2(index, menuIndex);
                        break;
                    // report dialog
                    case 1257:
                        reportBan2(index, menuIndex);
                        break;
                    // action sheet
                    case 1221:
                        // For the action sheet, value is the chosen menu item id; delete, privacy
                        // and report each open a follow-up dialog for the same row.
                        switch (menuIndex) {
                            case R.id.action_contact_remove:
                                contactController.endFriendship2();
                                break;
                            case R.id.action_delete:
                                showDeleteDialog(index);
                                break;
                            case R.id.action_privacy:
                                showPrivacyDialog(index);
                                break;
                            case R.id.action_report:
                                showReportDialog(index);
                                break;
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected Call createRequest(String offset) {
        Activity activity = getActivity();
        // The uid is read from the activity intent on every request; the second argument is 1 when
        // crash reporting is on and 0 otherwise.
        String userUid = BundleUtils.getStringExtra(activity.getIntent(), "user_uid");
        boolean debug = FeatureFlags.crashReportingEnabled;
        return ApiServices.getApiService().listVideoUser(userUid, debug ? 1 : 0, filterMode, offset);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // profileHost is set only when the host activity implements ProfileEditHost.
        if (context instanceof ProfileEditHost) {
            profileHost = (ProfileEditHost) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The edit item is hidden unless the loaded contact is the current user.
        editMenuItem = menu.findItem(R.id.action_edit);
        updateEditVisibility();
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem viewHolder, int viewId, int position) {
        Video video = items.get(position);
        switch (viewId) {
            case R.id.button_more:
                // Videos that carry a user get the wall menu; others get the profile menu.
                int actionSheet = (video.user != null) ? R.menu.menu_sheet_wall_video : R.menu.menu_sheet_profile_video;
                showActionSheet(actionSheet, position);
                break;
            case R.id.text_plays:
                reportPlay2(video.uid);
                break;
        }
    }

    @Override
    public void onConnectedClick() {
        // Passing 0 stores no item index, so the contact-remove result does not depend on a row.
        showActionSheet(R.menu.menu_sheet_contact_remove, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            profileHost.showEditProfile();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the shared video player and dismisses the last dialog so neither outlives the
        // view.
        VideoSurfacePlayer.getInstance().stop();
        if (openedDialog != null) {
            openedDialog.dismiss();
            openedDialog = null;
        }
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
        // Clears the title; the scroll listener sets the name once the header is scrolled past.
        String newTitle = "";
        MediaUiUtils.setActionBarTitle(activity, newTitle);
        Intent intent = activity.getIntent();
        String userUid = BundleUtils.getStringExtra(intent, "user_uid");
        Log2.debug(TAG, "onResume " + userUid);
        if (userUid != null) {
            // The contact is reloaded on every resume. When no uid is present, a toast is shown
            // and the activity finishes after super.onResume.
            loadContact(userUid);
        }
        super.onResume();
        if (userUid == null) {
            MediaUiUtils.showToast(activity, getString(R.string.error_user_fot_found));
            activity.finish();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = filterTabs.getSelectedTabPosition();
        // Tab 0 maps to filter 0 and tab 1 to filter 2; any other position keeps the previous
        // mode, and the list reloads either way.
        switch (position) {
            case 0:
                filterMode = 0;
                break;
            case 1:
                filterMode = 2;
                break;
        }
        reload();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log2.debug(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        scroller = view.findViewById(R.id.scroller);
        contactController = new ProfileDelegate(this, this);
        descriptionView = view.findViewById(R.id.text_description);
        pictureView = view.findViewById(R.id.image_picture);
        pictureButton = view.findViewById(R.id.button_picture);
        videoCounter = view.findViewById(R.id.text_counter_video);
        usersCounter = view.findViewById(R.id.text_counter_users);
        teamsGroup = view.findViewById(R.id.container_teams);
        userNameView = view.findViewById(R.id.user_name);
        lastNameView = view.findViewById(R.id.text_last_name);
        headerUser = view.findViewById(R.id.header_user);
        recyclerView.setNestedScrollingEnabled(true);
        filterTabs = view.findViewById(R.id.tabbar_filter);
        // The tabs stay hidden until showContact reveals them for the current user.
        filterTabs.setVisibility(View.GONE);
        filterTabs.addOnTabSelectedListener(this);
        scroller.setOnScrollChangeListener(new NestedScrollView
                .OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v,
                                       int scrollX, int scrollY, int oldX, int oldY) {
                // For example, a viewport height of 800, scrollY 1160 and threshold 50 give 2010,
                // which is at least a child height of 2000, so the next page loads if hasMorePages
                // allows it.
                View child = v.getChildAt(0);
                // load the next page when scrolled close to the bottom
                if (v.getHeight() + scrollY + scrollThreshold >= child.getHeight()) {
                    if (hasMorePages()) {
                        loadPage(true);
                    }
                }
                // The action bar shows the full name once scrollY passes the header's height, and
                // an empty title otherwise.
                String title = (scrollY > headerUser.getHeight())
                        ? (userNameView.getText() + " " + lastNameView.getText())
                        : "";
                MediaUiUtils.setActionBarTitle(getContext(), title);
            }
        });
    }

    @Override
    protected void createAdapter() {
        adapter = new VideoAdapter(items, this, false);
    }
}
