package com.belvifen.smaglobal.charge;

import static com.belvifen.smaglobal.TestSupport.alert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import com.android.billingclient.api.PaidBilling;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import stubserver.ApiServer;

/** Base of the charge tests: fresh servers, and helpers for log-in state, the charge tab, alerts, permissions. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChargeTestBase {
    protected ApiServer api;
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServers() throws Exception {
        api = TestSupport.servers();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        PaidBilling.unpaid();
    }

    /** Waits (running the main looper) until the condition holds; fails if it never does. */
    static void await(BooleanSupplier condition) {
        assertTrue("timed out", TestSupport.waitFor(condition));
    }

    /** The preferences LoginActivity leaves (user/me adds the rest); a null token = logged out. */
    static void logIn(String token, String email) {
        TestSupport.prefs().edit().putBoolean("com.belvifen.smaglobal.SMA2019", true)
                .putString("com.belvifen.smaglobal.AccessToken", token == null ? "" : token)
                .putString("com.belvifen.smaglobal.UserEmailAddress", email == null ? "" : email).commit();
    }

    static void pref(String key, String value) {
        TestSupport.prefs().edit().putString("com.belvifen.smaglobal." + key, value).commit();
    }

    /** Launches the app as a user does and opens the charge tab; waits for its buttons. */
    static TabsActivity openChargeTab() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.findViewById(R.id.btnTabCharge).performClick();
        await(() -> grid(tabs) != null && grid(tabs).getChildCount() > 0 && quiet());
        return tabs;
    }

    static ChargeFreeFragment freePage(TabsActivity tabs) {
        for (Fragment f : tabs.getSupportFragmentManager().findFragmentByTag("chargeViewPager").getChildFragmentManager().getFragments())
            if (f instanceof ChargeFreeFragment)
                return (ChargeFreeFragment) f;
        throw new AssertionError("no free charge page");
    }

    /** The free charge page's offer-wall child of that tag, or null. */
    static Fragment wall(TabsActivity tabs, String tag) {
        return freePage(tabs).getChildFragmentManager().findFragmentByTag(tag);
    }

    static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridButton);
    }

    static void tap(Activity activity, int position) {
        grid(activity).performItemClick(grid(activity).getChildAt(position), position, position);
        TestSupport.waitFor(() -> true);
    }

    static String points(Activity activity) {
        return TestSupport.texts(activity.findViewById(R.id.fragMyPointInfo));
    }

    /** No dialog shows: no request is waiting for its answer (each shows the loading dialog) and no alert is up. */
    static boolean quiet() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                return false;
        return true;
    }

    static String alertText() {
        AlertDialog d = alert();
        return d == null ? "" : TestSupport.texts(d.getWindow().getDecorView());
    }

    static void clickAlert(int which) {
        assertNotNull("no alert shown", alert());
        TestSupport.press(alert(), which);
    }

    /** POSTs a form body to a server as the app does (Authorization = token unless null); the answer's status. */
    static int post(String url, String token, String body) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        if (token != null)
            post.setRequestProperty("Authorization", token);
        post.getOutputStream().write(body.getBytes("UTF-8"));
        return post.getResponseCode();
    }

    /** Answers the permission the screen asks for (which must be the given one), as the system does. */
    static void answerPermission(Activity activity, String permission, boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        TestSupport.waitFor(() -> true);
    }

    /** The next screen started (permission requests skipped), or null. */
    static Intent nextStarted(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null)
            ;
        return intent;
    }

    /** "SimpleClassName url" of the next screen started, or "". */
    static String nextScreen(Activity activity) {
        return screen(nextStarted(activity));
    }

    static String screen(Intent intent) {
        return intent == null ? "" : intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getStringExtra("url");
    }
}
