// Stand-in facade for io.michaelrocks:libphonenumber-android's PhoneNumberUtil (not served by any
// registry). It hands on to Google's libphonenumber (com.google.i18n.phonenumbers, in the pom),
// whose metadata is on the class path, so the Context is not needed.
package io.michaelrocks.libphonenumber.android;

import android.content.Context;

public class PhoneNumberUtil {

    public enum PhoneNumberFormat {
        E164(com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);

        final com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat google;

        PhoneNumberFormat(com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat google) {
            this.google = google;
        }
    }

    private final com.google.i18n.phonenumbers.PhoneNumberUtil util;

    private PhoneNumberUtil(com.google.i18n.phonenumbers.PhoneNumberUtil util) {
        this.util = util;
    }

    public static PhoneNumberUtil createInstance(Context context) {
        return new PhoneNumberUtil(com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance());
    }

    public String format(Phonenumber.PhoneNumber number, PhoneNumberFormat numberFormat) {
        return util.format(number, numberFormat.google);
    }
}
