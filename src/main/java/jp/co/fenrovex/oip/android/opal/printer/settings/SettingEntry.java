/*
 * Immutable name-value pair that getItemList builds for each enabled native setting; getContents
 * returns the values and isEnable matches the names.
 */
package jp.co.fenrovex.oip.android.opal.printer.settings;

public class SettingEntry {
    private final String name;
    private final String value;

    SettingEntry(String name, String value) {

        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
