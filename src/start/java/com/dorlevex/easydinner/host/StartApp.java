/*
 * Drives the app end to end under Robolectric as a first launch would. It starts FeedServer,
 * places the device, steps through the four guide pages with their first button, then builds the
 * main screen from the intent the guide started. It prints each guide page and every offer row.
 * Host.settle runs between steps so that services and main-thread tasks finish before a screen is
 * read.
 */
package com.dorlevex.easydinner.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.MainActivity;
import com.dorlevex.easydinner.stubs.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a first-time user near the stand-in's restaurants: the server stand-in, the
 * launcher, the guide's next buttons, then the main screen's offers. Prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer server = FeedServer.start();
        try {
            Host.setPosition(45.4642, 9.1900);
            MainActivity guide = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int page = 0; page < 4; page++) {
                // Settling before each page lets the pager attach that page's fragment; the tag is
                // the one FragmentPagerAdapter gives a page, the pager id plus the position.
                Host.settle();
                Fragment fragment = guide.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
                System.out.println("Guide page " + (page + 1) + ": " + Host.describe(fragment.getView()));
                fragment.getView().findViewById(R.id.button1).performClick();
            }
            // Robolectric does not launch the activity the guide started, so the main screen is
            // built here from that intent.
            Intent next = shadowOf(guide).getNextStartedActivity();
            LastDinnerMainActivity main = Robolectric.buildActivity(LastDinnerMainActivity.class, next)
                    .setup().get();
            Host.settle();
            ListView list = (ListView) main.findViewById(android.R.id.list);
            ListAdapter adapter = list.getAdapter();
            System.out.println("Today's offers (" + adapter.getCount() + "):");
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println("  " + Host.describe(adapter.getView(i, null, list)));
            }
        } finally {
            server.stop();
        }
    }
}
