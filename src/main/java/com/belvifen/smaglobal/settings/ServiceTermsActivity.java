/*
 * Shows the terms of use and the privacy policy as two text blocks. It fetches them from the
 * server once in onCreate, and the success listener converts the "terms1" and "terms2" fields of
 * "data" from HTML and places them in the two TextViews. A missing field stops both updates and
 * shows the unknown-error dialog; only a success listener is registered, so a failed request has
 * no handler here.
 */
package com.belvifen.smaglobal.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.StringUtil;

import org.json.JSONObject;

public class ServiceTermsActivity extends BaseActivity {
  private static final String TAG = "ServiceTermsActivity";

  private TextView mtxtTermsUse;
  private TextView mtxtPrivacyPolicy;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_service_terms);
    setTopBar(getString(R.string.title_service_terms), ICON_TYPE.BACK, ICON_TYPE.NONE);

    mtxtTermsUse = (TextView)findViewById(R.id.txtTermsUse);
    mtxtPrivacyPolicy = (TextView)findViewById(R.id.txtPrivacyPolicy);

    connectTerms();
  }

  public void connectTerms() {
    HttpApi.terms(ServiceTermsActivity.this, false, mResponseTermsOkConnectListener);
  }

  private DefaultHttpApi.ResponseSuccessListener mResponseTermsOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
    @Override
    public void onResponse(JSONObject response) {
      try {
        JSONObject jsonResult = response.getJSONObject("data");

        String sTerms1 = jsonResult.getString("terms1");
        String sTerms2 = jsonResult.getString("terms2");

        mtxtTermsUse.setText(StringUtil.changeStringFromHtml(sTerms1));
        mtxtPrivacyPolicy.setText(StringUtil.changeStringFromHtml(sTerms2));

      } catch (Exception e) {
        AlertDialogManager.unknownErrorAlertDialog(ServiceTermsActivity.this, e);
      }
    }
  };

}
