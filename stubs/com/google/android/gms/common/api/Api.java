// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served by any
// registry). Names an API a GoogleApiClient is built with; O is its options type.
package com.google.android.gms.common.api;

public final class Api<O> {
}
