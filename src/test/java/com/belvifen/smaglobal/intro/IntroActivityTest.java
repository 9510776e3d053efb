package com.belvifen.smaglobal.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.servers();
    }

    @Test
    public void launchOpensTabsWithTheServersConfigAndWinners() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringArrayExtra("CandidateTabType"));
        assertNotNull(next.getStringExtra("WinnerInfo"));
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, next).setup().get();
        TestSupport.waitFor(() -> false);
        System.out.println(TestSupport.texts(tabs.getWindow().getDecorView()));
    }
}
