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

    /**
     * Adds or removes a non-selectable "value_eula" preference holding About.eulaText, and flips
     * the arrow icon to match. About.onCreate must run first, because the text, state and Context
     * come from its statics. Returning true marks the click as handled.
     */
    public boolean onPreferenceClick (Preference arg0) {
        if (About.eulaShown) {
            Preference pri = aboutFragment.findPreference("value_eula");
            if (pri != null) {
                screen.removePreference(pri);
            }
            eulaPreference.setIcon(android.R.drawable.arrow_down_float);
            About.eulaShown = false;
        } else {
            Preference pri = new Preference(About.context);
            pri.setKey("value_eula");
            pri.setTitle(About.eulaText);
            pri.setSelectable(false);
            pri.setLayoutResource(R.layout.mypreference_layout);
            screen.addPreference (pri);
            eulaPreference.setIcon(android.R.drawable.arrow_up_float);
            About.eulaShown = true;
        }
        return true;
    }
}
