/*
 * Builds the about preference list from XML and attaches EulaClickListener to the entry keyed
 * key_eula. The listener gets the screen so it can add the EULA text below that entry and remove
 * it again.
 */
package jp.co.fenrovex.android.print.plugin;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import jp.co.fenrovex.android.print.printserviceplugin.bundle.R;

public class AboutFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);
        PreferenceScreen ps = getPreferenceScreen();
        Preference eulaPref = findPreference("key_eula");
        eulaPref.setOnPreferenceClickListener(new EulaClickListener(this, ps, eulaPref));
    }
}
