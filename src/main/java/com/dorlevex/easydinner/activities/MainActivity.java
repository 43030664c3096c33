/*
 * Decides the first screen: if GuidaCompletata is true in the default preferences, it opens
 * LastDinnerMainActivity; otherwise it shows the guide's pages from Adapter in a pager.
 */
package com.dorlevex.easydinner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.adapters.Adapter;

/**
 * The launcher: the four-page guide on the first run, the main screen once PageFragment4 has
 * stored "GuidaCompletata".
 */
public class MainActivity extends FragmentActivity {

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GuidaCompletata", false)) {
            startActivity(new Intent(this, LastDinnerMainActivity.class));
            // Finishing drops the launcher from the back stack, and returning skips building the
            // guide.
            finish();
            return;
        }
        setContentView(R.layout.pager);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new Adapter(getSupportFragmentManager()));
    }

    /**
     * Guide pages move the pager through this; for example, PageFragment's button goes to page 1.
     */
    public ViewPager getViewPager() {
        return mViewPager;
    }
}
