/*
 * Static helpers shared by the settings tests. Every preference key is PREF_PREFIX plus a name,
 * and pref returns "" for a missing key. So logout checks treat a removed key and an emptied one
 * the same. Screens are built through Robolectric's full setup lifecycle. Alerts are read through
 * TestSupport.alert, and the keypad through the latest ShadowDialog.
 */
package com.belvifen.smaglobal.settings;

import static com.belvifen.smaglobal.TestSupport.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the settings tests: seed logins, the keypad, dialogs and started screens. */
final class Ui {
    private Ui() {}

    static final String PREF_PREFIX = "com.belvifen.smaglobal.";

    static String pref(String key) {
        return TestSupport.prefs().getString(PREF_PREFIX + key, "");
    }

    /** Stores what LoginActivity and user/me store for a seed account. */
    static void loginAs(String userCode, String token) throws Exception {
        // The values come from the stub server's seed user. An unknown user code gives null and a
        // NullPointerException, and a missing field makes getString throw JSONException.
        JSONObject u = TestSupport.servers().getUser(userCode);
        TestSupport.prefs().edit().putString(PREF_PREFIX + "AccessToken", token).putString(PREF_PREFIX + "UserCode", userCode)
                .putString(PREF_PREFIX + "UserEmailAddress", u.getString("Mail")).putString(PREF_PREFIX + "ExternalType", u.getString("ExternalType"))
                .putString(PREF_PREFIX + "PhoneNumber", u.getString("PhoneNumber")).putString(PREF_PREFIX + "PhoneNumberCountry", u.getString("PhoneNumberCountry"))
                .putString(PREF_PREFIX + "IsPhoneNumberAuth", u.getString("IsPhoneAuth")).commit();
    }

    /** Every value a login stores is cleared. */
    static void assertLoggedOut() {
        // Checks all seven keys that loginAs writes, and names the key in any failure.
        for (String key : new String[]{"UserCode", "PhoneNumber", "PhoneNumberCountry", "AccessToken", "IsPhoneNumberAuth", "UserEmailAddress", "ExternalType"})
            org.junit.Assert.assertEquals(key, "", pref(key));
    }

    static <T extends Activity> T start(Class<T> cls) {
        // An explicit intent with no extras, for screens that need none.
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and first
        // calls are live when it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A six-digit code other than the given one. */
    static String wrong(String code) {
        // For example, "482913" gives "000000", and "000000" itself gives "111111".
        return "000000".equals(code) ? "111111" : "000000";
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Lets the work posted by the click run before the caller checks the result.
        TestSupport.waitFor(() -> true);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the field that opens the keypad, types the digits by their shuffled labels, completes. */
    static void keypad(Activity a, int field, String digits) {
        a.findViewById(field).performClick();
        // The keypad is taken to be the newest dialog, opened by the field click.
        Dialog d = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.btnKeypad0, R.id.btnKeypad1, R.id.btnKeypad2, R.id.btnKeypad3, R.id.btnKeypad4,
                R.id.btnKeypad5, R.id.btnKeypad6, R.id.btnKeypad7, R.id.btnKeypad8, R.id.btnKeypad9};
        // Labels are shuffled, so each digit is found by scanning all ten buttons for a matching
        // label. A digit with no matching label is skipped without error.
        for (char ch : digits.toCharArray())
            for (int k : keys)
                if (((Button) d.findViewById(k)).getText().toString().equals(String.valueOf(ch)))
                    d.findViewById(k).performClick();
        d.findViewById(R.id.btnKeypadComplete).performClick();
    }

    static String alertText() {
        AlertDialog d = alert();
        // Null when no alert is open.
        return d == null ? null : TestSupport.dialogText(d);
    }

    /** Waits for an alert with exactly this text and confirms it. */
    static void alertSays(String expected) {
        TestSupport.waitFor(() -> expected.equals(alertText()));
        // Asserting after the wait gives a readable mismatch if the wait ended without the text.
        org.junit.Assert.assertEquals(expected, alertText());
        // Confirming closes the alert so the flow can go on to the next step or alert.
        TestSupport.press(alert(), AlertDialog.BUTTON_POSITIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id, Object... args) {
        // The args fill the string's format placeholders, as in charge_count with "1000".
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static boolean shown(View v) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return v.getVisibility() == View.VISIBLE;
    }
}
