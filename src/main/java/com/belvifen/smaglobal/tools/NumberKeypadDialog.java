/*
 * Shows a dialog with a ten-digit keypad and collects the typed digits into a buffer. The digit
 * labels are shuffled each time the dialog opens. Each show() clears the buffer, reshuffles
 * alistNumber and writes it onto NumberButtonViews by index, so the button at position i both
 * displays and appends alistNumber[i]. Every change to the buffer, including the reset in show(),
 * reaches the listener as the whole string through changeText(). The constructor fills the digit
 * list and the button array that show() and onClick read.
 */
package com.belvifen.smaglobal.tools;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.OSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class NumberKeypadDialog {

    private AppCompatDialog dialog = null;
    private OnTextChangeListener listener = null;

    private int maxLength = -1; //max length of input value - negative value is default - means no limit

    // Keypad controls
    private Button[] NumberButtonViews;
    /**
     * Digits in button order: index i is the label of NumberButtonViews[i] and the digit appended
     * when that button is pressed, so both must stay in step.
     */
    private ArrayList<String> alistNumber;
    private Random random;
    private StringBuilder sb;

    /**
     * The listener may be null, in which case changeText and dismiss skip the callbacks; any
     * negative maxLength means no limit.
     */
    public NumberKeypadDialog(Activity activity, OnTextChangeListener listener, int maxLength) {
        this.listener = listener;
        this.maxLength = maxLength; //max length of input value

        View view = View.inflate(activity, R.layout.dialog_number_keypad, null);
        dialog = new AppCompatDialog(activity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);

        // Each of the ten digits appears exactly once, so a shuffle only moves labels and never
        // drops or repeats a digit.
        alistNumber = new ArrayList<String>();
        alistNumber.add("1");
        alistNumber.add("2");
        alistNumber.add("3");
        alistNumber.add("4");
        alistNumber.add("5");
        alistNumber.add("6");
        alistNumber.add("7");
        alistNumber.add("8");
        alistNumber.add("9");
        alistNumber.add("0");

        sb = new StringBuilder();
        random = new Random();

        Point screenSize = OSUtil.getScreenSize(activity);
        int statusBarHeight = OSUtil.getStatusBarHeight(activity);

        // Writes the screen width, and the screen height less the status bar height, into the
        // window's layout parameters.
        Window window = dialog.getWindow();
        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = screenSize.x;
            lp.height = screenSize.y - statusBarHeight;
        }

        NumberButtonViews = new Button[10];

        // setup button listener for controls
        Button btn1 = (Button)view.findViewById(R.id.btnKeypad1);
        btn1.setOnClickListener(mClickListener);

        Button btn2 = (Button)view.findViewById(R.id.btnKeypad2);
        btn2.setOnClickListener(mClickListener);

        Button btn3 = (Button)view.findViewById(R.id.btnKeypad3);
        btn3.setOnClickListener(mClickListener);

        Button btn4 = (Button)view.findViewById(R.id.btnKeypad4);
        btn4.setOnClickListener(mClickListener);

        Button btn5 = (Button)view.findViewById(R.id.btnKeypad5);
        btn5.setOnClickListener(mClickListener);

        Button btn6 = (Button)view.findViewById(R.id.btnKeypad6);
        btn6.setOnClickListener(mClickListener);

        Button btn7 = (Button)view.findViewById(R.id.btnKeypad7);
        btn7.setOnClickListener(mClickListener);

        Button btn8 = (Button)view.findViewById(R.id.btnKeypad8);
        btn8.setOnClickListener(mClickListener);

        Button btn9 = (Button)view.findViewById(R.id.btnKeypad9);
        btn9.setOnClickListener(mClickListener);

        Button btn0 = (Button)view.findViewById(R.id.btnKeypad0);
        btn0.setOnClickListener(mClickListener);

        // A click on the root layout goes to the same handler, which treats it like the complete
        // key.
        view.findViewById(R.id.layoutRoot).setOnClickListener(mClickListener);

        view.findViewById(R.id.btnKeypadDelete).setOnClickListener(mClickListener);
        view.findViewById(R.id.btnKeypadComplete).setOnClickListener(mClickListener);

        // save buttons
        NumberButtonViews[0] = btn1;
        NumberButtonViews[1] = btn2;
        NumberButtonViews[2] = btn3;
        NumberButtonViews[3] = btn4;
        NumberButtonViews[4] = btn5;
        NumberButtonViews[5] = btn6;
        NumberButtonViews[6] = btn7;
        NumberButtonViews[7] = btn8;
        NumberButtonViews[8] = btn9;
        NumberButtonViews[9] = btn0;
    }

    public NumberKeypadDialog(Activity activity, OnTextChangeListener listener) {
        this(activity, listener, -1);
    }

    /**
     * True while another digit fits. With maxLength 4, lengths 0 to 3 pass and 4 is refused; a
     * negative maxLength always passes, and 0 refuses every digit.
     */
    private boolean isValidInput() {

        if(maxLength < 0 || maxLength > sb.length()) {
            return true;
        }
        return false;
    }

    /**
     * Sends the whole current buffer rather than the last key, so a listener can simply replace
     * its displayed value.
     */
    private void changeText() {
        if(listener != null) {
            listener.onTextChange(sb.toString());
        }
    }

    public void show() {
        // Drops input left over from the previous session before the dialog reappears.
        sb.delete(0, sb.length());

        // nextInt(20) yields 0 to 19, so the list is shuffled 5 to 24 times.
        int shuffleCount = random.nextInt(20) + 5;
        for (int i = 0; i < shuffleCount; i++)
            Collections.shuffle(alistNumber);

        // Needs exactly ten buttons and ten digits; labels go onto the buttons in list order.
        for (int i = 0; i < 10; i++) {
            NumberButtonViews[i].setText(alistNumber.get(i));
        }

        dialog.show();

        // Reports the empty buffer so the listener clears any earlier text.
        changeText();
    }

    /**
     * onComplete fires before the dialog closes. A back-key cancel or an outside touch is handled
     * by AppCompatDialog itself and does not pass through this method, so it gives no onComplete.
     */
    public void dismiss() {
        if(listener != null) {
            listener.onComplete();
        }

        dialog.dismiss();
    }

    /**
     * btnKeypadN appends the label currently shown on it: if the shuffle put "7" at index 0,
     * pressing btnKeypad1 appends 7.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnKeypad1:
                    // When the buffer is full the press is dropped and the listener is not
                    // notified.
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(0));
                    changeText();
                    break;
                case R.id.btnKeypad2:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(1));
                    changeText();
                    break;
                case R.id.btnKeypad3:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(2));
                    changeText();
                    break;
                case R.id.btnKeypad4:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(3));
                    changeText();
                    break;
                case R.id.btnKeypad5:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(4));
                    changeText();
                    break;
                case R.id.btnKeypad6:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(5));
                    changeText();
                    break;
                case R.id.btnKeypad7:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(6));
                    changeText();
                    break;
                case R.id.btnKeypad8:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(7));
                    changeText();
                    break;
                case R.id.btnKeypad9:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(8));
                    changeText();
                    break;
                case R.id.btnKeypad0:
                    if(isValidInput() == false) {
                        return;
                    }
                    sb.append(alistNumber.get(9));
                    changeText();
                    break;
                case R.id.btnKeypadDelete:
                    // On an empty buffer nothing is removed, but the listener still receives the
                    // unchanged text.
                    if (sb.length() - 1 >= 0)
                        sb.deleteCharAt(sb.length() - 1);
                    changeText();
                    break;
                case R.id.layoutRoot:
                // Both the background and the complete key end input through dismiss(), which
                // calls onComplete.
                case R.id.btnKeypadComplete:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * onTextChange runs after each buffer change and on show; onComplete runs when dismiss() runs.
     */
    public interface OnTextChangeListener {
        public void onTextChange(String text);
        public void onComplete();
    }
}
