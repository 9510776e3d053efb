/*
 * Builds DialogInterface click listeners that capture their arguments and navigate when the dialog
 * button is pressed. They start the login or phone verification screen, finish an activity, open a
 * store page, or switch the tab host to settings. The activity checks run at click time, so the
 * login and phone-auth listeners do nothing if their activity is already finishing by then.
 * findActivity is used only by the settings listener, to walk from the dialog's context to the
 * activity showing it.
 */
package com.belvifen.smaglobal.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.settings.LoginActivity;
import com.belvifen.smaglobal.settings.PhoneAuthActivity;

/**
 * Ready-made button listeners for the dialogs of AlertDialogManager.
 */
public class AlertDialogListener {

    /**
     * Opens the login screen.
     */
    public static DialogInterface.OnClickListener loginClickListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity == null || activity.isFinishing()) return;
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
        };
    }

    /**
     * Opens the phone number verification screen.
     */
    public static DialogInterface.OnClickListener phoneAuthClickListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity == null || activity.isFinishing()) return;
                activity.startActivity(new Intent(activity, PhoneAuthActivity.class));
            }
        };
    }

    /**
     * Finishes the activity.
     */
    public static DialogInterface.OnClickListener finishClickListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity != null) {
                    activity.finish();
                }
            }
        };
    }

    /**
     * Opens the store page of packageName: the market app, or the Play web page when no market app
     * is installed.
     */
    public static DialogInterface.OnClickListener goMarketClickListener(final Activity activity, final String packageName) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null package would build a URL ending in "id=null", so the click is ignored
                // instead.
                if (activity == null || packageName == null) return;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    // Falls back to the web URL when no app handles the market scheme; if nothing
                    // handles that either, the click quietly does nothing.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        };
    }

    /**
     * Switches TabsActivity to the settings tab and brings it to the front, closing the screens
     * above it.
     */
    public static DialogInterface.OnClickListener goSettingsClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relies on the single tab host instance; when there is none, the click has no
                // effect.
                TabsActivity tabsActivity = TabsActivity.getInstance();
                if (tabsActivity == null) return;

                // The tab is switched first, so the host shows settings whether or not it is
                // brought forward below.
                tabsActivity.setCurrentTab(TabsActivity.TAB_SETTINGS);

                // A dialog's context may be a wrapper around the activity that showed it, so it is
                // unwrapped to reach that activity.
                Activity current = dialog instanceof Dialog ? findActivity(((Dialog) dialog).getContext()) : null;
                // TabsActivity is relaunched only when the dialog sits on another activity.
                // CLEAR_TOP finishes every activity above it, and SINGLE_TOP reuses the existing
                // instance instead of creating one. On TabsActivity itself, switching the tab is
                // enough.
                if (current != null && current != tabsActivity) {
                    Intent intent = new Intent(current, TabsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    current.startActivity(intent);
                }
            }
        };
    }

    /**
     * Follows getBaseContext links until an Activity appears. Returns null for a null context or
     * at the first context that is neither an Activity nor a ContextWrapper.
     */
    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
