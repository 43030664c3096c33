package com.dorlevex.easydinner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlevex.easydinner.activities.FilterActivity;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.adapters.OfferSampleAdapter;
import com.dorlevex.easydinner.host.Host;
import com.dorlevex.easydinner.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs each test with the feed stand-in up and the device near its restaurants.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {
    protected static final double LAT = 45.4642;
    protected static final double LON = 9.1900;
    protected FeedServer server;

    @Before
    public void startFeed() throws Exception {
        server = FeedServer.start();
        Host.setPosition(LAT, LON);
    }

    @After
    public void stopFeed() {
        server.stop();
    }

    protected LastDinnerMainActivity startMainScreen() {
        LastDinnerMainActivity main = Robolectric.buildActivity(LastDinnerMainActivity.class).setup().get();
        Host.settle();
        return main;
    }

    protected static <T> T pagerFragment(FragmentActivity activity, int position) {
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return fragment;
    }

    /**
     * Opens an offer as a user does: a tap on its row of the main screen's list.
     */
    protected static OfferActivity openOffer(LastDinnerMainActivity main, String title) {
        ListView list = ((ListFragment) pagerFragment(main, 0)).getListView();
        OfferSampleAdapter adapter = (OfferSampleAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getOffer(i).getTitle().equals(title)) {
                list.performItemClick(null, i, i);
                OfferActivity offer = Robolectric.buildActivity(OfferActivity.class,
                        shadowOf(main).getNextStartedActivity()).setup().get();
                Host.settle();
                return offer;
            }
        }
        throw new AssertionError("no row for " + title);
    }

    /**
     * Picks a menu item of the main screen (or of a restaurant page, which is one), lets the user act on the screen it opens, and hands
     * that screen's result back. Returns the screen.
     */
    protected static <T extends Activity> T choose(LastDinnerMainActivity main, int item, Class<T> screen,
            Consumer<T> user) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(item));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        T activity = Robolectric.buildActivity(screen, request.intent).setup().get();
        Host.settle();
        user.accept(activity);
        Host.settle();
        if (activity.isFinishing()) {
            shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            Host.settle();
        }
        return activity;
    }

    protected static void select(FilterActivity filter, int spinner, String value) {
        Spinner view = (Spinner) filter.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).equals(value)) {
                view.setSelection(i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError(value);
    }

    /**
     * What a text view of a screen shows, or "(hidden)".
     */
    protected static String text(Activity page, int id) {
        View view = page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    /**
     * How many cursors and loaders watch a provider URI: a cursor left open goes on watching.
     */
    protected static int watchers(Uri uri) {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(uri).size();
    }

    /**
     * The analytics hits logged so far.
     */
    protected static String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        return hits.toString();
    }

    /**
     * What each row of a list fragment shows.
     */
    protected static List<String> rows(ListFragment fragment) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(Host.describe(adapter.getView(i, null, list)));
        }
        return rows;
    }
}
