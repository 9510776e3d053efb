// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by
// any registry). Only the type an OnConnectionFailedListener receives; the stand-in
// GoogleApiClient never fails, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
