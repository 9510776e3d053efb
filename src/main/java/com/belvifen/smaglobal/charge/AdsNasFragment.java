/*
 * Child fragment that opens the NASWall offer wall for the stored user code once phone-state,
 * Wi-Fi-state and accounts permissions are all held. checkPermissions requests the first missing
 * permission and returns. onRequestPermissionsResult calls it again on a grant, so requests go one
 * at a time; a denial shows a toast and asks the parent ChargeFreeFragment to remove this
 * fragment. When all are held, NASWall is initialized and opened, and a close listener that also
 * removes the fragment is registered.
 */
package com.belvifen.smaglobal.charge;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.nextapps.naswall.NASWall;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;

public class AdsNasFragment extends Fragment {
	private static final String TAG = "AdsNasFragment";

    // 전화기상태 정보 조회 권한을 구분하는 요청코드
    private static final int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 1000;

    // 와이파이 상태정보를 조회할 수 있는 권한을 구분하는 요청코드
    private static final int MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE = 1001;

    // 단말기의 계정을 조회할 수 있는 권한을 구분하는 요청코드
    private static final int MY_PERMISSION_REQUEST_GET_ACCOUNTS = 1002;

	/**
	 * Reset to false on every checkPermissions call and set true just before NASWall starts.
	 */
	private Boolean isPermissionApproval;

	/**
	 * The fragment needs no arguments.
	 */
	public static AdsNasFragment newInstance() {
		return new AdsNasFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null || !isAdded()) {
			return;
		}

		// Checks start only once the fragment is attached, since requestPermissions and getContext
		// need a host.
		BaseApplication.sendAnalyticsWithActivityName(TAG);

		// 권한 체크 및 SDK 체크
		checkPermissions();
	}

	// //////////////////////////////////////////////////
	// [START] Permissions
	// //////////////////////////////////////////////////
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
            // 전화기상태 정보 조회 권한의 requestPermissions 응답 핸들러
            case MY_PERMISSION_REQUEST_READ_PHONE_STATE:
                // 단말기의 계정을 조회할 수 있는 권한을 구분하는 요청코드의 requestPermissions 응답 핸들러
            case MY_PERMISSION_REQUEST_GET_ACCOUNTS:
                // 와이파이 상태정보를 조회할 수 있는 권한을 구분하는 요청코드의 requestPermissions 응답 핸들러
            case MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE:
                // For example, granting phone state re-runs checkPermissions, which then asks for
                // Wi-Fi state; denying any one ends the flow.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
					AlertDialogManager.showToast(getActivity(), R.string.alert_denied_permission);
                    finish();
                }
                break;
		}
	}
	// //////////////////////////////////////////////////
	// [END] Permissions
	// //////////////////////////////////////////////////

    private void finish() {
        // Removal is requested only from a ChargeFreeFragment parent; any other parent leaves the
        // fragment in place.
        if (getParentFragment() instanceof ChargeFreeFragment) {
            ((ChargeFreeFragment) getParentFragment()).removeNasFragment();
        }
    }

    private void checkPermissions() {
        try {
            isPermissionApproval = false;
            // Below Android 6 (M) the loop is skipped and the wall opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.GET_ACCOUNTS
                };
                int[] codes = {
                        MY_PERMISSION_REQUEST_READ_PHONE_STATE,
                        MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE,
                        MY_PERMISSION_REQUEST_GET_ACCOUNTS
                };

                // Array order sets the request order: phone state, Wi-Fi state, then accounts.
                // codes[i] matches each permission by index.
                for (int i=0; i< permissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{permissions[i]}, // 요청할 권한 리스트 (반드시 문자열 배열이어야 한다.)
                                codes[i]
                        );
                        // Returns to wait for the result callback, which re-enters this method.
                        return;
                    }
                }
            }

            isPermissionApproval = true;
            // An init failure is only printed; opening the wall is still attempted.
            try {
                NASWall.init(getActivity(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Empty when no code has been stored; it is passed to open unchanged.
            String userCode = setting.getString("com.belvifen.smaglobal.UserCode", "");
            NASWall.open(getActivity(), userCode);
            NASWall.setOnCloseListener(mOnCloseListener);//监听关闭事件
        } catch (Throwable ex) {
            // Any other failure is logged and not rethrown.
            Log.e(TAG, "", ex);
        }
    }

    private NASWall.OnCloseListener mOnCloseListener = new NASWall.OnCloseListener() {
        @Override
        public void OnClose() {
            // Closing the wall removes this fragment from its parent.
            finish();
        }
    };
}
