/*
 * Builds one row per video under llVodContainer, each with a thumbnail, title, author and play
 * time. Thumbnails load through HttpConnectManager with a placeholder image. Each row keeps its
 * video URL as its tag, and one shared click listener opens PlayerActivity with that URL.
 * FormatterMinSec turns the PlayTime seconds into minutes:seconds text.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.news.PlayerActivity;
import com.belvifen.smaglobal.utils.StringUtil;
import com.belvifen.smaglobal.utils.network.HttpConnectManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists videos from the "video" array of the data argument. The whole view is hidden when the
 * argument is absent, the array is empty, the JSON does not parse, or a play time is not whole
 * seconds.
 */
public class VODFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = VODFragment.class.getSimpleName();
    private static final String ARGS_JSON_DATA = "jsonData";

    public static VODFragment newInstance(String jsonData) {
        VODFragment fragment = new VODFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JSON_DATA, jsonData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vod, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() == null || !isAdded()) return;

        JSONObject jsonObject;
        JSONArray jsonArrayVideo;
        try {
            if (getArguments() != null) {
                // A missing argument becomes "", which throws JSONException and hides the view.
                jsonObject = new JSONObject(getArguments().getString(ARGS_JSON_DATA, ""));
                // optString returns "" when "video" is missing, and parsing "" as an array throws,
                // which also hides the view.
                jsonArrayVideo = new JSONArray(jsonObject.optString("video"));
                if (jsonArrayVideo.length() == 0) {
                    getView().setVisibility(View.GONE);
                    return;
                }

                LinearLayout llVodContainer = (LinearLayout) getView().findViewById(R.id.llVodContainer);
                HttpConnectManager httpConnectManager = HttpConnectManager.getInstance(getActivity());
                // Rows are added one by one. If a later entry throws, the rows already added stay,
                // but the whole view is hidden.
                for (int i = 0; i < jsonArrayVideo.length(); i++) {
                    JSONObject joTemp = (JSONObject) jsonArrayVideo.get(i);
                    // getString throws JSONException when a key is missing, so every video needs
                    // all five fields.
                    String sTitle = joTemp.getString("Title");
                    String sAuthor = joTemp.getString("Author");
                    String sThumbnailUrl = joTemp.getString("Thumbnail");
                    String sVideoUrl = joTemp.getString("VideoUrl");
                    String sPlayTime = joTemp.getString("PlayTime");

                    View viewVodItem = View.inflate(getActivity(), R.layout.view_vod_item, null);
                    ImageView imgThumb = (ImageView) viewVodItem.findViewById(R.id.imgThumb);
                    TextView txtTitle = (TextView) viewVodItem.findViewById(R.id.txtTitle);
                    TextView txtPlayTime = (TextView) viewVodItem.findViewById(R.id.txtPlayTime);
                    TextView txtAuthor = (TextView) viewVodItem.findViewById(R.id.txtAuthor);

                    // The same empty-thumbnail drawable is passed in both image slots.
                    httpConnectManager.ImageLoaderRequest(imgThumb, sThumbnailUrl, R.drawable.img_empty_vod_thumbnail, R.drawable.img_empty_vod_thumbnail);
                    txtTitle.setText(StringUtil.evl(sTitle, ""));
                    txtAuthor.setText(StringUtil.evl(sAuthor, ""));
                    // PlayTime must parse as an int. For example, "90" shows "01:30", while "1.5"
                    // throws NumberFormatException and the view is hidden.
                    txtPlayTime.setText(FormatterMinSec(Integer.parseInt(StringUtil.evl(sPlayTime, "0"))));
                    // The click listener reads the URL back from this tag.
                    viewVodItem.setTag(sVideoUrl);
                    viewVodItem.setOnClickListener(mVODClickListener);
                    llVodContainer.addView(viewVodItem);
                }

            } else {
                getView().setVisibility(View.GONE);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            getView().setVisibility(View.GONE);
        }
    }

    View.OnClickListener mVODClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the URL string set when the row was built.
            String sVideoUrl = view.getTag().toString();
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("url", sVideoUrl);
            startActivity(intent);
        }
    };


    /**
     * Formats seconds as mm:ss with no hour field. For example, 5 gives "00:05", 125 gives
     * "02:05", and 3725 gives "62:05".
     */
    private String FormatterMinSec(int sec) {
        if (sec < 60) {
            return sec < 10 ? "00:0" + sec : "00:" +  sec;
        } else {    // 60 <= sec
            int NumMinutes = sec / 60;
            int NumSeconds = sec % 60;
            // Pads single-digit minutes and seconds with a leading zero. Minutes of 100 or more
            // print in full, so 6000 gives "100:00".
            String StrNumMinutes = String.valueOf(NumMinutes < 10 ? "0" + NumMinutes : NumMinutes);
            String StrNumSeconds = String.valueOf(NumSeconds < 10 ? "0" + NumSeconds : NumSeconds);
            return StrNumMinutes + ":" + StrNumSeconds;
        }
    }
}
