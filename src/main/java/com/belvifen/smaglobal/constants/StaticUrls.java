/*
 * Collects the server endpoints and web page addresses the app uses, as strings built when the
 * class is first loaded. Most API paths are appended to API_DOMAIN, which comes from the
 * "api.domain" system property or a built-in default. Web pages mostly hang off WEB_DOMAIN, while
 * a few entries are absolute addresses on other hosts. Entries containing %s are templates that
 * must be filled with String.format before use.
 */
package com.belvifen.smaglobal.constants;

public class StaticUrls {
    /**
     * This is read once, at class initialisation, and every API_DOMAIN-based constant below is
     * concatenated from it at that moment, so setting the property later has no effect. Any
     * override must end with a slash, because the paths are appended without one.
     */
    public static final String API_DOMAIN = System.getProperty("api.domain", "https://api.votehub.example:50014/api/");
    public static final String CONFIG = API_DOMAIN + "init/config";
    public static final String WHITE_ADDRESS = API_DOMAIN + "init/mail";

    public static final String LOGIN_EMAIL = API_DOMAIN + "user/normal/mail";
    public static final String ME = API_DOMAIN + "user/me";
    public static final String TERMS = API_DOMAIN + "user/terms";
    public static final String VOTE = API_DOMAIN + "vote";
    /**
     * This template has one %s placeholder. For example, String.format(HISTORY, "3") gives
     * API_DOMAIN + "user/history/3".
     */
    public static final String HISTORY = API_DOMAIN + "user/history/%s";

    /**
     * IS_MEMBER_EXTERNAL and the four LOGIN_* entries below all share the user/external/ path
     * segment.
     */
    public static final String IS_MEMBER_EXTERNAL = API_DOMAIN + "user/external/info";
    public static final String LOGIN_FACEBOOK = API_DOMAIN + "user/external/facebook";
    public static final String LOGIN_GOOGLE = API_DOMAIN + "user/external/google";
    public static final String LOGIN_NAVER = API_DOMAIN + "user/external/naver";
    public static final String LOGIN_TWITTER = API_DOMAIN + "user/external/twitter";

    public static final String SIGN_UP_EMAIL = API_DOMAIN + "user/normal";
    public static final String SHOW_CHARGE_BUTTON = API_DOMAIN + "charge/button";
    public static final String IS_CHARGE = API_DOMAIN + "charge/ischarge";

    public static final String AUTH_EMAIL_SEND = API_DOMAIN + "mail/auth/send";
    public static final String AUTH_EMAIL_CONFIRM = API_DOMAIN + "mail/auth/confirm";
    public static final String AUTH_SMS_SEND = API_DOMAIN + "sms/auth/send";
    public static final String AUTH_SMS_CONFIRM = API_DOMAIN + "sms/auth/confirm";

    public static final String EMAIL_SEND = API_DOMAIN + "mail/forgot/send";
    public static final String COUNTRY_CODE = API_DOMAIN + "sms/countrycode";
    public static final String CHANGE_PASSWORD = API_DOMAIN + "user/change/password";

    /**
     * The three %s placeholders are filled in order: sort, award, season. For example,
     * String.format(CANDIDATE, "a", "b", "c") ends in "candidate/sort/a/award/b/season/c".
     */
    public static final String CANDIDATE = API_DOMAIN + "candidate/sort/%s/award/%s/season/%s";
    public static final String WINNER = API_DOMAIN + "candidate/winner";

    public static final String WITHDRAW = API_DOMAIN + "user/delete";
    public static final String DONATE_POINT = API_DOMAIN + "charge/gift";
    public static final String EXCHANGE_FAN_POINT = API_DOMAIN + "charge/fanpoint/vote";
    public static final String PURCHASE_INAPP = API_DOMAIN + "charge/inapp/android";

    /**
     * This is an absolute address on another host, not derived from API_DOMAIN, so overriding
     * api.domain leaves it unchanged.
     */
    public static final String NAVER_AUTH = "https://openapi.naver.com/v1/nid/me";

    // WEB
    public static final String WEB_VIEW_PROFILE = System.getProperty("web.profile", "http://203.0.113.10/contest/contestant/2018/");

    /**
     * Unlike API_DOMAIN, this has no system property override. The WEB_* pages below are appended
     * to it without a separator, which is why it ends with a slash.
     */
    public static final String WEB_DOMAIN = "http://web.votehub.example/";
    public static final String WEB_GUIDE = WEB_DOMAIN + "Guide/app";
    public static final String WEB_CUSTOMER_CENTER = WEB_DOMAIN + "Guide/customer_center";
    public static final String WEB_EVENT = WEB_DOMAIN + "Event";
    public static final String WEB_MISSION_CHARGE = WEB_DOMAIN + "Freecharge/mission";
    public static final String WEB_FANDOM_CHARGE = WEB_DOMAIN + "Freecharge/fandom";
    public static final String WEB_HOME = WEB_DOMAIN + "Movesite";
    public static final String WEB_TV_CAST = WEB_DOMAIN + "Tvcast";
    public static final String WEB_CARD_POINT_CHARGE = WEB_DOMAIN + "paycube/card_pay";
    public static final String WEB_OK_CASH_BAG_CHARGE = WEB_DOMAIN + "paycube/ocb_pay";
    public static final String WEB_OK_CASH_BAG_GIFT = WEB_DOMAIN + "paycube/ocb_gift";
    /**
     * WEB_FAN_POINT and WEB_FOCUSM_INAPP are absolute addresses outside WEB_DOMAIN, so changing
     * WEB_DOMAIN does not move them.
     */
    public static final String WEB_FAN_POINT = "http://openapi.fanpoint.co.kr/download";
    public static final String WEB_NEWS = WEB_DOMAIN + "News";
    public static final String WEB_NOTICE = WEB_DOMAIN + "Notice";
    public static final String WEB_CHARGE_GUIDE = WEB_DOMAIN + "Guide/charge";
    public static final String WEB_APP_DOWNLOAD = WEB_DOMAIN + "Download";
    public static final String WEB_INICIS_INAPP = WEB_DOMAIN + "payment/inicis";
    public static final String WEB_FOCUSM_INAPP = "http://pg.paygate.example/pg/product.fmi";
}
