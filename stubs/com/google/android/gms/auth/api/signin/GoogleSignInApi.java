// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi
// (play-services-auth 16.0.1 is served, but signs in only through Google Play services on a
// device). How a test drives it: the caller starts getSignInIntent(...) (action ACTION_SIGN_IN) for
// a result; the test answers it with an Intent whose "idToken" extra is a token of the form
// "<uid>:<email>" (see FirebaseAuth). An answer with a non-empty "idToken" is a successful sign-in;
// no Intent, or one without it, is a failed one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    /** Action of the Intent from getSignInIntent (no activity handles it here). */
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** Extra of the result Intent that carries the Google ID token. */
    String EXTRA_ID_TOKEN = "idToken";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
