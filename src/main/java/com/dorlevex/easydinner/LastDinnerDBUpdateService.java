/*
 * Answers background requests delivered as intents, one at a time on the IntentService worker
 * thread; the REQUEST_TYPE extra picks one of four branches. restaurantsList and restaurantDetail
 * download a feed and return the parsed data in a Bundle, updateDb replaces the stored offer and
 * restaurant tables from the offer feed, and recomputeDb rewrites each stored offer's distance for
 * a new position. Each result goes back through the ResultReceiver passed in the "receiver" extra
 * as a status code; both branches that change stored rows also send a local ACTION broadcast. All
 * three loaders share downloadUrl and close its stream in a finally block.
 */
package com.dorlevex.easydinner;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.data.Restaurant;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

public class LastDinnerDBUpdateService extends IntentService {
	/**
	 * Action of the local broadcast sent after updateDb and recomputeDb have changed stored
	 * offers, so listeners can reload them.
	 */
	public static final String ACTION = "com.dorlevex.easydinner.DbUpdated";
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Result codes for the caller's ResultReceiver; each known request type sends STATUS_RUNNING
	 * first and then a final code.
	 */
	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_FINISHED_RESTAURANT_LIST = 2;
	public static final int STATUS_FINISHED_OFFERS_LIST = 3;
	public static final int STATUS_ERROR = 4;
	public static final int STATUS_ERROR_NO_CONNECTION = 5;
	public static final int STATUS_CACHED_RESULTS = 6;
	/**
	 * Extra key whose string value onHandleIntent compares against the four request names.
	 */
	public static final String REQUEST_TYPE = "REQUEST_TYPE";
	public static final String MENU_ID = "MENU_ID";
	public static final String RESTAURANT_ID = "RESTAURANT_ID";
	private static final String TAG = "LastDinnerDBUpdateService";

	public LastDinnerDBUpdateService() {
		// IntentService needs a name for its worker thread; the class name is used.
		super(LastDinnerDBUpdateService.class.getName());
	}

	public boolean isOnline() {
		// getActiveNetworkInfo is null with no network; a network that is still connecting counts
		// as online, so a request can still fail later with an IOException.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * The lat, lon and radius extras default to 0, 0 and 10, so an intent without a radius asks
	 * the list feed for dist=10.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i(TAG, "onHandleIntent " + intent.getStringExtra(REQUEST_TYPE));
		ResultReceiver receiver = intent
				.getParcelableExtra("receiver");
		// Error replies send b as it stands; it is still empty then, because each failing load
		// throws before anything is put into it.
		Bundle b = new Bundle();
		if (isOnline()) {
			String msg = intent.getStringExtra(REQUEST_TYPE);
			double lat = intent.getDoubleExtra("lat", 0);
			double lon = intent.getDoubleExtra("lon", 0);
			double radius = intent.getDoubleExtra("radius", 10);
			if (msg.equals("restaurantsList")) {
				receiver.send(STATUS_RUNNING, Bundle.EMPTY);

				try {
					// Download and parse the restaurant list
					ArrayList<Restaurant> restaurantList = loadRestaurantList(
							"http://www.restaurant-offers.example/?feed=risto&lat=" + lat + "&long=" + lon
							+ "&dist=" + radius);
					// Logged only after the download and parse have succeeded.
					Log.i(TAG, "Restaurant API http://www.restaurant-offers.example/?feed=risto&lat=" + lat + "&long=" + lon
							+ "&dist=" + radius);
					b.putParcelableArrayList(
							"RestaurantList",
							restaurantList);

					for (Restaurant rest : restaurantList) {
						Log.i(TAG, "Rest " + rest.getName());
					}

					// The caller finds the parsed list under the key "RestaurantList".
					receiver.send(STATUS_FINISHED_RESTAURANT_LIST, b);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					receiver.send(STATUS_ERROR, b);
				} catch (IOException e) {
					e.printStackTrace();
					receiver.send(STATUS_ERROR_NO_CONNECTION, b);
				}

			} else if (msg.equals("restaurantDetail")) {
				receiver.send(STATUS_RUNNING, Bundle.EMPTY);
				Bundle bundle = intent.getExtras();
				// The downloaded record supplies only mail, url, telephone and image url, which
				// are copied onto the restaurant the caller sent, so its other fields are kept.
				Restaurant selectedRestaurant = bundle
						.getParcelable("Restaurant");

				// Download and parse the xml
				try {
					Restaurant rest = loadMenuList("http://www.restaurant-offers.example/?feed=risto&id="
							+ selectedRestaurant.getId());
					selectedRestaurant.setMail(rest.getMail());
					selectedRestaurant.setUrl(rest.getUrl());
					selectedRestaurant.setTelephone(rest.getTelephone());
					selectedRestaurant.setImgurl(rest.getImgurl());
					b.putParcelable("Restaurant",selectedRestaurant);

					receiver.send(STATUS_FINISHED, b);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					receiver.send(STATUS_ERROR, b);
				} catch (IOException e) {
					e.printStackTrace();
					receiver.send(STATUS_ERROR_NO_CONNECTION, b);
				}

			} else if (msg.equals("updateDb")) {
				receiver.send(STATUS_RUNNING, Bundle.EMPTY);
				// Origin for the o_distance value computed for each offer that has a restaurant.
				Location pointLocation = new Location("POINT_LOCATION");
				pointLocation.setLatitude(lat);
				pointLocation.setLongitude(lon);
				try {
					ContentResolver contextR=getContentResolver();
					ArrayList<Pair<Offer, Restaurant>> offerList = loadOffersList("http://www.restaurant-offers.example/appjson.php");
					// the stored rows go only once the new feed has been read
					contextR.delete(LastDinnerContentProvider.CONTENT_URI_RESTAURANT,null,null);
					contextR.delete(LastDinnerContentProvider.CONTENT_URI_OFFER,null,null);

					// One offer row per feed pair, so the array is sized to the feed; restaurant
					// rows go into a list because duplicates are dropped and their count is not
					// known in advance.
					ContentValues[] cvArrO = new ContentValues[offerList.size()];

					int j = 0;
					ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();
					for (Pair<Offer, Restaurant> r : offerList) {
						ContentValues valuesOffer = new ContentValues();
						ContentValues values;
						valuesOffer.put("_id",
								r.first.getId());
						valuesOffer.put(
								"o_restid",
								r.first.getRestaurant_id());
						valuesOffer.put(
								"o_submitdate",
								r.first.getSubmitDate());
						valuesOffer.put(
								"o_fromdate",
								r.first.getFromDate());
						valuesOffer.put(
								"o_todate",
								r.first.getToDate());

						valuesOffer.put("o_text", r.first.getText());
						valuesOffer.put("o_title", r.first.getTitle());
						valuesOffer
								.put("o_imgurl", r.first.getImgurl());
						valuesOffer
								.put("o_price", r.first.getPrice());
						valuesOffer.put("o_price_list",r.first.getOldPrice());
						valuesOffer
								.put("o_cuisine", r.first.getCuisine());
						valuesOffer
								.put("o_sconto", r.first.getSconto());
						valuesOffer
								.put("o_rating", r.first.getRating());
						valuesOffer.put("o_link", r.first.getLink());
						valuesOffer.put(
								"o_kind",
								r.first.getTipoOfferta());
						valuesOffer
								.put("o_validity_days",r.first.getValidDays());
						valuesOffer
								.put("o_validity_time",r.first.getValidMoment());
						valuesOffer
								.put("o_special_price",r.first.getOffertaSpeciale());
						valuesOffer
								.put("o_event",r.first.getEventDate());

						// An offer without a restaurant gets no restaurant row and no o_distance
						// column.
						if (r.second != null) {
							values = new ContentValues();
							values.put("_id",
									r.second.getId());
							values.put(
									"r_name",
									r.second.getName());
							values.put("r_lon",
									r.second.getLongitude());
							values.put("r_lat",
									r.second.getLatitude());
							values.put("r_city",
									r.second.getCity());
							values.put("r_mail",
									r.second.getMail());
							values.put(
									"r_address",
									r.second.getAddress());
							values.put("r_type",
									r.second.getType());
							values.put("r_tel",
									r.second.getTelephone());

							values.put("r_web",
									r.second.getUrl());
							values.put(
									"r_imgurl",
									r.second.getImgurl());

							values.put(
									"r_text",
									r.second.getText());
							values.put(
									"r_closing_days",
									r.second.getChiusura());
							values.put(
									"r_imgs_gallery",
									r.second.getGallery());
							values.put("r_unlock_code",
									r.second.getUnlockCode());
							values.put("r_service",
									r.second.getServices());
							
							// The same restaurant may appear in several offers
							if (!cvArr.contains(values)){

								// contains relies on ContentValues.equals, which compares every
								// key and value, so a restaurant is skipped only when all its
								// columns match an earlier one; the lookup is linear, giving
								// quadratic work over many restaurants.
								cvArr.add(values);
							}
							// Distance from the request point to the restaurant, stored on the
							// offer row for sorting or display.
							valuesOffer
							.put("o_distance",Utility.getDistance(pointLocation.getLatitude(), pointLocation.getLongitude(), r.second.getLatitude(),r.second.getLongitude()));
						}
						
						cvArrO[j++] = valuesOffer;
					}
					// Both tables were emptied above, so these two inserts become their entire
					// contents.
					contextR
							.bulkInsert(
									LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
									cvArr.toArray(new ContentValues[cvArr
											.size()]));

					contextR.bulkInsert(
							LastDinnerContentProvider.CONTENT_URI_OFFER,
							cvArrO);

					// Sent only after both inserts, so listeners that reload see the new rows.
					Intent in = new Intent(ACTION);
					LocalBroadcastManager.getInstance(this).sendBroadcast(in);
					
				receiver.send(STATUS_FINISHED, Bundle.EMPTY);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					receiver.send(STATUS_ERROR_NO_CONNECTION, b);
				} catch (IOException e) {
					e.printStackTrace();
					receiver.send(STATUS_ERROR_NO_CONNECTION, b);
				}
			}else if (msg.equals("recomputeDb")) {
				receiver.send(STATUS_RUNNING, Bundle.EMPTY);
				ContentResolver contextR=getContentResolver();
				
				// Queries the joined offer and restaurant URI; the selection keeps only rows with
				// a non-null, non-empty offer id.
				String[] projection = { "offer._id", "r_lat","r_lon"};
				String	selection = "((" + "offer._id" + " NOTNULL) AND (" + "offer._id" + " != '' ))";
				String sortOrder = null;

				Cursor cur = getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT, projection, selection, null, sortOrder); 

				while (cur.moveToNext()) {
					// restoId holds the offer id read from the join, which the update below
					// matches against the offer table's _id.
					String restoId = cur.getString(cur.getColumnIndex("_id"));
					double rLat = cur.getDouble(cur.getColumnIndex("r_lat"));
					double rLon = cur.getDouble(cur.getColumnIndex("r_lon"));
					// Uses only stored coordinates and the new request position, with no download,
					// yet this branch sits inside the isOnline check, so offline it is answered
					// with STATUS_ERROR_NO_CONNECTION.
					float distance = Utility.getDistance(lat,
							lon, rLat,rLon);
					ContentValues valuesOffer = new ContentValues();

					valuesOffer
							.put("o_distance",
									distance);
					contextR.update(LastDinnerContentProvider.CONTENT_URI_OFFER, valuesOffer,"_id"
							+ "=?", new String[] { restoId });

				}
				cur.close();
				Intent in = new Intent(ACTION);
				LocalBroadcastManager.getInstance(this).sendBroadcast(in);
				// STATUS_CACHED_RESULTS tells the caller the answer came from stored rows rather
				// than a fresh feed.
				receiver.send(STATUS_CACHED_RESULTS, Bundle.EMPTY);

			}
		} else {
			// Offline, every request type gets this code and no extras are read.
			receiver.send(STATUS_ERROR_NO_CONNECTION, b);

		}

	}

	// Given a URL string, initialize a InputStream you can read from.
	private InputStream downloadUrl(String urlString) throws IOException {
		// The URL goes through Utility.serverUrl before the GET; the returned entity stream is
		// left open, and each loader closes it in its finally block.
		DefaultHttpClient client = new DefaultHttpClient();

		HttpGet uri = new HttpGet(Utility.serverUrl(urlString));
		HttpResponse resp;

		resp = client.execute(uri);

		return resp.getEntity().getContent();	  
	}

	private Restaurant loadMenuList(String url) throws XmlPullParserException,
			IOException {
		InputStream stream = null;
		// Unlike the other loaders, this feed is parsed as XML; the Restaurant created here is
		// replaced by the parser's result.
		LastDinnerXmlParser xmlparser = new LastDinnerXmlParser();
		Restaurant rest = new Restaurant();
		Log.i(TAG, " loadMenuList");
		try {
			stream = downloadUrl(url);
			rest = xmlparser.parse(stream);
		} finally {
			if (stream != null) {
				// Closing in finally releases the connection whether parsing succeeded or threw.
				stream.close();
			}
		}
		return rest;
	}

	private ArrayList<Restaurant> loadRestaurantList(String url)
			throws XmlPullParserException, IOException {
		InputStream stream = null;
		ArrayList<Restaurant> restaurantList = new ArrayList<Restaurant>();
		Log.i(TAG, " loadRestaurantList");

		try {

			Log.i(TAG, " download Restaurants start");
			stream = downloadUrl(url);
			Log.i(TAG, " download Restaurants stop");
			// Parsed as JSON; the stream stays open until the finally block below, even when
			// parsing fails.
			EasyDinnerJsonParser jsonparser = new EasyDinnerJsonParser();
			try {
				restaurantList = jsonparser.parseRestaurantsList(stream);
			} catch (Exception e) {
				// a list that can't be read fails the request, as a failed download does
				throw new IOException(e);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return restaurantList;
	}

	/**
	 * Returns each offer paired with its restaurant; the restaurant can be null, which updateDb
	 * checks.
	 */
	private ArrayList<Pair<Offer, Restaurant>> loadOffersList(String url)
			throws IOException {
		InputStream stream = null;
		ArrayList<Pair<Offer, Restaurant>> offersList = new ArrayList<Pair<Offer, Restaurant>>();
		Log.i(TAG, " loadOffersList");

		try {

			Log.i(TAG, " download Offers start");
			stream = downloadUrl(url);
			Log.i(TAG, " download Offers stop");
			EasyDinnerJsonParser jsonparser = new EasyDinnerJsonParser();
			try {
				offersList = jsonparser.parseOffersList(stream);
			} catch (Exception e) {
				// a feed that can't be read fails the update, as a failed download does
				throw new IOException(e);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return offersList;
	}

}
