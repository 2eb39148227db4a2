package app.host;

import androidx.fragment.app.Fragment;

/**
 * The activity that shows a profile and its editing (ActivityProfile), as its fragments call it.
 */
public interface ProfileEditHost {
    void showEditProfile();

    void openUserPage(String userUid, String userName);

    void closeProfile();

    /** Crops a picture for the fragment, which receives it in onActivityResult */
    void showImageCrop(Fragment fragment);
}
