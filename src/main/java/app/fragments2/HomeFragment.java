package app.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import api.ApiCallback;

import app.log.Log2;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.client.services.ApiServices;

import listener.SettingsListener;

// Settings menu, the first page of the settings tab: each entry asks the host activity

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final int[] ENTRIES = {
            R.id.settings_profile, R.id.settings_advanced, R.id.settings_location, R.id.settings_assets,
            R.id.settings_terms, R.id.settings_privacy, R.id.settings_tutorial, R.id.settings_support,
            R.id.settings_delete_account, R.id.settings_logout
    };

    private SettingsListener listener;

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    // Revoke the account with the password of the delete account dialog, then leave as on logout
    private void deleteAccount(String password) {
        ApiServices.getApiService().deleteAccount(password).enqueue(new ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                Log2.debug("FragmentSettings", "Delete account failed " + errorMessage);
                MediaUiUtils.showToast(getActivity(), errorMessage);
            }

            @Override
            public void onSuccess(String data) {
                Log2.debug("FragmentSettings", "Account deleted");
                if (listener != null) {
                    listener.onLogoutDone();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1601 && resultCode == Activity.RESULT_OK) {
            deleteAccount(data.getStringExtra("value"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsListener) {
            listener = (SettingsListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (listener == null) {
            return;
        }
        if (id == R.id.settings_profile) {
            listener.openProfile();
        } else if (id == R.id.settings_advanced) {
            listener.showAdvancedSettings();
        } else if (id == R.id.settings_location) {
            listener.showAboutPage();
        } else if (id == R.id.settings_assets) {
            listener.showPrivacyPage();
        } else if (id == R.id.settings_terms) {
            listener.showTitledPage(getString(R.string.terms_conditions), R.raw.terms);
        } else if (id == R.id.settings_privacy) {
            listener.showTitledPage(getString(R.string.privacy), R.raw.privacy);
        } else if (id == R.id.settings_tutorial) {
            listener.openTutorial();
        } else if (id == R.id.settings_support) {
            listener.sendSupportEmail();
        } else if (id == R.id.settings_delete_account) {
            listener.showDeleteAccountDialog();
        } else if (id == R.id.settings_logout) {
            listener.logout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaUiUtils.setActionBarTitle(getContext(), getString(R.string.title_settings));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int id : ENTRIES) {
            view.findViewById(id).setOnClickListener(this);
        }
    }
}
