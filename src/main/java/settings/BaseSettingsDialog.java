package settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.feelmatic.trial.R;

/**
 * Dialog holding settings sections (preference fragments added by addPreferences() into its layout). When it closes,
 * the target fragment hears RESULT_OK so it can apply the settings.
 */
public abstract class BaseSettingsDialog extends DialogFragment {
    private boolean fullScreen;

    protected abstract int getLayoutResId();

    protected abstract void addPreferences();

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** Builds the sections again, e.g. after the preferences were reset */
    public void refresh() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment section : getChildFragmentManager().getFragments()) {
            transaction.remove(section);
        }
        transaction.commitNowAllowingStateLoss();
        addPreferences();
    }

    public void dismissDialog() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullScreen) {
            setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            addPreferences();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
        }
    }
}
