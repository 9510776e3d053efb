/*
 * Lets the user pick a country calling code from a list loaded from the server and returns the
 * choice to the caller through four Intent extras. The full list lives in malistCountryNumber; the
 * adapter shows malistSearchInfos, which search() refills from the full list each time the search
 * text changes. The list loads in onCreate and again on every pull-to-refresh, and a tapped row
 * finishes the activity with RESULT_OK.
 */
package com.belvifen.smaglobal.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseSwipeRefreshRecyclerFragment;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCountryNumberActivity extends BaseActivity {

  private EditText medtSearch;

  private BaseSwipeRefreshRecyclerFragment mfragSwipeRefresh;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private RecyclerView mRecyclerView;
  private CountryNumberListAdapter mAdapter;


  /**
   * Full list from the last successful load; never shown directly, only used as the source for
   * filtering.
   */
  private ArrayList<CountryNumberColumn> malistCountryNumber;
  /**
   * The adapter holds this same list object, so it is cleared and refilled in place and must not
   * be replaced with a new list.
   */
  private ArrayList<CountryNumberColumn> malistSearchInfos = null;


  /**
   * These names serve both as JSON keys in the server response and as the extra keys read by the
   * caller.
   */
  public static final String INTENT_EXTRA_COUNTRY_CODE_ID = "CountryCodeID";
  public static final String INTENT_EXTRA_CODE_STRING = "CodeString";
  public static final String INTENT_EXTRA_COUNTRY = "Country";
  public static final String INTENT_EXTRA_CODE = "Code";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_select_country_number);
    setTopBar(getString(R.string.title_select_country_number), ICON_TYPE.BACK, ICON_TYPE.NONE);

    medtSearch = (EditText) findViewById(R.id.edtSearch);
    medtSearch.addTextChangedListener(mTextWatcher);


    mfragSwipeRefresh = (BaseSwipeRefreshRecyclerFragment) getSupportFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler);
    mSwipeRefreshLayout = mfragSwipeRefresh.getSwipeRefreshLayout();
    mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
    mRecyclerView = mfragSwipeRefresh.getRecyclerView();


    malistCountryNumber = new ArrayList<>();
    malistSearchInfos = new ArrayList<>();
    mAdapter = new CountryNumberListAdapter(this, malistSearchInfos, mItemClickListener);
    mRecyclerView.setAdapter(mAdapter);


    connectCountryCode();
  }

  private void stopSwipeRefresh() {

    mSwipeRefreshLayout.setRefreshing(false);
  }

  private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

    @Override
    public void onRefresh() {
      connectCountryCode();
    }
  };


  private TextWatcher mTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

      String sKeyword = medtSearch.getText().toString();
      search(sKeyword);

    }
  };

  /**
   * An empty keyword copies the whole list. Otherwise a row matches when its country name contains
   * the keyword, ignoring case, or its code contains it exactly. For example "can" matches
   * "Canada", and "44" matches code "+44". The adapter is notified at the end either way.
   */
  void search(String sKeyword) {
    malistSearchInfos.clear();
    if (sKeyword.length() == 0) {
      malistSearchInfos.addAll(malistCountryNumber);
    } else {
      for (int i = 0; i < malistCountryNumber.size(); i++) {
        if (malistCountryNumber.get(i).sCountry.toLowerCase().contains(sKeyword.toLowerCase())) {
          malistSearchInfos.add(malistCountryNumber.get(i));
        } else if (malistCountryNumber.get(i).sCode.contains(sKeyword)) {
          malistSearchInfos.add(malistCountryNumber.get(i));
        }
      }
    }
    mAdapter.notifyDataSetChanged();
  }


  private void connectCountryCode() {
    // Clears any refresh spinner before the request; the listeners stop it again once a response
    // arrives.
    stopSwipeRefresh();
    HttpApi.countryCode(SelectCountryNumberActivity.this, mResponseCountryCodeOkConnectListener, mResponseCountryCodeErrorConnectListener);
  }

  /**
   * Rebuilds both lists from "data", then reapplies the current search text, so a refresh keeps
   * the user's filter. Each entry must contain all four keys, or getInt/getString throws and the
   * unknown-error dialog appears. The empty view depends on the server count, not on the filtered
   * count.
   */
  private DefaultHttpApi.ResponseSuccessListener mResponseCountryCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
    @Override
    public void onResponse(JSONObject response) {

      try {
        JSONArray jsonResult = response.getJSONArray("data");
        // Both lists are rebuilt, then the shown one is filtered by the text in the search field.
        malistCountryNumber.clear();
        malistSearchInfos.clear();
        int length = jsonResult.length();
        if (jsonResult != null && length > 0) {

          for (int i = 0; i < length; i++) {
            int iCountryCodeID = jsonResult.getJSONObject(i).getInt(INTENT_EXTRA_COUNTRY_CODE_ID);
            String sCodeString = jsonResult.getJSONObject(i).getString(INTENT_EXTRA_CODE_STRING);
            String sCountry = jsonResult.getJSONObject(i).getString(INTENT_EXTRA_COUNTRY);
            String sCode = jsonResult.getJSONObject(i).getString(INTENT_EXTRA_CODE);
            malistCountryNumber.add(new CountryNumberColumn(iCountryCodeID, sCodeString, sCountry, sCode));
            malistSearchInfos.add(new CountryNumberColumn(iCountryCodeID, sCodeString, sCountry, sCode));
          }
        }
        search(medtSearch.getText().toString());


        if (length == 0) {
          mfragSwipeRefresh.setShowEmptyView(true);
        } else {
          mfragSwipeRefresh.setShowEmptyView(false);
        }

      } catch (Exception e) {
        AlertDialogManager.unknownErrorAlertDialog(SelectCountryNumberActivity.this, e);
      } finally {

        // Posting to the handler runs the adapter update and spinner stop after the current
        // callback finishes, and the finally block makes this happen even after a parse error.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            mAdapter.notifyDataSetChanged();
            stopSwipeRefresh();
          }
        });
      }
    }
  };

  private DefaultHttpApi.ResponseErrorListener mResponseCountryCodeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
    @Override
    public void onErrorResponse(JSONObject response) {

      try {

        // optString yields an empty string when "message" is missing, so an alert is still shown
        // instead of an exception.
        String sMessage = response.optString("message");
        AlertDialogManager.showAlertDialog(SelectCountryNumberActivity.this, sMessage);

      } catch (Exception e) {
        AlertDialogManager.unknownErrorAlertDialog(SelectCountryNumberActivity.this, e);

      } finally {
        stopSwipeRefresh();
      }
    }
  };

  private View.OnClickListener mItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The clicked row's tag is cast to CountryNumberColumn, so the adapter must put the row's
      // item in the view tag.
      CountryNumberColumn column = (CountryNumberColumn) v.getTag();

      Intent intent = new Intent();
      intent.putExtra(INTENT_EXTRA_COUNTRY_CODE_ID, column.iCountryCodeID);
      intent.putExtra(INTENT_EXTRA_CODE_STRING, column.sCodeString);
      intent.putExtra(INTENT_EXTRA_COUNTRY, column.sCountry);
      intent.putExtra(INTENT_EXTRA_CODE, column.sCode);
      // The caller reads these extras in its own onActivityResult, keyed by the constants above.
      setResult(RESULT_OK, intent);
      finish();
    }
  };

}
