/*
 * Shows or hides the EULA text under the EULA entry of the about screen each time that entry is
 * clicked. It reads and flips the static About.eulaShown flag. To show the text, it builds a
 * non-selectable preference titled with About.eulaText, using About.context. The arrow icon is
 * swapped to match the state.
 */
package jp.co.fenrovex.android.print.plugin;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import jp.co.fenrovex.android.print.printserviceplugin.bundle.R;

class EulaClickListener implements Preference.OnPreferenceClickListener {
    private final PreferenceScreen screen;
    private final Preference eulaPreference;

    final AboutFragment aboutFragment;

    EulaClickListener(AboutFragment aboutFragment, PreferenceScreen ps, Preference pref) {
        this.aboutFragment = aboutFragment;
        screen = ps;
        eulaPreference = pref;
    }

    public boolean onPreferenceClick (Preference preference) {
        if (About.eulaShown) {
            // The added preference is found by key because no field keeps it. If it is missing,
            // removal is skipped but the state still flips.
            Preference valuePreference = aboutFragment.findPreference("value_eula");
            if (valuePreference != null) {
                screen.removePreference(valuePreference);
            }
            eulaPreference.setIcon(android.R.drawable.arrow_down_float);
            About.eulaShown = false;
        } else {
            Preference valuePreference = new Preference(About.context);
            valuePreference.setKey("value_eula");
            valuePreference.setTitle(About.eulaText);
            valuePreference.setSelectable(false);
            valuePreference.setLayoutResource(R.layout.mypreference_layout);
            screen.addPreference (valuePreference);
            eulaPreference.setIcon(android.R.drawable.arrow_up_float);
            About.eulaShown = true;
        }
        // Returning true marks the click as handled.
        return true;
    }
}
