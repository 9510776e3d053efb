// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.OAuthLogin (not served by any
// registry; nothing leaves the machine). There is no Naver app or web login here:
// startOauthLoginActivity opens nothing and reports failure (error code
// OAuthErrorCode.NOT_AVAILABLE) to the handler on the main looper, so no one is ever signed in.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

public class OAuthLogin {

    private static OAuthLogin instance;

    private OAuthLogin() {
    }

    public static OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    /** Keys are not checked: nothing is sent anywhere. */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(false);
            }
        });
    }

    /** Read only after a successful login, which never happens here. */
    public String getAccessToken(Context context) {
        return null;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.NOT_AVAILABLE;
    }

    public String getLastErrorDesc(Context context) {
        return "Naver login is not available in this build";
    }

    /** Nothing is signed in, so there is nothing to forget. */
    public boolean logoutAndDeleteToken(Context context) {
        return true;
    }
}
