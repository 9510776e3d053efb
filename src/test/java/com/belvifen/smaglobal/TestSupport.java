package com.belvifen.smaglobal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import stubserver.ApiServer;
import stubserver.FanpointServer;

/** Shared test helpers: waiting for answers from the replacement servers, and reading a screen. */
public final class TestSupport {
    private TestSupport() {}

    private static ApiServer api;

    /**
     * Starts the replacement API and Fanpoint servers on the ports the build's settings give
     * (api.port, fanpoint.port; the app reads api.domain and fanpoint.domain), once per run, and
     * puts both back to their seed state.
     */
    public static ApiServer servers() throws Exception {
        if (api == null) {
            api = new ApiServer(Integer.getInteger("api.port"));
            api.start();
            FanpointServer.start(Integer.getInteger("fanpoint.port"));
        }
        api.reset();
        FanpointServer.reset();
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
}
