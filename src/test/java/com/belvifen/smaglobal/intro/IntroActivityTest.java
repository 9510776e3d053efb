package com.belvifen.smaglobal.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import java.io.File;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    private static IntroActivity launch(Intent intent) {
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    /** Runs due main-looper work (the clock stands still) until the 1.5 s switch is pending. */
    private static void awaitSwitchScheduled(IntroActivity intro) throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(intro).peekNextStartedActivity());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensTabsAfterOneAndAHalfSecondsWithEveryExtra() throws Exception {
        IntroActivity intro = launch(new Intent().putExtra("IntentExtraMsg", "Hello").putExtra("IntentExtraType", "notice"));
        awaitSwitchScheduled(intro);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(intro).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        assertEquals("[Grand Prize, Best Song, Rookie]", java.util.Arrays.toString(next.getStringArrayExtra("CandidateTabName")));
        assertEquals("[grand, song, rookie]", java.util.Arrays.toString(next.getStringArrayExtra("CandidateTabType")));
        assertEquals(3, new JSONObject(next.getStringExtra("WinnerInfo")).getJSONObject("winner").getJSONArray("song").length());
        assertEquals("N", new JSONObject(next.getStringExtra("NotiInfo")).getString("IsNoti"));
        assertEquals("2099-12-31 23:59:59", new JSONObject(next.getStringExtra("PeriodInfo")).getString("EndDateTime"));
        assertEquals("http://web.votehub.example/Notice/1", new JSONObject(next.getStringExtra("HeadLine")).getString("HeadLineURL"));
        assertEquals("http://web.votehub.example/sns/weibo", new JSONObject(next.getStringExtra("SNSLink")).getString("URL5"));
        JSONObject season = new JSONObject(next.getStringExtra("SeasonInfo"));
        assertEquals("MAIN|Event|Y|Y|http://web.votehub.example/Event", season.getString("CurrentSeason") + "|" + season.getString("ButtonTitle")
                + "|" + season.getString("IsShowButton") + "|" + season.getString("IsShowChargeButton") + "|" + season.getString("ButtonURL"));
        assertEquals("Hello", next.getStringExtra("IntentExtraMsg"));
        assertEquals("notice", next.getStringExtra("IntentExtraType"));
    }

    @Test
    public void backDuringTheHoldCancelsTheSwitch() throws Exception {
        IntroActivity intro = launch(new Intent());
        awaitSwitchScheduled(intro);
        intro.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void serverCheckShowsTheServersMessageAndConfirmEndsTheScreen() throws Exception {
        api.getConfig().put("IsServerCheck_Android", "y");
        IntroActivity intro = launch(new Intent());
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The server is under maintenance. Please try again later.", message(dialog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(intro).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void newerVersionAsksToUpgradeThenOpensTheMarketOrEnds() throws Exception {
        api.getConfig().put("IsUpgrade_Android", "1.0.10");
        IntroActivity intro = launch(new Intent());
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version is available. Please update the app.", message(dialog));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.belvifen.smaglobal", shadowOf(intro).getNextStartedActivity().getDataString());
        assertNull(shadowOf(intro).getNextStartedActivity());

        ShadowDialog.reset();
        IntroActivity second = launch(new Intent());
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void changedImageUrlsAreDownloadedForTheScreensAndAnEmptyUrlClearsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String base = "http://127.0.0.1:" + api.getPort();
        launch(new Intent());
        assertTrue(TestSupport.waitFor(() -> pref.contains("com.belvifen.smaglobal.IntroImageUrl")
                && pref.contains("com.belvifen.smaglobal.HomeImageUrl") && pref.contains("com.belvifen.smaglobal.HomeLogoImageUrl")));
        assertEquals(base + "/img/intro.png", pref.getString("com.belvifen.smaglobal.IntroImageUrl", ""));
        assertEquals(base + "/img/main.png", pref.getString("com.belvifen.smaglobal.HomeImageUrl", ""));
        assertEquals(base + "/img/logo.png", pref.getString("com.belvifen.smaglobal.HomeLogoImageUrl", ""));
        for (String name : new String[] {"img_intro_bg", "img_home_bg", "img_home_logo"})
            assertTrue(name, new File(context.getFilesDir(), name).length() > 0);

        // The next launch shows the downloaded picture; a new URL replaces it, an empty one clears it.
        api.getConfig().getJSONObject("Image_Main").put("Image_Main_Android", "/img/main2.png");
        api.getConfig().getJSONObject("Image_Main_Logo").put("Image_Main_Logo_Android", "");
        IntroActivity again = launch(new Intent());
        assertTrue(((ImageView) again.findViewById(R.id.imgIntro)).getDrawable() instanceof BitmapDrawable);
        assertTrue(TestSupport.waitFor(() -> !pref.contains("com.belvifen.smaglobal.HomeLogoImageUrl")
                && (base + "/img/main2.png").equals(pref.getString("com.belvifen.smaglobal.HomeImageUrl", ""))));
        assertFalse(new File(context.getFilesDir(), "img_home_logo").exists());
        assertTrue(new File(context.getFilesDir(), "img_home_bg").exists());
        assertEquals(base + "/img/intro.png", pref.getString("com.belvifen.smaglobal.IntroImageUrl", ""));
    }
}
