// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (not served by any registry;
// nothing leaves the machine).
// How a test drives it: logInWithReadPermissions starts an Intent (action ACTION_LOGIN, extra
// EXTRA_PERMISSIONS = the requested permissions) for a result with request code
// REQUEST_CODE_LOGIN; no activity answers it. The test hands back the result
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {

    public static final int REQUEST_CODE_LOGIN = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static LoginManager instance;

    private final Set<String> requestedPermissions = new LinkedHashSet<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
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
        synchronized (requestedPermissions) {
            requestedPermissions.clear();
            if (permissions != null) {
                requestedPermissions.addAll(permissions);
            }
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? new ArrayList<>(permissions) : new ArrayList<String>());
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /** Nothing stays signed in with the stand-in; forgets the last requested permissions. */
    public void logOut() {
        synchronized (requestedPermissions) {
            requestedPermissions.clear();
        }
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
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
            synchronized (requestedPermissions) {
                granted.addAll(requestedPermissions);
            }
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
