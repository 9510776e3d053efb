/*
 * Sends the app's JSON requests through HttpConnectManager and turns failures into a uniform
 * object with code, mode and message. For each request, createHttpConnectManager builds headers
 * from stored login data and the current locale. The sendMessage overloads fill in defaults and
 * reach the full version. That version shows a loading dialog, picks a GET or other request, and
 * wraps the caller's listeners so the loading dialog is hidden and nothing runs once the Activity
 * is finishing. An error goes to the caller's error listener when its filter matches; otherwise a
 * built-in dialog handles it by code, including a retry that resends the same request.
 */
package com.belvifen.smaglobal.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.settings.MyPageActivity;
import com.belvifen.smaglobal.utils.LocaleUtil;
import com.belvifen.smaglobal.utils.OSUtil;
import com.belvifen.smaglobal.utils.StringUtil;
import com.belvifen.smaglobal.utils.network.HttpConnectManager;

import java.util.HashMap;

import org.json.JSONObject;

public class DefaultHttpApi
{
	private final static String TAG = "DefaultHttpApi";

	/**
	 * Returns null for a null context; sendMessage reaches it only after its own context check.
	 */
	protected static HttpConnectManager createHttpConnectManager(Context context)
	{
		if (context == null)
			return null;

		HashMap<String, String> headers = new HashMap<String, String>();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String accessToken = preferences.getString("com.belvifen.smaglobal.AccessToken", "");
		String userCode = preferences.getString("com.belvifen.smaglobal.UserCode", "");
		String emailAddress = preferences.getString("com.belvifen.smaglobal.UserEmailAddress", "");

		// Only Korean and Chinese are passed through, and any other language falls back to
		// English. For example, "ja" becomes "JA" and then "en", while "zh" gives "zh".
		String languageCode = LocaleUtil.getLanguage().toUpperCase();
		if ("KO".equals(languageCode))
			languageCode = "ko";
		else if ("ZH".equals(languageCode))
			languageCode = "zh";
		else
			languageCode = "en";

		// Stored values default to an empty string, so the Authorization, UserCode and Email
		// headers are sent only when something non-empty is stored. Accept-Language, Package and
		// Version go with every request.
		if (!"".equals(accessToken))
		{
			headers.put("Authorization", accessToken);
		}

		headers.put("Accept-Language", languageCode);
		headers.put("Package", context.getPackageName());
		headers.put("Version", OSUtil.getAppVersion(context));

		if (!"".equals(userCode))
		{
			headers.put("UserCode", userCode);
		}

		if (!"".equals(emailAddress))
		{
			headers.put("Email", emailAddress);
		}

		return HttpConnectManager.getInstance(context).setHeader(headers);
	}

	protected static void sendMessage(Context context, int method, final String tag, String url,
			ResponseSuccessListener listener)
	{
		sendMessage(context, method, tag, url, null, listener);
	}

	protected static void sendMessage(Context context, int method, final String tag, String url, HashMap<String, String> params,
			ResponseSuccessListener listener)
	{
		sendMessage(context, method, tag, url, params, listener, null);
	}

	protected static void sendMessage(Context context, int method, final String tag, String url,
			ResponseSuccessListener listener, ResponseErrorListener errorListener)
	{
		sendMessage (context, method, tag, url, null, listener, errorListener);
	}

	protected static void sendMessage(Context context, int method, final String tag, String url,
			HashMap<String, String> params, ResponseSuccessListener listener, ResponseErrorListener errorListener)
	{
		// From here down, the shorter overloads default catchAllError to true, both filter arrays
		// to null and the loading dialog to cancelable. With catchAllError true, any error goes to
		// errorListener when one is given.
		sendMessage (context, method, tag, url, params, listener, errorListener, true, null);
	}

	protected static void sendMessage(Context context, int method, final String tag, String url,
			HashMap<String, String> params, ResponseSuccessListener listener, ResponseErrorListener errorListener,
			final boolean catchAllError, final int [] controlStatusCode)
	{
		sendMessage(context, method, tag, url, params, listener, errorListener, catchAllError, controlStatusCode, null, true);
	}

	protected static void sendMessage(Context context, int method, final String tag, String url,
			HashMap<String, String> params, ResponseSuccessListener listener, ResponseErrorListener errorListener,
			final boolean catchAllError, final int [] controlStatusCode, final int [] controlStatusMode)
	{
		sendMessage(context, method, tag, url, params, listener, errorListener, catchAllError, controlStatusCode, controlStatusMode, true);
	}

	protected static void sendMessage(final Context context, final int method, final String tag, final String url,
			final HashMap<String, String> params, final ResponseSuccessListener listener, final ResponseErrorListener errorListener,
			final boolean catchAllError, final int [] controlStatusCode, final int [] controlStatusMode, boolean loadingCancelable)
	{
		Log.d(TAG, "url : " + url + ", params : " + StringUtil.toString(params));

		// The context is cast to Activity here and in the callbacks, so callers must pass an
		// Activity. A finishing one gets no request and no loading dialog.
		if (context == null || ((Activity)context).isFinishing())
			return;

		Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>()
		{	
			@Override
			public void onResponse(JSONObject response)
			{
				Log.d(TAG, "response success : " + response.toString());

				// A response can arrive after the user has left the screen, so a finishing
				// Activity gets neither the dialog hide nor the caller's listener.
				if (context == null || ((Activity)context).isFinishing())
					return;

				LoadingDialog.getInstance((Activity)context).hide();

				if (listener != null)
					listener.onResponse(response);
			}
		};

		Response.ErrorListener errorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.d(TAG, "response error");

				if (context == null || ((Activity)context).isFinishing())
					return;

				LoadingDialog.getInstance((Activity)context).hide();

				String defaultMessage = context.getString(R.string.alert_error_unknown_error_occurred);

				try
				{
					// The error is normalized to carry code, mode and message. The server's JSON
					// is used when it has a code; otherwise the HTTP status is used with mode -1
					// and the generic message. With no network response at all, code -1 is used.
					JSONObject response = new JSONObject();

					if (error.networkResponse != null)
					{
						if (error.networkResponse.data != null)
						{
							try
							{
								String data = new String(error.networkResponse.data);

								response = new JSONObject(data);
								Log.d(TAG, "response : " + response.toString());

								if (!response.has("code"))
								{
									response = new JSONObject();

									response.put("code", error.networkResponse.statusCode);
									response.put("mode", -1);
									response.put("message", defaultMessage);
								}
							}
							catch (Exception e)
							{
								// If the body is not JSON, response is still the empty object
								// created above, so these puts fill it with the status-code
								// fallback.
								response.put("code", error.networkResponse.statusCode);
								response.put("mode", -1);
								response.put("message", defaultMessage);
							}
						}
					}
					else
					{
						response.put("code", -1);
						response.put("mode", -1);
						response.put("message", defaultMessage);
					}

					// When a network response has no body, nothing was put, so getInt throws and
					// the outer catch shows the generic error dialog. A server body with a code
					// but no mode or message throws here as well.
					int code = response.getInt("code");
					int mode = response.getInt("mode");
					final String message = response.getString("message");

					// Without an error listener, or when no filter matches, the switch below shows
					// a built-in dialog. The same happens when catchAllError is false and no codes
					// are given.
					if (errorListener != null)
					{
						if (catchAllError)
						{
							errorListener.onErrorResponse(response);

							return;
						}
						else
						{
							// With only codes given, any listed code is delivered. With modes as
							// well, the code must be in one array and the mode in the other. For
							// example, with codes {403, 409} and modes {2}, code 409 with mode 2
							// goes to errorListener, while code 409 with mode 1 falls through to
							// the default dialog.
							if (controlStatusCode != null)
							{
								for (int i = 0; i < controlStatusCode.length; i++)
								{
									if (controlStatusMode == null)
									{
										if (code == controlStatusCode [i])
										{
											errorListener.onErrorResponse(response);

											return;
										}
									}
									else
									{
										for (int j = 0; j < controlStatusMode.length; j++)
										{
											if (code == controlStatusCode [i] && mode == controlStatusMode [j])
											{
												errorListener.onErrorResponse(response);

												return;
											}
										}
									}
								}
							}
						}
					}

					switch (code)
					{
						// Code -410 shows the server message and, on confirm, logs out and returns
						// to TabsActivity. Its flags close the activities above an existing
						// TabsActivity instead of stacking a new one. Here the context must also
						// be a FragmentActivity.
						case -410:
						{
							AlertDialogManager.showAlertDialog(context, message, new DialogInterface.OnClickListener()
							{	
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									MyPageActivity.logout((FragmentActivity)context);

									Intent intent = new Intent(context, TabsActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									context.startActivity(intent);
								}
							});

							break;
						}
						// Code -1, which covers the no-network-response case above, offers a
						// reconnect button and a cancel button that only closes the dialog.
						case -1:
						{
							AlertDialogManager.showAlertDialog(context, R.string.alert_error_network_is_unstable,
									R.string.alert_reconnect, new DialogInterface.OnClickListener()
									{	
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The retry repeats the request with the same mode list
											// and loading setting.
											sendMessage(context, method, tag, url, params, listener, errorListener, catchAllError, controlStatusCode, controlStatusMode, loadingCancelable);
										}
									}, R.string.alert_cancel, null);

							break;
						}
						default:
						{
							AlertDialogManager.showAlertDialog(context, message);

							break;
						}
					}
				}
				catch (Exception e)
				{
					AlertDialogManager.unknownErrorAlertDialog(context, e);
				}
			}
		};

		// The loading dialog is shown before the request is queued, and each callback hides it
		// first, so every completed request clears it while the Activity is alive.
		LoadingDialog.getInstance((Activity)context).show(loadingCancelable);

		// GET requests go through a separate call that takes no method argument; every other
		// method is passed through.
		if (method == Request.Method.GET)
		{
			createHttpConnectManager(context).GzipJsonGetRequest(tag, url, params, responseSuccessListener, errorResponseListener);
		}
		else
		{
			createHttpConnectManager(context).GzipJsonRequest(tag, url, method, params, responseSuccessListener, errorResponseListener);
		}
	}

	/**
	 * Receives the normalized error object with code, mode and message, only for errors that pass
	 * the sendMessage filter.
	 */
	public static interface ResponseErrorListener
	{
		public void onErrorResponse(JSONObject response);
	}

	/**
	 * Receives the parsed response body unchanged, after the loading dialog has been hidden.
	 */
	public static interface ResponseSuccessListener
	{
		public void onResponse(JSONObject response);
	}
}
