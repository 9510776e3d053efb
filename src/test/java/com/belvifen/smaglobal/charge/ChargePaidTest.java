/*
 * Tests the paid-charge screen and the pay-type screen it opens, against the stub API server and a
 * stub billing client. openPaid waits for the six pay buttons, and resume pauses and resumes the
 * screen so it reloads. processed reads the IS_PROCESSED column of the app's InAppList.db
 * directly, giving "" when no row exists. One test follows a purchase from not paid to paid,
 * stored, sent and credited. Another resends stored purchases and counts the outcomes. The last
 * walks through the login, phone and server checks a pay button makes and the PG path.
 */
package com.belvifen.smaglobal.charge;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.belvifen.smaglobal.TestSupport.alert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import com.android.billingclient.api.PaidBilling;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.db.InAppListDB;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.PaidPurchases;

public class ChargePaidTest extends ChargeTestBase {

    private static ActivityController<ChargePaidActivity> openPaid() {
        ActivityController<ChargePaidActivity> paid = Robolectric.buildActivity(ChargePaidActivity.class).setup();
        // The six pay buttons come from the server, so a full grid means the load has answered.
        await(() -> grid(paid.get()).getChildCount() == 6);
        return paid;
    }

    /** Back on the screen: points and buttons load again. */
    private static void resume(ActivityController<ChargePaidActivity> paid) {
        // Pausing and resuming makes the screen fetch points and buttons again. The wait also
        // needs quiet so no earlier request is still pending.
        paid.pause().resume();
        await(() -> quiet() && grid(paid.get()).getChildCount() == 6);
    }

    private static void tapFirstPayButton(ChargePaidActivity paid) {
        tap(paid, 0);
        // A tap ends either in an alert or in a new screen, so either one ends the wait.
        await(() -> alert() != null || shadowOf(paid).peekNextStartedActivity() != null);
    }

    /** IS_PROCESSED of the stored purchases of a SKU. */
    private static String processed(String sku) {
        // Only the first matching row is read. try-with-resources closes the cursor even when the
        // assertion fails.
        try (Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase("InAppList.db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT IS_PROCESSED FROM InAppList WHERE SKU = ?", new String[] {sku})) {
            return c.moveToNext() ? c.getString(0) : "";
        }
    }

    @Test
    public void aPurchaseStaysUnpaidUntilBillingPaysThenIsStoredSentAndCredited() {
        logIn("token-alice", "alice@example.com");
        ActivityController<ChargePaidActivity> controller = openPaid();
        ChargePaidActivity paid = controller.get();
        assertTrue(points(paid).startsWith("1000 P\n"));
        // With no purchase stored yet, the recharge button is hidden.
        assertEquals(View.GONE, paid.findViewById(R.id.btnRecharge).getVisibility());

        tapFirstPayButton(paid);
        Intent next = nextStarted(paid);
        // IS_SHOW_PG is read with a default of true, so "false" means the extra was set to false.
        // SKU_TYPE is 0.
        assertEquals("SelectPayTypeActivity null 0 false",
                screen(next) + " " + next.getIntExtra("SKU_TYPE", -1) + " " + next.getBooleanExtra("IS_SHOW_PG", true));

        SelectPayTypeActivity select = Robolectric.buildActivity(SelectPayTypeActivity.class, next).setup().get();
        assertEquals(View.GONE, select.findViewById(R.id.btnPg).getVisibility());
        TextView result = select.findViewById(R.id.txtPayResult);
        String notPaid = select.getString(R.string.select_pay_type_not_paid);
        // Billing has no purchase yet, so the tap only says not paid. Nothing is stored and
        // nothing is credited.
        select.findViewById(R.id.btnGooglePlay).performClick();
        await(() -> result.getText().toString().equals(notPaid));
        assertEquals("", processed("inapp_point_01"));
        assertEquals(1000, api.getPoint("ALICE001"));

        // The purchase is recorded on the billing side, and the API stub is told the order is
        // valid, before the same tap is repeated.
        PaidBilling.pay("GPA.9", "inapp_point_01", "t9");
        PaidPurchases.mark(api, "GPA.9", "inapp_point_01", "t9");
        select.findViewById(R.id.btnGooglePlay).performClick();
        // A paid tap closes the screen with the paid toast, marks the row "1", and credits 1000 +
        // 100 = 1100.
        await(select::isFinishing);
        assertEquals(select.getString(R.string.select_pay_type_paid), ShadowToast.getTextOfLatestToast());
        assertEquals("1", processed("inapp_point_01"));
        assertEquals(1100, api.getPoint("ALICE001"));
        resume(controller);
        assertTrue(points(paid).startsWith("1100 P\n"));
    }

    @Test
    public void rechargeSendsStoredPurchasesAgainAndCountsSuccessesAndFailures() throws Exception {
        logIn("token-alice", "alice@example.com");
        // GPA.1 was credited but the answer was lost; GPA.2 never reached the server; GPA.3 is not paid.
        PaidPurchases.mark(api, "GPA.1", "inapp_point_01", "t1");
        PaidPurchases.mark(api, "GPA.2", "inapp_point_02", "t2");
        // GPA.1 is sent directly, so the server has already credited it before the screen opens:
        // 1100 P.
        assertEquals(200, post(api.getBaseUrl() + "charge/inapp/android", "token-alice", "OrderID=GPA.1&SKU=inapp_point_01&Token=t1"));
        InAppListDB db = new InAppListDB(RuntimeEnvironment.getApplication());
        db.insert("ALICE001", "GPA.1", "inapp_point_01", "t1");
        db.insert("ALICE001", "GPA.2", "inapp_point_02", "t2");
        db.insert("ALICE001", "GPA.3", "inapp_point_04", "t3");
        // This row belongs to another user code and must be left alone.
        db.insert("CAROL003", "GPA.4", "inapp_point_03", "t4");

        ChargePaidActivity paid = openPaid().get();
        assertTrue(points(paid).startsWith("1100 P\n"));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btnRecharge).getVisibility());
        paid.findViewById(R.id.btnRecharge).performClick();
        // The summary string takes two counts, both 1 here, and the balance rises from 1100 to
        // 1400.
        String summary = paid.getString(R.string.alert_paid_charge_recharge_result_fail, 1, 1);
        await(() -> alertText().contains(summary) && points(paid).startsWith("1400 P\n"));
        // Inserted rows begin at "0". The two sent purchases become "1", while the unpaid one and
        // the other user's one stay "0".
        assertEquals("1 1 0 0", processed("inapp_point_01") + " " + processed("inapp_point_02") + " "
                + processed("inapp_point_04") + " " + processed("inapp_point_03"));
        assertEquals(5, api.getPoint("CAROL003"));
        // The refused purchase is still waiting.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btnRecharge).getVisibility());
    }

    @Test
    public void aPayButtonNeedsLoginAVerifiedPhoneAndTheServersYes() throws Exception {
        // Logged out, the screen shows 0 P, and a pay tap offers login.
        logIn(null, null);
        ActivityController<ChargePaidActivity> controller = openPaid();
        ChargePaidActivity paid = controller.get();
        assertTrue(points(paid).startsWith("0 P\n"));
        tapFirstPayButton(paid);
        assertTrue(alertText().contains(paid.getString(R.string.alert_need_login)));
        clickAlert(BUTTON_POSITIVE);
        assertEquals("LoginActivity null", nextScreen(paid));

        // This seed user is logged in but has no verified phone, so the tap leads to phone
        // verification.
        logIn("token-bob", "bob@example.com");
        resume(controller);
        tapFirstPayButton(paid);
        assertTrue(alertText().contains(paid.getString(R.string.alert_need_phone_auth)));
        clickAlert(BUTTON_POSITIVE);
        assertEquals("PhoneAuthActivity null", nextScreen(paid));

        logIn("token-alice", "alice@example.com");
        // With IsCharge_Android set to N, the server refuses, the alert shows its message and no
        // screen starts.
        api.getChargeSettings().put("IsCharge_Android", "N");
        resume(controller);
        tapFirstPayButton(paid);
        assertTrue(alertText().contains("Charging is not available right now."));
        clickAlert(BUTTON_POSITIVE);
        assertNull(nextStarted(paid));

        // With PG offered, its page opens for this user.
        api.getChargeSettings().put("IsCharge_Android", "Y");
        // With PG_Android set to Y the pay-type screen shows its PG button. That button opens the
        // payment page with the charge url, the user code and the email.
        api.getChargeButtons().put("PG_Android", "Y");
        resume(controller);
        tapFirstPayButton(paid);
        Intent next = nextStarted(paid);
        assertTrue(next.getBooleanExtra("IS_SHOW_PG", false));
        SelectPayTypeActivity select = Robolectric.buildActivity(SelectPayTypeActivity.class, next).setup().get();
        select.findViewById(R.id.btnPg).performClick();
        Intent pg = nextStarted(select);
        assertEquals("InappFocusmActivity " + StaticUrls.WEB_FOCUSM_INAPP + " ALICE001 alice@example.com",
                screen(pg) + " " + pg.getStringExtra("userCode") + " " + pg.getStringExtra("email"));
        Robolectric.buildActivity(InappFocusmActivity.class, pg).setup();
    }
}
