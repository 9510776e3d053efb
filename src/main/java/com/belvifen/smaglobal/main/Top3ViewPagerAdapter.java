package com.belvifen.smaglobal.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.json.JSONObject;

/**
 * One page per award type. Each page receives the JSON text stored under that type's key in the
 * "winner" object.
 */
public class Top3ViewPagerAdapter extends FragmentStatePagerAdapter {

    private int mNumOfTabs;
    private String[] marrAwardType;
    private JSONObject mjoWinner = null;

    public Top3ViewPagerAdapter(FragmentManager fm, int numOfTabs, String jsonCandidateInfo, String[] awardType) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.marrAwardType = awardType;
        try {
            JSONObject jsoResult = new JSONObject(jsonCandidateInfo);
            // If this fails (no winners: "{}"), mjoWinner stays null and every page is empty.
            mjoWinner = jsoResult.getJSONObject("winner");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment tab;
        try {
            // The page index selects the award type at the same index. A missing key throws, and
            // this page is empty.
            tab = Top3ListFragment.newInstance(mjoWinner.getString(marrAwardType[position]));
        } catch (Exception e) {
            e.printStackTrace();
            return Top3ListFragment.newInstance("[]");
        }

        return tab;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
