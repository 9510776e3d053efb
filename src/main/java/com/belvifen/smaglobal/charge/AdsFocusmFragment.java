/*
 * Child fragment of ChargeFreeFragment that checks the phone-state permission and the stored user
 * code, and asks the parent to remove it when either check fails. onActivityCreated reads the type
 * argument and requests the permission if it is missing; otherwise it calls showAD after 200 ms. A
 * granted request calls showAD directly, while a denial removes the fragment. showAD checks the
 * user code and the approval flag and removes the fragment if either fails.
 */
package com.belvifen.smaglobal.charge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;

public class AdsFocusmFragment extends Fragment {
	private static final String TAG = "AdsFocusmFragment";
	public static final String ARGS_TYPE = "type";

	private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 1000;

	/**
	 * Taken from the arguments, falling back to 6.
	 */
	private int type;

	/**
	 * Static, so every instance of this class shares the one flag.
	 */
	private static Boolean isPermissionApproval;

	/**
	 * Stores the type in the arguments bundle so it survives when the fragment is recreated.
	 */
	public static AdsFocusmFragment newInstance(int type) {
		AdsFocusmFragment fragment = new AdsFocusmFragment();
		Bundle args = new Bundle();
		args.putInt(ARGS_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null || !isAdded()) {
			return;
		}

		BaseApplication.sendAnalyticsWithActivityName(TAG);

		Bundle bundle = getArguments();
		// For example, newInstance(3) gives 3, while missing arguments or a missing key give 6.
		type = 6;
		if (bundle != null) {
			type = bundle.getInt(ARGS_TYPE, 6);
		}

		isPermissionApproval = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Permission 확인
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				// Calling the fragment's own requestPermissions sends the result to this
				// fragment's onRequestPermissionsResult.
				requestPermissions(
					new String[]{ Manifest.permission.READ_PHONE_STATE },
					PERMISSION_REQUEST_READ_PHONE_STATE
				);
				return;
			}
			isPermissionApproval = true;
		} else {
			isPermissionApproval = true;
		}

		// The Handler is created on the calling (main) thread and runs showAD on that thread 200
		// ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showAD();
			}
		}, 200);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_READ_PHONE_STATE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Permission ok");
				isPermissionApproval = true;
				showAD();
			} else {
				Log.d(TAG, "Permission always deny");
				AlertDialogManager.showToast(getActivity(), R.string.alert_denied_permission);
				finish();
			}
		}
	}

	private void showAD() {
		// The delayed call may run after the fragment has detached, so it returns early when there
		// is no host.
		if (getActivity() == null || !isAdded()) {
			return;
		}

		String userCode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.belvifen.smaglobal.UserCode", "");
		// An empty or wrong-length user code removes the fragment before the approval flag is
		// checked.
		if ("".equals(userCode) || userCode.length() != getResources().getInteger(R.integer.user_code_length)) {
			// 마이페이지에서 사용자정보를 등록하세요
			AlertDialogManager.showToast(getActivity(), R.string.alert_need_user_info);
			finish();
		} else if (!isPermissionApproval) {
			AlertDialogManager.showToast(getActivity(), R.string.alert_denied_permission);
			finish();
		}
	}

	private void finish() {
		// Removal is requested only when the parent is a ChargeFreeFragment; under any other
		// parent nothing happens.
		if (getParentFragment() instanceof ChargeFreeFragment) {
			((ChargeFreeFragment) getParentFragment()).removeFocusmFragment();
		}
	}
}
