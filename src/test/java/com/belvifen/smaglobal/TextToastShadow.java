package com.belvifen.smaglobal;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host setting for Robolectric (registered in robolectric.properties): as on a device for an app
 * targeting SDK 28, a text toast has its own view, a layout whose first child is its TextView,
 * which tools.AlertDialogManager.showToast styles. Robolectric's own toast gives no view.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout group = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        group.addView(textView);
        toast.setView(group);
        return toast;
    }
}
