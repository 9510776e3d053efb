/*
 * Reads the device's default locale as strings.
 */
package com.belvifen.smaglobal.utils;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Locale.toString joins language and country, e.g. "en_US".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        String lang = Locale.getDefault().getLanguage();
        // Falls back to the three-letter ISO language code, then to the literal "etc" if that is
        // empty too.
        if(lang == null || "".equals(lang)) {
            lang = Locale.getDefault().getISO3Language();
        }

        if(lang == null || "".equals(lang)) {
            lang = "etc";
        }

        return lang;
    }
}
