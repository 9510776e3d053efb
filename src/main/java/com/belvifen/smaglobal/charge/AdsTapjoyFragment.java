package com.belvifen.smaglobal.charge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

/**
 * Headless child of ChargeFreeFragment (tag "tapjoy"). It asks for the phone-state permission,
 * connects Tapjoy with the stored user code as the user id and opens the offer wall of its
 * placement ("ShowRewardAndroid" or "ShowVideoAndroid"). When the wall closes, has no content or
 * fails, the fragment removes itself from its parent. Rewards are credited by the server.
 */
public class AdsTapjoyFragment extends Fragment {
    private static final String TAG = "AdsTapjoyFragment";

    private static final String ARGS_PLACEMENT = "placement";

    // 전화기상태 정보 조회 권한을 구분하는 요청코드
    private static final int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 1000;

    private String msPlacement;
    private String msUserCode;

    public static AdsTapjoyFragment newInstance(String placement) {
        AdsTapjoyFragment fragment = new AdsTapjoyFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_PLACEMENT, placement);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        msPlacement = getArguments().getString(ARGS_PLACEMENT);

        // 권한 체크 및 SDK 체크
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSION_REQUEST_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            } else {
                showToast(R.string.alert_denied_permission);
                finish();
            }
        }
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The wall opens from the permission result.
            requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, MY_PERMISSION_REQUEST_READ_PHONE_STATE);
            return;
        }

        showWall();
    }

    private void showWall() {
        msUserCode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.belvifen.smaglobal.UserCode", "");

        // Rewards are credited to the user code, so the wall is not opened without a valid one.
        if (msUserCode.length() != getResources().getInteger(R.integer.user_code_length)) {
            showToast(R.string.alert_need_user_info);
            finish();
            return;
        }

        if (Tapjoy.isConnected()) {
            requestPlacement();
        } else {
            Tapjoy.connect(getActivity().getApplicationContext(), getString(R.string.key_tapjoy_sdk_key), null, mConnectListener);
        }
    }

    private void requestPlacement() {
        Tapjoy.setUserID(msUserCode);
        new TJPlacement(getActivity(), msPlacement, mPlacementListener).requestContent();
    }

    private void showToast(int resId) {
        AlertDialogManager.showToast(getActivity(), resId);
    }

    private void finish() {
        // Without a ChargeFreeFragment parent, finish does nothing.
        if (getParentFragment() instanceof ChargeFreeFragment) {
            ((ChargeFreeFragment) getParentFragment()).removeTapjoyFragment();
        }
    }

    /**
     * Tapjoy may answer on another thread; the work is moved to the UI thread and dropped once
     * this fragment is gone.
     */
    private void runOnUi(final Runnable runnable) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                runnable.run();
            }
        });
    }

    private final TJConnectListener mConnectListener = new TJConnectListener() {
        @Override
        public void onConnectSuccess() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    requestPlacement();
                }
            });
        }

        @Override
        public void onConnectFailure() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.alert_tapjoy_no_content);
                    finish();
                }
            });
        }
    };

    private final TJPlacementListener mPlacementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(final TJPlacement placement) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Without content, onContentReady never comes, so the user is told now.
                    if (!placement.isContentAvailable()) {
                        showToast(R.string.alert_tapjoy_no_content);
                        finish();
                    }
                }
            });
        }

        @Override
        public void onRequestFailure(TJPlacement placement, final TJError error) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "request failure : " + error.message);
                    showToast(R.string.alert_tapjoy_no_content);
                    finish();
                }
            });
        }

        @Override
        public void onContentReady(final TJPlacement placement) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    placement.showContent();
                }
            });
        }

        @Override
        public void onContentShow(TJPlacement placement) {
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // The wall was closed.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
}
