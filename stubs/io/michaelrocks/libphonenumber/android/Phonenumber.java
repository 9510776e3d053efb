// Stand-in facade for io.michaelrocks:libphonenumber-android's Phonenumber (not served by any
// registry). PhoneNumber is Google's com.google.i18n.phonenumbers.Phonenumber.PhoneNumber, with
// the setters the app chains returning this type.
package io.michaelrocks.libphonenumber.android;

public final class Phonenumber {

    private Phonenumber() {
    }

    public static class PhoneNumber extends com.google.i18n.phonenumbers.Phonenumber.PhoneNumber {

        @Override
        public PhoneNumber setCountryCode(int value) {
            super.setCountryCode(value);
            return this;
        }

        @Override
        public PhoneNumber setNationalNumber(long value) {
            super.setNationalNumber(value);
            return this;
        }
    }
}
