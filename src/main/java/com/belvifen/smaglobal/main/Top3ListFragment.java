/*
 * Shows up to three ranked candidates, each with a thumbnail, name and title, from a JSON array
 * passed as an argument. onActivityCreated binds the three slots into parallel view arrays indexed
 * by rank, parses the array, then calls setCandidateInfo, which fills the slots in array order.
 * Top3ViewPagerAdapter creates one instance per award page and passes "[]" when an award has no
 * data.
 */
package com.belvifen.smaglobal.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.ImageUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Top3ListFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = Top3ListFragment.class.getSimpleName();
    /**
     * Matches the three fixed slot views bound in onActivityCreated, and caps how many entries are
     * shown.
     */
    private static final int RANKING_LENGTH = 3;

    private static final String ARGS_JSON_LIST = "jsonList";
    /**
     * Stays null when there are no arguments or the JSON fails to parse.
     */
    private JSONArray mjsonArrayList;
    private ImageView[] marrImgCandidateThumb;
    private TextView[] marrTxtCandidateName, marrTxtCandidateTitle;

    public static Top3ListFragment newInstance(String jsonList) {
        Top3ListFragment fragment = new Top3ListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JSON_LIST, jsonList);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_3_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() == null || !isAdded()) return;

        // UI
        marrImgCandidateThumb = new ImageView[RANKING_LENGTH];
        marrTxtCandidateName = new TextView[RANKING_LENGTH];
        marrTxtCandidateTitle = new TextView[RANKING_LENGTH];
        marrImgCandidateThumb[0] = (ImageView) getView().findViewById(R.id.imgCandidateThumb1);
        marrImgCandidateThumb[1] = (ImageView) getView().findViewById(R.id.imgCandidateThumb2);
        marrImgCandidateThumb[2] = (ImageView) getView().findViewById(R.id.imgCandidateThumb3);
        marrTxtCandidateName[0] = (TextView) getView().findViewById(R.id.txtCandidateName1);
        marrTxtCandidateName[1] = (TextView) getView().findViewById(R.id.txtCandidateName2);
        marrTxtCandidateName[2] = (TextView) getView().findViewById(R.id.txtCandidateName3);
        marrTxtCandidateTitle[0] = (TextView) getView().findViewById(R.id.txtCandidateTitle1);
        marrTxtCandidateTitle[1] = (TextView) getView().findViewById(R.id.txtCandidateTitle2);
        marrTxtCandidateTitle[2] = (TextView) getView().findViewById(R.id.txtCandidateTitle3);

        try {
            if(getArguments() != null) {
                // A missing argument becomes "", which fails to parse and leaves the list null.
                mjsonArrayList = new JSONArray(getArguments().getString(ARGS_JSON_LIST, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called even when parsing failed: the null list throws inside setCandidateInfo, the throw
        // is caught, and every slot keeps its layout content.
        setCandidateInfo(mjsonArrayList);
    }


    private void setCandidateInfo(JSONArray jsonArrayList) {
        try {
            // An empty array fills nothing.
            int nCandidateSize = jsonArrayList.length();
            if (nCandidateSize != 0) {
                // Fills min(3, size) slots. For example, two entries fill slots 0 and 1, and slot
                // 2 keeps whatever the layout shows.
                for (int i = 0; i < RANKING_LENGTH && i < nCandidateSize; i++) {
                    // Each entry must be an object with a CandidateInfo object and an integer
                    // CandidateID. Otherwise the throw stops the loop, and slots already filled
                    // keep their data.
                    JSONObject temp = (JSONObject) jsonArrayList.get(i);
                    JSONObject jsonCandidateInfo = temp.getJSONObject("CandidateInfo");
                    int nCandidateId = temp.getInt("CandidateID");
                    // optString gives "" for a missing ImagePath; Name and Title get an explicit
                    // "" default.
                    String sImagePath = temp.optString("ImagePath");
                    String sCandidateName = jsonCandidateInfo.optString("Name", "");
                    String sCandidateTitle = jsonCandidateInfo.optString("Title", "");

                    // The image is loaded by ImageUtil from the path and candidate id into this
                    // rank's thumbnail view.
                    ImageUtil.setCandidateImage(getActivity(), sImagePath, nCandidateId, marrImgCandidateThumb[i]);

                    sCandidateName = sCandidateName == null? "" : sCandidateName;
                    marrTxtCandidateName[i].setText(sCandidateName);

                    sCandidateTitle = (sCandidateTitle == null || sCandidateTitle.length() == 0)? "" : sCandidateTitle;
                    marrTxtCandidateTitle[i].setText(sCandidateTitle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
