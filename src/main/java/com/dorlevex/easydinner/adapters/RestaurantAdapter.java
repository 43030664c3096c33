/*
 * Shows restaurant cursor rows in a list, each with its name, address and distance from a fixed
 * point, and turns cursor rows into Restaurant objects. getView reads the row at the list position
 * by column index. The distance is measured from the Location built once in the constructor. The
 * three Restaurant getters reach their row by position, by a name substring or by id, all moving
 * the adapter's single cursor and leaving it on the row they read.
 */
package com.dorlevex.easydinner.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.data.Restaurant;

import java.math.BigDecimal;

public class RestaurantAdapter extends SimpleCursorAdapter {
	private static final String TAG = "RestaurantAdapter";

	private Context context;
	private double clong;
	private double clat;
	private Location location;

	/**
	 * The origin Location is fixed here from clat and clong. Nothing later updates it, so every
	 * distance is measured from this point.
	 */
	@SuppressLint("NewApi")
	public RestaurantAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, double clong , double clat, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.clong = clong;
		this.clat = clat;
		Log.i(TAG, "lat " + clat + " long " + clong);
		location = new Location("POINT_LOCATION");
		location.setLatitude(clat);
		location.setLongitude(clong);
	}

	/**
	 * Reuses convertView when the list passes one and inflates list_item only when it is null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null) {
			row = View.inflate(context, R.layout.list_item, null);
		}
		getCursor().moveToPosition(position);
		TextView name = (TextView) row.findViewById(R.id.name);
		// Columns are read by index, so the cursor's projection must have the name at index 1 and
		// the two address parts at indexes 2 and 3. For example, "Via X" and "Milano" are shown as
		// "Via X, Milano".
		name.setText(getCursor().getString(1));
		TextView address = (TextView) row.findViewById(R.id.address);

		// The address and distance views are null-checked, so the layout may leave them out;
		// R.id.name has no check and must exist.
		if (address != null) {
			address.setText(getCursor().getString(2) + ", " + getCursor().getString(3));
		}
		TextView distanceFld = (TextView) row.findViewById(R.id.distance);
		if (distanceFld != null) {
			double restLat = getCursor().getDouble(
					getCursor().getColumnIndex("r_lat"));
			double restLong = getCursor().getDouble(
					getCursor().getColumnIndex("r_lon"));
			Location restlocation = new Location("REST_LOCATION");
			restlocation.setLatitude(restLat);
			restlocation.setLongitude(restLong);
			// distanceTo gives metres. Dividing by 1000 and rounding to two places turns 1500 m
			// into "1.50 Km". The origin is the clat and clong given to the constructor.
			float distance = location.distanceTo(restlocation);
			BigDecimal bddistance = new BigDecimal(distance/1000).setScale(
					2, BigDecimal.ROUND_HALF_EVEN);
			distanceFld.setText(bddistance + " Km");
		}
		return row;
	}

	/**
	 * Moves the cursor to position and builds a Restaurant from the eleven-argument constructor
	 * plus the gallery, closing-days and service setters. Returns null only when there is no
	 * cursor.
	 */
	public Restaurant getRestaurant(int position) {
		Restaurant _r = null;
		String rest_address;
		String rest_city;
		String rest_name;
		int rest_id;
		String rest_mail;
		String rest_img;
		double rest_latitude;
		double rest_longitude;
		String rest_URL;
		String rest_text;
		String rest_phone;
		String image_gallery;
		String services;
		String closingDays;

		Log.i(TAG, "position " + position);

		if (getCursor() != null) {
			getCursor().moveToPosition(position);
			rest_img = getCursor().getString(
					getCursor().getColumnIndex("r_imgurl"));
			rest_mail = getCursor().getString(
					getCursor().getColumnIndex("r_mail"));
			rest_name = getCursor().getString(
					getCursor().getColumnIndex("r_name"));
			rest_id = getCursor().getInt(
					getCursor().getColumnIndex("_id"));
			rest_city = getCursor().getString(
					getCursor().getColumnIndex("r_city"));
			rest_address = getCursor().getString(
					getCursor().getColumnIndex("r_address"));
			rest_latitude = getCursor().getDouble(
					getCursor().getColumnIndex("r_lat"));
			rest_longitude = getCursor().getDouble(
					getCursor().getColumnIndex("r_lon"));
			rest_URL = getCursor().getString(
					getCursor().getColumnIndex("r_web"));
			rest_phone = getCursor().getString(
					getCursor().getColumnIndex("r_tel"));
			rest_text = getCursor().getString(
					getCursor().getColumnIndex("r_text"));
			image_gallery = getCursor().getString(
					getCursor().getColumnIndex("r_imgs_gallery"));

			closingDays = getCursor().getString(
					getCursor().getColumnIndex("r_closing_days"));

			services = getCursor().getString(
					getCursor().getColumnIndex("r_service"));

			_r = new Restaurant(rest_id, rest_name, rest_address, rest_city,
					rest_latitude, rest_longitude, rest_img, rest_mail,
					rest_URL, rest_phone, rest_text);
			_r.setGallery(image_gallery);
			_r.setChiusura(closingDays);
			_r.setServices(services);

		}
		return _r;
	}

	/**
	 * Scans from the first row and stops at the first r_name that contains restaurant_name as a
	 * case-sensitive substring, so "Roma" matches "Pizzeria Roma". The shared cursor is left on
	 * that row. Returns null when no row matches.
	 */
	public Restaurant getRestaurantByName(String restaurant_name) {
		String rest_address;
		String rest_city;
		String rest_name;
		int rest_id;
		String rest_mail;
		String rest_img;
		double rest_latitude;
		double rest_longitude;
		String rest_URL;
		String rest_text;
		String rest_phone;
		String image_gallery;
		String services;
		String closingDays;
		Restaurant _r = null;

		if (getCursor() != null) {
			getCursor().moveToFirst();
			// Calls contains on each row's r_name, so every r_name must be non-null. An empty
			// restaurant_name matches the first row, because every string contains "".
			while (!getCursor().isAfterLast() && getCursor()
					.getString(
							getCursor().getColumnIndex("r_name"))
					.contains(restaurant_name) != true) {
				getCursor().moveToNext();
			}
			// On an empty cursor, moveToFirst leaves it after the last row, so this returns null
			// at once.
			if (getCursor().isAfterLast()) {
				return null;
			}
			rest_img = getCursor().getString(
					getCursor().getColumnIndex("r_imgurl"));
			rest_mail = getCursor().getString(
					getCursor().getColumnIndex("r_mail"));
			rest_name = getCursor().getString(
					getCursor().getColumnIndex("r_name"));
			rest_id = getCursor().getInt(
					getCursor().getColumnIndex("_id"));
			rest_city = getCursor().getString(
					getCursor().getColumnIndex("r_city"));
			rest_address = getCursor().getString(
					getCursor().getColumnIndex("r_address"));
			rest_latitude = getCursor().getDouble(
					getCursor().getColumnIndex("r_lat"));
			rest_longitude = getCursor().getDouble(
					getCursor().getColumnIndex("r_lon"));
			rest_URL = getCursor().getString(
					getCursor().getColumnIndex("r_web"));
			rest_phone = getCursor().getString(
					getCursor().getColumnIndex("r_tel"));
			rest_text = getCursor().getString(
					getCursor().getColumnIndex("r_text"));
			image_gallery = getCursor().getString(
					getCursor().getColumnIndex("r_imgs_gallery"));
			closingDays = getCursor().getString(
					getCursor().getColumnIndex("r_closing_days"));
			services = getCursor().getString(
					getCursor().getColumnIndex("r_service"));

			_r = new Restaurant(rest_id, rest_name, rest_address, rest_city,
					rest_latitude, rest_longitude, rest_img, rest_mail,
					rest_URL, rest_phone, rest_text);
			_r.setGallery(image_gallery);
			_r.setChiusura(closingDays);
			_r.setServices(services);

		}
		return _r;

	}

	/**
	 * Scans from the first row for the row whose _id equals restaurantId and leaves the shared
	 * cursor there. Returns null when no row has that id.
	 */
	public Restaurant getRestaurantById(int restaurantId) {
		String rest_address;
		String rest_city;
		String rest_name;
		int rest_id;
		String rest_mail;
		String rest_img;
		double rest_latitude;
		double rest_longitude;
		String rest_URL;
		String rest_text;
		String rest_phone;
		String image_gallery;
		String services;
		String closingDays;
		Restaurant _r = null;

		if (getCursor() != null) {
			getCursor().moveToFirst();
			// Compares the integer _id of each row; with duplicate ids the first match wins.
			while (!getCursor().isAfterLast() && getCursor().getInt(
					getCursor().getColumnIndex("_id")) != restaurantId) {
				getCursor().moveToNext();
			}
			if (getCursor().isAfterLast()) {
				return null;
			}
			Log.i(TAG, "getRestaurantById " + restaurantId);
			// This is the adapter's own cursor and not a new query, so it is read in place and
			// left open.
			Cursor cur = getCursor();
			rest_img = cur.getString(cur.getColumnIndex("r_imgurl"));
			rest_mail = cur.getString(cur.getColumnIndex("r_mail"));
			rest_name = cur.getString(cur.getColumnIndex("r_name"));
			rest_id = cur.getInt(cur.getColumnIndex("_id"));
			rest_city = cur.getString(cur.getColumnIndex("r_city"));
			rest_address = cur.getString(cur.getColumnIndex("r_address"));
			rest_latitude = cur.getDouble(cur.getColumnIndex("r_lat"));
			rest_longitude = cur.getDouble(cur.getColumnIndex("r_lon"));
			rest_URL = cur.getString(cur.getColumnIndex("r_web"));
			rest_phone = cur.getString(cur.getColumnIndex("r_tel"));
			rest_text = cur.getString(cur.getColumnIndex("r_text"));
			image_gallery = cur.getString(cur.getColumnIndex("r_imgs_gallery"));
			closingDays = cur.getString(cur.getColumnIndex("r_closing_days"));
			services = cur.getString(cur.getColumnIndex("r_service"));

			_r = new Restaurant(rest_id, rest_name, rest_address, rest_city,
					rest_latitude, rest_longitude, rest_img, rest_mail,
					rest_URL, rest_phone, rest_text);
			_r.setGallery(image_gallery);
			_r.setChiusura(closingDays);
			_r.setServices(services);

		}
		return _r;
	}
};
