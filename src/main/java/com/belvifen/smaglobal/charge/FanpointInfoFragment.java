/*
 * Shows the user's points and an exchangeable-point figure, with a bar and a row that can be
 * hidden. Each setter writes to the views once onCreateView has bound them; otherwise it stores
 * its value in the fragment arguments. onActivityCreated replays stored arguments into the views,
 * so the factory methods can set values before any view exists. onDestroyView clears the view
 * fields, so later setters go back to the arguments.
 */
package com.belvifen.smaglobal.charge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.StringUtil;

public class FanpointInfoFragment extends Fragment {
    private View mviewBar;
    private LinearLayout mlayoutExchangeableFanpoint;
    private TextView mtxtMyPoint;
    private TextView mtxtExchangeableFanpoint;

    /**
     * Argument keys that hold setter values until the views exist.
     */
    private static final String ARGS_MY_POINTS = "myPoints";
    private static final String ARGS_EXCHANGEABLE_FAN_POINT = "exchangeableFanpoint";
    private static final String ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT = "visibleExchangeableFanpoint";


    /**
     * Starts with exchangeable points at "0" and the row hidden.
     */
    public static FanpointInfoFragment newInstance(String myPoints) {
        FanpointInfoFragment fragment = new FanpointInfoFragment();

        fragment.setMyPoints(myPoints);
        fragment.setExchangeableFanpoint("0");
        fragment.setVisibleExchangeableFanpoint(false);

        return fragment;
    }

    /**
     * Stores no visibility value, so onActivityCreated falls back to true and the row is shown.
     */
    public static FanpointInfoFragment newInstance(String myPoints, String exchangeableFanpoint) {
        FanpointInfoFragment fragment = new FanpointInfoFragment();

        fragment.setMyPoints(myPoints);
        fragment.setExchangeableFanpoint(exchangeableFanpoint);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fan_point_info, container, false);

        mviewBar = view.findViewById(R.id.viewBar);
        mlayoutExchangeableFanpoint = (LinearLayout)view.findViewById(R.id.layoutExchangeableFanpoint);
        mtxtMyPoint = (TextView) view.findViewById(R.id.txtMyPoint);
        mtxtExchangeableFanpoint = (TextView) view.findViewById(R.id.txtExchangeableFanpoint);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ((getActivity() == null)
                ||(!isAdded())) return;

        Bundle bundle = getArguments();
        if (bundle != null) {
            setMyPoints(bundle.getString(ARGS_MY_POINTS));
            setExchangeableFanpoint(bundle.getString(ARGS_EXCHANGEABLE_FAN_POINT));
            // Defaults to visible when no value was stored.
            setVisibleExchangeableFanpoint(bundle.getBoolean(ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT, true));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Setters called until the view is made again store their values in the arguments.
        mviewBar = null;
        mlayoutExchangeableFanpoint = null;
        mtxtMyPoint = null;
        mtxtExchangeableFanpoint = null;
    }

    public void setMyPoints(String myPoints) {
        // When views exist but the fragment is not attached, the method returns without storing
        // the value.
        if (mtxtMyPoint != null) {
            if ((getActivity() == null)
                    ||(!isAdded())) return;

            // The value, with "0" as evl's fallback argument, is put into the resource string
            // before it is shown as HTML text.
            myPoints = getString(R.string.my_point_info_my_points, StringUtil.evl(myPoints, "0"));
            mtxtMyPoint.setText(StringUtil.changeStringFromHtml(myPoints));
        } else {
            Bundle bundle = getArguments();

            // Keeps values from earlier setters by adding to the existing bundle when there is
            // one.
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putString(ARGS_MY_POINTS, myPoints);

            setArguments(bundle);
        }
    }

    public void setVisibleExchangeableFanpoint(boolean isVisible) {
        // Before the view exists the value is stored in the arguments, like the other setters.
        if (mlayoutExchangeableFanpoint != null) {
            // The bar is shown and hidden together with the row.
            if (isVisible) {
                mviewBar.setVisibility(View.VISIBLE);
                mlayoutExchangeableFanpoint.setVisibility(View.VISIBLE);
            } else {
                mviewBar.setVisibility(View.GONE);
                mlayoutExchangeableFanpoint.setVisibility(View.GONE);
            }
        } else {
            Bundle bundle = getArguments();

            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putBoolean(ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT, isVisible);

            setArguments(bundle);
        }
    }

    public void setExchangeableFanpoint(String exchangeableFanpoint) {
        if (mtxtExchangeableFanpoint != null) {
            if ((getActivity() == null)
                    ||(!isAdded())) return;

            exchangeableFanpoint = getString(R.string.fan_point_info_exchangeable_fan_point, StringUtil.evl(exchangeableFanpoint, "0"));
            mtxtExchangeableFanpoint.setText(StringUtil.changeStringFromHtml(exchangeableFanpoint));
        } else {
            Bundle bundle = getArguments();

            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putString(ARGS_EXCHANGEABLE_FAN_POINT, exchangeableFanpoint);

            setArguments(bundle);
        }
    }
}
