/*
 * Wraps each server endpoint in a static method that fills a parameter map and passes method,
 * label, URL and listeners to the inherited sendMessage, so callers supply only an Activity and
 * callbacks. The sign-up and login methods first wait for the Firebase messaging token and send
 * the request only from inside that callback. naverAuth is the one call that skips sendMessage and
 * goes to HttpConnectManager directly with a bearer header. The me calls wrap the caller's
 * listener in MeResponseSuccessListener, which copies profile fields into default
 * SharedPreferences before handing the response on.
 */
package com.belvifen.smaglobal.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.fcm.MyFirebaseMessagingService;
import com.belvifen.smaglobal.utils.LocaleUtil;
import com.belvifen.smaglobal.utils.StringUtil;
import com.belvifen.smaglobal.utils.network.HttpConnectManager;

import java.util.HashMap;

import org.json.JSONObject;

// Request methods passed to sendMessage: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
public class HttpApi extends DefaultHttpApi {

    /**
     * The two-argument form delegates with a null error listener, so how failures are handled is
     * decided inside sendMessage.
     */
    public static void config(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        config(activity, responseSuccessListener, null);
    }

    public static void config(final Activity activity, final ResponseSuccessListener responseSuccessListener,
                              final ResponseErrorListener responseErrorListener) {
        sendMessage(activity, Request.Method.GET, "config", StaticUrls.CONFIG, responseSuccessListener, responseErrorListener);
    }

    public static void winner(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        sendMessage(activity, Request.Method.GET, "winner", StaticUrls.WINNER, responseSuccessListener);
    }

    public static void candidate(final Activity activity, final String sort, final String season, final String award,
                                 final ResponseSuccessListener responseSuccessListener, final ResponseErrorListener responseErrorListener) {
        // Arguments reach the template in the order sort, award, season, not the parameter order,
        // so the placeholders in StaticUrls.CANDIDATE must follow that order; for example sort
        // "a", season "s", award "w" puts "w" into the second placeholder.
        final String url = String.format(StaticUrls.CANDIDATE, sort, award, season);
        sendMessage(activity, Request.Method.GET, "candidate", url, responseSuccessListener, responseErrorListener);
    }

    public static void vote(final Activity activity, final int candidateId, final String awardType, final String seasonType,
                            final ResponseSuccessListener responseSuccessListener, final ResponseErrorListener responseErrorListener) {
        final HashMap<String, String> params = new HashMap<>();
        // The id is sent as decimal text, so candidateId 42 becomes "42"; every value in the map
        // is a string.
        params.put("CandidateID", Integer.toString(candidateId));
        params.put("AwardType", awardType);
        params.put("SeasonType", seasonType);
        sendMessage(activity, Request.Method.POST, "vote", StaticUrls.VOTE, params, responseSuccessListener, responseErrorListener);
    }

    public static void me(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        // With no error listener given, failures get whatever default sendMessage applies, while
        // successes still pass through MeResponseSuccessListener so the stored profile is
        // refreshed.
        sendMessage(activity, Request.Method.GET, "me", StaticUrls.ME, new MeResponseSuccessListener(activity, responseSuccessListener));
    }

    public static void me(final Activity activity, final ResponseSuccessListener responseSuccessListener,
                          final ResponseErrorListener responseErrorListener) {
        sendMessage(activity, Request.Method.GET, "me", StaticUrls.ME, new MeResponseSuccessListener(activity, responseSuccessListener), responseErrorListener);
    }

    public static void isCharge(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        sendMessage(activity, Request.Method.GET, "isCharge", StaticUrls.IS_CHARGE, responseSuccessListener);
    }

    public static void showChargeButton(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        sendMessage(activity, Request.Method.GET, "showChargeButton", StaticUrls.SHOW_CHARGE_BUTTON, responseSuccessListener);
    }

    public static void purchase(final Activity activity, final String orderId, final String SKU, final String token, final ResponseSuccessListener responseSuccessListener,
                                final ResponseErrorListener responseErrorListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("OrderID", orderId);
        params.put("SKU", SKU);
        params.put("Token", token);
        // Uses the literal 1, the Volley POST value listed above, and the longest sendMessage
        // overload; the four trailing arguments are passed exactly as written here.
        sendMessage(activity, 1, "purchase", StaticUrls.PURCHASE_INAPP, params, responseSuccessListener, responseErrorListener, true, null, null, false);
    }

    public static void exchangeFanpoint(final Activity activity, final long num, final String searchEmailAddress, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        // num is sent as decimal text, so 1500 becomes "1500"; note that the label passed is
        // "exchangeFanpoint2", not the method name.
        params.put("num", Long.toString(num));
        params.put("mail", searchEmailAddress);
        sendMessage(activity, Request.Method.POST, "exchangeFanpoint2", StaticUrls.EXCHANGE_FAN_POINT, params, responseSuccessListener);
    }

    public static void donatePoint(final Activity activity, final String targetUserCode, final String giftPoint, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("targetUserCode", targetUserCode);
        params.put("giftPoint", giftPoint);
        sendMessage(activity, Request.Method.POST, "donatePoint", StaticUrls.DONATE_POINT, params, responseSuccessListener);
    }

    public static void terms(final Activity activity, final boolean isLoginScreen, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        // The flag travels as text, so true becomes "Y" and false becomes "N".
        params.put("IsLoginScreen", isLoginScreen ? "Y" : "N");
        sendMessage(activity, Request.Method.GET, "terms", StaticUrls.TERMS, params, responseSuccessListener);
    }

    public static void signUpEmail(final Activity activity, final String authCode, final String email, final String password, final ResponseSuccessListener responseSuccessListener) {
        // Nothing is sent until the token callback runs; email, password and authCode are captured
        // by the anonymous listener and read only then, so if the callback never fires no request
        // is made.
        MyFirebaseMessagingService.getToken(new MyFirebaseMessagingService.GetTokenListener() {
            @Override
            public void getToken(String token) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("Mail", email);
                params.put("Password", password);
                params.put("AuthNumber", authCode);
                params.put("CountryType", LocaleUtil.getLanguage());
                params.put("DeviceType", "android");
                // RegID is the token passed through StringUtil.evl with "Empty" as the alternative
                // value, and CountryType is read from LocaleUtil.getLanguage at the moment the
                // callback runs, not when the method was called.
                params.put("RegID", StringUtil.evl(token, "Empty"));
                sendMessage(activity, Request.Method.POST, "signUpEmail", StaticUrls.SIGN_UP_EMAIL, params, responseSuccessListener);
            }
        });
    }

    public static void loginEmail(final Activity activity, final String email, final String password, final ResponseSuccessListener responseSuccessListener) {
        // Same token-first flow as signUpEmail, without the auth code.
        MyFirebaseMessagingService.getToken(new MyFirebaseMessagingService.GetTokenListener() {
            @Override
            public void getToken(String token) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("Mail", email);
                params.put("Password", password);
                params.put("CountryType", LocaleUtil.getLanguage());
                params.put("DeviceType", "android");
                params.put("RegID", StringUtil.evl(token, "Empty"));
                sendMessage(activity, Request.Method.POST, "loginEmail", StaticUrls.LOGIN_EMAIL, params, responseSuccessListener);
            }
        });
    }

    /**
     * Unlike the other login methods the endpoint URL comes from the caller rather than from
     * StaticUrls, so one method serves whichever external login address is passed in.
     */
    public static void loginExternal(final Activity activity, final String url, final String externalID, final String externalType, final String externalEMail, final ResponseSuccessListener responseSuccessListener) {
        MyFirebaseMessagingService.getToken(new MyFirebaseMessagingService.GetTokenListener() {
            @Override
            public void getToken(String token) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("ExternalID", externalID);
                params.put("ExternalType", externalType);
                params.put("Mail", externalEMail);
                params.put("CountryType", LocaleUtil.getLanguage());
                params.put("DeviceType", "android");
                params.put("RegID", StringUtil.evl(token, "Empty"));
                sendMessage(activity, Request.Method.POST, "loginExternal", url, params, responseSuccessListener);
            }
        });
    }

    public static void isMemberExternal(final Activity activity, final String externalId, final String externalType, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("ExternalID", externalId);
        params.put("ExternalType", externalType);
        sendMessage(activity, Request.Method.POST, "isMemberExternal", StaticUrls.IS_MEMBER_EXTERNAL, params, responseSuccessListener);
    }

    /**
     * Bypasses sendMessage: builds an Authorization header of the form "Bearer " plus accessToken
     * and issues the request through GzipJsonGetRequest on the HttpConnectManager instance for
     * this activity.
     */
    public static void naverAuth(final Activity activity, final String accessToken, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + accessToken);
        HttpConnectManager.getInstance(activity).setHeader(header).GzipJsonGetRequest("naverAuth", StaticUrls.NAVER_AUTH, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null success listener is allowed; the response is then dropped.
                if (responseSuccessListener != null) {
                    responseSuccessListener.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure shows the same fixed alert and nothing reaches the caller, because
                // this method takes no error listener.
                AlertDialogManager.showAlertDialog(activity, R.string.alert_error_naver_auth);
            }
        });
    }

    public static void withdraw(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        sendMessage(activity, Request.Method.DELETE, "withdraw", StaticUrls.WITHDRAW, responseSuccessListener);
    }

    public static void whiteAddress(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        sendMessage(activity, Request.Method.GET, "whiteAddress", StaticUrls.WHITE_ADDRESS, responseSuccessListener);
    }

    public static void requestEmailAuthCode(final Activity activity, final String emailAddress, final ResponseSuccessListener responseSuccessListener,
                                            final ResponseErrorListener responseErrorListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Mail", emailAddress);
        sendMessage(activity, Request.Method.POST, "requestEmailAuthCode", StaticUrls.AUTH_EMAIL_SEND, params, responseSuccessListener, responseErrorListener);
    }

    public static void confirmEmailAuthCode(final Activity activity, final String emailAddress, final String authCode, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Mail", emailAddress);
        params.put("AuthNumber", authCode);
        sendMessage(activity, Request.Method.POST, "confirmEmailAuthCode", StaticUrls.AUTH_EMAIL_CONFIRM, params, responseSuccessListener);
    }

    public static void countryCode(final Activity activity, final ResponseSuccessListener responseSuccessListener,
                                   final ResponseErrorListener responseErrorListener) {
        sendMessage(activity, Request.Method.GET, "countryCode", StaticUrls.COUNTRY_CODE, responseSuccessListener, responseErrorListener);
    }

    public static void requestSmsAuthCode(final Activity activity, final int countryCodeId, final String phoneNumber, final ResponseSuccessListener responseSuccessListener,
                                          final ResponseErrorListener responseErrorListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("CountryCodeID", Integer.toString(countryCodeId));
        params.put("PhoneNumber", phoneNumber);
        sendMessage(activity, Request.Method.POST, "requestSmsAuthCode", StaticUrls.AUTH_SMS_SEND, params, responseSuccessListener, responseErrorListener);
    }

    public static void confirmSmsAuthCode(final Activity activity, final String phoneNumber, final String authCode, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("PhoneNumber", phoneNumber);
        params.put("AuthNumber", authCode);
        sendMessage(activity, Request.Method.POST, "confirmSmsAuthCode", StaticUrls.AUTH_SMS_CONFIRM, params, responseSuccessListener);
    }

    public static void changePassword(final Activity activity, final String oldPassword, final String newPassword, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        sendMessage(activity, Request.Method.PUT, "changePassword", StaticUrls.CHANGE_PASSWORD, params, responseSuccessListener);
    }

    public static void findPassword(final Activity activity, final String emailAddress, final ResponseSuccessListener responseSuccessListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Mail", emailAddress);
        sendMessage(activity, Request.Method.POST, "findPassword", StaticUrls.EMAIL_SEND, params, responseSuccessListener);
    }

    public static void history(final Activity activity, final String index, final ResponseSuccessListener responseSuccessListener) {
        // index is substituted into the HISTORY template as given, so it must already be in the
        // text form the URL expects.
        sendMessage(activity, Request.Method.GET, "history", String.format(StaticUrls.HISTORY, index), responseSuccessListener);
    }

    public static void version(final Activity activity, final ResponseSuccessListener responseSuccessListener) {
        // Requests the same StaticUrls.CONFIG address as config, but under the label "version" and
        // with no error listener.
        sendMessage(activity, Request.Method.GET, "version", StaticUrls.CONFIG, responseSuccessListener);
    }

    /**
     * Decorator around the caller's listener: caches the profile fields of a me response locally,
     * then forwards the unchanged response object.
     */
    private static class MeResponseSuccessListener implements ResponseSuccessListener {

        /**
         * May be null; then nothing is stored and no error alert can be shown, but the response is
         * still forwarded.
         */
        private Activity mActivity;
        private ResponseSuccessListener mOriginListener;

        public MeResponseSuccessListener(Activity activity, ResponseSuccessListener originListener) {
            mActivity = activity;
            mOriginListener = originListener;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (mActivity != null) {
                    // getJSONObject and getString throw if "data" or any of the seven keys is
                    // missing, which jumps to the catch block before anything is written or
                    // forwarded.
                    final JSONObject dataJsonObject = response.getJSONObject("data");
                    final String ExternalType = dataJsonObject.getString("ExternalType");
                    final String UserCode = dataJsonObject.getString("UserCode");
                    final String PhoneNumber = dataJsonObject.getString("PhoneNumber");
                    final String PhoneNumberCountry = dataJsonObject.getString("PhoneNumberCountry");
                    final String CountryCodeString = dataJsonObject.getString("CountryCodeString");
                    final String IsPhoneAuth = dataJsonObject.getString("IsPhoneAuth");
                    final String Mail = dataJsonObject.getString("Mail");

                    // Stored key names differ from the JSON names in two places: IsPhoneAuth is
                    // written as IsPhoneNumberAuth and Mail as UserEmailAddress, so code reading
                    // these preferences must use the stored names.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                    editor.putString("com.belvifen.smaglobal.UserCode", UserCode);
                    editor.putString("com.belvifen.smaglobal.PhoneNumber", PhoneNumber);
                    editor.putString("com.belvifen.smaglobal.PhoneNumberCountry", PhoneNumberCountry);
                    editor.putString("com.belvifen.smaglobal.CountryCodeString", CountryCodeString);
                    editor.putString("com.belvifen.smaglobal.IsPhoneNumberAuth", IsPhoneAuth);
                    editor.putString("com.belvifen.smaglobal.ExternalType", ExternalType);
                    editor.putString("com.belvifen.smaglobal.UserEmailAddress", Mail);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads see the values even if the disk write has not
                    // finished.
                    editor.apply();

                    // An empty UserCode leaves the crash-report user identifier unchanged.
                    if (!"".equals(UserCode)) {
                        Crashlytics.setUserIdentifier(UserCode);
                    }
                }
                // This call sits inside the try, so an exception thrown by the caller's own
                // listener is also caught and shown as an unknown error.
                if (mOriginListener != null) {
                    mOriginListener.onResponse(response);
                }
            } catch (Exception e) {
                // On any failure the caller's listener is not called, so a screen waiting on it
                // sees only the alert.
                if (mActivity != null) {
                    AlertDialogManager.unknownErrorAlertDialog(mActivity, e);
                }
            }
        }
    }
}
