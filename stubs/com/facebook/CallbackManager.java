// Stand-in for the Facebook SDK's com.facebook.CallbackManager (the served SDK signs in only
// through Facebook's app or pages; nothing leaves the machine). The activity hands its
// onActivityResult to it; it passes the result to the callback registered for that request code
// (LoginManager registers one for LoginManager.REQUEST_CODE_LOGIN).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** True when a registered callback took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
