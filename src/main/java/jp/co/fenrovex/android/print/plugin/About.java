/*
 * Shows the about screen: an activity that hosts AboutFragment, with an up button that acts as
 * back. On creation it loads the EULA text from an asset into the static fields that
 * EulaClickListener reads. It also marks that text as hidden.
 */
package jp.co.fenrovex.android.print.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.co.fenrovex.android.print.printserviceplugin.bundle.R;

public class About extends Activity {

    /**
     * These are static so EulaClickListener can reach the text, the toggle state and a Context.
     * onCreate resets all three, and onDestroy drops the Context so no finished screen is kept.
     */
    static StringBuilder eulaText;
    static boolean eulaShown = false;
    static Context context = null;

    /**
     * Reads the asset line by line and adds a newline after each line, then three more at the end.
     * If opening or reading fails, it returns whatever was read so far, possibly nothing, without
     * the trailing newlines.
     */
    private StringBuilder loadEula() {
        StringBuilder buf=new StringBuilder();
        try {
            BufferedReader in =
                    new BufferedReader(
                            new InputStreamReader(getAssets().open(getString(R.string.eula_filename))));
            String str;
            while ((str=in.readLine()) != null) {
                buf.append(str).append('\n');
            }
            buf.append("\n\n\n");
            in.close();
        } catch (Exception e) {
            ;
        }
        return buf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AboutFragment())
                .commit();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        eulaText = loadEula();
        // A new screen starts with the text hidden, which matches the fragment's freshly built
        // preference list.
        eulaShown = false;
    }

    @Override
    protected void onDestroy() {
        // The Context is cleared only if it still points at this activity, so a newer About
        // instance keeps its own.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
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
