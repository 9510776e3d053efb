/*
 * Tests the settings tab inside TabsActivity: the login/my page row, the switches, point history,
 * version info and terms. setUp runs IntroActivity once and keeps the intent it starts. Each
 * settingsTab call builds a new TabsActivity from that intent and switches it to settings. So a
 * login seeded with Ui.loginAs between calls shows up in the next build. Point history is read
 * from the child fragment tagged "pointHistory" inside the settings fragment.
 */
package com.belvifen.smaglobal.settings;

import static com.belvifen.smaglobal.TestSupport.awaitStarted;
import static com.belvifen.smaglobal.TestSupport.prefs;
import static com.belvifen.smaglobal.settings.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.intro.IntroActivity;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings tab, its point history, version info and terms. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Intent for the tabs screen, reused for every new TabsActivity in a test.
     */
    private Intent tabsIntent;

    /** The intent IntroActivity opens the tabs with (its first run logs out, so log in after). */
    @Before
    public void setUp() throws Exception {
        TestSupport.servers();
        tabsIntent = awaitStarted(start(IntroActivity.class));
    }

    private TabsActivity settingsTab() {
        TabsActivity tabs = start(TabsActivity.class, tabsIntent);
        // The listener is called directly with a null dialog and index 0, as if its button were
        // pressed, to switch the tabs to settings.
        AlertDialogListener.goSettingsClickListener().onClick(null, 0);
        TestSupport.waitFor(() -> true);
        return tabs;
    }

    @Test
    public void settingsTabOpensLoginOrMyPageAndWritesTheSwitches() throws Exception {
        TabsActivity tabs = settingsTab();
        TextView login = tabs.findViewById(R.id.txtSettingsLogin);
        assertEquals(str(R.string.title_login), login.getText().toString());
        // Point history is hidden while logged out.
        assertFalse(shown(tabs.findViewById(R.id.txtSettingsPointHistory)));
        login.performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted(tabs).getComponent().getClassName());

        ((SwitchCompat) tabs.findViewById(R.id.swSettingsPushAlarm)).setChecked(false);
        ((SwitchCompat) tabs.findViewById(R.id.swSettingsAutoLogin)).setChecked(false);
        // The default true in getBoolean means an unwritten key would fail the check, so the
        // switches must have written false.
        assertFalse(prefs().getBoolean(PREF_PREFIX + "EnableAlarm", true));
        assertFalse(prefs().getBoolean(PREF_PREFIX + "AutoLogin", true));

        loginAs("ALICE001", "token-alice");
        tabs = settingsTab();
        login = tabs.findViewById(R.id.txtSettingsLogin);
        assertEquals(str(R.string.title_my_page), login.getText().toString());
        // A newly built tabs screen reads the stored push alarm setting back as off.
        assertFalse(((SwitchCompat) tabs.findViewById(R.id.swSettingsPushAlarm)).isChecked());
        login.performClick();
        assertEquals(MyPageActivity.class.getName(), awaitStarted(tabs).getComponent().getClassName());
        tabs.findViewById(R.id.txtSettingsServiceTerms).performClick();
        assertEquals(ServiceTermsActivity.class.getName(), awaitStarted(tabs).getComponent().getClassName());
        tabs.findViewById(R.id.txtSettingsVersionInfo).performClick();
        assertEquals(VersionInfoActivity.class.getName(), awaitStarted(tabs).getComponent().getClassName());
    }

    @Test
    public void pointHistoryShowsChargesUsesAndPointsOrTheEmptyView() throws Exception {
        loginAs("ALICE001", "token-alice");
        String page = history("Aurora\n");
        // (?s) lets "." match newlines, so the pattern can span rows: a 1000-point charge row,
        // then an Aurora use row costing 10.
        assertTrue(page, page.matches("(?s).*1000 P\n.*1,000 points\n2019-02-28 20:00:00\n"
                + str(R.string.charge_count, "1000") + "\n.*Aurora\n2019-03-01 10:00:00\n" + str(R.string.used_count, "10") + "\n.*"));
        assertFalse(page, page.contains(str(R.string.core_empty_list)));

        loginAs("BOB00002", "token-bob");
        page = history("50 P\n");
        assertTrue(page, page.contains("50 P"));
        // Splitting with limit -1 keeps the trailing empty pieces, so the piece count minus one is
        // the number of times the empty text appears. Two means both of Bob's lists are empty.
        assertEquals(page, 2, page.split(str(R.string.core_empty_list), -1).length - 1);
    }

    /** Opens the settings tab's point history and returns its texts once both pages show the points and the awaited text. */
    private String history(String awaited) {
        TabsActivity tabs = settingsTab();
        tabs.findViewById(R.id.txtSettingsPointHistory).performClick();
        // Exactly two " P\n" occurrences split into three pieces, one per page. Excluding "\n0
        // P\n" skips the state before the points have loaded.
        TestSupport.waitFor(() -> TestSupport.texts(historyView(tabs)).split(" P\n", -1).length == 3
                && TestSupport.texts(historyView(tabs)).contains(awaited) && !TestSupport.texts(historyView(tabs)).contains("\n0 P\n"));
        return TestSupport.texts(historyView(tabs));
    }

    private View historyView(TabsActivity tabs) {
        Fragment settings = tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer);
        Fragment dialog = settings.getChildFragmentManager().findFragmentByTag("pointHistory");
        // Null until the dialog fragment has been added under its tag.
        return dialog == null ? null : dialog.getView();
    }

    @Test
    public void versionInfoAndTerms() throws Exception {
        VersionInfoActivity v = start(VersionInfoActivity.class);
        // Waits for the server version to arrive; the local version is already set when the screen
        // is built.
        TestSupport.waitFor(() -> text(v, R.id.txtVersionServer).contains("1.0.0"));
        assertTrue(text(v, R.id.txtVersionLocal).contains("1.0.0"));
        click(v, R.id.btnVersionUpdate);
        alertSays(str(R.string.alert_already_latest_version));

        // Raises the Android version in the stub server's config, so a screen started after this
        // sees an update.
        TestSupport.servers().getConfig().getJSONObject("Version").put("Version_Android", "1.1.0");
        VersionInfoActivity newer = start(VersionInfoActivity.class);
        TestSupport.waitFor(() -> text(newer, R.id.txtVersionServer).contains("1.1.0"));
        click(newer, R.id.btnVersionUpdate);
        alertSays("A new version is available. Please update the app.");
        // The update opens the store page for the app's package through a market URI.
        assertEquals("market://details?id=com.belvifen.smaglobal", awaitStarted(newer).getDataString());

        ServiceTermsActivity t = start(ServiceTermsActivity.class);
        TestSupport.waitFor(() -> text(t, R.id.txtPrivacyPolicy).contains("Privacy policy"));
        assertTrue(text(t, R.id.txtTermsUse).contains("Terms of use"));
    }
}
