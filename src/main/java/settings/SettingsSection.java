package settings;

import android.os.Bundle;

import androidx.preference.ListPreference;

/** A settings section whose list preference takes its choices from array resources */
public class SettingsSection extends SettingsFragment {
    private String presetKey;
    private int labelsRes, valuesRes;

    public static SettingsSection newInstance(int xmlRes) {
        SettingsSection section = new SettingsSection();
        section.setArguments(xmlArguments(xmlRes));
        return section;
    }

    public void setPreset(String key, int labels, int values) {
        presetKey = key;
        labelsRes = labels;
        valuesRes = values;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        ListPreference preference = presetKey != null ? findPreference(presetKey) : null;
        if (preference != null) {
            preference.setEntries(labelsRes);
            preference.setEntryValues(valuesRes);
        }
    }
}
