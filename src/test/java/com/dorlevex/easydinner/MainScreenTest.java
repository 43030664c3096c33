/*
 * Exercises the first pager tab of the main screen, the list of offers, by starting the screen
 * through the shared base class and reading each row as text. One test checks the order of the
 * rows and that a refresh time is stored. Another restarts the screen with the feed server stopped
 * and a new position, and checks that only the distances change. The last starts a pull-to-refresh
 * and then a manual recompute with no network, and expects the no-connection toast both times.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.fragments.OfferListFragment;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainScreenTest extends FeedTestBase {

    /**
     * Reduces the rows to the restaurant names they contain, in row order, so the list order can
     * be compared without titles or distances. A row that holds two of the names yields both, in
     * the order of the array below. A row that holds none yields nothing.
     */
    private static List<String> restaurantsOf(List<String> rows) {
        List<String> names = new ArrayList<String>();
        for (String row : rows) {
            for (String name : new String[] {"Trattoria del Duomo", "Pizzeria Navigli", "Osteria di Brera",
                    "Sushi Isola", "Pub Lambrate", "Trattoria Città Alta"}) {
                if (row.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    @Test
    public void listsTodaysOffersByDistanceWithTheNearestEventFirst() {
        LastDinnerMainActivity main = startMainScreen();
        List<String> rows = rows(this.<OfferListFragment>pagerFragment(main, 0));

        assertTrue(rows.get(0), rows.get(0).startsWith("Osteria di Brera | Jazz live in Brera | 0.88Km"));
        List<String> expected = new ArrayList<String>();
        expected.add("Osteria di Brera");
        expected.add("Trattoria del Duomo");
        // On a Wednesday one more offer from the same restaurant is expected in third place, so
        // the expected list depends on the day the test runs.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            expected.add("Osteria di Brera");
        }
        for (String name : new String[] {"Pizzeria Navigli", "Sushi Isola", "Pub Lambrate", "Trattoria Città Alta"}) {
            expected.add(name);
        }
        // the expired offer and the farther event are left out
        assertEquals(expected, restaurantsOf(rows));
        // A positive lastDbRefresh in the "sharedpref" preferences shows that starting the screen
        // downloaded the feed and recorded when it did.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("sharedpref", 0)
                .getLong("lastDbRefresh", 0) > 0);
    }

    @Test
    public void aRecentRefreshOnlyRecomputesDistancesFromTheNewPosition() {
        startMainScreen();
        // The server is stopped before the second start, so these rows can only come from the data
        // the first start stored.
        server.stop();
        Host.setPosition(45.4510, 9.1760);
        LastDinnerMainActivity main = startMainScreen();

        List<String> rows = rows(this.<OfferListFragment>pagerFragment(main, 0));
        // no event within 1 km: one of those within 5 km, then Pizzeria Navigli, 0 km away
        assertTrue(rows.get(0), rows.get(0).contains("Evento") || rows.get(0).contains("Jazz")
                || rows.get(0).contains("Serata sake"));
        assertTrue(rows.get(1), rows.get(1).contains("Pizzeria Navigli") && rows.get(1).endsWith("0.0Km"));
    }

    @Test
    public void pullToRefreshDownloadsAgainAndReportsALostConnection() {
        LastDinnerMainActivity main = startMainScreen();
        server.stop();
        this.<OfferListFragment>pagerFragment(main, 0).onRefresh();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // onRefresh must start the update service with the "updateDb" request; only after
        // Host.settle() does the stopped server produce the toast.
        assertEquals("updateDb", request.getStringExtra(LastDinnerDBUpdateService.REQUEST_TYPE));
        Host.settle();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
        // With no active network, recomputeDb must report the lost connection as well. The toast
        // is reset first so the earlier message cannot satisfy the assertion.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        main.recomputeDb(LAT, LON, 10);
        Host.settle();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
