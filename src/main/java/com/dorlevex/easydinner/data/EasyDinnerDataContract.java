/*
 * Defines the names shared by the app's SQLite schema and its content provider: the provider
 * authority, the base content URI, the path segments, per-table column keys, MIME types and
 * helpers that add a row id or path segment to a table URI. LastDinnerContentProvider builds its
 * tables, UriMatcher patterns and join from these constants. Renaming a column key or path here
 * therefore changes both the stored schema and the URIs that clients must address.
 */
package com.dorlevex.easydinner.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class EasyDinnerDataContract {

    public static final String CONTENT_AUTHORITY = "com.dorlevex.easydinner.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_OFFER = "offer";

    public static final String PATH_RESTAURANT = "restaurant";

    /**
     * Column keys for the offer table; _ID comes from BaseColumns and becomes the integer primary
     * key in the provider's schema, while o_restid holds the restaurant row id that the provider's
     * join matches against.
     */
    public static final class OfferEntry implements BaseColumns {

        public static final String KEY_OFFER_RESTAURANT_ID = "o_restid";
        public static final String KEY_OFFER_SUBMIT_DATE = "o_submitdate";
        public static final String KEY_OFFER_FROM_DATE = "o_fromdate";
        public static final String KEY_OFFER_TO_DATE = "o_todate";
        public static final String KEY_OFFER_KIND = "o_kind";
        public static final String KEY_OFFER_EVENT_DATE = "o_event";
        public static final String KEY_OFFER_TITLE = "o_title";
        public static final String KEY_OFFER_TEXT = "o_text";
        public static final String KEY_OFFER_PRICE = "o_price";
        public static final String KEY_OFFER_SPECIAL_PRICE = "o_special_price";
        public static final String KEY_OFFER_OLD_PRICE = "o_price_list";
        public static final String KEY_OFFER_SCONTO = "o_sconto";
        public static final String KEY_OFFER_CUISINE = "o_cuisine";
        public static final String KEY_OFFER_RATING = "o_rating";
        public static final String KEY_OFFER_IMAGE_URL= "o_imgurl";
        public static final String KEY_OFFER_VALIDITY_DAYS = "o_validity_days";
        public static final String KEY_OFFER_VALIDITY_TIME = "o_validity_time";
        public static final String KEY_OFFER_LINK = "o_link";
        public static final String KEY_OFFER_DISTANCE = "o_distance";

        /**
         * The offer table name equals its URI path segment, both "offer"; RestaurantEntry differs,
         * with table "restaurants" and path "restaurant", so the two constants cannot be swapped
         * there.
         */
        public static final String TABLE_NAME = EasyDinnerDataContract.PATH_OFFER;

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(EasyDinnerDataContract.PATH_OFFER).build();

        /**
         * Yields "vnd.android.cursor.dir/com.dorlevex.easydinner.provider/offer".
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + EasyDinnerDataContract.PATH_OFFER;

        /**
         * Single-row MIME type that the provider's getType returns for offer/<number> URIs, giving
         * vnd.android.cursor.item/com.dorlevex.easydinner.provider/offer.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + EasyDinnerDataContract.PATH_OFFER;

        public static Uri buildOfferUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildOfferWithRestaurant(String restaurant) {
            return CONTENT_URI.buildUpon().appendPath(restaurant).build();
        }

    }

    /**
     * Column keys for the restaurants table; the provider's schema stores latitude and longitude
     * as TEXT, so readers must parse them as numbers themselves.
     */
    public static final class RestaurantEntry implements BaseColumns {

        public static final String TABLE_NAME = "restaurants";

        public static final String KEY_RESTAURANT_NAME= "r_name";
        public static final String KEY_RESTAURANT_CITY = "r_city";
        public static final String KEY_RESTAURANT_ADDRESS = "r_address";
        public static final String KEY_RESTAURANT_TYPE = "r_type";
        public static final String KEY_RESTAURANT_TEL = "r_tel";
        public static final String KEY_RESTAURANT_MAIL = "r_mail";
        public static final String KEY_RESTAURANT_URL = "r_web";
        public static final String KEY_RESTAURANT_IMGURL= "r_imgurl";
        public static final String KEY_RESTAURANT_LATITUDE = "r_lat";
        public static final String KEY_RESTAURANT_LONGITUDE = "r_lon";
        public static final String KEY_RESTAURANT_CODE= "r_unlock_code";
        public static final String KEY_RESTAURANT_CLOSING_DAYS= "r_closing_days";
        public static final String KEY_RESTAURANT_SERVICE= "r_service";
        public static final String KEY_RESTAURANT_IMG_GALLERY= "r_imgs_gallery";
        public static final String KEY_RESTAURANT_TEXT= "r_text";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_RESTAURANT).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESTAURANT;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RESTAURANT;

        public static Uri buildOfferUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

}
