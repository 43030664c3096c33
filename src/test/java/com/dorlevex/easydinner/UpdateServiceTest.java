/*
 * Sends requests to LastDinnerDBUpdateService as intents, then checks the result codes it reports
 * and what the content provider holds. request() records every code in codes and keeps only the
 * newest bundle in last, so each test asserts the whole code sequence. For example, a successful
 * updateDb gives [0, 1]: 0 first while connected, then a closing code of 1, 2, 4, 5 or 6,
 * depending on the request and its outcome. Every request uses a 10 km radius.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Restaurant;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class UpdateServiceTest extends FeedTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all requests of one test and never cleared, so later assertions include the
     * earlier codes.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private Bundle last;

    private void request(String type, double lat, double lon, Bundle extras) {
        Intent intent = new Intent(app, LastDinnerDBUpdateService.class)
                .putExtra(LastDinnerDBUpdateService.REQUEST_TYPE, type)
                .putExtra("lat", lat).putExtra("lon", lon).putExtra("radius", 10d)
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        codes.add(resultCode);
                        last = resultData;
                    }
                });
        if (extras != null) {
            // Caller extras are added after the defaults, so a duplicate key replaces the default
            // value.
            intent.putExtras(extras);
        }
        app.startService(intent);
        Host.settle();
    }

    private float distanceOf(int offer) {
        Cursor cursor = app.getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER,
                new String[] {"o_distance"}, "_id = " + offer, null, null);
        cursor.moveToFirst();
        float distance = cursor.getFloat(0);
        cursor.close();
        return distance;
    }

    private int count(android.net.Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void restaurantsListSendsTheRestaurantsWithinTheRadius() {
        request("restaurantsList", LAT, LON, null);
        assertEquals("[0, 2]", codes.toString());
        List<String> names = new ArrayList<String>();
        for (Restaurant restaurant : last.<Restaurant>getParcelableArrayList("RestaurantList")) {
            names.add(restaurant.getName());
        }
        // Five restaurants lie within 10 km of LAT, LON, and the Bergamo one, Trattoria Città
        // Alta, is not among them.
        assertEquals(5, names.size());
        assertTrue(names.contains("Pub Lambrate") && !names.contains("Trattoria Città Alta"));
    }

    @Test
    public void restaurantDetailFillsThePassedRestaurantAndSendsIt() {
        Bundle extras = new Bundle();
        Restaurant restaurant = new Restaurant();
        // Only the id is set, so the fields checked below must come from the service's lookup.
        restaurant.setId(2);
        extras.putParcelable("Restaurant", restaurant);
        request("restaurantDetail", LAT, LON, extras);
        assertEquals("[0, 1]", codes.toString());
        Restaurant sent = last.getParcelable("Restaurant");
        assertEquals("http://www.restaurants.example/img/2.jpg", sent.getImgurl());
        assertEquals("info2@restaurants.example", sent.getMail());
        assertEquals("http://www.restaurants.example/2", sent.getUrl());
        assertEquals("02 555 0102", sent.getTelephone());

        restaurant.setId(99);
        // Id 99 is not in the feed, so this request ends with code 4 and no Restaurant in the
        // bundle.
        request("restaurantDetail", LAT, LON, extras);
        assertEquals("[0, 1, 0, 4]", codes.toString());
        assertNull(last.getParcelable("Restaurant"));
    }

    @Test
    public void anUnreachableServerOrAnUnreadableFeedKeepsTheStoredDataAndSendsTheError() throws Exception {
        request("updateDb", LAT, LON, null);
        String feed = System.getProperty("easydinner.server");
        // this path answers 404 with no body
        System.setProperty("easydinner.server", feed + "/none");
        request("updateDb", LAT, LON, null);
        // Binding to port 0 and closing at once gives a local port with nothing listening on it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("easydinner.server", "http://localhost:" + closed.getLocalPort());
        request("updateDb", LAT, LON, null);
        request("restaurantsList", LAT, LON, null);
        // The first updateDb succeeds with 0, 1. After that, the 404 run, the closed-port run and
        // the restaurantsList each report 0 then 5.
        assertEquals("[0, 1, 0, 5, 0, 5, 0, 5]", codes.toString());
        assertNull(last.getParcelableArrayList("RestaurantList"));
        // The eight offers and six restaurants from the first run survive both failures.
        assertEquals(8, count(LastDinnerContentProvider.CONTENT_URI_OFFER));
        assertEquals(6, count(LastDinnerContentProvider.CONTENT_URI_RESTAURANT));
    }

    @Test
    public void updateDbReplacesTheStoredDataAndRecomputeDbRewritesTheDistances() {
        ContentValues stale = new ContentValues();
        stale.put("_id", 999);
        // Offer 999 is not in the feed. The count of eight after updateDb shows it was dropped, so
        // the update replaces the stored rows rather than merging with them.
        app.getContentResolver().insert(LastDinnerContentProvider.CONTENT_URI_OFFER, stale);
        final List<String> broadcasts = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(LastDinnerDBUpdateService.ACTION));

        request("updateDb", LAT, LON, null);
        assertEquals("[0, 1]", codes.toString());
        assertEquals(8, count(LastDinnerContentProvider.CONTENT_URI_OFFER));
        assertEquals(6, count(LastDinnerContentProvider.CONTENT_URI_RESTAURANT));
        assertEquals(0.06f, distanceOf(101), 0);
        assertEquals(1.83f, distanceOf(102), 0);

        // This point brings offer 102 to 0 km and moves offer 101 from 0.06 to 1.89 km.
        // recomputeDb closes with code 6.
        request("recomputeDb", 45.4510, 9.1760, null);
        assertEquals("[0, 1, 0, 6]", codes.toString());
        assertEquals(0f, distanceOf(102), 0);
        assertEquals(1.89f, distanceOf(101), 0);
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void offlineEveryRequestSendsNoConnection() {
        // With no active network, every request type gets code 5 alone, without the leading 0 a
        // connected request sends first.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (String type : new String[] {"restaurantsList", "restaurantDetail", "updateDb", "recomputeDb"}) {
            request(type, LAT, LON, null);
        }
        assertEquals("[5, 5, 5, 5]", codes.toString());
    }
}
