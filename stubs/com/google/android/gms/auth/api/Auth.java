// Stand-in for Google Play services' com.google.android.gms.auth.api.Auth (play-services-auth
// 16.0.1 is served, but signs in only through Google Play services on a device; nothing leaves the
// machine). Auth.GoogleSignInApi hands out a sign-in Intent that no activity answers; the caller
// starts it for a result, and a test hands the result back (see GoogleSignInApi for the extras
// read).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    private Auth() {
    }

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
            if (idToken == null || idToken.isEmpty()) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(idToken));
        }
    };
}
