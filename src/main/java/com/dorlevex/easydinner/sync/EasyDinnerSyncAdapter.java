/*
 * Downloads restaurant offers as JSON and stores them in the app's content provider, giving each
 * offer a distance from a point held in static memory. initializeSyncAdapter must run first: it
 * makes sure the sync account exists and sets that point, and without the point onPerformSync
 * returns before downloading. Creating the account sets up periodic sync, turns on automatic sync
 * and asks for an immediate one. On each sync, downloadUrl fetches the feed, loadOffersList parses
 * it into offer/restaurant pairs, and onPerformSync turns the pairs into ContentValues rows and
 * bulk-inserts them into the offer and restaurant tables.
 */
package com.dorlevex.easydinner.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.dorlevex.easydinner.EasyDinnerJsonParser;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.Utility;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.data.Restaurant;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EasyDinnerSyncAdapter extends AbstractThreadedSyncAdapter {
    public final String TAG = EasyDinnerSyncAdapter.class.getSimpleName();

    // Interval at which to sync, in seconds.
    // 60 seconds (1 minute)  180 = 3 hours
    public static final int SYNC_INTERVAL = 60 * 180;
    /**
     * A third of the 10800-second interval gives 3600 seconds, so on KitKat and later a sync may
     * run up to an hour inside each period.
     */
    public static final int SYNC_FLEXTIME = SYNC_INTERVAL/3;

    /**
     * Static, so initializeSyncAdapter and any adapter instance share one point in this process.
     */
    private static Location pointLocation;

    public EasyDinnerSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        String urloffers = "https://api.example/appjson.php";

        Log.d(TAG, "Starting sync");
        // With no point from initializeSyncAdapter, as in a fresh process, no distance can be
        // measured, so the sync waits until the app has given one.
        if (pointLocation == null) {
            return;
        }
        // A null list means the download failed. An empty list means parsing failed, and then the
        // loop below does nothing and nothing is inserted.
        ArrayList<Pair<Offer, Restaurant>> offersList = loadOffersList(urloffers);
        if (offersList == null) {
            return;
        }
        // Collect the new offers and restaurants for the database
        Vector<ContentValues> cVVectorOffers = new Vector<>(offersList.size());
        Vector<ContentValues> cVVectorRestaurants = new Vector<>(offersList.size());

        // Declared outside the loop, so its value carries from one offer to the next. It stays 0
        // until an offer with a restaurant is reached.
        float distanceToSet = 0;
        for (Pair<Offer, Restaurant> offer : offersList) {

            ContentValues values = new ContentValues();
            values.put("_id", offer.first.getId());
            values.put("o_restid", offer.first.getRestaurant_id());
            values.put("o_submitdate", offer.first.getSubmitDate());
            values.put("o_fromdate", offer.first.getFromDate());
            values.put("o_todate", offer.first.getToDate());
            values.put("o_text", offer.first.getText());
            values.put("o_title", offer.first.getTitle());
            values.put("o_imgurl", offer.first.getImgurl());
            values.put("o_price", offer.first.getPrice());
            values.put("o_price_list", offer.first.getOldPrice());
            values.put("o_cuisine", offer.first.getCuisine());
            values.put("o_sconto", offer.first.getSconto());
            values.put("o_rating", offer.first.getRating());
            values.put("o_link", offer.first.getLink());
            values.put("o_kind", offer.first.getTipoOfferta());
            values.put("o_validity_days", offer.first.getValidDays());
            values.put("o_validity_time", offer.first.getValidMoment());
            values.put("o_special_price", offer.first.getOffertaSpeciale());
            values.put("o_event", offer.first.getEventDate());

            // A pair may lack its restaurant, and then only the offer row is built.
            if (offer.second != null) {

                ContentValues values2 = new ContentValues();
                // The restaurant row's key is the offer's restaurant id, the same value stored in
                // o_restid, which links the two tables.
                values2.put("_id", offer.first.getRestaurant_id());
                values2.put("r_name", offer.second.getName());
                values2.put("r_lon", offer.second.getLongitude());
                values2.put("r_lat", offer.second.getLatitude());
                values2.put("r_city", offer.second.getCity());
                values2.put("r_mail", offer.second.getMail());
                values2.put("r_address", offer.second.getAddress());
                values2.put("r_type", offer.second.getType());
                values2.put("r_tel", offer.second.getTelephone());
                values2.put("r_web", offer.second.getUrl());
                values2.put("r_imgurl", offer.second.getImgurl());
                values2.put("r_text", offer.second.getText());
                values2.put("r_closing_days", offer.second.getChiusura());
                values2.put("r_imgs_gallery", offer.second.getGallery());
                values2.put("r_unlock_code", offer.second.getUnlockCode());
                values2.put("r_service", offer.second.getServices());

                // Measures from the stored point to this restaurant's coordinates.
                distanceToSet = Utility.getDistance(pointLocation.getLatitude(),pointLocation.getLongitude(),offer.second.getLatitude(),offer.second.getLongitude());

                // ContentValues equality compares every key and value, so a second offer from the
                // same restaurant with identical data adds no second row. Rows that differ in any
                // field are all kept.
                if (!cVVectorRestaurants.contains(values2)) {
                    cVVectorRestaurants.add(values2);
                }
            }
            // Set on every offer row, whether or not the pair had a restaurant.
            values.put("o_distance", distanceToSet);
            cVVectorOffers.add(values);

        }

        // add to database
        if (cVVectorOffers.size() > 0) {
            // A presized array lets toArray fill it in place and not allocate another.
            ContentValues[] cvArray = new ContentValues[cVVectorOffers.size()];
            cVVectorOffers.toArray(cvArray);
            getContext().getContentResolver().bulkInsert(LastDinnerContentProvider.CONTENT_URI_OFFER, cvArray);
        }
        Log.d(TAG, "EasyDinnerSyncAdapter Complete updating " + cVVectorOffers.size() + " Offers Inserted");

        if (cVVectorRestaurants.size() > 0) {
            ContentValues[] cvArray = new ContentValues[cVVectorRestaurants.size()];
            cVVectorRestaurants.toArray(cvArray);
            getContext().getContentResolver().bulkInsert(LastDinnerContentProvider.CONTENT_URI_RESTAURANT, cvArray);
        }
        Log.d(TAG, "EasyDinnerSyncAdapter Complete updating " + cVVectorOffers.size() + " Restaurants Inserted");
    }

    /**
     * Marks the request as expedited and manual, so the sync is asked to run now rather than wait
     * for the periodic schedule.
     */
    public static void syncImmediately(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(getSyncAccount(context),
                context.getString(R.string.content_authority), bundle);
    }

    /**
     * Returns the sync account, creating it if it doesn't exist yet.
     * @param context The context used to access the account service
     */
    public static Account getSyncAccount(Context context) {
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);

        // Create the account type and default account
        Account newAccount = new Account(
                context.getString(R.string.app_name), context.getString(R.string.sync_account_type));

        // If the password doesn't exist, the account doesn't exist
        if ( null == accountManager.getPassword(newAccount) ) {

        /*
         * Add the account and account type, no password or user data
         * If successful, return the Account object, otherwise report an error.
         */
            if (!accountManager.addAccountExplicitly(newAccount, "", null)) {
                // Reached only when the account is missing and cannot be added. Callers receive
                // null in place of an account.
                return null;
            }
            // Runs only on the creation path, so scheduling and the first sync happen when the
            // account is first added and not on later lookups.
            onAccountCreated(newAccount, context);
        }
        return newAccount;
    }

    /**
     * Order: register the periodic schedule, allow the system to sync this account automatically,
     * then ask for a first sync at once.
     */
    private static void onAccountCreated(Account newAccount, Context context) {
        /*
         * Since we've created an account, schedule the periodic sync
         */
        EasyDinnerSyncAdapter.configurePeriodicSync(context, SYNC_INTERVAL, SYNC_FLEXTIME);

        /*
         * Finally, let's do a sync to get things started
         */
        ContentResolver.setSyncAutomatically(newAccount, context.getString(R.string.content_authority), true);
        EasyDinnerSyncAdapter.syncImmediately(context);
    }

    /**
     * Helper method to schedule the sync adapter periodic execution
     */
    public static void configurePeriodicSync(Context context, int syncInterval, int flexTime) {
        Account account = getSyncAccount(context);
        String authority = context.getString(R.string.content_authority);
        // From KitKat on, a SyncRequest can carry the flex window. Older versions use
        // addPeriodicSync, which takes only the interval in seconds and no flex.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // we can enable inexact timers in our periodic sync
            SyncRequest request = new SyncRequest.Builder()
                    .syncPeriodic(syncInterval, flexTime)
                    .setSyncAdapter(account, authority)
                    .build();
            ContentResolver.requestSync(request);
        } else {
            ContentResolver.addPeriodicSync(account,
                    authority, new Bundle(), syncInterval);
        }
    }


    /**
     * Call this before syncs are expected to do work. The account is ensured first, which on first
     * run also schedules and requests a sync. Later sync runs use the latitude and longitude
     * stored here.
     */
    public static void initializeSyncAdapter(Context context, double aLat, double aLong) {
        getSyncAccount(context);
        // The provider string is only a label on the Location. Only the coordinates are used for
        // distances.
        pointLocation = new Location("POINT_LOCATION");
        pointLocation.setLatitude(aLat);
        pointLocation.setLongitude(aLong);
    }

    // Downloads and parses the offers list; returns null if the download fails
    private ArrayList<Pair<Offer, Restaurant>> loadOffersList(String url) {
        // Starts empty, so a parse failure still returns a list. Only an IOException from the
        // download turns it into null.
        ArrayList<Pair<Offer, Restaurant>> result = new ArrayList<>();
        Log.i(TAG, " loadOffersList");
        try {
            Log.i(TAG, " download Offers start");

            InputStream in = downloadUrl(url);

            Log.i(TAG, " download Offers stop");
            EasyDinnerJsonParser jsonparser = new EasyDinnerJsonParser();
            try {
                // Any exception here, including read errors from the stream, is caught by the
                // inner handler and not by the IOException handler below.
                result = jsonparser.parseOffersList(in);
            } catch (Exception e) {
                // Read and parse errors are logged and the empty list is returned, so the sync goes
                // on with no offers.
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Also catches SocketExceptions, which downloadUrl logs and then rethrows.
            Log.e(TAG, "Error ", e);
            result = null;
        }
        return result;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String myurl) throws IOException {
        // The URL is passed through Utility.serverUrl before the GET request is built.
        final HttpGet uri = new HttpGet(Utility.serverUrl(myurl));
        final DefaultHttpClient client = new DefaultHttpClient();

        HttpResponse resp = null;
        try {
            // Other IOExceptions from execute pass to the caller without being logged here.
            resp = client.execute(uri);
        } catch (SocketException excp) {
            Log.e(TAG, excp.getMessage());
            // Rethrown after logging, so loadOffersList still sees the failure and returns null.
            throw excp;
        }
        // Returns the response body as an open stream, and the JSON parser reads from it directly.
        return resp.getEntity().getContent();
    }
}
