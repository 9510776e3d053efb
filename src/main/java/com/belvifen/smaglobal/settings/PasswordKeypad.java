package com.belvifen.smaglobal.settings;

import android.app.Activity;
import android.widget.EditText;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.tools.NumberKeypadDialog;

/**
 * One number keypad shared by a screen's password fields (sign-up, password change): it writes
 * into the field it was last shown for, up to R.integer.password_length digits.
 */
class PasswordKeypad implements NumberKeypadDialog.OnTextChangeListener {
    private final NumberKeypadDialog mDialog;
    private EditText medtTarget;

    PasswordKeypad(Activity activity) {
        mDialog = new NumberKeypadDialog(activity, this, activity.getResources().getInteger(R.integer.password_length));
    }

    /**
     * Starts the field over from empty, as the keypad does.
     */
    void show(EditText target) {
        medtTarget = target;
        mDialog.show();
    }

    @Override
    public void onTextChange(String sText) {
        medtTarget.setText(sText);
    }

    @Override
    public void onComplete() {
    }
}
