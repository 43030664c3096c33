/*
 * Checks the map tab, the third pager page, whose view is read as a ViewGroup with one child per
 * marker, each described as text by Host.describe. Tapping a marker is expected to add its info
 * window as the last child. The tests check the prices and percentage shown for a menu offer, an
 * event, a cash discount and a deleted offer. They then follow the window's click to the Intent
 * and extras that open the offer page. One test also compares the observer count on the joined
 * offer-restaurant URI before and after, so opening the window must leave no extra watcher behind.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.fragments.MapFragment;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MapTest extends FeedTestBase {

    /**
     * Returns one description per child in view order, duplicates included, so the size of the
     * list is the number of markers.
     */
    private static List<String> markers(ViewGroup map) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < map.getChildCount(); i++) {
            titles.add(Host.describe(map.getChildAt(i)));
        }
        return titles;
    }

    /**
     * Taps the first marker with that title and returns the info window it shows.
     */
    private static View tap(ViewGroup map, String title) {
        // For a missing title indexOf gives -1, ViewGroup.getChildAt(-1) returns null and
        // performClick throws, so callers pass only titles present on the map.
        map.getChildAt(markers(map).indexOf(title)).performClick();
        // The info window is taken to be the child appended last by the click.
        return map.getChildAt(map.getChildCount() - 1);
    }

    @Test
    public void markersShowTheirOfferInAnInfoWindowThatOpensTheOffer() {
        LastDinnerMainActivity main = startMainScreen();
        ViewGroup map = (ViewGroup) this.<MapFragment>pagerFragment(main, 2).getView();
        List<String> markers = markers(map);
        assertEquals(8, markers.size());
        assertTrue(markers.toString(), markers.contains("Trattoria del Duomo") && markers.contains("Trattoria Città Alta"));

        // The count is taken before the marker is tapped, so the final assertion compares against
        // the state before any window existed.
        int watching = watchers(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT);
        View window = tap(map, "Pizzeria Navigli");
        assertEquals("Menù pizza e birra | 18.0 | 12.0 | 33%", Host.describe(window));
        TextView oldPrice = (TextView) window.findViewById(R.id.oldprice);
        // The old price is drawn struck through, which is tested through the bit in its paint
        // flags.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        window.performClick();
        Intent offer = shadowOf(main).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("Menù pizza e birra", offer.<Offer>getParcelableExtra("Offer").getTitle());
        assertEquals("Pizzeria Navigli", offer.getStringExtra("Restaurant_name"));
        assertEquals("02 555 0102", offer.getStringExtra("Restaurant_tel"));
        assertEquals("NAVIGLI", offer.getStringExtra("Restaurant_Code"));
        assertEquals(2, offer.getIntExtra("Restaurant_Id", 0));
        // the window and its click close the cursors of their offer
        assertEquals(watching, watchers(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT));
    }

    @Test
    public void anEventsWindowHasNoPricesAndItsPageKeepsCuisineTimesAndDate() {
        LastDinnerMainActivity main = startMainScreen();
        ViewGroup map = (ViewGroup) this.<MapFragment>pagerFragment(main, 2).getView();
        View window = tap(map, "Osteria di Brera");
        assertEquals("Jazz live in Brera | 10%", Host.describe(window));

        window.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The event's parcelled Offer carries id 105, and the page built from the same Intent
        // shows its cuisine, moment and date.
        assertEquals(105, intent.<Offer>getParcelableExtra("Offer").getId());
        OfferActivity page = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        assertEquals("Italiana", text(page, R.id.cusine_type));
        assertEquals("Aperitivo", text(page, R.id.validity_day_moment));
        assertEquals("Venerdì ore 21:00", text(page, R.id.validity_value));
    }

    @Test
    public void aCashDiscountHasNoPricesAndAGoneOfferOnlyItsTitle() {
        LastDinnerMainActivity main = startMainScreen();
        ViewGroup map = (ViewGroup) this.<MapFragment>pagerFragment(main, 2).getView();
        assertEquals("Sconto sul conto | 20%", Host.describe(tap(map, "Trattoria del Duomo")));

        // Offer 104 is deleted through the resolver after the map was drawn. The Pub Lambrate
        // window then shows only that name, and its click starts no activity.
        main.getContentResolver().delete(LastDinnerContentProvider.CONTENT_URI_OFFER, "_id = 104", null);
        View window = tap(map, "Pub Lambrate");
        assertEquals("Pub Lambrate", Host.describe(window));
        window.performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
