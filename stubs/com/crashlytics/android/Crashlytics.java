// Stand-in for Crashlytics (Fabric) com.crashlytics.android.Crashlytics (not served by any
// registry; nothing leaves the machine). Needs no Fabric.with(...) initialisation. It only keeps
// the user identifier last set; getUserIdentifier() (stand-in only) lets a test read it.
package com.crashlytics.android;

public class Crashlytics {

    private static volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    /** Stand-in only: the identifier last passed to setUserIdentifier, or null. */
    public static String getUserIdentifier() {
        return userIdentifier;
    }
}
