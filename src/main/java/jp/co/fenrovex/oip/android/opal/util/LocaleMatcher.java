package jp.co.fenrovex.oip.android.opal.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class maps Android's country/language codes of the default locale to
 * the application's locale ids.
 * 
 */
public class LocaleMatcher {

    /** List of Locale entrys. */
    private static List entries = null;

    /** Default entry, used when no other entry matches. */
    private static final LocaleEntry defaultEntry = new LocaleEntry(1, null, null);

    /** Initialize locale entry. */
    private static boolean initialized = false;

    /**
     * Locale entry definitions.
     */
    private static void initEntries() {
        // Entries are built only on the first call; later calls reuse the same list.
        if (initialized) {
            return;
        }

        entries = new ArrayList();
        entries.add(new LocaleEntry(2, null, "ja"));
        entries.add(new LocaleEntry(3, null, "fr"));
        entries.add(new LocaleEntry(4, null, "it"));
        entries.add(new LocaleEntry(5, null, "de"));
        entries.add(new LocaleEntry(6, null, "es"));
        entries.add(new LocaleEntry(7, "CN", "zh"));
        entries.add(new LocaleEntry(8, null, "ko"));
        entries.add(new LocaleEntry(9, "TW", "zh"));

        initialized = true;
    }

    /**
     * Find the first matching locale id based upon values returned by
     * Locale.getDefault().
     * 
     * @return locale id value.
     */
    public static int findLocaleId() {
        initEntries();

        Locale l = Locale.getDefault();
        // A null default locale skips matching and yields the default id 1.
        if (l != null) {
            String country = l.getCountry();
            String language = l.getLanguage();

            LocaleEntry entry;
            boolean countryMatch;
            boolean languageMatch;
            // The first entry matching both country and language wins. The two "zh" entries need
            // an exact country, so "zh" with "HK" matches neither and gets the default id 1.
            for (Iterator e = entries.iterator(); e.hasNext();) {
                entry = (LocaleEntry) e.next();
                countryMatch = entry.matchesCountry(country);
                languageMatch = entry.matchesLanguage(language);
                if (countryMatch && languageMatch) {
                    return entry.code;
                }
            }
        }
        // Reached when no entry matches, for example language "en" in any country.
        return defaultEntry.code;
    }
}
