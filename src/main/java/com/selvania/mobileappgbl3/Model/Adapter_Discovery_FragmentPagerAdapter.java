/*
 * Feeds a ViewPager from a list of fragments supplied by the caller. getItem returns the list's
 * own entry for a position instead of creating a new fragment, so the caller keeps references to
 * the exact pages shown. getCount reads the list's size on every call.
 */
package com.selvania.mobileappgbl3.Model;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the discovery screen. getItem hands back the caller's own fragment instances, so the
 * activity can call into the tab it created.
 */
public class Adapter_Discovery_FragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragmentList;

    public Adapter_Discovery_FragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }
}
