// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.OAuthLoginHandler (not served by
// any registry). The app subclasses it; OAuthLogin calls run(success) on the main looper.
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {

    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
