/*
 * Binds a cursor of restaurant rows to the same list item layout used for offers, hiding the price
 * and discount parts and showing name, address, image and distance from a reference point given to
 * the constructor. The restaurant's coordinates are read from the bound row itself, so no extra
 * query runs per item. getRestaurant copies one row into a Restaurant for callers outside the
 * list. Each position gets a random height ratio, generated once and kept in a static map; here it
 * is only logged.
 */
package com.dorlevex.easydinner.adapters;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.VolleySingleton;
import com.dorlevex.easydinner.data.Restaurant;
import com.dorlevex.easydinner.views.FadeInNetworkImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Random;

@SuppressWarnings("deprecation")
public class SampleAdapter extends SimpleCursorAdapter {
	private static final String TAG = "SampleAdapter";
	private final LayoutInflater mLayoutInflater;
	private final Random mRandom;


	private final ArrayList<Integer> mBackgroundColors;

	/**
	 * Static, so ratios are shared by every instance and kept for as long as the class stays
	 * loaded, keyed by list position.
	 */
	private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	private double clong;
	private double clat;
	private Location location;
	private ImageLoader mImageLoader;

	public SampleAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, double clong, double clat, int flags) {
		super(context, layout, c, from, to, flags);
		mLayoutInflater = LayoutInflater.from(context);
		mRandom = new Random();
		mBackgroundColors = new ArrayList<Integer>();
		mBackgroundColors.add(R.color.white);
		mBackgroundColors.add(R.color.green);
		mBackgroundColors.add(R.color.blue);
		mBackgroundColors.add(R.color.yellow);
		mBackgroundColors.add(R.color.red);
		this.clong = clong;
		this.clat = clat;
		Log.i(TAG, "lat " + clat + " long " + clong);
		location = new Location("POINT_LOCATION");
		location.setLatitude(this.clat);
		location.setLongitude(this.clong);
		mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Only four views are cached; the price block and discount view are looked up on every
		// bind below.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.offer_list_item_sample, parent, false);
			vh = new ViewHolder();
			vh.txtLineOne = (TextView) convertView.findViewById(R.id.name);
			// This view shows the distance text, not a discount.
			vh.txtLineThree = (TextView) convertView
					.findViewById(R.id.discountRatio);

			vh.txtLineTwo = (TextView) convertView.findViewById(R.id.address);

			vh.imageView = (FadeInNetworkImageView) convertView
					.findViewById(R.id.image);

			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Hidden on every bind, so recycled rows never show the price block.
		LinearLayout info = (LinearLayout) convertView
				.findViewById(R.id.oldpricel);
		info.setVisibility(View.GONE);
		convertView.setBackgroundResource(R.color.LightGrey);

		TextView discountTxt = (TextView) convertView
				.findViewById(R.id.discount);
		discountTxt.setVisibility(View.INVISIBLE);
		this.getCursor().moveToPosition(position);

		// Computing the ratio also caches it for this position; the value is used only in the log
		// line below.
		final double positionHeight = getPositionRatio(position);

		double restLat = getCursor().getDouble(
				getCursor().getColumnIndex("r_lat"));
		double restLong = getCursor().getDouble(
				getCursor().getColumnIndex("r_lon"));
		Location restlocation = new Location("REST_LOCATION");
		restlocation.setLatitude(restLat);
		restlocation.setLongitude(restLong);

		// Metres to the restaurant, taken from the row's r_lat and r_lon.
		float distance = location.distanceTo(restlocation);

		BigDecimal bddistance = new BigDecimal(distance / 1000);
		bddistance = bddistance.setScale(2, BigDecimal.ROUND_HALF_EVEN);

		// Scale 2 keeps two decimals even for whole values, e.g. 2000 m prints "2.00 Km" and 850 m
		// prints "0.85 Km".
		vh.txtLineThree.setText(bddistance + " Km");

		String imgurl = getCursor().getString(
				getCursor().getColumnIndex("r_imgurl"));
		vh.imageView.setImageUrl(imgurl, mImageLoader);

		String address = getCursor().getString(
				getCursor().getColumnIndex("r_address"));

		vh.txtLineTwo.setText(address);

		String name = getCursor().getString(
				getCursor().getColumnIndex("r_name"));

		Log.d(TAG, "getView position:" + position + " h:" + positionHeight);
		vh.txtLineOne.setText(name);
		return convertView;
	}

	/**
	 * A stored 0.0 would mean "not generated", which is safe because generated ratios are always
	 * at least 1.
	 */
	private double getPositionRatio(final int position) {
		double ratio = sPositionHeightRatios.get(position, 0.0);
		// if not yet done generate and stash the column height
		if (ratio == 0) {
			ratio = getRandomHeightRatio();
			sPositionHeightRatios.append(position, ratio);
			Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
		}
		return ratio;
	}

	private double getRandomHeightRatio() {
		// nextDouble is in [0, 1), so the ratio lies in [1.0, 1.5); e.g. 0.6 gives 1.3.
		return (mRandom.nextDouble() / 2.0) + 1;
	}

	static class ViewHolder {
		TextView txtLineOne;
		TextView txtLineTwo, txtLineThree;
		FadeInNetworkImageView imageView;
		Button btnGo;
	}

	/**
	 * Returns null when the adapter has no cursor; otherwise moves it to row i and reads every
	 * restaurant column by name.
	 */
	public Restaurant getRestaurant(int i) {
		Restaurant restaurant = null;
		Log.i(TAG, "position " + i);

		if (null != this.getCursor()) {

			this.getCursor().moveToPosition(i);
			String imgurl = getCursor().getString(
					getCursor().getColumnIndex("r_imgurl"));

			String mail = getCursor().getString(
					getCursor().getColumnIndex("r_mail"));

			String name = getCursor().getString(
					getCursor().getColumnIndex("r_name"));

			int _id = getCursor().getInt(
					getCursor().getColumnIndex("_id"));

			String address = getCursor().getString(
					getCursor().getColumnIndex("r_address"));

			String city = getCursor().getString(
					getCursor().getColumnIndex("r_city"));

			double latitude = getCursor().getDouble(
					getCursor().getColumnIndex("r_lat"));
			double longitude = getCursor().getDouble(
					getCursor().getColumnIndex("r_lon"));

			String url = getCursor().getString(
					getCursor().getColumnIndex("r_web"));
			
			String telephone = getCursor().getString(
					getCursor().getColumnIndex("r_tel"));
			
			String text = getCursor().getString(
					getCursor().getColumnIndex("r_text"));
			

			restaurant = new Restaurant(_id, name, address, city, latitude,
					longitude, imgurl, mail, url, telephone, text);
		}

		return restaurant;
	}

}
