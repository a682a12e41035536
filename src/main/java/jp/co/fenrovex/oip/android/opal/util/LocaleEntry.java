package jp.co.fenrovex.oip.android.opal.util;

/*
 * Class: LocaleEntry.java Description: This class associates Android locale
 * country and language values to the system's Locale IDs. Class variables:
 * country ((ISO 3166.alpha2 country code)
 * language (ISO 639.alpha2 language code)
 * code (a locale id) Country and language are optional; null matches any value.
 */
class LocaleEntry {
    /** Country name. */
    private final String country;
    /** Language name. */
    private final String language;
    /** Code Id. */
    final int code;

    /**
     * Constructor.
     * 
     * @param localeId code Id.
     * @param localeCountry country name.
     * @param localeLanguage language name.
     */
    LocaleEntry(int localeId, String localeCountry, String localeLanguage) {
        // Set fields.
        this.code = localeId;
        // A null country or language here acts as a wildcard in the match methods. A null value
        // passed to those methods never matches, even against a wildcard, while an empty country
        // string does match a null country.
        this.country = localeCountry;
        this.language = localeLanguage;
    }

    /**
     * Check country.
     * 
     * @param matchCountry country name.
     * @return result.
     */
    final boolean matchesCountry(String matchCountry) {
        // Check country.
        return (matchCountry != null && (country == null || country.equals(matchCountry)));
    }

    /**
     * Check language.
     * 
     * @param matchLanguage language name.
     * @return result.
     */
    final boolean matchesLanguage(String matchLanguage) {
        // Check language.
        return (matchLanguage != null && (language == null || language
                .equals(matchLanguage)));
    }
}
