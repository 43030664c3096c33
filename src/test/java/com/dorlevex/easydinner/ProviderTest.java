/*
 * Exercises the content provider directly through the application's ContentResolver, with no feed
 * server and no screens. Rows are built as minimal ContentValues by the offer and restaurant
 * helpers. The tests cover the offer-restaurant join, replace-on-same-id in bulkInsert, the
 * 48-hour refresh rule and its effect when a provider instance is created, and item URIs for type,
 * update, query and delete. They also cover how unknown or unsupported URIs are answered. The
 * asserted counts assume each test starts with empty tables.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dorlevex.easydinner.data.EasyDinnerDataContract;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Sets only the id, the restaurant key and the title; every other offer column is left unset.
     */
    private static ContentValues offer(int id, int restaurant, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("o_restid", restaurant);
        values.put("o_title", title);
        return values;
    }

    private static ContentValues restaurant(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("r_name", name);
        return values;
    }

    /**
     * Counts every row under the URI and closes the cursor before returning, so no cursor stays
     * open across assertions.
     */
    private int count(android.net.Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void theJoinPairsOffersWithTheirRestaurantAndDropsOrphans() {
        // Only restaurant 1 exists, so offer 11, which points at restaurant 2, has no partner and
        // the join drops it.
        resolver.bulkInsert(LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
                new ContentValues[] {restaurant(1, "Da Mario")});
        resolver.bulkInsert(LastDinnerContentProvider.CONTENT_URI_OFFER,
                new ContentValues[] {offer(10, 1, "Pizza"), offer(11, 2, "Orfana")});

        Cursor cursor = resolver.query(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT,
                new String[] {"offer._id", "o_title", "r_name"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(10, cursor.getInt(0));
        assertEquals("Da Mario", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void bulkInsertReplacesRowsWithTheSameId() {
        // bulkInsert returns 2, one for each value passed, although the second row replaces the
        // first and only one row remains.
        assertEquals(2, resolver.bulkInsert(LastDinnerContentProvider.CONTENT_URI_OFFER,
                new ContentValues[] {offer(10, 1, "Prima"), offer(10, 1, "Dopo")}));
        Cursor cursor = resolver.query(EasyDinnerDataContract.OfferEntry.buildOfferUri(10), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Dopo", cursor.getString(cursor.getColumnIndex("o_title")));
        cursor.close();
        assertEquals(1, count(LastDinnerContentProvider.CONTENT_URI_OFFER));
    }

    @Test
    public void theDatabaseIsRefreshedAfter48Hours() {
        long now = System.currentTimeMillis();
        // A stored time of 0 always calls for a refresh. At 49 hours ago the answer is true and at
        // 47 hours it is false, so the threshold lies between them.
        assertTrue(LastDinnerContentProvider.shouldRefreshDB(0));
        assertTrue(LastDinnerContentProvider.shouldRefreshDB(now - 49L * 3600 * 1000));
        assertFalse(LastDinnerContentProvider.shouldRefreshDB(now - 47L * 3600 * 1000));
    }

    @Test
    public void aProviderCreatedMoreThan48HoursAfterTheLastRefreshStartsEmpty() {
        resolver.bulkInsert(LastDinnerContentProvider.CONTENT_URI_OFFER, new ContentValues[] {offer(10, 1, "Pizza")});
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedpref", 0);
        // commit() writes the preference synchronously, so the provider created next reads the new
        // time in its create step.
        prefs.edit().putLong("lastDbRefresh", System.currentTimeMillis() - 47L * 3600 * 1000).commit();
        // A new provider created when the last refresh is 47 hours old keeps the stored offer. At
        // 49 hours the next instance finds the table empty.
        Robolectric.buildContentProvider(LastDinnerContentProvider.class).create();
        assertEquals(1, count(LastDinnerContentProvider.CONTENT_URI_OFFER));
        prefs.edit().putLong("lastDbRefresh", System.currentTimeMillis() - 49L * 3600 * 1000).commit();
        Robolectric.buildContentProvider(LastDinnerContentProvider.class).create();
        assertEquals(0, count(LastDinnerContentProvider.CONTENT_URI_OFFER));
    }

    @Test
    public void itemUrisReachOneRow() {
        resolver.bulkInsert(LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
                new ContentValues[] {restaurant(1, "Da Mario"), restaurant(2, "Da Gino")});
        resolver.bulkInsert(LastDinnerContentProvider.CONTENT_URI_OFFER, new ContentValues[] {offer(10, 1, "Pizza")});
        // gino is the item URI for restaurant 2, as the getType check on the next line confirms.
        android.net.Uri gino = EasyDinnerDataContract.RestaurantEntry.buildOfferUri(2);
        assertEquals(EasyDinnerDataContract.RestaurantEntry.CONTENT_ITEM_TYPE, resolver.getType(gino));
        assertEquals(EasyDinnerDataContract.OfferEntry.CONTENT_ITEM_TYPE,
                resolver.getType(EasyDinnerDataContract.OfferEntry.buildOfferUri(10)));
        assertEquals(1, resolver.update(gino, restaurant(2, "Da Gino 2"), null, null));
        // The selection is combined with the id in the URI; no row has id 2 and the name Da Mario,
        // so nothing is updated and the earlier rename stays.
        assertEquals(0, resolver.update(gino, restaurant(2, "x"), "r_name = ?", new String[] {"Da Mario"}));
        Cursor cursor = resolver.query(gino, new String[] {"r_name"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("Da Gino 2", cursor.getString(0));
        cursor.close();
        // Each item delete removes exactly its one row, which leaves restaurant 1 and no offers.
        assertEquals(1, resolver.delete(EasyDinnerDataContract.OfferEntry.buildOfferUri(10), null, null));
        assertEquals(1, resolver.delete(gino, null, null));
        assertEquals(1, count(LastDinnerContentProvider.CONTENT_URI_RESTAURANT));
        assertEquals(0, count(LastDinnerContentProvider.CONTENT_URI_OFFER));
    }

    @Test
    public void unknownUrisAreAnsweredAsTheCodeSays() {
        android.net.Uri unknown = android.net.Uri.parse("content://" + EasyDinnerDataContract.CONTENT_AUTHORITY + "/menu");
        // An insert on an unknown URI returns null instead of throwing.
        assertNull(resolver.insert(unknown, offer(1, 1, "x")));
        // The joined URI reports the restaurant list type, which is what the provider returns for
        // it.
        assertEquals(EasyDinnerDataContract.RestaurantEntry.CONTENT_TYPE,
                resolver.getType(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT));
        // Each call must throw one of the two caught exceptions. A call that returns reaches the
        // AssertionError, which the catch does not take because it is an Error.
        for (Runnable call : new Runnable[] {
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.delete(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT, null, null),
                () -> resolver.update(unknown, offer(1, 1, "x"), null, null),
                () -> resolver.getType(unknown)}) {
            try {
                call.run();
                throw new AssertionError("accepted " + unknown);
            } catch (IllegalArgumentException | UnsupportedOperationException expected) {
                // as the provider answers an unknown URI
            }
        }
    }
}
