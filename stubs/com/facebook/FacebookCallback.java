// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (the served SDK signs in only
// through Facebook's app or pages).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
