/*
 * Builds the settings tab from the default shared preferences: onCreateView wires every entry to
 * one click listener and both switches to one change listener, and onResume rereads the access
 * token and the two flags each time the tab shows. A non-empty token switches the first entry to
 * my page and reveals point history, which opens a nested dialog fragment. The switches write
 * ENABLE_ALARM and AUTO_LOGIN straight back to the same preferences. The nested
 * PointHistoryDialogFragment builds its pages in onActivityCreated and hands them to a
 * PagerSlidingTabStripFragment.
 */
package com.belvifen.smaglobal.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.PagerSlidingTabStripFragment;
import com.belvifen.smaglobal.constants.StaticPreferences;

/**
 * The settings tab: login or my page, point history, push alarm and auto login switches, terms and
 * version info.
 */
public class SettingsFragment extends Fragment {
    /**
     * Used both to show the dialog and to look it up, so a second tap finds the one already open.
     */
    private static final String TAG_POINT_HISTORY = "pointHistory";

    private SharedPreferences mPref;

    private TextView mtxtSettingsLogin;
    private TextView mtxtSettingsPointHistory;
    private SwitchCompat mswSettingsPushAlarm;
    private SwitchCompat mswSettingsAutoLogin;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Kept for the fragment's life; the listeners and onResume all read and write through it.
        mPref = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());

        mtxtSettingsLogin = (TextView) view.findViewById(R.id.txtSettingsLogin);
        mtxtSettingsLogin.setOnClickListener(mClickListener);
        mtxtSettingsPointHistory = (TextView) view.findViewById(R.id.txtSettingsPointHistory);
        mtxtSettingsPointHistory.setOnClickListener(mClickListener);
        view.findViewById(R.id.txtSettingsServiceTerms).setOnClickListener(mClickListener);
        view.findViewById(R.id.txtSettingsVersionInfo).setOnClickListener(mClickListener);

        mswSettingsPushAlarm = (SwitchCompat) view.findViewById(R.id.swSettingsPushAlarm);
        mswSettingsPushAlarm.setOnCheckedChangeListener(mCheckedChangeListener);
        mswSettingsAutoLogin = (SwitchCompat) view.findViewById(R.id.swSettingsAutoLogin);
        mswSettingsAutoLogin.setOnCheckedChangeListener(mCheckedChangeListener);

        return view;
    }

    /**
     * Login state changes in other screens (login, my page, logout), so the entries are refreshed
     * every time the tab comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isLoggedIn()) {
            mtxtSettingsLogin.setText(R.string.title_my_page);
            mtxtSettingsPointHistory.setVisibility(View.VISIBLE);
        } else {
            mtxtSettingsLogin.setText(R.string.title_login);
            mtxtSettingsPointHistory.setVisibility(View.GONE);
        }

        // Writing back the value just read is harmless, so the listeners stay attached. Missing
        // means on, as for their readers (MyFirebaseMessagingService, IntroActivity).
        mswSettingsPushAlarm.setChecked(mPref.getBoolean(StaticPreferences.ENABLE_ALARM, true));
        mswSettingsAutoLogin.setChecked(mPref.getBoolean(StaticPreferences.AUTO_LOGIN, true));
    }

    private boolean isLoggedIn() {
        // A missing token reads as an empty string, so logged out means no token or an empty one.
        return !"".equals(mPref.getString(StaticPreferences.ACCESS_TOKEN, ""));
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtSettingsLogin:
                    // Checked at tap time, not from the label, so the target follows the stored
                    // token even if it changed since onResume.
                    if (isLoggedIn())
                        startActivity(new Intent(getActivity(), MyPageActivity.class));
                    else
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    break;

                case R.id.txtSettingsPointHistory:
                    FragmentManager fm = getChildFragmentManager();
                    // Without this check a double tap would stack two dialogs; using the child
                    // fragment manager ties the dialog to this fragment.
                    if (fm.findFragmentByTag(TAG_POINT_HISTORY) == null)
                        new PointHistoryDialogFragment().show(fm, TAG_POINT_HISTORY);
                    break;

                case R.id.txtSettingsServiceTerms:
                    startActivity(new Intent(getActivity(), ServiceTermsActivity.class));
                    break;

                case R.id.txtSettingsVersionInfo:
                    startActivity(new Intent(getActivity(), VersionInfoActivity.class));
                    break;
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = mPref.edit();
            // Dispatched by id because one listener serves both switches; any other id writes
            // nothing, and the apply then has no change to save.
            if (buttonView.getId() == R.id.swSettingsPushAlarm)
                editor.putBoolean(StaticPreferences.ENABLE_ALARM, isChecked);
            else if (buttonView.getId() == R.id.swSettingsAutoLogin)
                editor.putBoolean(StaticPreferences.AUTO_LOGIN, isChecked);
            // apply commits in memory at once and to disk in the background.
            editor.apply();
        }
    };

    /**
     * Full-screen point history: one HistoryListFragment page per R.array.key_history_type entry in
     * a tab strip. Back or the close button dismisses it.
     */
    public static class PointHistoryDialogFragment extends AppCompatDialogFragment {

        public PointHistoryDialogFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setStyle only takes effect before the dialog is built, so it belongs in onCreate;
            // STYLE_NO_TITLE with the app theme drops the dialog's title bar.
            setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_point_history, container, false);
            view.findViewById(R.id.btnPointHistoryClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws once
                    // the state has been saved.
                    dismissAllowingStateLoss();
                }
            });
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // settings_history_tab has one title per R.array.key_history_type entry, in the same order.
            String[] arrTabTitle = getResources().getStringArray(R.array.settings_history_tab);
            // The page count comes from the title array, and HistoryListFragment.newInstance
            // receives the tab position i.
            Fragment[] arrFragment = new Fragment[arrTabTitle.length];
            for (int i = 0; i < arrFragment.length; i++) {
                arrFragment[i] = HistoryListFragment.newInstance(i);
            }

            // A fresh strip every time, also after a restore, since the pages are handed over
            // only through addFragments.
            PagerSlidingTabStripFragment fragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();
            // replace drops any strip left in the container from an earlier pass;
            // commitAllowingStateLoss queues the change instead of running it now and does not
            // throw after the state is saved.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.layoutHistoryContainer, fragPagerSlidingTabStrip, "historyViewPager")
                    .commitAllowingStateLoss();
            // Runs while the transaction is still queued, so the strip has its pages before it is
            // attached and creates its views.
            fragPagerSlidingTabStrip.addFragments(arrFragment, arrTabTitle);
        }
    }
}
