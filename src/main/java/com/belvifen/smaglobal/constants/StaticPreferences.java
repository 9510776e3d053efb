/*
 * Holds the string keys for stored app preferences, plus three bare image file names. Every key is
 * PACKAGE_NAME plus a suffix, so ACCESS_TOKEN reads "com.belvifen.smaglobal.AccessToken".
 */
package com.belvifen.smaglobal.constants;

public class StaticPreferences {
    /**
     * The trailing dot separates the prefix from each suffix appended below. Changing this value
     * renames every key, so values saved under the old names would no longer be found.
     */
    private static final String PACKAGE_NAME = "com.belvifen.smaglobal.";

    public static final String NEW_APP = PACKAGE_NAME + "SMA2019";

    public static final String COUNTRY_CODE_STRING = PACKAGE_NAME + "CountryCodeString";

    public static final String ACCESS_TOKEN = PACKAGE_NAME + "AccessToken";
    public static final String USER_CODE = PACKAGE_NAME + "UserCode";
    public static final String AUTO_LOGIN = PACKAGE_NAME + "AutoLogin";
    public static final String EXTERNAL_TYPE = PACKAGE_NAME + "ExternalType";
    public static final String USER_EMAIL_ADDRESS = PACKAGE_NAME + "UserEmailAddress";
    public static final String PAYMENT_PAYLOAD = PACKAGE_NAME + "PaymentPayLoad";
    public static final String PHONE_NUMBER = PACKAGE_NAME + "PhoneNumber";
    public static final String PHONE_NUMBER_COUNTRY = PACKAGE_NAME + "PhoneNumberCountry";
    public static final String IS_PHONE_NUMBER_AUTH = PACKAGE_NAME + "IsPhoneNumberAuth";
    public static final String SIGN_NUMBER_CATCH = PACKAGE_NAME + "SignNumberCatch";
    public static final String SIGN_NUMBER_CATCH_VALUE = PACKAGE_NAME + "SignNumberCatchValue";


    public static final String INTRO_IMAGE_URL = PACKAGE_NAME + "IntroImageUrl";
    /**
     * The *_FILE_NAME entries are plain names with no PACKAGE_NAME prefix, unlike the *_URL keys
     * paired with them. Each file name sits next to the key for the same image.
     */
    public static final String INTRO_IMAGE_FILE_NAME = "img_intro_bg";
    public static final String HOME_IMAGE_URL = PACKAGE_NAME + "HomeImageUrl";
    public static final String HOME_IMAGE_FILE_NAME = "img_home_bg";
    public static final String HOME_LOGO_IMAGE_URL = PACKAGE_NAME + "HomeLogoImageUrl";
    public static final String HOME_LOGO_IMAGE_FILE_NAME = "img_home_logo";

    public static final String ENABLE_ALARM = PACKAGE_NAME + "EnableAlarm";
}
