/*
 * Builds and shows the app's styled, non-cancelable alert dialogs and its toasts. The
 * showAlertDialog overloads all funnel into two full versions, one taking string resource ids and
 * one taking strings. The id version converts ids to strings and hands them to the string
 * createAlertDialog, which applies defaults for the title, the message and the buttons. The
 * showing methods display the dialog only while the Activity is not finishing and then resize the
 * message text. They return the dialog whether or not it was shown. The Context passed to the show
 * and toast methods is cast to Activity, so it must be one.
 */
package com.belvifen.smaglobal.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.StringUtil;

public class AlertDialogManager
{
	/**
	 * Resource ids of zero or below count as absent and become null, so the string version's
	 * defaults apply. For example, titleResID 0 gives the default title, and positiveResID 0 gives
	 * the alert_confirm label.
	 */
	public static AlertDialog createAlertDialog(Context context, int titleResID,
			int messageResID, int positiveResID, OnClickListener positiveListener,
			int negativeResID, OnClickListener negativeListener)
	{
		if (context == null)
			return null;

		return createAlertDialog(context,
				titleResID > 0 ? context.getString(titleResID) : null,
				messageResID > 0 ? context.getString(messageResID) : null,
				positiveResID > 0 ? context.getString(positiveResID) : null,
				positiveListener,
				negativeResID > 0 ? context.getString(negativeResID) : null,
				negativeListener);
	}

	public static AlertDialog createAlertDialog(Context context, String title,
			String message, String positive, OnClickListener positiveListener,
			String negative, OnClickListener negativeListener)
	{
		if (context == null)
			return null;

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
		
		if (title != null)
			builder.setTitle(title);
		else
			builder.setTitle(R.string.alert_default_title);

		// Platform line separators are turned into <br> before HTML parsing, since HTML rendering
		// ignores plain newlines. On a device whose separator is "\n", "a\nb" becomes "a<br>b" and
		// shows on two lines.
		if (message != null)
			builder.setMessage(StringUtil.changeStringFromHtml(message.replaceAll(System.getProperty("line.separator"), "<br>")));
		else
			builder.setMessage("");

		// A positive button is always added, labelled alert_confirm when no text is given. A null
		// listener leaves it as a button that only closes the dialog.
		if (positive != null)
			builder.setPositiveButton(positive, positiveListener);
		else
			builder.setPositiveButton(R.string.alert_confirm, positiveListener);

		// The negative button appears when either a listener or a label is given. A listener alone
		// gets the alert_cancel label, and a label alone gets a button that only closes the
		// dialog.
		if (negativeListener != null)
		{
			if (negative != null)
				builder.setNegativeButton(negative, negativeListener);
			else
				builder.setNegativeButton(R.string.alert_cancel, negativeListener);
		}
		else
		{
			if (negative != null)
				builder.setNegativeButton(negative, negativeListener);
		}

		// Not cancelable, so back presses and outside touches do not dismiss it; the user has to
		// press one of the buttons.
		builder.setCancelable(false);

		return builder.create();
	}

	public static AlertDialog showAlertDialog(Context context, int messageResID)
	{
		return showAlertDialog(context, messageResID, null);
	}

	public static AlertDialog showAlertDialog(Context context, int messageResID, OnClickListener positiveListener)
	{
		return showAlertDialog(context, messageResID, 0, positiveListener);
	}

	public static AlertDialog showAlertDialog(Context context, int messageResID,
			int positiveResID, OnClickListener positiveListener)
	{
		return showAlertDialog(context, messageResID, positiveResID, positiveListener, 0, null);
	}

	public static AlertDialog showAlertDialog(Context context, int titleResID,
			int messageResID, int positiveResID, OnClickListener positiveListener)
	{
		return showAlertDialog(context, titleResID, messageResID, positiveResID, positiveListener, 0, null);
	}

	public static AlertDialog showAlertDialog(Context context, int messageResID,
			int positiveResID, OnClickListener positiveListener,
			int negativeResID, OnClickListener negativeListener)
	{
		return showAlertDialog(context, 0, messageResID, positiveResID, positiveListener, negativeResID, negativeListener);
	}

	public static AlertDialog showAlertDialog(Context context, int titleResID,
			int messageResID, int positiveResID, OnClickListener positiveListener,
			int negativeResID, OnClickListener negativeListener)
	{
		AlertDialog dialog = createAlertDialog(context, titleResID, messageResID, positiveResID, positiveListener, negativeResID, negativeListener);

		// The dialog is built before this check, so a finishing Activity still gets a dialog
		// object back, but it is never shown.
		if (context != null && !((Activity)context).isFinishing())
		{
			if (dialog != null)
			{
				dialog.show();

				// The message view is looked up after show(), once the dialog's layout exists, and
				// its size is set in pixels from the dimension resource.
				TextView textView = (TextView)dialog.findViewById(android.R.id.message);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_default));
			}
		}

		return dialog;
	}

	public static AlertDialog showAlertDialog(Context context, String message)
	{
		return showAlertDialog(context, message, (OnClickListener)null);
	}

	public static AlertDialog showAlertDialog(Context context, String message,
			String positive, OnClickListener positiveListener)
	{
		return showAlertDialog(context, null, message, positive, positiveListener, null, null);
	}

	public static AlertDialog showAlertDialog(Context context, String message,
			OnClickListener positiveListener)
	{
		return showAlertDialog(context, message, null, positiveListener);
	}

	public static AlertDialog showAlertDialog(Context context, String title,
			String message, String positive, OnClickListener positiveListener)
	{
		return showAlertDialog(context, title, message, positive, positiveListener, null, null);
	}

	public static AlertDialog showAlertDialog(Context context, String message,
			String positive, OnClickListener positiveListener,
			String negative, OnClickListener negativeListener)
	{
		return showAlertDialog(context, null, message, positive, positiveListener, negative, negativeListener);
	}

	public static AlertDialog showAlertDialog(Context context, String title, String message,
			String positive, OnClickListener positiveListener,
			String negative, OnClickListener negativeListener)
	{
		AlertDialog dialog = createAlertDialog(context, title, message, positive, positiveListener, negative, negativeListener);
		if (context != null && !((Activity)context).isFinishing())
		{
			if (dialog != null)
			{
				dialog.show();

				TextView textView = (TextView)dialog.findViewById(android.R.id.message);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_default));
			}
		}

		return dialog;
	}

	/**
	 * Prints the stack trace when an exception is given, then shows the generic unknown-error
	 * message with a single confirm button.
	 */
	public static AlertDialog unknownErrorAlertDialog(Context context, Exception e)
	{
		if (e != null)
		{
			e.printStackTrace();
		}

		return showAlertDialog(context, R.string.alert_error_unknown_error_occurred);
	}

	public static AlertDialog unknownErrorAlertDialog(Context context)
	{
		return unknownErrorAlertDialog(context, null);
	}

	public static void showToast(Context context, int textResourceId)
	{
		// A resource id of 0 names no resource, so it is skipped before getString is called.
		if (context != null && !((Activity)context).isFinishing() && textResourceId != 0)
		{
			showToast(context, context.getString(textResourceId));
		}
	}

	public static void showToast(Context context, String text)
	{
		if (context != null && !((Activity)context).isFinishing() && text != null)
		{
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

			// Expects the toast's default view to hold its text as the first child, and resizes
			// that view to the same default text size the dialogs use.
			ViewGroup group = (ViewGroup)toast.getView();
			TextView textView = (TextView)group.getChildAt(0);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_default));

			toast.show();
		}
	}
}
