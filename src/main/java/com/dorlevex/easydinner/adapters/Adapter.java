package com.dorlevex.easydinner.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorlevex.easydinner.fragments.PageFragment;
import com.dorlevex.easydinner.fragments.PageFragment2;
import com.dorlevex.easydinner.fragments.PageFragment3;
import com.dorlevex.easydinner.fragments.PageFragment4;

/**
 * Serves four fixed pages to a ViewPager.
 */
public class Adapter extends FragmentPagerAdapter {
    /**
     * Construct the ViewPager adapter
     *
     * @param fm The fragment manager for the adapter
     */
    public Adapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Gets a fragment for a view pager cell
     *
     * @param position The position in the view pager
     * @return The fragment instance for the view pager cell
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        //Based on a particular swipe position, return a particular fragment accordingly
        switch (position) {

            case 0:
                fragment = new PageFragment();
                break;

            case 1:
                fragment = new PageFragment2();
                break;

            case 2:
                fragment = new PageFragment3();
                break;

            case 3:
                fragment = new PageFragment4();
                break;

            // getCount limits positions to 0–3, so this branch runs only for other positions. It
            // passes the one-based index as "pageIndex", e.g. position 4 gives "5".
            default:
                fragment = new PageFragment();
                Bundle bn = new Bundle();
                bn.putString("pageIndex", Integer.toString(position + 1));
                fragment.setArguments(bn);
        }
        return fragment;
    }

    /**
     * Gets the number of view pager cells
     *
     * @return The number of view pager cells
     */
    @Override
    public int getCount() {
        // Must match the cases in getItem. Positions added here without their own case get a
        // default PageFragment.
        return 4;
    }
}
