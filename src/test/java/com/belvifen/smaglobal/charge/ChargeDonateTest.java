/*
 * Tests the point-gift screen against the stub API server. open logs in as a seed user, builds the
 * screen and waits until the balance text starts with the expected points. gift fills in the
 * recipient code and the count, taps donate and waits for the alert that every outcome raises. One
 * test follows a 100-point gift from sender to receiver. The other checks the two empty-field
 * messages and the server's unknown-user refusal, after which neither balance has changed.
 */
package com.belvifen.smaglobal.charge;

import static com.belvifen.smaglobal.TestSupport.alert;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChargeDonateTest extends ChargeTestBase {

    /**
     * Waiting on the balance text ensures the points request has answered before the test gifts or
     * reads anything.
     */
    private static ChargeDonateActivity open(String token, String email, String points) {
        logIn(token, email);
        ChargeDonateActivity screen = Robolectric.buildActivity(ChargeDonateActivity.class).setup().get();
        await(() -> points(screen).startsWith(points));
        return screen;
    }

    private static void gift(ChargeDonateActivity screen, String userCode, String count) {
        ((EditText) screen.findViewById(R.id.edtTargetUserCode)).setText(userCode);
        ((EditText) screen.findViewById(R.id.edtGiftPoint)).setText(count);
        screen.findViewById(R.id.btnDonate).performClick();
        TestSupport.waitFor(() -> alert() != null);
    }

    @Test
    public void aGiftMovesPointsToTheOtherUser() {
        ChargeDonateActivity alice = open("token-alice", "alice@example.com", "1000 P");
        gift(alice, "CAROL003", "100");
        // 1000 - 100 = 900. The recipient field is then cleared for the next gift.
        await(() -> points(alice).startsWith("900 P"));
        assertTrue(alertText().contains("100 points have been sent to CAROL003."));
        assertEquals("", ((EditText) alice.findViewById(R.id.edtTargetUserCode)).getText().toString());
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        // The receiver starts with 5 points, so 5 + 100 = 105, seen both on its own screen and on
        // the server.
        open("token-carol", "carol@example.org", "105 P");
        assertEquals(105, api.getPoint("CAROL003"));
    }

    @Test
    public void emptyFieldsAndTheServersRefusalsAreSaid() {
        ChargeDonateActivity alice = open("token-alice", "alice@example.com", "1000 P");
        gift(alice, "", "100");
        assertTrue(alertText().contains(alice.getString(R.string.alert_donate_empty_target_user_code)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        gift(alice, "CAROL003", "");
        assertTrue(alertText().contains(alice.getString(R.string.alert_donate_empty_gift_point)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        gift(alice, "NOBODY99", "100");
        assertTrue(alertText().contains("There is no user with the code NOBODY99."));
        // None of the three refusals touches a balance: 1000 and 5 are the seed values.
        assertEquals(1000, api.getPoint("ALICE001"));
        assertEquals(5, api.getPoint("CAROL003"));
    }
}
