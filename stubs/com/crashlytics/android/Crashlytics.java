// Stand-in for Crashlytics (Fabric) com.crashlytics.android.Crashlytics (not served by any
// registry; nothing leaves the machine). Needs no Fabric.with(...) initialisation and keeps
// nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
    }
}
