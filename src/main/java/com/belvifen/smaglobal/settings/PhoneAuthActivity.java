/*
 * Runs phone verification by text message: the user picks a country code in
 * SelectCountryNumberActivity, enters a number, asks the server to send a code, then sends the
 * code back to confirm it. The chosen country code and its ID come back through onActivityResult
 * and are held in fields, so both buttons depend on a country being picked first. Each button
 * rebuilds mPhoneNumber through isValidPhoneInfo before any request. A confirmed code is followed
 * by a call to HttpApi.me, and only that call's success sets RESULT_OK and closes the screen.
 */
package com.belvifen.smaglobal.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.StringUtil;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import org.json.JSONObject;

public class PhoneAuthActivity extends BaseActivity {
  private static final String TAG = "PhoneAuthActivity";

  private TextView mtxtCountryNumber;
  private EditText medtPhoneNumber;
  private EditText medtAuthCode;
  private Button mbtnPhoneAuthRequest;
  private Button mbtnPhoneAuthCommit;

  /**
   * Request code that ties the country picker's result back to onActivityResult.
   */
  private static final int REQUEST_CODE_SELECT_COUNTRY_NUMBER = 1112;

  private PhoneNumberUtil mPhoneUtil;
  /**
   * Set only when isValidPhoneInfo succeeds; both buttons format this value right after
   * validation, so it must never be read before a successful check.
   */
  private Phonenumber.PhoneNumber mPhoneNumber;

  private String msPhoneNumber;
  /**
   * Display code from the picker, for example "+1"; empty until a country is chosen, which makes
   * validation fail with the "country code empty" alert.
   */
  private String msCountryNumber = "";

  private String msSuccessMessage = "";
  /**
   * Server ID of the chosen country, sent with the code request; stays -1 until the picker returns
   * RESULT_OK.
   */
  private int miCountryCodeID = -1;

  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      int id = v.getId();
      switch (id) {
        case R.id.txtCountryNumber:
          Intent intent = new Intent(PhoneAuthActivity.this, SelectCountryNumberActivity.class);
          startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTRY_NUMBER);
          break;

        case R.id.btnPhoneAuthRequest:
          msPhoneNumber = medtPhoneNumber.getText().toString();
          if (true == isValidPhoneInfo(msPhoneNumber)) {
            // E164 output is "+", then the country code, then the national number; stripping the
            // "+" gives plain digits, e.g. country 1 and 2025550123 become "12025550123".
            String sPhone = mPhoneUtil.format(mPhoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.E164).replaceAll("\\+", "");
            connectRequestAuthCode(miCountryCodeID, sPhone);
          }
          break;

        case R.id.btnPhoneAuthCommit:
          msPhoneNumber = medtPhoneNumber.getText().toString();
          String sAuthCode = medtAuthCode.getText().toString();
          // This checks the phone number again and then the auth code, so mPhoneNumber reflects
          // the current field text and not an older request.
          if (true == isValidPhoneInfoAndAuthInfo(msPhoneNumber, sAuthCode)) {
            String sPhone = mPhoneUtil.format(mPhoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.E164).replaceAll("\\+", "");
            connectConfirmAuthCode(sPhone, sAuthCode);
          }
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_phone_auth);
    setTopBar(getString(R.string.title_phone_auth), ICON_TYPE.BACK, ICON_TYPE.NONE);
    BaseApplication.sendAnalyticsWithActivityName(TAG);

    // Initiate the use of PhoneNumberUtil class
    mPhoneUtil = PhoneNumberUtil.createInstance(this);


    mtxtCountryNumber = (TextView) findViewById(R.id.txtCountryNumber);
    mtxtCountryNumber.setOnClickListener(mClickListener);

    medtPhoneNumber = (EditText) findViewById(R.id.edtPhoneNumber);
    medtAuthCode = (EditText) findViewById(R.id.edtAuthCode);

    mbtnPhoneAuthRequest = (Button) findViewById(R.id.btnPhoneAuthRequest);
    mbtnPhoneAuthRequest.setOnClickListener(mClickListener);

    mbtnPhoneAuthCommit = (Button) findViewById(R.id.btnPhoneAuthCommit);
    mbtnPhoneAuthCommit.setOnClickListener(mClickListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    // Results for other request codes go to the base class unchanged.
    if (requestCode == REQUEST_CODE_SELECT_COUNTRY_NUMBER) {
      if (resultCode == RESULT_OK) {
        miCountryCodeID = data.getIntExtra(SelectCountryNumberActivity.INTENT_EXTRA_COUNTRY_CODE_ID, -1);
        msCountryNumber = data.getStringExtra(SelectCountryNumberActivity.INTENT_EXTRA_CODE);
        String sCountry = data.getStringExtra(SelectCountryNumberActivity.INTENT_EXTRA_COUNTRY);

        // Label shows code then country name, e.g. "+1 Canada"; the country ID is kept only in
        // miCountryCodeID.
        mtxtCountryNumber.setText(msCountryNumber + " " + sCountry);
      }
    } else {

      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Returns true only after the country code and phone number both pass, and stores the parsed
   * number in mPhoneNumber. Each failure shows one alert and returns false. Checks run in order:
   * country present, country digits after removing "+", phone present, phone digits, then numeric
   * parsing.
   */
  private boolean isValidPhoneInfo(String sPhoneNumber) {
    if (msCountryNumber == null || "".equals(msCountryNumber)) {
      AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_country_code_empty);
    } else {
      String sCountryCode = msCountryNumber.replaceAll("\\+", "");
      if (StringUtil.isDigits(sCountryCode) == false) {
        AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_invalid_digits);
      } else {
        if (sPhoneNumber == null || "".equals(sPhoneNumber)) {
          AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_phone_number_empty);
        } else if (StringUtil.isDigits(sPhoneNumber) == false) {
          AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_invalid_digits);
        } else {
          try {
            // A country code too long for an int throws here and lands in the same catch as the
            // phone number.
            int iCountryCode = Integer.parseInt(sCountryCode);
            // Parsing as a long drops leading zeros, so "010..." becomes the national number
            // "10...". A number too big for a long throws here and returns false with the error dialog.
            long lPhoneNumber = Long.parseLong(sPhoneNumber);
            mPhoneNumber = new Phonenumber.PhoneNumber().setCountryCode(iCountryCode).setNationalNumber(lPhoneNumber);

            return true;
          } catch (Exception e) {
            e.printStackTrace();
            AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
          }
        }
      }
    }

    return false;
  }

  /**
   * Runs the phone checks first, so a bad phone number shows its alert and the auth code is never
   * looked at.
   */
  private boolean isValidPhoneInfoAndAuthInfo(String sPhoneNumber, String sAuthCode) {
    if (true == isValidPhoneInfo(sPhoneNumber)) {
      // The required code length comes from an integer resource, not from the server.
      if (sAuthCode == null || sAuthCode.length() != getResources().getInteger(R.integer.auth_code_length)) {
        AlertDialogManager.showAlertDialog(this, R.string.alert_auth_code_invalid);
      } else {
        if (StringUtil.isDigits(sAuthCode) == false) {
          AlertDialogManager.showAlertDialog(this, R.string.alert_invalid_digits);
        } else {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Locks the country, number and request button while the request is in flight. Only the error
   * listener unlocks them, so after a successful send they stay locked for the rest of this
   * screen.
   */
  private void connectRequestAuthCode(int countryCodeID, String sPhoneNumber) {

    mtxtCountryNumber.setEnabled(false);
    medtPhoneNumber.setEnabled(false);
    mbtnPhoneAuthRequest.setEnabled(false);

    miCountryCodeID = countryCodeID;
    // Overwrites the typed text with the formatted digits passed in.
    msPhoneNumber = sPhoneNumber;

    HttpApi.requestSmsAuthCode(PhoneAuthActivity.this, countryCodeID, sPhoneNumber, mRequestAuthCodeOkConnectListener, mRequestAuthCodeErrorConnectListener);
  }


  /**
   * A successful send shows the server's "data.message" as a toast; a response without that field
   * goes to the unknown-error dialog.
   */
  private DefaultHttpApi.ResponseSuccessListener mRequestAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
    @Override
    public void onResponse(JSONObject response) {
      try {
        JSONObject jsonResult = response.getJSONObject("data");
        String sMessage = jsonResult.getString("message");
        AlertDialogManager.showToast(PhoneAuthActivity.this, sMessage);
      } catch (Exception e) {
        AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
      }
    }
  };

  private DefaultHttpApi.ResponseErrorListener mRequestAuthCodeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
    @Override
    public void onErrorResponse(JSONObject response) {

      try {
        mtxtCountryNumber.setEnabled(true);
        medtPhoneNumber.setEnabled(true);
        mbtnPhoneAuthRequest.setEnabled(true);

        // Reads "message" at the top level of the error body, unlike the success path, which reads
        // it under "data".
        String errorMessage = response.getString("message");
        AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, errorMessage);

      } catch (Exception e) {
        AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
      }
    }
  };


  private void connectConfirmAuthCode(String sPhoneNumber, String sAuthCode) {

    msPhoneNumber = sPhoneNumber;
    // No error listener is passed here, so a failed confirmation has no handler in this class.
    HttpApi.confirmSmsAuthCode(PhoneAuthActivity.this, sPhoneNumber, sAuthCode, mResponseConfirmAuthCodeOkConnectListener);
  }

  private DefaultHttpApi.ResponseSuccessListener mResponseConfirmAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
    @Override
    public void onResponse(JSONObject response) {
      try {
        JSONObject jsonResult = response.getJSONObject("data");
        // Saved so it can be shown only after the follow-up HttpApi.me call succeeds.
        msSuccessMessage = jsonResult.getString("message");
        connectMe();

      } catch (Exception e) {
        AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
      }
    }
  };

  private void connectMe() {

    HttpApi.me(PhoneAuthActivity.this, mResponseMeOkConnectListener);
  }

  /**
   * The response body is not read; reaching this listener is what marks verification complete for
   * the caller.
   */
  private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
    @Override
    public void onResponse(JSONObject response) {


      AlertDialogManager.showToast(PhoneAuthActivity.this, msSuccessMessage);

      setResult(RESULT_OK);
      finish();
    }
  };

}
