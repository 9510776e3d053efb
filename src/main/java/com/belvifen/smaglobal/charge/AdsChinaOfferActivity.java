/*
 * Lists offer-wall providers from a string array and, when one is tapped, opens it for the stored
 * user code. onCreate finishes at once if the user code is empty or the wrong length; otherwise it
 * builds the list and starts checkPermissions. That method asks for phone-state and
 * external-storage permissions one at a time. Each grant comes back through
 * onRequestPermissionsResult and re-enters checkPermissions until all are held; then it sets
 * isPermissionApproval and calls initSdk to set up AppConnect and the WeChat API. Before
 * launching, a tap re-checks login, user code and approval in that order.
 */
package com.belvifen.smaglobal.charge;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.waps.AppConnect;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.List;

public class AdsChinaOfferActivity extends BaseActivity {
    private static final String TAG = "AdsChinaOfferActivity";
    /**
     * One request code per permission; both codes go to the same branch in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 1000;
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    private ListView mlistView;

    private List<String> malistGeneral;
    private ArrayAdapter<String> mAdapter;

    private IWXAPI iwxapi;
    /**
     * checkPermissions sets this false at its start and true only once every permission is held;
     * the tap handler reads it to decide whether to ask again.
     */
    private Boolean isPermissionApproval;

    // //////////////////////////////////////////////////
    // [START] Activity Events
    // //////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_list);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        // This user code key is also read by the tap handler and by the other offer fragments.
        String userCode = PreferenceManager.getDefaultSharedPreferences(this).getString("com.belvifen.smaglobal.UserCode", "");

        // An empty code fails, and so does any code whose length differs from the user_code_length
        // integer resource.
        if ("".equals(userCode) || userCode.length() != getResources().getInteger(R.integer.user_code_length)) {
            // 마이페이지에서 사용자정보를 등록하세요
            AlertDialogManager.showToast(this, R.string.alert_need_user_info);
            finish();
        } else {
            // Arrays.asList returns a fixed-size list; the adapter looks up items from it by
            // position for the tap handler.
            malistGeneral = Arrays.asList(getResources().getStringArray(R.array.free_charge_type));
            mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, malistGeneral);
            mlistView = (ListView) findViewById(R.id.listCustomAlert);
            mlistView.setAdapter(mAdapter);
            mlistView.setOnItemClickListener(mItemClickListener);

            // 권한 체크 및 SDK 체크
            checkPermissions();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the AppConnect instance obtained for this activity before the base class tears
        // down.
        AppConnect.getInstance(this).close();//释放资源
        super.onDestroy();
    }

    // //////////////////////////////////////////////////
    // [END] Activity Events
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] View Events
    // //////////////////////////////////////////////////

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Taps that arrive while the activity is closing are ignored.
            if (isFinishing()) {
                return;
            }

            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(AdsChinaOfferActivity.this);
            String userCode = setting.getString("com.belvifen.smaglobal.UserCode", "");
            String accessToken = setting.getString("com.belvifen.smaglobal.AccessToken", "");

            // The order of checks matters. A missing access token prompts login, then a bad user
            // code sends the user to settings, then missing permissions trigger a new request. A
            // provider opens only after all three pass.
            if ("".equals(accessToken)) {
                AlertDialogManager.showAlertDialog(AdsChinaOfferActivity.this
                        , R.string.alert_need_login
                        , R.string.alert_confirm
                        , AlertDialogListener.loginClickListener(AdsChinaOfferActivity.this)
                        , R.string.alert_cancel
                        , null
                );
            } else if (userCode.length() != getResources().getInteger(R.integer.user_code_length)) {
                // 마이페이지에서 사용자정보를 등록하세요
                AlertDialogManager.showAlertDialog(AdsChinaOfferActivity.this
                        , R.string.alert_need_user_info
                        , AlertDialogListener.goSettingsClickListener()
                );
            } else if (!isPermissionApproval) {
                AlertDialogManager.showToast(AdsChinaOfferActivity.this, R.string.alert_denied_permission);
                // Runs checkPermissions again, which asks for the first permission still missing.
                checkPermissions();
            } else {
                String type = mAdapter.getItem(position);
                // Compares against the exact labels from free_charge_type, including the "· "
                // prefix; any other item does nothing.
                if (type.equals("· Waps")) {
                    AppConnect.getInstance(AdsChinaOfferActivity.this).showOffers(AdsChinaOfferActivity.this, userCode);
                } else if (type.equals("· Limei")) {
                    // iwxapi is created in initSdk, which runs right after approval is set.
                    if (iwxapi.isWXAppInstalled()) {
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = getString(R.string.key_limei_user_name);
                        // The mini program path carries the channel key and the user code as query
                        // parameters, with show_jf fixed at 0.
                        req.path = "pages/integral/integral?channel=" + getString(R.string.key_limei_channel) + "&third_uid=" + userCode + "&show_jf=0";
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                        iwxapi.sendReq(req);
                    } else {
                        AlertDialogManager.showAlertDialog(AdsChinaOfferActivity.this, R.string.alert_error_not_install_wechat);
                    }
                }
            }
        }
    };


    // //////////////////////////////////////////////////
    // [START] Permissions
    // //////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 전화기상태 정보 조회 권한의 requestPermissions 응답 핸들러
            case MY_PERMISSION_REQUEST_READ_PHONE_STATE:
            case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // A grant re-enters checkPermissions to move on to the next missing permission;
                // granting phone state, for example, leads to the storage request. Denying either
                // one shows a toast and finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    AlertDialogManager.showToast(this, R.string.alert_denied_permission);
                    finish();
                }
                break;
        }
    }
    // //////////////////////////////////////////////////
    // [END] Permissions
    // //////////////////////////////////////////////////

    private void initSdk() {
        //注册app
        AppConnect.getInstance(getString(R.string.key_waps), "default", this);

        //初始化
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.key_limei_app_id));
        //把appId注册到微信
        iwxapi.registerApp(getString(R.string.key_limei_app_id));
    }

    private void checkPermissions() {
        try {
            // Reset first, so that while a request is pending the tap handler sees approval as
            // false.
            isPermissionApproval = false;
            // Below Android 6 (M), permissions are granted at install, so the loop is skipped and
            // approval follows directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String[] permissions = {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                int[] codes = {
                        MY_PERMISSION_REQUEST_READ_PHONE_STATE,
                        MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
                };
                // Stops at the first missing permission and requests only that one. Because the
                // result callback calls this method again, permissions are asked one by one in
                // array order.
                for (int i=0; i<permissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        // codes[i] pairs each permission with its request code by index.
                        ActivityCompat.requestPermissions(
                                this, // 현재 액티비티
                                new String[]{permissions[i]}, // 요청할 권한 리스트 (반드시 문자열 배열이어야 한다.)
                                codes[i]
                        );
                        return;
                    }
                }
            }

            isPermissionApproval = true;
            initSdk();
        } catch (Throwable ex) {
            // Any failure while requesting or setting up the SDKs is logged and not rethrown.
            Log.e(TAG, "", ex);
        }
    }
}
