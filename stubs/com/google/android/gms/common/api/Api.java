// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base
// 16.0.1 is served, but Google sign-in through it needs Google Play services on a device). Names an
// API a GoogleApiClient is built with; O is its options type.
package com.google.android.gms.common.api;

public final class Api<O> {
}
