/*
 * Exposes a local SQLite database of restaurants and offers through Android's ContentProvider
 * interface. A static UriMatcher turns each incoming URI into one of five codes. query, insert,
 * update, delete, bulkInsert and getType each switch on that code to pick a table, add an id
 * condition, or, for offer_restaurant, read an inner join of the two tables. The nested
 * SQLiteOpenHelper creates both tables and on an upgrade drops and rebuilds them, and onCreate
 * deletes the whole database file when the stored refresh time is over 48 hours old. Inserts that
 * produce a row, and every update, delete and completed bulk insert, notify observers of the
 * touched URI and of the join URI.
 */
package com.dorlevex.easydinner.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

public class LastDinnerContentProvider extends ContentProvider {


    private static final String TAG = LastDinnerContentProvider.class.getSimpleName();

    /**
     * Aliases of the contract's restaurant column keys; each holds the same string, so either
     * constant can be used in ContentValues and projections.
     */
    public static final String KEY_RESTAURANT_NAME = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_NAME;
    public static final String KEY_RESTAURANT_CITY = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_CITY;
    public static final String KEY_RESTAURANT_ADDRESS = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_ADDRESS;
    public static final String KEY_RESTAURANT_TYPE = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_TYPE;
    public static final String KEY_RESTAURANT_TEL = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_TEL;
    public static final String KEY_RESTAURANT_MAIL = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_MAIL;
    public static final String KEY_RESTAURANT_URL = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_URL;
    public static final String KEY_RESTAURANT_IMGURL= EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_IMGURL;
    public static final String KEY_RESTAURANT_LATITUDE = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_LATITUDE;
    public static final String KEY_RESTAURANT_LONGITUDE = EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_LONGITUDE;
    public static final String KEY_RESTAURANT_CODE= EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_CODE;
    public static final String KEY_RESTAURANT_CLOSING_DAYS= EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_CLOSING_DAYS;
    public static final String KEY_RESTAURANT_SERVICE= EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_SERVICE;
    public static final String KEY_RESTAURANT_IMG_GALLERY= EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_IMG_GALLERY;
    public static final String KEY_RESTAURANT_TEXT= EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_TEXT;

    /**
     * Aliases of the offer column keys, each equal to the matching
     * EasyDinnerDataContract.OfferEntry constant.
     */
    public static final String KEY_OFFER_RESTAURANT_ID = EasyDinnerDataContract.OfferEntry.KEY_OFFER_RESTAURANT_ID;

    public static final String KEY_OFFER_SUBMIT_DATE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_SUBMIT_DATE;
    public static final String KEY_OFFER_FROM_DATE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_FROM_DATE;
    public static final String KEY_OFFER_TO_DATE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_TO_DATE;
    public static final String KEY_OFFER_KIND = EasyDinnerDataContract.OfferEntry.KEY_OFFER_KIND;
    public static final String KEY_OFFER_EVENT_DATE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_EVENT_DATE;
    public static final String KEY_OFFER_TITLE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_TITLE;
    public static final String KEY_OFFER_TEXT = EasyDinnerDataContract.OfferEntry.KEY_OFFER_TEXT;
    public static final String KEY_OFFER_PRICE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_PRICE;
    public static final String KEY_OFFER_OLD_PRICE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_OLD_PRICE;
    public static final String KEY_OFFER_SCONTO = EasyDinnerDataContract.OfferEntry.KEY_OFFER_SCONTO;
    public static final String KEY_OFFER_CUISINE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_CUISINE;
    public static final String KEY_OFFER_RATING = EasyDinnerDataContract.OfferEntry.KEY_OFFER_RATING;
    public static final String KEY_OFFER_IMAGE_URL= EasyDinnerDataContract.OfferEntry.KEY_OFFER_IMAGE_URL;
    public static final String KEY_OFFER_DISTANCE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_DISTANCE;
    public static final String KEY_OFFER_LINK = EasyDinnerDataContract.OfferEntry.KEY_OFFER_LINK;
    public static final String KEY_OFFER_SPECIAL_PRICE = EasyDinnerDataContract.OfferEntry.KEY_OFFER_SPECIAL_PRICE;
    public static final String KEY_OFFER_VALIDITY_DAYS = EasyDinnerDataContract.OfferEntry.KEY_OFFER_VALIDITY_DAYS;
    public static final String KEY_OFFER_VALIDITY_TIME = EasyDinnerDataContract.OfferEntry.KEY_OFFER_VALIDITY_TIME;

    /**
     * Same value as RestaurantEntry.CONTENT_URI, built by string concatenation instead of
     * Uri.Builder; insert adds new row ids to it.
     */
    public static final Uri CONTENT_URI_RESTAURANT = Uri.parse("content://" + EasyDinnerDataContract.CONTENT_AUTHORITY
            + "/" + EasyDinnerDataContract.PATH_RESTAURANT);

    public static final Uri CONTENT_URI_OFFER = Uri.parse("content://" + EasyDinnerDataContract.CONTENT_AUTHORITY
            + "/" + EasyDinnerDataContract.PATH_OFFER);

    /**
     * Join URI with no counterpart in the contract; queries on it go to getRestaurantFromOffer,
     * and the write methods notify it after changing data so cursors over the join requery when
     * either table changes.
     */
    public static final Uri CONTENT_URI_OFFER_RESTAURANT = Uri.parse("content://" + EasyDinnerDataContract.CONTENT_AUTHORITY
            + "/offer_restaurant");
    /**
     * BaseColumns._ID is "_id", which is the same string for both entries, so this alias serves
     * both tables.
     */
    public static final String _ID = EasyDinnerDataContract.RestaurantEntry._ID;

    /**
     * Assigned in onCreate, which the framework runs before the other provider methods; every read
     * and write below goes through it.
     */
    LastDinnerDatabaseHelper dbHelper;

    /**
     * Match codes produced by uriMatcher; each operation's switch dispatches on them.
     */
    private static final int RESTAURANT = 1;
    private static final int RESTAURANT_ID = 2;
    private static final int OFFER = 3;
    private static final int OFFER_ID = 4;
    private static final int RESTAURANT_BY_OFFER = 5;

    private static final UriMatcher uriMatcher;
    static{
        // NO_MATCH (-1) is returned for any URI that fits no pattern, which sends it to each
        // switch's default. "#" accepts only a numeric segment, so restaurant/12 gives
        // RESTAURANT_ID while restaurant/abc matches nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(EasyDinnerDataContract.CONTENT_AUTHORITY, "restaurant", RESTAURANT);
        uriMatcher.addURI(EasyDinnerDataContract.CONTENT_AUTHORITY, "restaurant/#", RESTAURANT_ID);
        uriMatcher.addURI(EasyDinnerDataContract.CONTENT_AUTHORITY, "offer", OFFER);
        uriMatcher.addURI(EasyDinnerDataContract.CONTENT_AUTHORITY, "offer/#", OFFER_ID);
        // offer_restaurant has no "#" variant, so the join can only be read as a whole collection.
        uriMatcher.addURI(EasyDinnerDataContract.CONTENT_AUTHORITY, "offer_restaurant", RESTAURANT_BY_OFFER);
    }

    /**
     * Shared join that pairs each restaurants row with every offer whose o_restid equals that
     * restaurant's _id; restaurants with no offers drop out because the join is INNER. Both tables
     * have an _id column, so callers must name it with its table, e.g. restaurants._id, in
     * projections and selections.
     */
    private static final SQLiteQueryBuilder sRestaurantByOfferQueryBuilder;

    static {
        sRestaurantByOfferQueryBuilder = new SQLiteQueryBuilder();

        sRestaurantByOfferQueryBuilder.setTables(
                EasyDinnerDataContract.RestaurantEntry.TABLE_NAME
                        + " INNER JOIN " + EasyDinnerDataContract.OfferEntry.TABLE_NAME +
                        " ON " + EasyDinnerDataContract.RestaurantEntry.TABLE_NAME + "." + EasyDinnerDataContract.RestaurantEntry._ID +
                        " = " + EasyDinnerDataContract.OfferEntry.TABLE_NAME + "." + EasyDinnerDataContract.OfferEntry.KEY_OFFER_RESTAURANT_ID);
    }

    /**
     * Owns the lastdinner.db file: creates both tables on first open and, when DATABASE_VERSION is
     * higher than the version stored in the file, throws away all stored data.
     */
    public static class LastDinnerDatabaseHelper extends SQLiteOpenHelper{

        /**
         * The provider's onCreate passes this name to deleteDatabase, so both refer to the same
         * file.
         */
        static final String DATABASE_NAME = "lastdinner.db";

        private static final String TAG = LastDinnerDatabaseHelper.class.getSimpleName();

        //cambiare versione ogni volta che si fa un upgrade del DB
        private static final int DATABASE_VERSION = 11;

        // Database creation sql statement
        private static final String DATABASE_RESTAURANT_CREATE ="CREATE TABLE IF NOT EXISTS " +
                EasyDinnerDataContract.RestaurantEntry.TABLE_NAME +
                " (" + EasyDinnerDataContract.RestaurantEntry._ID + " integer primary key, " +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_NAME + " TEXT ,"+
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_CITY + " TEXT ,"+
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_ADDRESS + " TEXT ,"+
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_TYPE + " TYPE ,"+
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_TEL + " TEXT ,"+
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_MAIL + " TEXT ,"+
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_URL + " TEXT ," +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_IMGURL + " TEXT, " +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_LATITUDE + " TEXT, " +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_LONGITUDE + " TEXT," +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_CODE+ " TEXT," +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_CLOSING_DAYS+ " TEXT," +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_SERVICE+ " TEXT," +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_IMG_GALLERY+ " TEXT," +
                EasyDinnerDataContract.RestaurantEntry.KEY_RESTAURANT_TEXT+ " TEXT" +
                ");";



        private static final String DATABASE_OFFER_CREATE="CREATE TABLE IF NOT EXISTS "+ EasyDinnerDataContract.OfferEntry.TABLE_NAME+
                " ("+ EasyDinnerDataContract.OfferEntry._ID+" integer primary key, "+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_SUBMIT_DATE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_FROM_DATE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_KIND +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_TO_DATE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_EVENT_DATE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_TITLE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_TEXT +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_PRICE +" FLOAT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_OLD_PRICE +" FLOAT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_SCONTO +" integer ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_CUISINE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_RATING +" FLOAT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_IMAGE_URL +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_DISTANCE +" FLOAT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_LINK   +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_SPECIAL_PRICE +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_VALIDITY_DAYS +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_VALIDITY_TIME +" TEXT ,"+
                EasyDinnerDataContract.OfferEntry.KEY_OFFER_RESTAURANT_ID +" integer,"+
                "FOREIGN KEY("+ EasyDinnerDataContract.OfferEntry.KEY_OFFER_RESTAURANT_ID +") REFERENCES "+
                EasyDinnerDataContract.RestaurantEntry.TABLE_NAME + "("+
                EasyDinnerDataContract.RestaurantEntry._ID +")"+
                ");";





        /**
         * Opening is lazy: the file is created or upgraded on the first getReadableDatabase or
         * getWritableDatabase call, not in this constructor.
         */
        public LastDinnerDatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file has no schema version yet, e.g. on first use after the
         * provider's onCreate has deleted the database.
         */
        @Override
        public void onCreate(SQLiteDatabase db){

            db.execSQL(DATABASE_RESTAURANT_CREATE);
            db.execSQL(DATABASE_OFFER_CREATE);
        }

        /**
         * Called when the stored version is below 11; drops both tables and rebuilds them empty,
         * so rows come back only when the app inserts them again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Log.w(TAG, "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS " + EasyDinnerDataContract.RestaurantEntry.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + EasyDinnerDataContract.OfferEntry.TABLE_NAME);
            onCreate(db);

        }

    }


    /**
     * Decides whether to discard the cached database before the helper exists, so the next open
     * finds no file and runs the helper's onCreate; it reports success in every case.
     */
    @Override
    public boolean onCreate(){

        Context context = getContext();

        // If "lastDbRefresh" is absent it reads as 0, so shouldRefreshDB returns true and the
        // database file is deleted.
        SharedPreferences sharedPref =context.getSharedPreferences("sharedpref", Context.MODE_PRIVATE);
        long lastDbRefresh = sharedPref.getLong("lastDbRefresh", 0);
        if (shouldRefreshDB(lastDbRefresh)) {
            // Deletes the file and any companion journal; nothing in this class writes
            // lastDbRefresh, so the age check depends on other code storing that time.
            context.deleteDatabase(LastDinnerDatabaseHelper.DATABASE_NAME);
        }
        dbHelper  = new LastDinnerDatabaseHelper(context);
        return true;
    }

    /**
     * Adds 48 hours in milliseconds (172,800,000) to the stored time and compares the sum with
     * now: a refresh stored at 1,000,000 ms returns true once the clock passes 173,800,000. The
     * int product stays below Integer.MAX_VALUE, so it does not overflow before being widened to
     * long.
     */
    public static boolean shouldRefreshDB(long dbLastRefresh) {
        return dbLastRefresh + 48 * 60 * 60 * 1000 < new Date().getTime();
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Cursor retCursor;
        long id;
        // The match code decides the table and whether the caller's filter is used; the two id
        // routes ignore selection and selectionArgs and filter only by the number in the last path
        // segment.
        switch(uriMatcher.match(uri)){

            case RESTAURANT:
                retCursor = dbHelper.getReadableDatabase().query(EasyDinnerDataContract.RestaurantEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case RESTAURANT_ID:
                // parseId reads the last segment as a long, so restaurant/42 produces the filter
                // _id = '42'.
                id = ContentUris.parseId(uri);
                retCursor = dbHelper.getReadableDatabase().query(EasyDinnerDataContract.RestaurantEntry.TABLE_NAME, projection, EasyDinnerDataContract.RestaurantEntry._ID+" = '" + id + "'", null, null, null, sortOrder);
                break;
            case OFFER:
                Log.i(TAG,"query "+selection);
                retCursor = dbHelper.getReadableDatabase().query(EasyDinnerDataContract.OfferEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case OFFER_ID:
                id = ContentUris.parseId(uri);
                retCursor = dbHelper.getReadableDatabase().query(EasyDinnerDataContract.OfferEntry.TABLE_NAME, projection, EasyDinnerDataContract.OfferEntry._ID+" = '" + id + "'", null, null, null, sortOrder);
                break;

            // Joined read; the caller's projection, selection and sort order pass through
            // unchanged.
            case RESTAURANT_BY_OFFER:
                retCursor = getRestaurantFromOffer(projection,selection,selectionArgs,sortOrder);
                break;
            // Unmatched URIs throw instead of returning a null cursor, so callers get an exception
            // for a bad path.
            default: throw new UnsupportedOperationException("Unknown uri: " + uri);


        }
        // Registers the cursor for change notifications on the requested URI, so the notifyChange
        // calls in the write methods make loaders watching it requery.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return retCursor;
    }


    /**
     * Collection and id URIs insert into the same table; any id in the URI is ignored, and the row
     * id comes from the values or from SQLite. CONFLICT_REPLACE deletes an existing row with the
     * same _id before inserting, so sending a row again overwrites it.
     */
    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        SQLiteDatabase db;

        db = dbHelper.getWritableDatabase();
        long rowID=0;
        Uri insertUri=null;
        switch (uriMatcher.match(_uri)) {
            case RESTAURANT:
            case RESTAURANT_ID:
                rowID = db.insertWithOnConflict(EasyDinnerDataContract.RestaurantEntry.TABLE_NAME, "restaurant", _initialValues, SQLiteDatabase.CONFLICT_REPLACE);

                insertUri = ContentUris.withAppendedId(CONTENT_URI_RESTAURANT, rowID);
                break;
            case OFFER:
            case OFFER_ID:
                rowID = db.insertWithOnConflict(EasyDinnerDataContract.OfferEntry.TABLE_NAME, "offer", _initialValues,SQLiteDatabase.CONFLICT_REPLACE);
                insertUri = ContentUris.withAppendedId(CONTENT_URI_OFFER, rowID);
                break;
            // An unknown URI leaves rowID at 0 and insertUri null, so no observer is notified and
            // null is returned.
            default:
                break;
        }
        // Only a positive rowID triggers notification, so a failed insert (-1) notifies no
        // observer and returns null.
        if (rowID>0)
        {
            getContext().getContentResolver().notifyChange(insertUri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_OFFER_RESTAURANT, null);
        }
        return rowID < 0 ? null : insertUri;
    }


    /**
     * Id routes join the path id to any caller filter with AND: offer/9 with selection o_kind=?
     * becomes _id=9 AND (o_kind=?), and selectionArgs bind only the caller's part.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case RESTAURANT:
                count = db.delete(EasyDinnerDataContract.RestaurantEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case RESTAURANT_ID:
                // Segment 0 is "restaurant" and segment 1 the id, which UriMatcher has already
                // required to be numeric.
                String segment = uri.getPathSegments().get(1);
                count = db.delete(
                        EasyDinnerDataContract.RestaurantEntry.TABLE_NAME,
                        EasyDinnerDataContract.RestaurantEntry._ID + "=" + segment
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;
            case OFFER:
                count = db.delete(EasyDinnerDataContract.OfferEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case OFFER_ID:
                segment = uri.getPathSegments().get(1);
                count = db.delete(
                        EasyDinnerDataContract.OfferEntry.TABLE_NAME,
                        EasyDinnerDataContract.OfferEntry._ID + "=" + segment
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;

            // Unknown URIs throw IllegalArgumentException here, while query and getType throw
            // UnsupportedOperationException.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_OFFER_RESTAURANT, null);
        return count;
    }

    /**
     * Routes the same way as delete: whole-table updates use only the caller's filter, id routes
     * add _id=<segment> in front of it, and the result is the number of rows SQLite changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case RESTAURANT:
                count = db.update(EasyDinnerDataContract.RestaurantEntry.TABLE_NAME, values, selection, selectionArgs);
                break;
            case RESTAURANT_ID:
                String segment = uri.getPathSegments().get(1);
                count = db.update(
                        EasyDinnerDataContract.RestaurantEntry.TABLE_NAME,
                        values,
                        EasyDinnerDataContract.RestaurantEntry._ID + "=" + segment + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;
            case OFFER:
                count = db.update(EasyDinnerDataContract.OfferEntry.TABLE_NAME, values, selection,selectionArgs);
                break;
            case OFFER_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update(
                        EasyDinnerDataContract.OfferEntry.TABLE_NAME,
                        values,
                        EasyDinnerDataContract.OfferEntry._ID + "=" + segment
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_OFFER_RESTAURANT, null);
        return count;
    }

    /**
     * Writes all rows in one transaction, so the batch is all-or-nothing: a row whose insert
     * returns 0 or less throws SQLException, endTransaction in finally then rolls back every row
     * already written, and no notification is sent.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = null;
        switch (uriMatcher.match(uri)) {
            case RESTAURANT:
            case RESTAURANT_ID:
                table = EasyDinnerDataContract.RestaurantEntry.TABLE_NAME;
                break;

            case OFFER:
            case OFFER_ID:
                table = EasyDinnerDataContract.OfferEntry.TABLE_NAME;
                break;
            default:
                break;
        }


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int numInserted;
        try {
            // Each row replaces any existing row with the same _id, so sending a batch again
            // updates those rows rather than adding copies.
            for (ContentValues cv : values) {
                long newID = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                if (newID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            // Marking success is what lets endTransaction commit; the notifications go out on this
            // success path, before the commit in finally.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_OFFER_RESTAURANT, null);
            // Counts every element, including rows that replaced existing ones.
            numInserted = values.length;
        } finally {
            db.endTransaction();
        }
        return numInserted;
    }

    /**
     * Maps match codes to the contract's MIME types; the join route reports the restaurant
     * directory type.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case RESTAURANT:
                return EasyDinnerDataContract.RestaurantEntry.CONTENT_TYPE;
            case RESTAURANT_ID:
                return EasyDinnerDataContract.RestaurantEntry.CONTENT_ITEM_TYPE;
            case OFFER:
                return EasyDinnerDataContract.OfferEntry.CONTENT_TYPE;
            case OFFER_ID:
                return EasyDinnerDataContract.OfferEntry.CONTENT_ITEM_TYPE;
            case RESTAURANT_BY_OFFER:
                return EasyDinnerDataContract.RestaurantEntry.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Runs the shared join on a readable database with no grouping or having clause; a null
     * projection returns the columns of both tables.
     */
    private Cursor getRestaurantFromOffer(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return sRestaurantByOfferQueryBuilder.query(db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }
}
