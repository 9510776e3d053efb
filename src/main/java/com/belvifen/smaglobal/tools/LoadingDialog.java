/*
 * Keeps one process-wide loading dialog bound to the most recent activity and counts nested show
 * and hide calls, so the dialog stays up until the last caller hides it. Callers fetch the
 * instance through getInstance each time, which also rebinds it to their activity.
 */
package com.belvifen.smaglobal.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;

import com.belvifen.smaglobal.R;

public class LoadingDialog {

    private static LoadingDialog instance = null;
    private static Activity activity = null;
    private AppCompatDialog dialog = null;
    /**
     * Number of show calls not yet matched by hide; reset to zero whenever the dialog is
     * dismissed.
     */
    private int count = 0;

    private LoadingDialog() {
    }

    public static LoadingDialog getInstance(Activity ownerActivity) {
        if (instance == null)
            instance = new LoadingDialog();

        // Switching activities dismisses any dialog built for the previous one and resets the
        // count, since that dialog's window belongs to the old activity.
        if (activity != ownerActivity) {
            instance.dismissDialog();
        }
        activity = ownerActivity;
        return instance;
    }

    private void dismissDialog() {
        try {
            count = 0;
            // Lets go of the activity too; getInstance sets it again before the next show.
            activity = null;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        show(true);
    }

    public void show(boolean cancelable) {

        try {
            if (activity == null || activity.isFinishing()) return;

            if (dialog == null) {
                dialog = new AppCompatDialog(activity);
                // cancelable takes effect only when the dialog is created; later show calls reuse
                // the existing dialog with its original setting.
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.setContentView(R.layout.dialog_progress_loading);

                // Cancelling the dialog ends it for all callers at once, whatever the count.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (instance != null)
                            instance.forceHide();
                    }
                });
            }

            dialog.show();
            count++;
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    public void hide() {

        try {
            // Example: two show calls raise count to 2; the first hide leaves 1 and the dialog
            // stays, the second reaches 0 and dismisses it. Extra hides are absorbed because
            // dismissDialog resets count to 0.
            count--;
            if (count <= 0)
                dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    public void forceHide() {
        dismissDialog();
    }
}
