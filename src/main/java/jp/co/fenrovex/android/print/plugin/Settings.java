/*
 * Opens the settings screen: an activity that shows SettingsFragment in its content area and turns
 * on the action bar's up button. Selecting up acts like back, and other menu items get the default
 * handling.
 */
package jp.co.fenrovex.android.print.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class Settings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home :
            onBackPressed();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
