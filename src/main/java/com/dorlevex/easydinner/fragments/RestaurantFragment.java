/*
 * Shows the detail page of one restaurant. onActivityCreated reads the restaurant id from the host
 * activity's intent and starts loader 0. onCreateLoader turns that id into a CursorLoader query on
 * the restaurant content URI. When the load finishes, the cursor is swapped into a
 * RestaurantAdapter, the Restaurant with that id is taken from it, and the page is filled in:
 * title, image slider, address, closing days, service icons and text. Phone and coordinates are
 * also handed to the host RestaurantFragmentActivity. onCreateView must run before
 * onActivityCreated because both later steps use the inflated view field. onCall and onMap read
 * selectedRestaurant, which exists only after a non-empty load.
 */
package com.dorlevex.easydinner.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.Utility;
import com.dorlevex.easydinner.VolleySingleton;
import com.dorlevex.easydinner.activities.RestaurantFragmentActivity;
import com.dorlevex.easydinner.adapters.RestaurantAdapter;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Restaurant;
import com.dorlevex.easydinner.views.NotifyingScrollView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class RestaurantFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	protected static final String TAG = RestaurantFragment.class.getName();
	final static String ARG_POSITION = "position";
	/**
	 * Saved and restored through the state bundle under ARG_POSITION; stays -1 when no saved state
	 * exists.
	 */
	int mCurrentPosition = -1;
	// This is the Adapter being used to display the list's data
	private RestaurantAdapter restaurantAdapter;
	/**
	 * Null until onLoadFinished sees a non-empty cursor; onCall and onMap dereference it.
	 */
	private Restaurant selectedRestaurant;
	/**
	 * Filled from the "Restaurant_Id" intent extra before the loader starts; getInt yields 0 if
	 * the extra is absent.
	 */
	private int selected_restaurant_id;

	static final String KEY_ID = "r_id";
	static final String KEY_NAME = "r_name";
	static final String KEY_ADDRESS = "r_address";
	static final String KEY_CITY = "r_city";
	static final String KEY_LAT = "r_lat";
	static final String KEY_LON = "r_lon";
	static final String KEY_ITEM = "rest";

	private View view;

	/**
	 * Used both as the CursorLoader projection and as the adapter's from-columns, so changing it
	 * affects both the query and the adapter.
	 */
	static final String[] RESTAURANT_SUMMARY_PROJECTION = new String[] {
			"_id",
			"r_name",
			"r_address",
			"r_city",
			"r_tel",
			"r_mail",
			"r_web",
			"r_lat",
			"r_lon",
			"r_imgurl",
			"r_text",
			"r_closing_days",
			"r_imgs_gallery",
			"r_unlock_code",
			"r_service",
			"r_type"};
	private ShareActionProvider mShareActionProvider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
		}

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		view = inflater.inflate(R.layout.risto_new, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((NotifyingScrollView) view.findViewById(R.id.scroll_view))
				.setOnScrollChangedListener(((RestaurantFragmentActivity) getActivity()).mOnScrollChangedListener);

		// Must be set before initLoader below, since onCreateLoader builds its WHERE clause from
		// this id.
		selected_restaurant_id = getActivity().getIntent().getExtras()
				.getInt("Restaurant_Id");

		mImageLoader = VolleySingleton.getInstance(getActivity())
				.getImageLoader();

		// Created with a null cursor; the real cursor arrives in onLoadFinished via swapCursor.
		restaurantAdapter = new RestaurantAdapter(getActivity(),
				R.layout.list_item, null, RESTAURANT_SUMMARY_PROJECTION,
				new int[] { android.R.id.text1 }, 0d, 0d, 0);

		// Uses the activity's loader manager with id 0; initLoader reuses an existing loader with
		// that id and redelivers its last result instead of creating a new one.
		LoaderManager lm = getActivity().getSupportLoaderManager();
		lm.initLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_POSITION, mCurrentPosition);
	}

	private void setShareIntent(Intent shareIntent) {
		// Calling this before the provider is set is a no-op.
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	/**
	 * This method is an onClick handler for the callIcon
	 * 
	 * @param v
	 */
	@SuppressWarnings("deprecation")
	public void onCall(View v) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		String tel = selectedRestaurant.getTelephone();
		// A restaurant without a phone number makes the tap do nothing.
		if (tel != null) {
			// Set the data for the intent as the phone number.
			callIntent.setData(Uri.parse("tel:" + tel.trim()));
			startActivity(Intent.createChooser(callIntent, "Chiama ristorante "));
		}
	}

	/**
	 * This method is an onClick handler for the mapIcon
	 * 
	 * @param v
	 */
	public void onMap(View v) {

		// Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale; %f gives
		// six decimals, so a latitude of 45.4642 becomes 45.464200 in the query string.
		String uri = String.format(Locale.ENGLISH,
				"http://maps.google.com/maps?f=d&daddr=%f,%f",
				selectedRestaurant.getLatitude(),
				selectedRestaurant.getLongitude());
		Log.i(TAG, " url map " + uri);
		// attempt to start GoogleMaps App
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		// The explicit component sends the intent only to the named maps activity; if that app is
		// absent, startActivity throws ActivityNotFoundException.
		intent.setComponent(new ComponentName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity"));
		startActivity(intent);
	}

	/**
	 * Taken from the Volley singleton in onActivityCreated.
	 */
	private ImageLoader mImageLoader;

	/**
	 * 
	 * This is where the magic happens : we have defined the CursorLoader, here
	 * we launch the query and return the cursor. This class allows the Loader
	 * to monitor the ContentProvider and make queries on a separate thread
	 * whenever the data set changes.
	 * 
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id is concatenated as an int, with no selection args; for id 42 the clause reads
		// ((r_name NOTNULL) AND (_id = 42 )), so rows without a name are excluded.
		String WHERE_CLAUSE = "((r_name NOTNULL) AND (_id = "
				+ selected_restaurant_id + " ))";
		Uri base = LastDinnerContentProvider.CONTENT_URI_RESTAURANT;
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.

		Log.i(TAG, "uri " + base);
		Log.i(TAG, "Select " + WHERE_CLAUSE);

		// The _id filter allows at most one matching row; the sort order only matters if the
		// provider returns more.
		return new CursorLoader(getActivity(), base,
				RESTAURANT_SUMMARY_PROJECTION, WHERE_CLAUSE, null,
				"_id COLLATE LOCALIZED ASC");

	}

	// This is called when the ContentProvider data change.
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		restaurantAdapter.swapCursor(cursor);
		Log.i(TAG, "onLoadFinished " + loader.toString());

		// On an empty result only a log line is written and the views keep their inflated
		// contents.
		if (!cursor.moveToFirst()) {
			Log.i(TAG, "cursore vuoto");
		} else {
			TextView lblName = (TextView) view
					.findViewById(R.id.restaurant_name);
			TextView restText = (TextView) view
					.findViewById(R.id.restaurant_text);
			
			

			// The restaurant comes from the adapter lookup by id, not from the cursor row
			// directly, so it depends on the swapCursor above.
			selectedRestaurant = restaurantAdapter
					.getRestaurantById(selected_restaurant_id);

			SliderLayout sliderShow = (SliderLayout) view
					.findViewById(R.id.slider);
			
			// With no gallery string the slider is left untouched.
			String gallery = selectedRestaurant.getGallery();
			if(gallery != null){

			String[] restaurant_gallery = Utility
					.convertStringToArray(selectedRestaurant.getGallery());
			
			// The transformer is set only when the split gives a count other than one; empty
			// entries still count here even though they are skipped below.
			if(restaurant_gallery.length != 1)
				sliderShow
					.setPresetTransformer(SliderLayout.Transformer.Background2Foreground);

			// a second load replaces the slides of the first
			sliderShow.removeAllSliders();

			for (String url : restaurant_gallery) {
				// Empty entries, e.g. from a trailing separator, produce no slide.
				if (!url.isEmpty()) {


					TextSliderView textSliderView = new TextSliderView(
							getActivity());
					textSliderView.image(url);
					
					sliderShow.addSlider(textSliderView);
				}
			}
		 }

			// The cast requires the host to be a RestaurantFragmentActivity, as do the scroll
			// listener and the calls at the end.
			ActionBar ab = ((RestaurantFragmentActivity) getActivity())
					.getSupportActionBar();
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(selectedRestaurant.getName());

			lblName.setText(selectedRestaurant.getName());
			
			TextView restAddr = (TextView) view.findViewById(R.id.address);
			restAddr.setText(selectedRestaurant.getAddress());
						
			TextView closingLabel = (TextView) view
					.findViewById(R.id.chiusura_label);
			TextView closingDays = (TextView) view.findViewById(R.id.closing);
			// Underscores are stripped first; if nothing remains, both the label and the value are
			// hidden, and INVISIBLE keeps their space in the layout.
			String closingDaysString = selectedRestaurant.getChiusura().replace(
					"_", "");
			if (closingDaysString.isEmpty()) {
				closingLabel.setVisibility(View.INVISIBLE);
				closingDays.setVisibility(View.INVISIBLE);
			} else {
				// String.split drops trailing empty strings, so a non-empty array ends with a
				// non-empty day; at least one translation plus comma is appended, and the
				// substring below has a comma to strip. For example ",A" splits to ["", "A"],
				// builds "T," and ends as "T", where T is the translation of A. A string of only
				// commas splits to an empty array and is shown as it is.
				String[] closedDaysList = closingDaysString.split(",");
				if (closedDaysList.length > 0) {
					closingDaysString = "";
					for (String day : closedDaysList) {
						if ((day != null) && (day.length() > 0)) {
							// Each day code is mapped through Constants.weekDaysTranslations
							// before display.
							closingDaysString += Constants.weekDaysTranslations
									.get(day) + ",";

						}
					}
					closingDaysString = closingDaysString.substring(0,
							closingDaysString.length() - 1);// remove last comma
				}
				closingDays.setText(closingDaysString);
			}

			LinearLayout services_layout = (LinearLayout) view
					.findViewById(R.id.services_layout);
			// Clears icons from any earlier load so a reload does not add duplicates.
			services_layout.removeAllViewsInLayout();
			String servicesString = selectedRestaurant.getServices();
			// A null services value is treated like an empty one.
			if (servicesString == null)
				servicesString = "";

			if (!servicesString.isEmpty()) {
				// Each check below compares the stored service names with localized string
				// resources, so an icon appears only when the stored text equals the string for
				// the current locale.
				List servicelist = Arrays.asList(Utility
						.convertStringToArray(selectedRestaurant.getServices()));
				// Each matching service adds one square icon of icons_width size, in the fixed
				// order of these checks.
				if (servicelist.contains(getString(R.string.musica_dal_vivo))) {

					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.livemusic));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.aria_condizionata))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.aria));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.consegna_domicilio))) {
					
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.consegna));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.take_away))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.takeaway));
					services_layout.addView(img);

				}

				if (servicelist.contains(getString(R.string.wifi))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources()
							.getDrawable(R.drawable.wifi));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.partite))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.partite));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.tavoli_aperto))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.tavoliaperto));
					services_layout.addView(img);

				}

				if (servicelist.contains(getString(R.string.parcheggio_privato))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.parcheggioprivato));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.disabili))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.invalidi));
					services_layout.addView(img);

				}

				if (servicelist.contains(getString(R.string.bambini))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources()
							.getDrawable(R.drawable.kids));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.sala_fumatori))) {

					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.salafumatori));
					services_layout.addView(img);

				}

				if (servicelist.contains(getString(R.string.accesso_animali))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.animali));
					services_layout.addView(img);
				}

				// This icon and the next get no layout params, so LinearLayout's defaults apply
				// instead of the icons_width square.
				if (servicelist.contains(getString(R.string.terrazza_panoramica))) {
					ImageView img = new ImageView(getActivity());
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.terrazzapano));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.parcheggio_interno))) {
					ImageView img = new ImageView(getActivity());
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.parcheggiointerno));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.camere_pernottamento))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.pernottamento));
					services_layout.addView(img);
				}

				if (servicelist.contains(getString(R.string.meeting_aziendali))) {
					ImageView img = new ImageView(getActivity());
					int dimen = (int) getResources().getDimension(
							R.dimen.icons_width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(dimen,dimen));
					img.setLayoutParams(lp);
					img.setImageDrawable(getResources().getDrawable(
							R.drawable.meeting));
					services_layout.addView(img);
				}

			} else {
				// With no services, only the label is hidden; the layout was already cleared
				// above.
				TextView services_label = (TextView) view
						.findViewById(R.id.services_label);
				services_label.setVisibility(View.INVISIBLE);
			}

			// After the text, the phone number and coordinates are passed to the host activity.
			restText.setText(selectedRestaurant.getText());

			((RestaurantFragmentActivity) getActivity())
					.setRestaurantTelephone(selectedRestaurant
							.getTelephone());
			((RestaurantFragmentActivity) getActivity())
					.setRestaurantLatLong(selectedRestaurant.getLatitude(),
							selectedRestaurant.getLongitude());

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor reference when the loader is reset, so the adapter stops
		// reading the old cursor.
		restaurantAdapter.swapCursor(null);

	}

	/**
	 * Returns false for null. Otherwise the whole string must match, case-insensitively: a local
	 * part of word characters, dots and hyphens, then '@', then one or more labels of word
	 * characters or hyphens each followed by a dot, then a final part of 2 to 4 letters. A
	 * six-letter ending therefore fails.
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		if (email != null) {
			String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
			CharSequence inputStr = email;

			// The pattern is compiled again on every call.
			Pattern pattern = Pattern.compile(expression,
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches()) {
				isValid = true;
			}
		}
		return isValid;
	}

}
