package com.belvifen.smaglobal.charge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.StringUtil;

/**
 * Point panel declared as a static fragment (id fragMyPointInfo) in the vote detail, charge and
 * history screens. It shows the user's points and remaining vote count. Values set before the
 * views exist are kept and shown once they do.
 */
public class MyPointInfoFragment extends Fragment {
    private static final String STATE_POINT = "point";
    private static final String STATE_REMAIN_VOTE_COUNT = "remainVoteCount";

    private TextView mtxtMyPoint;
    private TextView mtxtRemainVoteCount;

    private String msPoint = "0";
    private String msRemainVoteCount = "0";

    public MyPointInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            msPoint = savedInstanceState.getString(STATE_POINT);
            msRemainVoteCount = savedInstanceState.getString(STATE_REMAIN_VOTE_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_point_info, container, false);

        mtxtMyPoint = (TextView) view.findViewById(R.id.txtMyPoint);
        mtxtRemainVoteCount = (TextView) view.findViewById(R.id.txtRemainVoteCount);

        // Values set before the view existed are shown now.
        showValue();

        return view;
    }

    @Override
    public void onDestroyView() {
        mtxtMyPoint = null;
        mtxtRemainVoteCount = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_POINT, msPoint);
        outState.putString(STATE_REMAIN_VOTE_COUNT, msRemainVoteCount);
    }

    /**
     * Shows the user's points and remaining vote count. An empty or null value shows "0".
     */
    public void setValue(String point, String remainVoteCount) {
        msPoint = StringUtil.evl(point, "0");
        msRemainVoteCount = StringUtil.evl(remainVoteCount, "0");

        showValue();
    }

    private void showValue() {
        // Without the views, the values wait for onCreateView.
        if (mtxtMyPoint == null) {
            return;
        }

        // The strings are HTML; the values come from the server, so they are escaped first.
        mtxtMyPoint.setText(StringUtil.changeStringFromHtml(getString(R.string.my_point_info_my_points, TextUtils.htmlEncode(msPoint))));
        mtxtRemainVoteCount.setText(StringUtil.changeStringFromHtml(getString(R.string.my_point_info_remain_vote_count, TextUtils.htmlEncode(msRemainVoteCount))));
    }
}
