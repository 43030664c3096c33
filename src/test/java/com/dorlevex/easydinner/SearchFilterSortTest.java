/*
 * Drives the main screen through its search box, the sort screen and the filter screen, then reads
 * back the list on the first pager page. offers() reduces each non-event row to its discount and
 * restaurant name, such as "29% Sushi Isola", so the assertions check only order and membership.
 * After each reading, filtered() confirms an unchanged filter screen, so each filter in a test is
 * checked on its own rather than stacked on the last one.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dorlevex.easydinner.activities.FilterActivity;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.SortActivity;
import com.dorlevex.easydinner.fragments.OfferListFragment;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

public class SearchFilterSortTest extends FeedTestBase {

    /**
     * The rows of the offers list that are not events (events lead the list whatever is chosen).
     */
    private List<String> offers(LastDinnerMainActivity main) {
        List<String> offers = new ArrayList<String>();
        for (String row : rows(this.<OfferListFragment>pagerFragment(main, 0))) {
            // These two prefixes skip only the event rows. Any other row of the same restaurants
            // still counts, such as the 37% Osteria di Brera offer.
            if (!row.startsWith("Osteria di Brera | Jazz") && !row.startsWith("Sushi Isola | Serata")) {
                // The separator is a space, a bar and a space, escaped because split takes a
                // regular expression. Every kept row needs at least four fields, or views[3]
                // throws.
                String[] views = row.split(" \\| ");
                // The third field is trimmed and loses its first character. A third field of "
                // x29% " with "Sushi Isola" as the fourth yields "29% Sushi Isola".
                offers.add(views[2].trim().substring(1) + " " + views[3]);
            }
        }
        return offers;
    }

    private List<String> filtered(LastDinnerMainActivity main, Consumer<FilterActivity> user) {
        choose(main, R.id.filter, FilterActivity.class, filter -> {
            user.accept(filter);
            filter.findViewById(R.id.okbutton).performClick();
        });
        // The list is read before the reset below, so it reflects the choices made in user.
        List<String> offers = offers(main);
        // back to no filter
        choose(main, R.id.filter, FilterActivity.class, filter -> filter.findViewById(R.id.okbutton).performClick());
        return offers;
    }

    /**
     * The search box of the main screen's action bar.
     */
    private static SearchView searchView(LastDinnerMainActivity main) {
        // Each call builds a fresh menu and lets the activity fill it, so every call returns a
        // newly made search view. The cast fails if the search item's action view is of another
        // type.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
    }

    @Test
    public void searchKeepsTheOffersWithAnyOfTheWords() {
        LastDinnerMainActivity main = startMainScreen();
        SearchView search = searchView(main);
        // "Lambrate" is in a restaurant's name, "sushi" in an offer's title and text
        search.setQuery("Lambrate sushi", true);
        Host.settle();
        // Both restaurants stay, though each matches only one of the two words. A match on any one
        // word is therefore enough.
        assertEquals("[29% Sushi Isola, 15% Pub Lambrate]", offers(main).toString());
    }

    @Test
    public void clearingOrClosingTheSearchBringsEveryOfferBack() {
        LastDinnerMainActivity main = startMainScreen();
        String all = offers(main).toString();
        SearchView search = searchView(main);
        search.setQuery("sushi", true);
        Host.settle();
        assertEquals("[29% Sushi Isola]", offers(main).toString());
        // Clearing the text without submitting still restores the list, so the list follows the
        // text and does not wait for a submit.
        search.setQuery("", false);
        Host.settle();
        assertEquals(all, offers(main).toString());

        search.setQuery("sushi", true);
        // Collapsing the action view while "sushi" is still typed also brings every offer back.
        search.onActionViewCollapsed();
        Host.settle();
        assertEquals(all, offers(main).toString());
    }

    @Test
    public void sortOrdersByTitlePriceDiscountOrDistance() {
        LastDinnerMainActivity main = startMainScreen();
        String[] expected = {
                "[15% Pub Lambrate, 33% Pizzeria Navigli, 10% Trattoria Città Alta, 20% Trattoria del Duomo, 29% Sushi Isola]",
                "[20% Trattoria del Duomo, 10% Trattoria Città Alta, 15% Pub Lambrate, 33% Pizzeria Navigli, 29% Sushi Isola]",
                "[33% Pizzeria Navigli, 29% Sushi Isola, 20% Trattoria del Duomo, 15% Pub Lambrate, 10% Trattoria Città Alta]",
                "[20% Trattoria del Duomo, 33% Pizzeria Navigli, 29% Sushi Isola, 15% Pub Lambrate, 10% Trattoria Città Alta]"};
        for (int position = 0; position < 4; position++) {
            final int row = position;
            // Clicking row n picks the nth sort choice, passed as both position and id. In
            // expected[2], the discounts descend 33, 29, 20, 15, 10.
            SortActivity sort = choose(main, R.id.menu_item_sort, SortActivity.class, screen -> {
                ListView list = screen.getListView();
                list.performItemClick(null, row, row);
            });
            // With true as the default, the test also fails when the extra is missing, not only
            // when it is true.
            assertFalse(sort.getIntent().getBooleanExtra("offersRestaurant", true));
            assertEquals(expected[position], offers(main).toString());
        }
    }

    @Test
    public void eachFilterNarrowsTheListAndAllKeepsEverything() {
        LastDinnerMainActivity main = startMainScreen();
        String all = offers(main).toString();
        // With nothing changed on the screen, the list stays whole. Every reset inside filtered()
        // relies on this.
        assertEquals(all, filtered(main, filter -> { }).toString());
        assertEquals("[33% Pizzeria Navigli]",
                filtered(main, f -> select(f, R.id.cuisine_spinner, "Pizza")).toString());
        assertEquals("[15% Pub Lambrate]",
                filtered(main, f -> select(f, R.id.restaurant_kind_spinner, "Pub")).toString());
        assertEquals("[20% Trattoria del Duomo, 29% Sushi Isola, 10% Trattoria Città Alta]",
                filtered(main, f -> select(f, R.id.day_moment_spinner, "Pranzo")).toString());
        assertEquals("[15% Pub Lambrate]",
                filtered(main, f -> select(f, R.id.offer_kind_spinner, "Consegna a domicilio")).toString());
        assertEquals("[20% Trattoria del Duomo, 29% Sushi Isola]",
                filtered(main, f -> ((ToggleButton) f.findViewById(R.id.wifi_toggle)).setChecked(true)).toString());
        assertEquals("[33% Pizzeria Navigli, 15% Pub Lambrate]",
                filtered(main, f -> ((ToggleButton) f.findViewById(R.id.partite_toggle)).setChecked(true)).toString());
        // the radius reaches the main screen, which recomputes the distances
        assertEquals(40, main.getRadius(), 0);
    }

    @Test
    public void aChosenWeekdayReplacesToday() {
        LastDinnerMainActivity main = startMainScreen();
        // Wednesday is chosen unless today is one, so the chosen day always differs from today. On
        // a Wednesday, Thursday is picked instead, and the expected list drops from 6 offers with
        // the 37% Osteria di Brera one to 5 without it.
        boolean wednesday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
        List<String> offers = filtered(main, f -> select(f, R.id.weekdays_spinner, wednesday ? "Gio" : "Mer"));
        assertEquals(wednesday ? 5 : 6, offers.size());
        assertEquals(!wednesday, offers.contains("37% Osteria di Brera"));
    }

    @Test
    public void aCitysPositionMovesTheDistancesToThatCity() {
        LastDinnerMainActivity main = startMainScreen();
        choose(main, R.id.filter, FilterActivity.class, f -> {
            ((EditText) f.findViewById(R.id.cityEdtText)).setText("Bergamo");
            f.findViewById(R.id.okbutton).performClick();
        });
        // These rows are read directly, not through offers(), so the indexes count every row shown
        // and keep the Km suffixes.
        List<String> rows = rows(this.<OfferListFragment>pagerFragment(main, 0));
        // Bergamo's restaurant is now the nearest, Milan's are some 45 km away
        assertTrue(rows.toString(), rows.get(0).endsWith("Trattoria Città Alta | 1.31Km"));
        assertTrue(rows.toString(), rows.get(3).endsWith("Trattoria del Duomo | 46.02Km"));
    }

    @Test
    public void aCityIsGeocodedFirstAnUnknownOneIsClearedAndCancelReturnsNothing() {
        LastDinnerMainActivity main = startMainScreen();
        FilterActivity known = choose(main, R.id.filter, FilterActivity.class, f -> {
            ((EditText) f.findViewById(R.id.cityEdtText)).setText("Bergamo");
            f.findViewById(R.id.okbutton).performClick();
            // The screen is still open right after the click, because the city is geocoded first.
            // Only after that answer does it close with RESULT_OK, as the checks after choose
            // returns show.
            assertFalse(f.isFinishing());
        });
        assertTrue(known.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(known).getResultCode());

        FilterActivity unknown = choose(main, R.id.filter, FilterActivity.class, f -> {
            ((EditText) f.findViewById(R.id.cityEdtText)).setText("Atlantide");
            f.findViewById(R.id.okbutton).performClick();
        });
        // An unknown city keeps the screen open and empties the city field instead of returning.
        assertFalse(unknown.isFinishing());
        assertEquals("", ((EditText) unknown.findViewById(R.id.cityEdtText)).getText().toString());

        // Services started earlier in the test are cleared, so the null below proves the cancel
        // started none.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        FilterActivity cancelled = choose(main, R.id.filter, FilterActivity.class, f -> {
            select(f, R.id.cuisine_spinner, "Pizza");
            f.findViewById(R.id.cancelbutton).performClick();
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Still five offers, so the Pizza choice made before cancelling was not applied.
        assertEquals(5, offers(main).size());
    }
}
