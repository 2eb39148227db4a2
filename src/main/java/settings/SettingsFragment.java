package settings;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preference screen of the xml resource in argument "xml". List entries, hidden keys and click listeners set before
 * the screen is created are applied when it is.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    private final Map<String, String[][]> listEntries = new HashMap<>();
    private final List<String> hiddenKeys = new ArrayList<>();
    private final Map<String, Preference.OnPreferenceClickListener> clickListeners = new HashMap<>();

    public static SettingsFragment newInstance(int xmlRes) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(xmlArguments(xmlRes));
        return fragment;
    }

    protected static Bundle xmlArguments(int xmlRes) {
        Bundle args = new Bundle();
        args.putInt("xml", xmlRes);
        return args;
    }

    public void setListEntries(String key, String[] labels, String[] values) {
        listEntries.put(key, new String[][]{labels, values});
    }

    public void hidePreference(String key) {
        hiddenKeys.add(key);
    }

    public void setOnPreferenceClickListener(String key, Preference.OnPreferenceClickListener listener) {
        clickListeners.put(key, listener);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(requireArguments().getInt("xml"), rootKey);

        for (Map.Entry<String, String[][]> entry : listEntries.entrySet()) {
            ListPreference preference = findPreference(entry.getKey());
            if (preference != null && entry.getValue()[0] != null && entry.getValue()[1] != null) {
                preference.setEntries(entry.getValue()[0]);
                preference.setEntryValues(entry.getValue()[1]);
            }
        }

        for (String key : hiddenKeys) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setVisible(false);
            }
        }

        for (Map.Entry<String, Preference.OnPreferenceClickListener> entry : clickListeners.entrySet()) {
            Preference preference = findPreference(entry.getKey());
            if (preference != null) {
                preference.setOnPreferenceClickListener(entry.getValue());
            }
        }
    }
}
