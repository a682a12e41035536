package jp.co.fenrovex.android.print.plugin;

import java.util.ArrayList;

public class PluginRegistry {
    /**
     * A list filled once, at class load, with the entries from DefaultPluginList.
     */
    public static final ArrayList<PrinterSearcher> plugins = new DefaultPluginList();
}
