// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base 16.0.1 is served, but Google sign-in through it needs Google Play services on
// a device). Connects to nothing and never fails, so an OnConnectionFailedListener is never called.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
