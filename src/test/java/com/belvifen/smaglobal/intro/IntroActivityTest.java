/*
 * Tests the intro screen against the stub server's config. Once its requests are answered, it
 * queues a message on the handlerMoveMain handler that switches to the tabs 1.5 seconds later,
 * passing along the server's data and the launch extras. awaitSwitch runs the main looper without
 * moving the clock until that message is queued, so the later idleFor calls measure the delay
 * exactly. Other tests change the config to bring up the maintenance or upgrade dialog and answer
 * it. The last test checks that changed image URLs are downloaded into the files directory and
 * stored in preferences.
 */
package com.belvifen.smaglobal.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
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

    private static boolean switchPending(IntroActivity intro) throws Exception {
        // Reads the private handler by reflection; a queued message with what 0 is the pending
        // switch.
        Field field = IntroActivity.class.getDeclaredField("handlerMoveMain");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(intro);
        // The handler is null until the screen creates it, so a false here also covers the moments
        // before the requests return.
        return handler != null && handler.hasMessages(0);
    }

    /** Runs due main-looper work (the clock stands still) until the 1.5 s switch to the tabs is pending. */
    private static void awaitSwitch(IntroActivity intro) throws Exception {
        // Gives up after at most 500 rounds of 20 ms, about 10 s of real time; the sleep lets the
        // server answers, which arrive on other threads, reach the main looper.
        for (int i = 0; i < 500 && !switchPending(intro); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the switch is not pending", switchPending(intro));
        // The switch must be queued but not yet run, so the timing test that follows starts
        // counting from zero.
        assertNull(shadowOf(intro).peekNextStartedActivity());
    }

    /** Waits for the dialog, checks its message and presses a button. */
    private static void answer(String message, int button) {
        // TestSupport.alert() returns null until a dialog shows, so this wait also covers the time
        // the server takes to answer.
        assertTrue(TestSupport.waitFor(() -> TestSupport.alert() != null));
        assertEquals(message, TestSupport.dialogText(TestSupport.alert()));
        TestSupport.press(TestSupport.alert(), button);
    }

    @Test
    public void launchOpensTabsAfterOneAndAHalfSecondsWithEveryExtra() throws Exception {
        IntroActivity intro = launch(new Intent().putExtra("IntentExtraMsg", "Hello").putExtra("IntentExtraType", "notice"));
        awaitSwitch(intro);
        // At 1400 ms after the switch is queued nothing has started; another 100 ms reaches 1500
        // ms, and the tabs start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(intro).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // The tab names and types come from the stub config's award list, in its order.
        assertEquals("[Grand Prize, Best Song, Rookie]", Arrays.toString(next.getStringArrayExtra("CandidateTabName")));
        assertEquals("[grand, song, rookie]", Arrays.toString(next.getStringArrayExtra("CandidateTabType")));
        assertEquals(3, new JSONObject(next.getStringExtra("WinnerInfo")).getJSONObject("winner").getJSONArray("song").length());
        // Each row is the extra name, a JSON key and the expected value; every server section
        // reaches the tabs as a JSON string extra.
        String[][] fields = {{"NotiInfo", "IsNoti", "N"}, {"PeriodInfo", "EndDateTime", "2099-12-31 23:59:59"},
                {"HeadLine", "HeadLineURL", "http://web.votehub.example/Notice/1"}, {"SNSLink", "URL5", "http://web.votehub.example/sns/weibo"},
                {"SeasonInfo", "CurrentSeason", "MAIN"}, {"SeasonInfo", "ButtonTitle", "Event"}, {"SeasonInfo", "IsShowChargeButton", "Y"}};
        for (String[] f : fields)
            assertEquals(f[2], new JSONObject(next.getStringExtra(f[0])).getString(f[1]));
        // The launch extras are passed on unchanged alongside the server data.
        assertEquals("Hello|notice", next.getStringExtra("IntentExtraMsg") + "|" + next.getStringExtra("IntentExtraType"));
    }

    @Test
    public void backDuringTheHoldCancelsTheSwitch() throws Exception {
        IntroActivity intro = launch(new Intent());
        awaitSwitch(intro);
        // Back while the message is queued must drop it: three more seconds on the clock start
        // nothing.
        intro.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void serverCheckShowsTheServersMessageAndConfirmEndsTheScreen() throws Exception {
        // A y value turns on the maintenance check, and the screen then stops before its winner
        // request.
        api.getConfig().put("IsServerCheck_Android", "y");
        IntroActivity intro = launch(new Intent());
        // No winner request follows, so no switch comes while the message shows, however long it waits.
        assertFalse(TestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null));
        answer("The server is under maintenance. Please try again later.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void newerVersionAsksToUpgradeThenOpensTheMarketOrEnds() throws Exception {
        api.getConfig().put("IsUpgrade_Android", "Y");
        // Turning on IsUpgrade_Android with a server version of 1.0.10 is what brings up the
        // upgrade dialog in this setup.
        api.getConfig().getJSONObject("Version").put("Version_Android", "1.0.10");
        IntroActivity intro = launch(new Intent());
        answer("A new version is available. Please update the app.", DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for the package and nothing after it, so the
        // switch to the tabs never comes.
        assertEquals("market://details?id=com.belvifen.smaglobal", shadowOf(intro).getNextStartedActivity().getDataString());
        assertNull(shadowOf(intro).getNextStartedActivity());

        // Clears the dialogs recorded by the first launch before the second launch is answered.
        ShadowDialog.reset();
        IntroActivity second = launch(new Intent());
        answer("A new version is available. Please update the app.", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void changedImageUrlsAreDownloadedForTheScreensAndAnEmptyUrlClearsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = TestSupport.prefs();
        // img is the stub server's image root; the stored URLs are expected to be absolute URLs
        // under it.
        String prefix = "com.belvifen.smaglobal.", img = "http://127.0.0.1:" + api.getPort() + "/img/";
        launch(new Intent());
        // Each row holds the preference key, the file name on the server and the file name in the
        // app's files directory.
        String[][] images = {{"IntroImageUrl", "intro.png", "img_intro_bg"}, {"HomeImageUrl", "main.png", "img_home_bg"},
                {"HomeLogoImageUrl", "logo.png", "img_home_logo"}};
        for (String[] image : images) {
            // The file is checked right after the preference appears, so the preference must not
            // be written before the download has finished.
            assertTrue(TestSupport.waitFor(() -> pref.contains(prefix + image[0])));
            assertEquals(img + image[1], pref.getString(prefix + image[0], ""));
            assertTrue(new File(context.getFilesDir(), image[2]).length() > 0);
        }

        // The next launch shows the downloaded picture; a new URL replaces one, an empty one clears one.
        api.getConfig().getJSONObject("Image_Main").put("Image_Main_Android", "/img/main2.png");
        api.getConfig().getJSONObject("Image_Main_Logo").put("Image_Main_Logo_Android", "");
        IntroActivity again = launch(new Intent());
        // -1 means the drawable was not made from a bundled resource, so the intro shows the
        // downloaded picture.
        assertEquals(-1, shadowOf(((ImageView) again.findViewById(R.id.imgIntro)).getDrawable()).getCreatedFromResId());
        assertTrue(TestSupport.waitFor(() -> !pref.contains(prefix + "HomeLogoImageUrl")
                && (img + "main2.png").equals(pref.getString(prefix + "HomeImageUrl", ""))));
        // An empty URL removes both the preference and the stored file, while a replaced picture
        // keeps its file name.
        assertFalse(new File(context.getFilesDir(), "img_home_logo").exists());
        assertTrue(new File(context.getFilesDir(), "img_home_bg").exists());
    }
}
