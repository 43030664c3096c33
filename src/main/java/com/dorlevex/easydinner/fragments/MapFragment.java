/*
 * Shows a map with one marker per offer loaded from the content provider, and shows offer details
 * when a marker is tapped. onCreateView gets the map and checks Play services. On first creation
 * it centres the camera on the "lat"/"lon" arguments, then sets the info-window adapter and click
 * listener. The loader started in onActivityCreated hands rows to onLoadFinished, which rebuilds
 * the markers and fills markerOfferMapping. Both info-window callbacks use that mapping to query
 * the tapped offer again. The fragment also serves as the map's LocationSource and a
 * LocationListener, registered in onResume and removed in onPause when a LocationManager and map
 * are both present.
 */
package com.dorlevex.easydinner.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlevex.easydinner.EasyDinnerApplication;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.adapters.OfferSampleAdapter;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;

import java.util.HashMap;
import java.util.Map;

public class MapFragment extends SupportMapFragment implements
		ActionBar.OnNavigationListener, LocationSource, LocationListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String STATE_NAV = "nav";
	/**
	 * Fragment-manager tag under which readyToGo shows the Play services error dialog.
	 */
	private static final String TAG_ERROR_DIALOG_FRAGMENT = "errorDialog";

	private static final String TAG = MapFragment.class.getName();

	private OfferSampleAdapter mAdapter;

	private Tracker tracker;

	private GoogleMap map = null;
	private OnLocationChangedListener mapLocationListener = null;
	private LocationManager locMgr = null;
	/**
	 * Asks for fine accuracy (set in onCreateView); onResume passes it to the LocationManager to
	 * pick a provider.
	 */
	private Criteria crit = new Criteria();

	//We store in a hash map the Marker Id (mapping is unique per instance on the map)
	//and the associated Offer Id
	private Map<String, String> markerOfferMapping;

	/**
	 * Parallel arrays: MAP_TYPE_NAMES[i] is the label for MAP_TYPES[i], so both must keep the same
	 * order and length.
	 */
	private static final int[] MAP_TYPE_NAMES = { R.string.normal,
			R.string.hybrid, R.string.satellite, R.string.terrain };

	private static final int[] MAP_TYPES = { GoogleMap.MAP_TYPE_NORMAL,
			GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
			GoogleMap.MAP_TYPE_TERRAIN };

	public MapFragment() {
		// Created here so the mapping exists before the first load or info-window callback.
		markerOfferMapping = new HashMap<String, String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		tracker = ((EasyDinnerApplication) getActivity().getApplication())
				.getTracker(EasyDinnerApplication.TrackerName.APP_TRACKER);
		// getMap can return null; then no listeners or camera setup are installed, and
		// onLoadFinished checks the same field.
		map = getMap();

		// The && short-circuits, so readyToGo (which may show a dialog or toast) runs only when a
		// map was obtained.
		if (map != null && readyToGo()) {

			// Only on first creation; a recreated fragment does not move the camera here. Missing
			// "lat"/"lon" arguments read as 0.0, and zoom level 16 is used.
			if (savedInstanceState == null) {

				Bundle data = getArguments();

				CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
						new LatLng(data.getDouble("lat"),
								data.getDouble("lon")), 16);

				map.moveCamera(center);

			}
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the map's default window frame and makes it call
					// getInfoContents for the inner view.
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {

					tracker.setScreenName("marker view");
					tracker.send( new HitBuilders.AppViewBuilder().build());

					View v = getActivity().getLayoutInflater().inflate( R.layout.popup, null);

					// Marker ids come from addMarker; e.g. marker "m3" mapped to "15" gives the
					// selection "offer._id=15".
					String offerId = markerOfferMapping.get( marker.getId());
					String select = "offer._id=" + offerId;

					Cursor cursor = getActivity().getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT, OfferListFragment.OFFER_RESTAURANT_PROJECTION, select, null, null);
					// If no offer row matches, the marker's own title is shown and the price area
					// is hidden.
					if (cursor.moveToFirst()) {
						Offer offer = getOfferFromCursor(cursor);

						TextView title = (TextView) v.findViewById(R.id.title);
						title.setText( offer.getTitle());

						TextView oldprice = (TextView) v.findViewById(R.id.oldprice);
						// Concatenating with "" turns the float into text, e.g. 12.5f becomes
						// "12.5".
						oldprice.setText("" + offer.getOldPrice());
						oldprice.setPaintFlags(oldprice.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
						TextView newprice = (TextView) v.findViewById(R.id.newprice);
						newprice.setText("" + offer.getPrice());

						TextView sconto = (TextView) v.findViewById(R.id.discount);
						sconto.setText(offer.getSconto() + "%");

						LinearLayout priceContainer = (LinearLayout) v.findViewById(R.id.from_to_price_container);
						// For these two offer kinds the from/to price row is hidden, leaving title
						// and discount.
						if ( offer.getTipoOfferta().equals( "Sconto alla cassa") || offer.getTipoOfferta().equals( "Evento")) {
							priceContainer.setVisibility( View.GONE);
						}

					} else {
						TextView title = (TextView) v.findViewById(R.id.title);
						title.setText( marker.getTitle());

						LinearLayout priceContainer = (LinearLayout) v.findViewById( R.id.price_container);
						priceContainer.setVisibility( View.GONE);
					}
					// The cursor is closed on both branches before the view is returned.
					cursor.close();
					return v;
				}

			});
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {

					String offerId = markerOfferMapping.get( marker.getId());
					String select = "offer._id=" + offerId;

					Cursor cursor = getActivity().getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT, OfferListFragment.OFFER_RESTAURANT_PROJECTION, select, null, null);
					// Only a found row opens OfferActivity; otherwise the click does nothing apart
					// from closing the cursor.
					if (cursor.moveToFirst()) {
						Intent in = new Intent(getActivity()
								.getApplicationContext(), OfferActivity.class);

						Offer offer = getOfferFromCursor(cursor);

						Bundle b = new Bundle();
						// The activity gets the Offer as a Parcelable plus restaurant name, phone,
						// id and unlock code from the joined r_ columns.
						b.putParcelable("Offer", offer);
						// Add also the Restaurant data
						b.putString("Restaurant_name", cursor.getString(cursor
								.getColumnIndex("r_name")));
						b.putString("Restaurant_tel", cursor.getString(cursor
								.getColumnIndex("r_tel")));
						b.putInt("Restaurant_Id", offer.getRestaurant_id());
						b.putString("Restaurant_Code", cursor.getString(cursor
								.getColumnIndex("r_unlock_code")));

						in.putExtras(b);
						startActivity(in);
					}
					cursor.close();
				}
			});
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		}

		return (rootView);
	}

	/**
	 * Builds an Offer from the cursor's current row by column name; the caller must have moved the
	 * cursor onto a row, and the query must include every column read here.
	 */
	Offer getOfferFromCursor(Cursor cursor) {
		String offertext = cursor.getString(cursor.getColumnIndex("o_text"));
		String submitDate = cursor.getString(cursor
				.getColumnIndex("o_submitdate"));
		String fromDate = cursor.getString(cursor.getColumnIndex("o_fromdate"));
		String toDate = cursor.getString(cursor.getColumnIndex("o_todate"));
		String title = cursor.getString(cursor.getColumnIndex("o_title"));
		Float price = cursor.getFloat(cursor.getColumnIndex("o_price"));
		Float oldprice = cursor.getFloat(cursor
				.getColumnIndex("o_price_list"));
		String imgurl = cursor.getString(cursor.getColumnIndex("o_imgurl"));
		String link = cursor.getString(cursor.getColumnIndex("o_link"));
		String kind = cursor.getString(cursor.getColumnIndex("o_kind"));
		String validDays = cursor.getString(cursor.getColumnIndex("o_validity_days"));
		String specialOffer = cursor.getString(cursor.getColumnIndex("o_special_price"));
		int sconto = cursor.getInt(cursor.getColumnIndex("o_sconto"));
		int rest_id = cursor.getInt(cursor.getColumnIndex("o_restid"));

		Offer offer = new Offer();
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
		offer.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		offer.setCuisine(cursor.getString(cursor.getColumnIndex("o_cuisine")));
		offer.setValidMoment(cursor.getString(cursor.getColumnIndex("o_validity_time")));
		offer.setEventDate(cursor.getString(cursor.getColumnIndex("o_event")));
		return offer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		mAdapter = new OfferSampleAdapter(getActivity(), R.layout.list_item,
				null, new String[] { "_id",
						"o_restid",
						"o_submitdate",
						"o_fromdate",
						"o_todate",
						"o_text",
						"o_title",
						"o_sconto",
						"o_price",
						"o_price_list",
						"o_imgurl",
						"o_distance",
						"o_link",
						"o_cuisine",
						"o_validity_days",
						"o_validity_time",
						"o_kind",
						"o_special_price",
						"r_unlock_code",
						"r_name",
						"r_lat",
						"r_lon",
						"r_address", },
				new int[] { android.R.id.text1 }, 0, 0, 0);

		// Loader id 0 with no args; onCreateLoader builds the query and results arrive in
		// onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false reports that the navigation selection was not handled.
		return (false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Joined offer/restaurant columns; r_lat and r_lon place the markers and r_name and
		// r_address become the marker title and snippet.
		String[] OFFER_SUMMARY_PROJECTION = {
				"offer._id",
				"o_restid",
				"o_submitdate",
				"o_fromdate",
				"o_todate",
				"o_text",
				"o_title",
				"o_price",
				"o_price_list",
				"o_sconto",
				"o_imgurl",
				"o_distance",
				"o_link",
				"o_cuisine",
				"o_validity_days",
				"o_validity_time",
				"o_kind",
				"o_special_price",
				"r_unlock_code",
				"r_name",
				"r_lat",
				"r_lon",
				"r_address", };

		// Keeps only rows whose offer id is neither NULL nor an empty string.
		String select = "((offer._id NOTNULL) AND (offer._id != '' ))";

		Uri baseUri;

		baseUri = LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT;
		Log.i(TAG, "Select " + select);
		return new CursorLoader(this.getActivity(), baseUri,
				OFFER_SUMMARY_PROJECTION, select, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Without a map, as when Play services are missing, there is nothing to mark.
		if (map == null) {
			return;
		}
		// a reload replaces the markers of the last load
		map.clear();
		// Cleared with the map so the mapping only holds ids of markers from this load.
		markerOfferMapping.clear();
		// A null or empty cursor leaves the map without markers.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String offerId = cursor.getString(cursor.getColumnIndex("_id"));
				double lat = cursor.getDouble(cursor.getColumnIndex("r_lat"));
				double lon = cursor.getDouble(cursor.getColumnIndex("r_lon"));
				String name = cursor.getString(cursor.getColumnIndex("r_name"));
				String address = cursor.getString(cursor.getColumnIndex("r_address"));
				// One marker per offer row, so several offers at one restaurant put markers at the
				// same coordinates.
				addMarker( map, lat, lon, name, address, offerId);
			} while (cursor.moveToNext());

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates are forwarded only while the map has activated this source. The camera then
		// follows each fix without changing zoom.
		if (mapLocationListener != null) {
			mapLocationListener.onLocationChanged(location);

			LatLng latlng = new LatLng(location.getLatitude(),
					location.getLongitude());

			CameraUpdate cu = CameraUpdateFactory.newLatLng(latlng);

			map.animateCamera(cu);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// no-op
	}

	@Override
	public void onProviderEnabled(String provider) {
		// no-op
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// no-op
	}

	@Override
	public void onPause() {
		if (map != null && locMgr != null) {
			map.setLocationSource(null);
			// Detached before super.onPause so no location updates reach the map while the
			// fragment is paused.
			locMgr.removeUpdates(this);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (locMgr != null && map != null) {

			// minTime and minDistance of 0 ask for every update; the criteria choose the provider,
			// and a null Looper delivers callbacks on the calling thread's looper.
			locMgr.requestLocationUpdates(0, 0, crit, this, null);
			map.setLocationSource(this);
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// The map calls activate after setLocationSource(this) and deactivate when the source is
		// removed; onLocationChanged forwards only while this listener is set.
		mapLocationListener = listener;
	}

	@Override
	public void deactivate() {
		mapLocationListener = null;
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable error shows the Play
	 * services dialog; any other error shows a toast.
	 */
	protected boolean readyToGo() {
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());

		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				DialogFragment errorDialog = ErrorDialogFragment
						.newInstance(status);

				errorDialog
						.show(getActivity().getSupportFragmentManager(),
								TAG_ERROR_DIALOG_FRAGMENT);
			} else {
				Toast.makeText(getActivity(), "No maps", Toast.LENGTH_LONG)
						.show();
			}

			return (false);
		}

		return (true);
	}

	/**
	 * Wraps the Play services error dialog for the status passed to newInstance. Dismissing it
	 * finishes the host activity, so the map screen closes after the error is shown.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		final static String ARG_STATUS = "status";

		static ErrorDialogFragment newInstance(int status) {
			Bundle args = new Bundle();

			args.putInt(ARG_STATUS, status);

			ErrorDialogFragment result = new ErrorDialogFragment();

			result.setArguments(args);

			return (result);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int status = getArguments().getInt(ARG_STATUS);

			// Request code 0 is passed to the Play services error dialog.
			return (GooglePlayServicesUtil.getErrorDialog(status,
					getActivity(), 0));
		}

		@Override
		public void onDismiss(DialogInterface dlg) {
			// The fragment may already be detached when the dialog is dismissed, so the activity
			// is checked before finishing it.
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	/**
	 * Adds a marker with the restaurant name as title and address as snippet, and maps its id to
	 * the offer id. With containsKey, the first offer recorded for a marker id is kept.
	 */
	private void addMarker(GoogleMap map, double lat, double lon, String title, String address, String offerId) {
		Marker marker = map.addMarker(new MarkerOptions().position(
				new LatLng(lat, lon)).title(title).snippet(address)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.easydinnermarker)));
		//We store each offer associated to a specific marker added to the map
		if (!markerOfferMapping.containsKey(marker.getId())) {
			markerOfferMapping.put(marker.getId(), offerId);
		}
	}
}
