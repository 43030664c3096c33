/*
 * Binds a cursor of offer rows to list item views, and for each row looks up its restaurant
 * through the content provider to show the name, address and distance from a reference point given
 * to the constructor. Every public helper moves the adapter's one shared cursor to the requested
 * position before reading, so any call changes the cursor's position for whatever reads it next.
 * Each restaurant lookup is a separate query keyed by the offer's o_restid, and its result cursor
 * is closed before returning. getOffer copies one row's columns into an Offer for callers outside
 * the list.
 */
package com.dorlevex.easydinner.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.VolleySingleton;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.views.FadeInNetworkImageView;

import java.math.BigDecimal;

@SuppressWarnings("deprecation")
public class RestaurantOfferAdapter extends SimpleCursorAdapter {
	private static final String TAG = "RestaurantOfferAdapter";
	private final LayoutInflater mLayoutInflater;
	private Context context;

	private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	/**
	 * Reference point coordinates, fixed at construction; getView copies them back into location
	 * before each distance.
	 */
	private double clong;
	private double clat;
	/**
	 * Reused reference Location, so each getView call does not allocate a new one.
	 */
	private Location location;
	private ImageLoader mImageLoader;

	/**
	 * Note the argument order: longitude comes before latitude.
	 */
	public RestaurantOfferAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, double clong, double clat, int flags) {
		super(context, layout, c, from, to, flags);
		mLayoutInflater = LayoutInflater.from(context);
		this.context = context;

		this.clong = clong;
		this.clat = clat;
		Log.i(TAG, "lat " + clat + " long " + clong);
		// The provider string is only a label; distanceTo works from the latitude and longitude
		// set below.
		location = new Location("POINT_LOCATION");
		location.setLatitude(this.clat);
		location.setLongitude(this.clong);
		mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		location.setLatitude(clat);
		location.setLongitude(clong);
		// A new row inflates the layout once and caches its child views in a ViewHolder tag, so
		// recycled rows skip the findViewById calls.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.offer_list_item_sample, parent, false);
			vh = new ViewHolder();
			vh.txtLineOne = (TextView) convertView.findViewById(R.id.name);
			vh.txtLineTwo = (TextView) convertView.findViewById(R.id.address);
			vh.txtLineThree = (TextView) convertView.findViewById(R.id.offer_kind_tv_offerlist);
			vh.txtLineFour = (TextView) convertView.findViewById(R.id.newprice);
			vh.txtLineFive = (TextView) convertView.findViewById(R.id.validity);
			vh.distanceTxt = (TextView) convertView.findViewById(R.id.distance);

			vh.txtLineSix = (TextView) convertView.findViewById(R.id.oldprice);
			vh.discountTxt = (TextView) convertView
					.findViewById(R.id.discountRatio);
			vh.oldPriceFrom = (TextView) convertView
					.findViewById(R.id.oldpricefrom);
			vh.oldPriceTo = (TextView) convertView.findViewById(R.id.oldpriceto);

			vh.imageView = (FadeInNetworkImageView) convertView
					.findViewById(R.id.image);

			convertView.setTag(vh);

			convertView.setBackgroundColor(Color.parseColor("#4597CD"));

		} else {
			vh = (ViewHolder) convertView.getTag();

			// A recycled row still holds the previous row's image URL; it is dropped here before
			// the new URL is bound below.
			vh.imageView.setImageUrl(null, mImageLoader);
		}

		// Every column read below depends on this move; getReferredRestaurantLocation moves the
		// cursor to the same position again.
		getCursor().moveToPosition(position);

		convertView.setBackgroundResource(R.color.LightGrey);

		// The restaurant's coordinates come from a separate provider query; the result is in
		// metres.
		float distance = location
				.distanceTo(getReferredRestaurantLocation(position));

		// Metres become kilometres rounded half-even to two places, e.g. 1234.5 m gives 1.2345 and
		// then "1.23Km".
		BigDecimal bddistance = new BigDecimal(distance / 1000);
		bddistance = bddistance.setScale(2, BigDecimal.ROUND_HALF_EVEN);

		vh.distanceTxt.setText(context.getResources()
				.getString(R.string.distance) + " " + bddistance.toString()
				+ "Km");
		String imgurl = getCursor().getString(
				getCursor().getColumnIndex("o_imgurl"));

		vh.imageView.setImageUrl(Uri.parse(imgurl).toString(), mImageLoader);

		String name = getCursor().getString(
				getCursor().getColumnIndex("o_title"));
		String val = getCursor().getString(
				getCursor().getColumnIndex("o_todate"));
		// These values are read as text and suffixed, so a null column shows as "null€" or
		// "null%".
		String price = getCursor().getString(
				getCursor().getColumnIndex("o_price"))
				+ "€";
		String sconto = getCursor().getString(
				getCursor().getColumnIndex("o_sconto"))
				+ "%";
		String oldprice = getCursor().getString(
				getCursor().getColumnIndex("o_price_list"))
				+ "€";
		String kind = getCursor().getString(
				getCursor().getColumnIndex("o_kind"));
		final String[] RESTAURANT_PROJECTION = new String[] {
				"_id", "r_name",
				"r_address" };
		// The restaurant id is concatenated into the selection with no arguments, e.g. o_restid 7
		// gives "_id = 7".
		final String selection = "_id"
				+ " = "
				+ getCursor().getInt(
						getCursor().getColumnIndex("o_restid"));

		Cursor cursor = context.getContentResolver().query(
				LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
				RESTAURANT_PROJECTION, selection, null, null);
		// Name and address are set only when the provider returns a matching restaurant row.
		if (cursor != null && cursor.moveToFirst()) {
			vh.txtLineOne.setText(cursor.getString(cursor
					.getColumnIndex("r_name")));
			vh.txtLineTwo.setText(cursor.getString(cursor
					.getColumnIndex("r_address")));
		}
		cursor.close();
		// Every kind except exactly "Sconto alla cassa" shows both prices; a null o_kind makes
		// this equals call throw.
		if (!kind.equals("Sconto alla cassa")) {
			vh.txtLineFour.setText(" " + price);
			vh.txtLineSix.setText(" " + oldprice + " ");
			// a recycled row may come from a cash discount, which hid them
			vh.txtLineFour.setVisibility(View.VISIBLE);
			vh.txtLineSix.setVisibility(View.VISIBLE);
			vh.oldPriceFrom.setVisibility(View.VISIBLE);
			vh.oldPriceTo.setVisibility(View.VISIBLE);
		} else {
			vh.txtLineFour.setVisibility(View.GONE);
			vh.txtLineSix.setVisibility(View.GONE);
			vh.oldPriceFrom.setVisibility(View.GONE);
			vh.oldPriceTo.setVisibility(View.GONE);
		}
		vh.txtLineThree.setText(name);
		vh.txtLineFive.setText(context.getResources().getString(
				R.string.valid_until)
				+ " " + val);
		// OR-ing the flag leaves any existing flags in place, and repeating it on a recycled row
		// changes nothing.
		vh.txtLineSix.setPaintFlags(vh.txtLineSix.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		vh.discountTxt.setText(" " + sconto);
		return convertView;
	}

	static class ViewHolder {
		TextView txtLineOne;
		TextView txtLineTwo, txtLineThree, discountTxt, txtLineFour,
				distanceTxt, txtLineFive, txtLineSix;
		TextView oldPriceFrom, oldPriceTo;
		FadeInNetworkImageView imageView;
		Button btnGo;
	}

	/**
	 * Moves the shared cursor to position, then queries the restaurant with that row's o_restid;
	 * returns "" when no restaurant row matches.
	 */
	public String getReferredRestaurantName(int position) {
		String name = "";
		final String[] RESTAURANT_PROJECTION = new String[] {
				"_id", "r_name", };

		if (this.getCursor() != null)
			this.getCursor().moveToPosition(position);

		int restaurant_id = getCursor().getInt(
				getCursor().getColumnIndex("o_restid"));

		final String selection = "_id" + " = "
				+ restaurant_id;

		Cursor cursor = context.getContentResolver().query(
				LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
				RESTAURANT_PROJECTION, selection, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			name = cursor.getString(cursor
					.getColumnIndex("r_name"));
		}
		cursor.close();
		return name;
	}

	/**
	 * Same lookup as getReferredRestaurantName, but reads r_tel; returns "" when no restaurant row
	 * matches.
	 */
	public String getReferredRestaurantTelephone(int position) {
		String telephone = "";
		final String[] RESTAURANT_PROJECTION = new String[] {
				"_id", "r_tel", };

		if (this.getCursor() != null)
			this.getCursor().moveToPosition(position);

		int restaurant_id = getCursor().getInt(
				getCursor().getColumnIndex("o_restid"));

		final String selection = "_id" + " = "
				+ restaurant_id;

		Cursor cursor = context.getContentResolver().query(
				LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
				RESTAURANT_PROJECTION, selection, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			telephone = cursor.getString(cursor
					.getColumnIndex("r_tel"));
		}
		cursor.close();
		return telephone;
	}

	/**
	 * Returns null when the adapter has no cursor; otherwise moves it to row i and copies that row
	 * into a new Offer.
	 */
	public Offer getOffer(int i) {
		Offer offer = null;
		Log.i(TAG, "position " + i);

		if (null != this.getCursor()) {

			this.getCursor().moveToPosition(i);
			String offertext = getCursor().getString(
					getCursor().getColumnIndex("o_text"));

			String submitDate = getCursor().getString(
					getCursor().getColumnIndex("o_submitdate"));

			String fromDate = getCursor().getString(
					getCursor().getColumnIndex("o_fromdate"));

			String toDate = getCursor().getString(
					getCursor().getColumnIndex("o_todate"));

			String title = getCursor().getString(
					getCursor().getColumnIndex("o_title"));

			// Prices are read as numbers here, whereas getView reads the same columns as text for
			// display.
			Float price = getCursor().getFloat(
					getCursor().getColumnIndex("o_price"));

			Float oldprice = getCursor().getFloat(
					getCursor().getColumnIndex("o_price_list"));

			String imgurl = getCursor().getString(
					getCursor().getColumnIndex("o_imgurl"));

			String link = getCursor().getString(
					getCursor().getColumnIndex("o_link"));

			String kind = getCursor().getString(
					getCursor().getColumnIndex("o_kind"));

			String validDays = getCursor().getString(
					getCursor().getColumnIndex("o_validity_days"));

			String specialOffer = getCursor().getString(
					getCursor().getColumnIndex("o_special_price"));

			int sconto = getCursor().getInt(
					getCursor().getColumnIndex("o_sconto"));
			int rest_id = getCursor().getInt(
					getCursor().getColumnIndex("o_restid"));
			offer = new Offer();
			offer.setText(offertext);
			offer.setSubmitDate(submitDate);
			offer.setFromDate(fromDate);
			offer.setToDate(toDate);
			offer.setRestaurant_id(rest_id);
			offer.setTitle(title);
			offer.setPrice(price);
			offer.setOldPrice(oldprice);
			offer.setSconto(sconto);
			offer.setImgurl(imgurl);
			offer.setLink(link);
			offer.setTipoOfferta(kind);
			offer.setValidDays(validDays);
			offer.setOffertaSpeciale(specialOffer);
		}

		return offer;
	}

	/**
	 * Moves the shared cursor to position and queries the restaurant's r_lat and r_lon by
	 * o_restid.
	 */
	public Location getReferredRestaurantLocation(int position) {
		// When no restaurant row matches, these zeros stay and the returned Location is latitude
		// 0, longitude 0.
		double dlatitude = 0;
		double dlongitude = 0;
		Location location = new Location("REST_LOCATION");
		final String[] RESTAURANT_PROJECTION = new String[] {
				"r_lat",
				"r_lon", };

		if (this.getCursor() != null)
			this.getCursor().moveToPosition(position);

		int restaurant_id = getCursor().getInt(
				getCursor().getColumnIndex("o_restid"));

		final String selection = "_id" + " = "
				+ restaurant_id;

		Cursor cursor = context.getContentResolver().query(
				LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
				RESTAURANT_PROJECTION, selection, null, null);
		if (cursor != null && cursor.moveToFirst()) {

			dlatitude = cursor.getDouble(cursor
					.getColumnIndex("r_lat"));
			dlongitude = cursor.getDouble(cursor
					.getColumnIndex("r_lon"));

		}

		location.setLatitude(dlatitude);
		location.setLongitude(dlongitude);
		cursor.close();
		return location;
	}

	/**
	 * Whole numbers print without a fraction, e.g. 12.0 gives "12" and 12.5 gives "12.5"; 3e10
	 * casts to the int maximum, fails the equality and prints "3.0E10".
	 */
	public static String fmt(double d) {
		if (d == (int) d)
			return String.format("%d", (int) d);
		else
			return String.format("%s", d);
	}

}
