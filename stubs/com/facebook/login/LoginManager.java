// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (the served SDK signs in only
// through Facebook's app or pages; nothing leaves the machine).
// How a test drives it: logInWithReadPermissions starts an Intent (action ACTION_LOGIN) for a
// result with request code REQUEST_CODE_LOGIN; no activity answers it. The test hands back the result
// (e.g. shadowOf(activity).receiveResult(...)); the activity passes it to its CallbackManager,
// which completes the FacebookCallback registered here:
//   - an "error" extra                 -> onError(FacebookException(error))
//   - otherwise RESULT_CANCELED        -> onCancel()
//   - otherwise                        -> onSuccess(LoginResult) with an AccessToken carrying the
//     "id" and "email" extras, and as granted permissions the comma-separated "granted" extra
//     ("" = none), or all requested permissions when it is absent.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {

    private static final int REQUEST_CODE_LOGIN = 0xface;
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static LoginManager instance;

    private final Set<String> requestedPermissions = new LinkedHashSet<>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_LOGIN, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions.clear();
        requestedPermissions.addAll(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE_LOGIN);
    }

    /** Nothing stays signed in with the stand-in; forgets the last requested permissions. */
    public void logOut() {
        requestedPermissions.clear();
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data != null ? data.getStringExtra("error") : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        Set<String> granted = new LinkedHashSet<>();
        String grantedExtra = data != null ? data.getStringExtra("granted") : null;
        if (grantedExtra == null) {
            granted.addAll(requestedPermissions);
        } else {
            for (String p : grantedExtra.split(",")) {
                if (!p.trim().isEmpty()) {
                    granted.add(p.trim());
                }
            }
        }
        AccessToken token = new AccessToken(
                data != null ? data.getStringExtra("id") : null,
                data != null ? data.getStringExtra("email") : null);
        callback.onSuccess(new LoginResult(token, granted));
    }
}
