package com.belvifen.smaglobal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belvifen.smaglobal.intro.IntroActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;
import stubserver.FanpointServer;
import stubserver.TwitterServer;

/**
 * Shared test helpers: waiting for answers from the replacement servers, launching the app,
 * reading a screen, its dialogs and preferences.
 */
public final class TestSupport {
    private TestSupport() {}

    private static ApiServer api;
    private static Exception startFailure;

    /**
     * Starts the replacement API, Fanpoint and Twitter servers on the ports the build's settings give
     * (api.port, fanpoint.port, twitter.port; the app reads api.domain and fanpoint.domain, twitter4j
     * its twitter4j.* settings), once per run, and puts them back to their seed state. When a port is taken, this and every later call fail
     * with the start's error, which names the port.
     */
    public static ApiServer servers() throws Exception {
        if (startFailure != null)
            throw startFailure;
        if (api == null) {
            try {
                api = new ApiServer(Integer.getInteger("api.port"));
                api.start();
                FanpointServer.start(Integer.getInteger("fanpoint.port"));
                TwitterServer.start(Integer.getInteger("twitter.port"));
            } catch (Exception e) {
                throw startFailure = e;
            }
        }
        api.reset();
        FanpointServer.reset();
        TwitterServer.reset();
        return api;
    }

    /** Runs the main looper (and its delayed messages) until the condition holds or about ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts of every shown TextView under root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Launches the app through IntroActivity against the API server and opens the tabs it hands on to. */
    public static ActivityController<TabsActivity> openTabs(Intent start) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, start).setup().get();
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, awaitStarted(intro)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    public static Intent awaitStarted(Activity activity) {
        assertTrue("no screen started", waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The alert dialog on screen (the last shown that still shows), or null. */
    public static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
                return (AlertDialog) shown.get(i);
        return null;
    }

    public static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog; the dialog hands the click on through the main looper. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * Calls the list's refresh listener, as the spinner's settle animation does at the end of a pull
     * (from View.onAnimationEnd, which Robolectric's animation runner never calls).
     */
    public static void refresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
