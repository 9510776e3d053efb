/*
 * Shows the installed app version beside the version the server reports, and lets the user act on
 * the difference. onCreate wires the views and then requests the server data through
 * HttpApi.version. The success listener stores the server version, the upgrade message and the
 * package name in fields, and fills both labels. The update button reads those fields, so it does
 * nothing until a response has been parsed. After that it shows either an already-latest notice or
 * an upgrade prompt whose confirm button opens the market page for the stored package.
 */
package com.belvifen.smaglobal.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.OSUtil;

import org.json.JSONObject;

public class VersionInfoActivity extends BaseActivity
{
	private static final String TAG = "VersionInfoActivity";

	private TextView mtxtVersionLocal;
	private TextView mtxtVersionServer;

	/**
	 * Starts as an empty string so the click handler can tell that no server response has been
	 * parsed yet.
	 */
	private String msVersion = "";
	private String msMessage;
	private String msPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_version_info);
		this.setTopBar(getString(R.string.title_version_info), ICON_TYPE.BACK, ICON_TYPE.NONE);

		mtxtVersionLocal = (TextView)findViewById(R.id.txtVersionLocal);
		mtxtVersionServer = (TextView)findViewById(R.id.txtVersionServer);

		((Button)findViewById(R.id.btnVersionUpdate)).setOnClickListener(mClickListener);

		connectVersion();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			// Until the server's version has arrived there is nothing to compare.
			if (v.getId() == R.id.btnVersionUpdate && !"".equals(msVersion))
			{
				// This is plain string equality, so any difference leads to the upgrade prompt.
				// For example, local "1.2.0" against server "1.2.1" prompts, and so does "1.2"
				// against "1.2.0".
				if (OSUtil.getAppVersion(VersionInfoActivity.this).equals(msVersion))
					AlertDialogManager.showAlertDialog(VersionInfoActivity.this,
							R.string.alert_already_latest_version);
				else
					AlertDialogManager.showAlertDialog(VersionInfoActivity.this,
							msMessage,
							getString(R.string.alert_confirm), AlertDialogListener.goMarketClickListener(VersionInfoActivity.this, msPackageName),
							getString(R.string.alert_cancel), null);
			}
		}
	};

	public void connectVersion()
	{
		HttpApi.version(VersionInfoActivity.this, mResponseVersionOkConnectListener);
	}
	
	private DefaultHttpApi.ResponseSuccessListener mResponseVersionOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{	
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				// Expects data.Version.Version_Android and the matching keys for the message and
				// the package name. A missing key throws and lands in the catch, which shows the
				// generic error dialog.
				JSONObject data = response.getJSONObject("data");
				msVersion = data.getJSONObject("Version").getString("Version_Android");
				msMessage = data.getJSONObject("UpgradeMessage").getString("UpgradeMessage_Android");
				msPackageName = data.getJSONObject("PackageName").getString("PackageName_Android");

				mtxtVersionLocal.setText(getString(R.string.version_info_versoin_local, OSUtil.getAppVersion(VersionInfoActivity.this)));
				mtxtVersionServer.setText(getString(R.string.version_info_versoin_server, msVersion));
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(VersionInfoActivity.this, e);
			}
		}
	};
}
