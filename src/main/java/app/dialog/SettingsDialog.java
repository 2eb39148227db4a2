/*
 * Builds a full-screen settings dialog from its argument Bundle, which newInstance attaches.
 * addPreferences sets the container's orientation and adds one child fragment for each non-zero
 * "layout_1" to "layout_3" resource. On each of these fragments the keys under "hidden" are hidden
 * and the keys under "list" get their entries. When "reset" is true and at least one layout was
 * added, a reset fragment is added whose "preference_reset" click clears those layouts' keys,
 * rewrites their defaults and refreshes the dialog.
 */
package app.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.feelmatic.trial.R;

import settings.BaseSettingsDialog;
import settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsDialog extends BaseSettingsDialog {
    /**
     * commitAllowingStateLoss lets the child fragment be added even after the dialog's state was
     * saved, at the cost of the transaction possibly not surviving a restore.
     */
    private void addSettingsFragment(int layoutId, SettingsFragment fragment) {
        getChildFragmentManager().beginTransaction()
            .add(layoutId, fragment)
            .commitAllowingStateLoss();
    }

    /**
     * Each key reads its arrays under derived names, e.g. key "theme" reads "theme_labels" and
     * "theme_values". A null list adds nothing, and the same list is applied to every layout's
     * fragment.
     */
    private static void addListPreferences(SettingsFragment phoenixSettingsFragment, ArrayList list, Bundle args) {
        if (list != null) {
            for (String key : (ArrayList<String>)list) {
                String[] labels = args.getStringArray(key + "_labels");
                String[] values = args.getStringArray(key + "_values");

                phoenixSettingsFragment.setListEntries(key, labels, values);
            }
        }
    }

    /**
     * A null list hides nothing; the same hidden keys are applied to every layout's fragment.
     */
    private static void hidePreferences(SettingsFragment phoenixSettingsFragment, ArrayList list) {
        if (list != null) {
            for (String key : (ArrayList<String>)list) {
                phoenixSettingsFragment.hidePreference(key);
            }
        }
    }

    /**
     * Returns true, consuming the click, only for the "preference_reset" key, and false for any
     * other key. layoutIds is the list filled by addPreferences, in slot order.
     */
    private boolean resetPreferences(List layoutIds, SettingsFragment fragment, Preference preference) {
        if (preference.getKey().equals("preference_reset")) {
            Iterator it = layoutIds.iterator();

            while (it.hasNext()) {
                int layoutId = (int)it.next();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The screen is inflated only to learn which keys this layout owns.
                PreferenceScreen screen = new PreferenceManager(fragment.getContext()).inflateFromResource(fragment.getContext(), layoutId, null);

                // only this layout's keys: the other layouts' defaults and the app's other preferences stay
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    editor.remove(screen.getPreference(i).getKey());
                }
                editor.apply();

                // readAgain true makes the XML defaults apply again even though they were applied
                // before, so the just-removed keys get their default values written back.
                PreferenceManager.setDefaultValues(fragment.getContext(), layoutId, true);
            }

            // Runs once after every layout is reset, so the shown fragments pick up the new
            // values.
            refresh();
            return true;
        }

        return false;
    }

    public static SettingsDialog newInstance(Bundle args) {
        SettingsDialog dialog = new SettingsDialog();

        dialog.setFullScreen(true);
        dialog.setArguments(args);
        return dialog;
    }

    private void addResetPreference(SettingsFragment fragment, List layoutIds) {
        SettingsDialog dialog = this;

        // The listener holds the same layoutIds list, so it resets whichever layouts were actually
        // added.
        fragment.setOnPreferenceClickListener("preference_reset", preference -> dialog.resetPreferences(layoutIds, fragment, preference));
    }

    @Override
    protected void addPreferences() {
        LinearLayout container = getView().findViewById(R.id.settings_container);
        Bundle args = getArguments();
        // Without an "orientation" argument, the sections sit side by side.
        int orientation = args.getInt("orientation", LinearLayout.HORIZONTAL);

        container.setOrientation(orientation);

        if (orientation == LinearLayout.VERTICAL) {
            // stacked sections take the full width
            for (int i = 0; i < container.getChildCount(); i++) {
                container.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        ArrayList<String> hidden = args.getStringArrayList("hidden");
        ArrayList<String> list = args.getStringArrayList("list");
        List layoutIds = new ArrayList();
        // A value of 0 means the slot is unused. Slot n goes into container settings_layout_n.
        int layout1 = args.getInt("layout_1", 0);

        if (layout1 != 0) {
            layoutIds.add(layout1);

            SettingsFragment phoenixSettingsFragment = SettingsFragment.newInstance(layout1);

            hidePreferences(phoenixSettingsFragment, hidden);
            addListPreferences(phoenixSettingsFragment, list, args);
            addSettingsFragment(R.id.settings_layout_1, phoenixSettingsFragment);
        }

        int layout2 = args.getInt("layout_2", 0);

        if (layout2 != 0) {
            layoutIds.add(layout2);

            SettingsFragment phoenixSettingsFragment = SettingsFragment.newInstance(layout2);

            hidePreferences(phoenixSettingsFragment, hidden);
            addListPreferences(phoenixSettingsFragment, list, args);
            addSettingsFragment(R.id.settings_layout_2, phoenixSettingsFragment);
        }

        int layout3 = args.getInt("layout_3", 0);

        if (layout3 != 0) {
            layoutIds.add(layout3);

            SettingsFragment phoenixSettingsFragment = SettingsFragment.newInstance(layout3);

            hidePreferences(phoenixSettingsFragment, hidden);
            addListPreferences(phoenixSettingsFragment, list, args);
            addSettingsFragment(R.id.settings_layout_3, phoenixSettingsFragment);
        }

        boolean resetLayout = args.getBoolean("reset", false);

        // Needs both the flag and at least one layout, since with no layouts a reset would have
        // nothing to clear.
        if (layoutIds.size() > 0 && resetLayout) {
            SettingsFragment phoenixSettingsFragment = SettingsFragment.newInstance(R.xml.preferences_reset);

            addResetPreference(phoenixSettingsFragment, layoutIds);
            addSettingsFragment(R.id.settings_layout_reset, phoenixSettingsFragment);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_settings;
    }
}
