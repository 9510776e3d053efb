package com.belvifen.smaglobal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.belvifen.smaglobal.intro.IntroActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (IntroActivity) in Robolectric against the API server that the system property
 * api.domain names, waits for the next screen and prints it with its texts. Run by the README's
 * command; not a test (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("Started: " + intro.getClass().getSimpleName());
        TestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null || intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity shown = intro;
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
            TestSupport.waitFor(() -> false);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.print(TestSupport.texts(shown.getWindow().getDecorView()));
    }
}
