/*
 * Checks the restaurants tab and the restaurant page. openRestaurant starts the main screen,
 * clicks the named row on the second pager page, and builds the page from the Intent that click
 * started. offers(page) then finds the page's offer list by its fragment tag. The tests read the
 * details, service icons, gallery and buttons, the offers limited to that restaurant, and the page
 * for an unknown id. They also check how the filter and sort activities, driven through the base
 * class's choose and select, change that list, and whether a radius change starts a database
 * update.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.daimajia.slider.library.SliderLayout;
import com.dorlevex.easydinner.activities.FilterActivity;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.activities.RestaurantFragmentActivity;
import com.dorlevex.easydinner.activities.SortActivity;
import com.dorlevex.easydinner.fragments.RestaurantListFragment;
import com.dorlevex.easydinner.fragments.RestaurantOffersListFragment;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class RestaurantTest extends FeedTestBase {

    /**
     * Clicks the first row containing the text, passing its position as both position and id with
     * no view. If no row matches, it fails with the rows it saw.
     */
    private static void clickRow(ListFragment fragment, String text) {
        List<String> rows = rows(fragment);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                fragment.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    private RestaurantFragmentActivity openRestaurant(String name) {
        LastDinnerMainActivity main = startMainScreen();
        clickRow(this.<RestaurantListFragment>pagerFragment(main, 1), name);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Host.settle() runs before the page is returned, because callers read the offer rows right
     * after this returns.
     */
    private static RestaurantFragmentActivity open(Intent intent) {
        RestaurantFragmentActivity page = Robolectric.buildActivity(RestaurantFragmentActivity.class, intent)
                .setup().get();
        Host.settle();
        return page;
    }

    private static RestaurantOffersListFragment offers(RestaurantFragmentActivity page) {
        return (RestaurantOffersListFragment) page.getSupportFragmentManager()
                .findFragmentByTag("restaurant_offers");
    }

    @Test
    public void theRestaurantsTabListsEveryStoredRestaurantAndPullsToRefresh() {
        LastDinnerMainActivity main = startMainScreen();
        RestaurantListFragment list = pagerFragment(main, 1);
        List<String> rows = rows(list);
        // All six stored restaurants are listed, even one 45.47 Km away, and each row shows
        // distance, name and address.
        assertEquals(6, rows.size());
        assertTrue(rows.toString(), rows.contains("0.06 Km | Trattoria del Duomo | Piazza del Duomo 1, Milano"));
        assertTrue(rows.toString(), rows.contains("45.47 Km | Trattoria Città Alta | Piazza Vecchia 2, Bergamo"));

        list.onRefresh();
        assertEquals("updateDb", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra(LastDinnerDBUpdateService.REQUEST_TYPE));
    }

    @Test
    public void theRestaurantPageShowsItsDetailsButtonsAndOnlyItsOffers() {
        RestaurantFragmentActivity page = openRestaurant("Trattoria del Duomo");
        assertEquals(1, page.getIntent().getIntExtra("Restaurant_Id", 0));
        assertEquals("Trattoria del Duomo", page.getSupportActionBar().getTitle());
        assertEquals("Piazza del Duomo 1, Milano", text(page, R.id.address));
        assertEquals("Cucina milanese a due passi dal Duomo.", text(page, R.id.restaurant_text));
        assertEquals("Lunedì", text(page, R.id.closing));
        ViewGroup services = (ViewGroup) page.findViewById(R.id.services_layout);
        int[] icons = {R.drawable.aria, R.drawable.wifi, R.drawable.invalidi};
        // The service icons must appear in this order, one ImageView each, matched by position.
        assertEquals(icons.length, services.getChildCount());
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) services.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        // The slider's current slide is expected to be the first gallery image of restaurant 1.
        assertEquals("http://www.restaurants.example/gallery/1-1.jpg",
                ((SliderLayout) page.findViewById(R.id.slider)).getCurrentSlider().getUrl());

        page.findViewById(R.id.call_button).performClick();
        // As on the offer page, the dial intent comes wrapped in the chooser's EXTRA_INTENT.
        Intent dial = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tel:02 555 0101", dial.getDataString());
        page.findViewById(R.id.map_button).performClick();
        assertEquals("http://maps.google.com/maps?f=d&daddr=45.464600,9.190500",
                shadowOf(page).getNextStartedActivity().getDataString());

        List<String> offers = rows(offers(page));
        // Only this restaurant's single offer is listed, out of all the stored offers.
        assertEquals(1, offers.size());
        clickRow(offers(page), "Sconto alla cassa");
        Intent offer = shadowOf(page).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("Trattoria del Duomo", offer.getStringExtra("Restaurant_name"));
    }

    @Test
    public void noClosingDaysNoServicesAndUnknownIds() {
        RestaurantFragmentActivity page = openRestaurant("Trattoria Città Alta");
        // Labels and fields are made INVISIBLE, not GONE, so they keep their place in the layout.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.chiusura_label).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.closing).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.services_label).getVisibility());
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.services_layout)).getChildCount());

        // An id with no matching restaurant gives an empty name and an empty offer list instead of
        // failing.
        RestaurantFragmentActivity unknown = open(new Intent().putExtra("Restaurant_Id", 99));
        assertEquals("", text(unknown, R.id.restaurant_name));
        assertTrue(rows(offers(unknown)).isEmpty());
    }

    @Test
    public void theRestaurantsEventOpensWithItsDate() {
        RestaurantFragmentActivity page = openRestaurant("Osteria di Brera");
        clickRow(offers(page), "Jazz live in Brera");
        OfferActivity event = Robolectric.buildActivity(OfferActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("Venerdì ore 21:00", text(event, R.id.validity_value));
    }

    @Test
    public void theFiltersCuisineNarrowsTheRestaurantsOffersAndAllKeepsThem() {
        RestaurantFragmentActivity page = openRestaurant("Osteria di Brera");
        choose(page, R.id.filter, FilterActivity.class, filter -> {
            // The Vegetariana cuisine leaves only the 37% offer. A second OK without a choice
            // shows both offers again.
            select(filter, R.id.cuisine_spinner, "Vegetariana");
            filter.findViewById(R.id.okbutton).performClick();
        });
        List<String> rows = rows(offers(page));
        assertEquals(1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("-37%"));
        choose(page, R.id.filter, FilterActivity.class, filter -> filter.findViewById(R.id.okbutton).performClick());
        assertEquals(2, rows(offers(page)).size());
    }

    @Test
    public void sortReordersTheRestaurantsOffers() {
        RestaurantFragmentActivity page = openRestaurant("Osteria di Brera");
        // The same fragment instance is read after each sort, so sorting must update that list in
        // place.
        RestaurantOffersListFragment offers = offers(page);
        for (int position : new int[] {2, 0}) {
            choose(page, R.id.menu_item_sort, SortActivity.class, sort -> {
                ListView list = sort.getListView();
                list.performItemClick(null, position, position);
            });
            List<String> rows = rows(offers);
            // by title the event comes first, by discount the 37% menu
            assertTrue(rows.toString(), rows.get(0).contains(position == 0 ? "Jazz live in Brera" : "-37%"));
        }
    }

    @Test
    public void theFilterRefreshesForAnotherRadiusAndRequeriesForTheSame() {
        RestaurantFragmentActivity page = openRestaurant("Osteria di Brera");
        RestaurantOffersListFragment offers = offers(page);
        // The same radius of 40 is applied twice. The first time the page's radius is 10, so the
        // change starts an updateDb request and sets the radius to 40. The second time the radius
        // already matches, so no service is expected and the list is only queried again, still
        // showing 2 rows.
        for (double radius : new double[] {40, 40}) {
            // The menu selection is made by hand so the request Intent can be taken and the
            // filter's result fed back through receiveResult.
            page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.filter));
            ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
            FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request.intent).setup().get();
            Host.settle();
            filter.findViewById(R.id.okbutton).performClick();
            // Read before the result is delivered, because receiveResult is what changes the
            // radius.
            boolean first = page.getRadius() == 10;
            shadowOf(page).receiveResult(request.intent, shadowOf(filter).getResultCode(),
                    shadowOf(filter).getResultIntent());
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            if (first) {
                assertEquals("updateDb", service.getStringExtra(LastDinnerDBUpdateService.REQUEST_TYPE));
                assertEquals(radius, page.getRadius(), 0);
            } else {
                assertEquals(null, service);
            }
            Host.settle();
            assertEquals(2, rows(offers).size());
        }
    }
}
