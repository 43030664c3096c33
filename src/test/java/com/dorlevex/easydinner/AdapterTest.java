package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorlevex.easydinner.adapters.RestaurantAdapter;
import com.dorlevex.easydinner.adapters.RestaurantOfferAdapter;
import com.dorlevex.easydinner.adapters.SampleAdapter;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Checks three list adapters against hand-built cursors: an offer row shows its restaurant, prices
 * and distance even when a row is reused, a restaurant row passes its image URL to the network
 * image view, and restaurant lookups by name or id give null when nothing matches.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    /**
     * Column names of the restaurant cursor, used both for the MatrixCursor and as the adapters'
     * from-columns.
     */
    private static final String[] RESTAURANT = {"_id", "r_name", "r_address", "r_city", "r_tel", "r_mail", "r_web",
            "r_lat", "r_lon", "r_imgurl", "r_text", "r_imgs_gallery", "r_closing_days", "r_service"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ListView parent = new ListView(app);

    private static MatrixCursor restaurants() {
        MatrixCursor cursor = new MatrixCursor(RESTAURANT);
        cursor.addRow(new Object[] {7, "Da Mario", "Via Roma 1", "Milano", "02 1", "m@x.example", "w", 45.4642, 9.19,
                "http://www.restaurants.example/img/7.jpg", "t", "", "", ""});
        return cursor;
    }

    @Test
    public void offerRowsShowTheirTitleTheDistanceFromTheGivenPointAndPricesOnARecycledRow() {
        ContentValues restaurant = new ContentValues();
        restaurant.put("_id", 7);
        restaurant.put("r_name", "Da Mario");
        restaurant.put("r_address", "Via Roma 1");
        restaurant.put("r_lat", 45.4642);
        restaurant.put("r_lon", 9.2);
        // The offer cursor holds only o_restid, so the restaurant is inserted into the provider
        // under id 7 for the row to find its name and address there.
        app.getContentResolver().insert(LastDinnerContentProvider.CONTENT_URI_RESTAURANT, restaurant);
        MatrixCursor offers = new MatrixCursor(new String[] {"_id", "o_restid", "o_imgurl", "o_title", "o_todate",
                "o_price", "o_sconto", "o_price_list", "o_kind"});
        offers.addRow(new Object[] {1, 7, "", "Sconto sul conto", "31/12/2099", 0, 20, 0, "Sconto alla cassa"});
        offers.addRow(new Object[] {2, 7, "", "Menù pizza", "31/12/2099", 12, 33, 18, "Offerta menù"});
        RestaurantOfferAdapter adapter = new RestaurantOfferAdapter(app, R.layout.offer_list_item_sample, offers,
                new String[] {"o_title"}, new int[] {android.R.id.text1}, 9.19, 45.4642, 0);

        // Passing the first row as the view to reuse checks that the second offer's values replace
        // the first's, which had zero prices and a discount of 20.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // The point given to the adapter differs from the restaurant's by 0.01 degrees of
        // longitude at latitude 45.4642; at about 78 km per degree there, that is 0.78 Km.
        assertEquals("Menù pizza | Sconto |  33% | Da Mario | Via Roma 1 |  18€  |  12€ | Valida fino al 31/12/2099"
                + " | Distanza 0.78Km", Host.describe(row));
    }

    @Test
    public void restaurantRowsLoadTheirImage() throws Exception {
        SampleAdapter adapter = new SampleAdapter(app, R.layout.list_item, restaurants(), RESTAURANT,
                new int[] {android.R.id.text1}, 9.19, 45.4642, 0);
        View row = adapter.getView(0, null, parent);
        // NetworkImageView keeps the URL it was given in its private field mUrl, read here by
        // reflection.
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        assertEquals("http://www.restaurants.example/img/7.jpg", url.get(row.findViewById(R.id.image)));
    }

    @Test
    public void aRestaurantLookupThatFindsNoRowGivesNull() {
        RestaurantAdapter adapter = new RestaurantAdapter(app, R.layout.list_item, restaurants(), RESTAURANT,
                new int[] {android.R.id.text1}, 9.19, 45.4642, 0);
        // A search for "Mario" is expected to find "Da Mario", so part of the name is enough,
        // while an unknown name or id gives null rather than an exception.
        assertEquals("Da Mario", adapter.getRestaurantByName("Mario").getName());
        assertNull(adapter.getRestaurantByName("Gino"));
        assertEquals("Via Roma 1", adapter.getRestaurantById(7).getAddress());
        assertNull(adapter.getRestaurantById(8));
    }
}
