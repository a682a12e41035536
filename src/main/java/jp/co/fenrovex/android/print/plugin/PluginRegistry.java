package jp.co.fenrovex.android.print.plugin;

import java.util.ArrayList;

public class PluginRegistry {
    /**
     * A raw list filled once, at class load, with the entries from DefaultPluginList.
     */
    public static final ArrayList plugins = new DefaultPluginList();
}
