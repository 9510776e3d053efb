package com.belvifen.smaglobal.charge;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.intro.IntroActivity;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the charge tests: log-in state, the charge tab, the alert shown. */
final class ChargeTests {
    private ChargeTests() {}

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The preferences LoginActivity leaves (the rest comes from user/me); token null = logged out. */
    static void logIn(String token, String email) {
        prefs().edit().putBoolean("com.belvifen.smaglobal.SMA2019", true)
                .putString("com.belvifen.smaglobal.AccessToken", token == null ? "" : token)
                .putString("com.belvifen.smaglobal.UserEmailAddress", email == null ? "" : email).commit();
    }

    static void pref(String key, String value) {
        prefs().edit().putString("com.belvifen.smaglobal." + key, value).commit();
    }

    /** Launches the app as a user does and opens the charge tab; waits for its buttons. */
    static TabsActivity openChargeTab() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        tabs.findViewById(R.id.btnTabCharge).performClick();
        TestSupport.waitFor(() -> grid(tabs) != null && grid(tabs).getAdapter() != null && grid(tabs).getChildCount() > 0);
        return tabs;
    }

    static android.widget.GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridButton);
    }

    /** The alert dialog on screen (the last one shown that is still showing), or null. */
    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
                return (AlertDialog) shown.get(i);
        return null;
    }

    static String alertText() {
        AlertDialog d = alert();
        return d == null ? "" : TestSupport.texts(d.getWindow().getDecorView());
    }

    static void clickAlert(int which) {
        AlertDialog d = alert();
        assertNotNull("no alert shown", d);
        d.getButton(which).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Answers the permission request on screen (which must ask for permission) as the user would. */
    static void answerPermission(Activity activity, String permission, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        org.junit.Assert.assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The system's answer: the permission screen's result, as Activity receives it.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED});
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        TestSupport.waitFor(() -> true);
    }

    /** The next screen started (permission requests skipped), or null. */
    static Intent nextStarted(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null)
            ;
        return intent;
    }
}
