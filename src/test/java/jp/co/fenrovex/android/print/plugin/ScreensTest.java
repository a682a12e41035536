/*
 * Opens the Settings and About activities under Robolectric and taps their preference items.
 * click() finds the list row whose adapter item is the very Preference object for the key and
 * performs an item click there. It idles the main looper before and after, so the fragment's views
 * exist and the click's effects have run. Settings must show the up affordance and start About
 * from key_about. About's key_eula item must add a value_eula preference on one click and remove
 * it on the next.
 */
package jp.co.fenrovex.android.print.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Clicks the preference with that key in the fragment's list, as a tap does. */
    private static void click(PreferenceFragment fragment, String key) {
        FrameworkClient.idle();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference pref = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                // The position is passed as both the position and the id. No row view is needed
                // for the click.
                list.performItemClick(null, i, i);
                FrameworkClient.idle();
                return;
            }
        }
        throw new AssertionError("no list item for " + key);
    }

    private static PreferenceFragment fragmentOf(Activity activity) {
        FrameworkClient.idle();
        // Idling first lets the fragment transaction commit before the lookup in
        // android.R.id.content.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsOpensAbout() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue((settings.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        click(fragmentOf(settings), "key_about");
        assertEquals(About.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutEulaTogglesOnClick() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        PreferenceFragment fragment = fragmentOf(about);
        assertNull(fragment.findPreference("value_eula"));

        click(fragment, "key_eula");
        Preference eula = fragment.findPreference("value_eula");
        assertNotNull(eula);
        assertTrue(eula.getTitle().toString().startsWith("END USER LICENSE AGREEMENT"));

        click(fragment, "key_eula");
        assertNull(fragment.findPreference("value_eula"));
    }
}
