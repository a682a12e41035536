/*
 * Shows the settings screen, built from the settings preference XML resource.
 */
package jp.co.fenrovex.android.print.plugin;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.co.fenrovex.android.print.R;

/**
 * Settings fragment.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Initializes UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are added only after the superclass has created the fragment.
        addPreferencesFromResource(R.xml.settings);
    }
}
