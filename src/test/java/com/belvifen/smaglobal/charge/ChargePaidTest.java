package com.belvifen.smaglobal.charge;

import static com.belvifen.smaglobal.charge.ChargeTests.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.db.InAppListDB;
import com.belvifen.smaglobal.settings.LoginActivity;
import com.belvifen.smaglobal.settings.PhoneAuthActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChargePaidTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    @After
    public void tearDown() {
        BillingClient.setTestAnswersPaid(false);
    }

    private static ActivityController<ChargePaidActivity> openPaid() {
        ActivityController<ChargePaidActivity> paid = Robolectric.buildActivity(ChargePaidActivity.class).setup();
        TestSupport.waitFor(() -> grid(paid.get()).getChildCount() == 6);
        return paid;
    }

    private static void resume(ActivityController<ChargePaidActivity> paid) {
        paid.pause().resume();
        TestSupport.waitFor(() -> alert() == null && grid(paid.get()).getChildCount() == 6);
    }

    private static void tapFirst(ChargePaidActivity paid) {
        GridView grid = grid(paid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestSupport.waitFor(() -> alert() != null || shadowOf(paid).peekNextStartedActivity() != null);
    }

    private static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity a) {
        return org.robolectric.Shadows.shadowOf(a);
    }

    private static String points(android.app.Activity a) {
        return TestSupport.texts(a.findViewById(R.id.fragMyPointInfo));
    }

    /** IS_PROCESSED of the stored purchases of a SKU, in order. */
    private static String processed(String sku) {
        try (Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase("InAppList.db", 0, null)
                .rawQuery("SELECT IS_PROCESSED FROM InAppList WHERE SKU = ? ORDER BY ORDER_ID", new String[] {sku})) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext())
                out.append(c.getInt(0));
            return out.toString();
        }
    }

    @Test
    public void aPurchaseStaysUnpaidUntilBillingPaysThenIsStoredSentAndCredited() {
        logIn("token-alice", "alice@example.com");
        ActivityController<ChargePaidActivity> controller = openPaid();
        ChargePaidActivity paid = controller.get();
        assertTrue(points(paid).contains("1000 P"));
        assertEquals(View.GONE, paid.findViewById(R.id.btnRecharge).getVisibility());

        tapFirst(paid);
        Intent next = nextStarted(paid);
        assertEquals(SelectPayTypeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("SKU_TYPE", -1));
        assertFalse(next.getBooleanExtra("IS_SHOW_PG", true));

        SelectPayTypeActivity select = Robolectric.buildActivity(SelectPayTypeActivity.class, next).setup().get();
        assertEquals(View.GONE, select.findViewById(R.id.btnPg).getVisibility());
        TextView result = select.findViewById(R.id.txtPayResult);
        select.findViewById(R.id.btnGooglePlay).performClick();
        TestSupport.waitFor(() -> result.getText().toString().equals(select.getString(R.string.select_pay_type_not_paid)));
        assertEquals(select.getString(R.string.select_pay_type_not_paid), result.getText().toString());
        assertEquals("", processed("inapp_point_01"));
        assertEquals(1000, api.getPoint("ALICE001"));

        BillingClient.setTestAnswersPaid(true);
        select.findViewById(R.id.btnGooglePlay).performClick();
        TestSupport.waitFor(select::isFinishing);
        assertEquals(select.getString(R.string.select_pay_type_paid), ShadowToast.getTextOfLatestToast());
        assertEquals("1", processed("inapp_point_01"));
        assertEquals(1100, api.getPoint("ALICE001"));
        resume(controller);
        assertTrue(points(paid).contains("1100 P"));
    }

    @Test
    public void rechargeSendsStoredPurchasesAgainAndCountsSuccessesAndFailures() throws Exception {
        logIn("token-alice", "alice@example.com");
        // GPA.1 was credited already (the answer was lost); GPA.2 never reached the server; GPA.3 is refused.
        HttpURLConnection post = (HttpURLConnection) new URL(api.getBaseUrl() + "charge/inapp/android").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "token-alice");
        post.getOutputStream().write("OrderID=GPA.1&SKU=inapp_point_01&Token=t1".getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        InAppListDB db = new InAppListDB(RuntimeEnvironment.getApplication());
        db.insert("ALICE001", "GPA.1", "inapp_point_01", "t1");
        db.insert("ALICE001", "GPA.2", "inapp_point_02", "t2");
        db.insert("ALICE001", "GPA.3", "inapp_point_99", "t3");
        db.insert("CAROL003", "GPA.4", "inapp_point_03", "t4");

        ChargePaidActivity paid = openPaid().get();
        assertTrue(points(paid).contains("1100 P"));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btnRecharge).getVisibility());
        paid.findViewById(R.id.btnRecharge).performClick();
        TestSupport.waitFor(() -> alertText().contains(paid.getString(R.string.alert_paid_charge_recharge_result_fail, 1, 1))
                && points(paid).contains("1400 P"));
        assertTrue(alertText().contains(paid.getString(R.string.alert_paid_charge_recharge_result_fail, 1, 1)));
        assertTrue(points(paid).contains("1400 P"));
        assertEquals("1", processed("inapp_point_01"));
        assertEquals("1", processed("inapp_point_02"));
        assertEquals("0", processed("inapp_point_99"));
        assertEquals("0", processed("inapp_point_03"));
        assertEquals(5, api.getPoint("CAROL003"));
        // The refused purchase is still waiting.
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btnRecharge).getVisibility());
    }

    @Test
    public void aPayButtonNeedsLoginAVerifiedPhoneAndTheServersYes() throws Exception {
        logIn(null, null);
        ActivityController<ChargePaidActivity> controller = openPaid();
        ChargePaidActivity paid = controller.get();
        assertTrue(points(paid).contains("0 P"));
        tapFirst(paid);
        assertTrue(alertText().contains(paid.getString(R.string.alert_need_login)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(paid).getComponent().getClassName());

        logIn("token-bob", "bob@example.com");
        resume(controller);
        tapFirst(paid);
        assertTrue(alertText().contains(paid.getString(R.string.alert_need_phone_auth)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PhoneAuthActivity.class.getName(), nextStarted(paid).getComponent().getClassName());

        logIn("token-alice", "alice@example.com");
        api.getChargeSettings().put("IsCharge_Android", "N");
        resume(controller);
        tapFirst(paid);
        assertTrue(alertText().contains("Charging is not available right now."));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(nextStarted(paid));

        // With PG offered, the PG page opens for this user.
        api.getChargeSettings().put("IsCharge_Android", "Y");
        api.getChargeButtons().put("PG_Android", "Y");
        resume(controller);
        tapFirst(paid);
        Intent next = nextStarted(paid);
        assertTrue(next.getBooleanExtra("IS_SHOW_PG", false));
        SelectPayTypeActivity select = Robolectric.buildActivity(SelectPayTypeActivity.class, next).setup().get();
        select.findViewById(R.id.btnPg).performClick();
        Intent pg = nextStarted(select);
        assertEquals(InappFocusmActivity.class.getName(), pg.getComponent().getClassName());
        assertEquals(StaticUrls.WEB_FOCUSM_INAPP, pg.getStringExtra("url"));
        assertEquals("ALICE001", pg.getStringExtra("userCode"));
        assertEquals("alice@example.com", pg.getStringExtra("email"));
        Robolectric.buildActivity(InappFocusmActivity.class, pg).setup();
    }
}
