// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.OAuthLogin (not served by any
// registry; nothing leaves the machine). There is no Naver app or web login here:
// startOauthLoginActivity opens nothing and reports failure (error code
// OAuthErrorCode.NOT_AVAILABLE) to the handler on the main looper,
// unless a test first calls setNextAccessToken(token) (stand-in only); then it reports success
// and getAccessToken returns that token until logoutAndDeleteToken.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

public class OAuthLogin {

    private static OAuthLogin instance;

    private String nextAccessToken;
    private String accessToken;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    private OAuthLogin() {
    }

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    /** Keys are not checked: nothing is sent anywhere. */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    /** Stand-in only: the token the next startOauthLoginActivity succeeds with (null: it fails). */
    public synchronized void setNextAccessToken(String token) {
        nextAccessToken = token;
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean success;
                synchronized (OAuthLogin.this) {
                    success = nextAccessToken != null && !nextAccessToken.isEmpty();
                    if (success) {
                        accessToken = nextAccessToken;
                        lastErrorCode = OAuthErrorCode.NONE;
                        lastErrorDesc = "";
                    } else {
                        lastErrorCode = OAuthErrorCode.NOT_AVAILABLE;
                        lastErrorDesc = "Naver login is not available in this build";
                    }
                }
                if (handler != null) {
                    handler.run(success);
                }
            }
        });
    }

    /** The token of the signed-in account, or null. */
    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /** Forgets the signed-in token (the real SDK also revokes it on the server; blocking there). */
    public synchronized boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }
}
