/*
 * Shows the detail screen for one offer passed in through intent extras. It fills the views from
 * the Offer and restaurant fields, loads the offer image through Volley, and looks up the
 * restaurant's coordinates and address in the local content provider. The action bar overlays the
 * header image and starts fully transparent, and the scroll listener raises its background alpha
 * as the page scrolls. onCreate must finish first, because the menu, the click handlers
 * (onRestaurant, onCheckIn, onCall, onMap) and the proximity check all read the fields it sets.
 * Offer views, shares, navigations and nearby check-ins are reported as analytics events through
 * one shared tracker.
 */
package com.dorlevex.easydinner.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.EasyDinnerApplication;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.Utility;
import com.dorlevex.easydinner.VolleySingleton;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.dialogs.OkDialog;
import com.dorlevex.easydinner.fragments.CheckInOffer;
import com.dorlevex.easydinner.views.NotifyingScrollView;

import java.text.DecimalFormat;
import java.util.Locale;

public class OfferActivity extends ActionBarActivity{

	private int selectedRestaurantId;
	private Offer selectedOffer;
	private String selectedRestaurantName;
	private String selectedRestaurantTel;
	private String selectedRestaurantCode;
	private ImageLoader mImageLoader;
	private Tracker tracker;
	/**
	 * Boxed Double longitude and latitude, read from the restaurant row in onCreate. Both stay
	 * null when no row matches the id.
	 */
	private Object lon;
	private Object lat;
	NetworkImageView offerImage;
	private String android_id;


	private static final String TAG = OfferActivity.class.getName();

	private ShareActionProvider mShareActionProvider;
	private Drawable mActionBarBackgroundDrawable;


	/**
	 * Fades the action bar in as the page scrolls. The header height is the image height minus the
	 * action bar height, and the scroll offset is clamped to [0, header] before dividing. For
	 * example, a 600 px image under a 100 px bar gives 500; t = 250 gives ratio 0.5 and alpha 127,
	 * t = 700 clamps to 255, and a negative overscroll t clamps to 0.
	 */
	private NotifyingScrollView.OnScrollChangedListener mOnScrollChangedListener = new NotifyingScrollView.OnScrollChangedListener() {
		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			final int headerHeight = findViewById(R.id.image).getHeight() - getSupportActionBar().getHeight();
			final float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
			final int newAlpha = (int) (ratio * 255);
			mActionBarBackgroundDrawable.setAlpha(newAlpha);

		}
	};
	
	/**
	 * Re-assigns the drawable to the action bar each time the drawable invalidates itself, so
	 * alpha changes made by the scroll listener get redrawn. onCreate attaches it only below API
	 * 17.
	 */
	private Drawable.Callback mDrawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			getSupportActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView. The overlay lets the header
		// image sit under the action bar.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		setContentView(R.layout.offer_activity_layout_new);

		// Extras are read without checks, so the starting intent must carry the Offer parcelable
		// plus the restaurant name, phone, id and code under these keys. The Offer is dereferenced
		// right below, so it must be present.
		Bundle data = getIntent().getExtras();
		selectedOffer = data.getParcelable("Offer");
		selectedRestaurantName = data.getString("Restaurant_name");
		selectedRestaurantTel = data.getString("Restaurant_tel");
		selectedRestaurantId = data.getInt("Restaurant_Id");
		selectedRestaurantCode = data.getString("Restaurant_Code");

		
		//------------------Google analytics
		//Get tracker
		tracker = ((EasyDinnerApplication) this.getApplication()).getTracker(
				EasyDinnerApplication.TrackerName.APP_TRACKER);
		// Logs an offer-view event labelled "restaurantId offerId title".
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory(Constants.GA_CATEGORY)
		.setAction(Constants.GA_EVENT_OFFERVIEW)
		.setLabel(selectedRestaurantId+" "+selectedOffer.getId()+" "+selectedOffer.getTitle()).build());


		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
		Log.i(TAG,"Restaurant tel " + selectedRestaurantTel );


		// Shared with the scroll listener, which changes its alpha in place rather than setting a
		// new background.
		mActionBarBackgroundDrawable = this.getResources().getDrawable(R.drawable.actionbar_background);

		// for ActionBarActivity
		mActionBarBackgroundDrawable.setAlpha(0);
		ab.setBackgroundDrawable(mActionBarBackgroundDrawable);


		NotifyingScrollView s = (NotifyingScrollView) findViewById(R.id.scroll_view);
		s.setOnScrollChangedListener(mOnScrollChangedListener);

		if (Build.VERSION.SDK_INT < 17) {
			mActionBarBackgroundDrawable.setCallback(mDrawableCallback);
		}


		TextView lblrestaurantId = (TextView) findViewById(R.id.restaurant_name);
		TextView lblValidTextView = (TextView) findViewById(R.id.validity_text);
		TextView lblValidityDateTextView = (TextView) findViewById(R.id.validity_value);
		TextView lblText = (TextView) findViewById(R.id.description); 
		TextView lblName = (TextView) findViewById(R.id.offer_name); 
		TextView lblOldPrice = (TextView) findViewById(R.id.oldprice); 
		TextView lblNewPrice = (TextView) findViewById(R.id.newprice); 
		TextView lblValidityDayMoment = (TextView) findViewById(R.id.validity_day_moment); 
		TextView lblCusine = (TextView) findViewById(R.id.cusine_type); 
		LinearLayout priceContainer = (LinearLayout)findViewById(R.id.price_container);


		ImageView offerTypeView = (ImageView)findViewById(R.id.tipo_offerta);

		// Defaults to the offer's end date. The "Evento" branch below replaces it with the event
		// date and hides the validity caption.
		lblValidityDateTextView.setText(selectedOffer.getToDate());

		// The type string picks the badge icon by exact match. Any other value leaves the layout's
		// default image.
		if(selectedOffer.getTipoOfferta().equals("Sconto alla cassa")){
			offerTypeView.setImageDrawable(getResources().getDrawable(R.drawable.sconto_alla_cassa));
		}else if(selectedOffer.getTipoOfferta().equals("Offerta menù")){
			offerTypeView.setImageDrawable(getResources().getDrawable(R.drawable.sconto_menu));
		}else if(selectedOffer.getTipoOfferta().equals("All you can eat")){
			offerTypeView.setImageDrawable(getResources().getDrawable(R.drawable.allyoucaneat));
		}else if(selectedOffer.getTipoOfferta().equals("Consegna a domicilio")){
			offerTypeView.setImageDrawable(getResources().getDrawable(R.drawable.consegna));
		}else if(selectedOffer.getTipoOfferta().equals("Evento")){
			offerTypeView.setImageDrawable(getResources().getDrawable(R.drawable.evento));
			lblValidityDateTextView.setText(selectedOffer.getEventDate());
			lblValidTextView.setVisibility(View.GONE);
		}

		TextView lbladdress = (TextView) findViewById(R.id.address); 
		TextView lblSconto = (TextView) findViewById(R.id.sconto_sub); 
		TextView lblValDays = (TextView) findViewById(R.id.validity_days); 


		// validity days

		String valDaysStr = selectedOffer.getValidDays().replace("_", "");
		// The raw value is a comma list with underscores around the keys. For example, "_a_,_b_"
		// becomes "a,b", and each key found in weekDaysTranslations is appended with " | ". The
		// trailing " | " (3 chars) is then cut, giving "A | B". Empty pieces and unknown keys are
		// dropped, and if none match, the label ends up empty.
		String [] ValDaysBreakDown = valDaysStr.split(",");



		if (ValDaysBreakDown.length > 0) {
			valDaysStr = "";
			for (String curDay : ValDaysBreakDown) {
				if(curDay!=null && curDay.length()>0 && Constants.weekDaysTranslations.containsKey(curDay))
					valDaysStr += Constants.weekDaysTranslations.get(curDay)  + " | ";
			}
			if(valDaysStr.length() > 0) {
				valDaysStr = valDaysStr.substring(0,valDaysStr.length()-3);
			}
		}


		lblValDays.setText(valDaysStr);



		// validity moment


		if(selectedOffer.getValidMoment()!=null && !selectedOffer.getValidMoment().equals("null") && selectedOffer.getValidMoment().length()>0){

			// Runs only when the moment field is non-null, not the literal text "null", and
			// non-empty. It is parsed like the days list, using dayMomentsTranslations. The label
			// is set only if at least one key matched; otherwise it keeps its layout text.
			String valMToDStr = selectedOffer.getValidMoment().replace("_", "");
			String [] ValMToDBreakDown = valMToDStr.split(",");


			if (ValMToDBreakDown.length > 0) {
				valMToDStr = "";
				for (String curMToD : ValMToDBreakDown) {
					if(curMToD!=null && curMToD.length()>0) {
						if (Constants.dayMomentsTranslations.containsKey(curMToD)) {
							valMToDStr += Constants.dayMomentsTranslations.get(curMToD) + " | ";
						}
					}
				}

				if(valMToDStr.length() > 0) {
					valMToDStr = valMToDStr.substring(0, valMToDStr.length() - 3);

					lblValidityDayMoment.setText(valMToDStr);
				}
			}
		}

		//Cusine Type

		lblCusine.setText(getString(R.string.unspecified));

		// The label stays "unspecified" unless at least one cuisine key translates. Entries are
		// joined with "," and the last comma (1 char) is cut, so "_x_,_y_" with both keys known
		// gives "X,Y".
		if(selectedOffer.getCuisine()!=null && !selectedOffer.getCuisine().equals("null") && selectedOffer.getCuisine().length()>0){
			String valCusineStr = selectedOffer.getCuisine().replace("_", "");
			String [] ValCusineBreakDown = valCusineStr.split(",");


			if (ValCusineBreakDown.length > 0) {
				valCusineStr = "";
				for (String curCusine : ValCusineBreakDown) {
					if(curCusine!=null && curCusine.length()>0){
						if(Constants.cousinesTranslations.containsKey(curCusine)){


							valCusineStr += Constants.cousinesTranslations.get(curCusine) + ",";

						}
					}						
				}

				if(valCusineStr.length() > 0){
					valCusineStr = valCusineStr.substring(0,valCusineStr.length()-1);

					lblCusine.setText(valCusineStr);

				}
			}
		}


		//def img
		offerImage = (NetworkImageView) findViewById(R.id.image);
		// Volley fetches the image through the shared loader. Tapping the image, set up below,
		// opens the same URL in a viewer.
		offerImage.setImageUrl(Uri.parse(selectedOffer.getImgurl()).toString(), mImageLoader);

		Log.i(TAG, "Offer " + selectedOffer.getTitle() +  " Sconto " + Integer.toString(selectedOffer.getSconto()) + "\n Risto " + selectedRestaurantName);


		// "Sconto alla cassa" and "Evento" hide the whole price row. Every other type shows the
		// old and new price, formatted by fmt and followed by a euro sign.
		if(!selectedOffer.getTipoOfferta().equals("Sconto alla cassa") && !selectedOffer.getTipoOfferta().equals("Evento")){
			lblOldPrice.setText(fmt(selectedOffer.getOldPrice())+"€");
			lblNewPrice.setText(fmt(selectedOffer.getPrice())+"€");
		}else{
			priceContainer.setVisibility(View.GONE);
		}

		// Makes links inside the description clickable.
		lblText.setMovementMethod(LinkMovementMethod.getInstance());


		lblText.setText(selectedOffer.getText());
		lblSconto.setText (" " + Integer.toString(selectedOffer.getSconto()) + "%");
		lblName.setText(selectedOffer.getTitle());
		lblrestaurantId.setText(selectedRestaurantName);
		lblText.setText(selectedOffer.getText());


		//--------address from db

		String[] projection = {
				"_id",
				"r_lat",
				"r_lon",
				"r_address"

		};
		// The id is an int, so concatenating it yields a selection such as "_id = 42".
		String selection = "_id = " + selectedRestaurantId;

		Cursor cursor = getContentResolver().query(
				LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
				projection,              // Columns to return
				selection,
				null,
				null);

		// Only the first matching row is used. lat and lon are stored boxed for
		// checkUserNearRestaurant and onMap.
		if(cursor != null && cursor.moveToFirst()){	
			lat = cursor.getDouble(cursor.getColumnIndex("r_lat"));
			lon = cursor.getDouble(cursor.getColumnIndex("r_lon"));
			lbladdress.setText(cursor.getString(cursor.getColumnIndex("r_address")));
		}	
		// Closed whether or not a row was found.
		if (cursor != null) {
			cursor.close();
		}

		//enable fullView
		offerImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(selectedOffer.getImgurl()), "image/*");
				startActivity(intent);
			}
		});

		//checkin 
		checkUserNearRestaurant();

	}


	/**
	 * Builds the share text from string resources, the offer title, the restaurant name and the
	 * description. That text goes to the menu's share provider as a text/plain intent.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.offer, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menu_item_share);
		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(item);

		String yourShareText=getString(R.string.share_1)+"http://www.food-offers.example/mobile-app"+
				getString(R.string.share_2)+ selectedOffer.getTitle()+
				getString(R.string.share_3)+selectedRestaurantName + "\n"+
				selectedOffer.getText();

		Intent shareIntent =        ShareCompat.IntentBuilder.from(this)
				.setText(yourShareText)
				.setType("text/plain")
				.getIntent();


		mShareActionProvider.setShareIntent(shareIntent);

		// Maps the chosen app's package name to a coarse target label by substring. Later checks
		// override earlier ones, and a package matching none stays "other". If the intent has no
		// component, the exception is logged and "other" is sent.
		mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
				
				String target="other";
				try{
					String sourceApplication = intent.getComponent().getPackageName();
					Log.d(TAG, "package target-> "+sourceApplication);
					if(sourceApplication.contains("facebook"))target="facebook";
					if(sourceApplication.contains("whatsapp"))target="whatsapp";
					if(sourceApplication.contains("twitter"))target="twitter";
					if(sourceApplication.contains("mail") || sourceApplication.contains("android.gm"))target="mail";
					if(sourceApplication.contains("mms") || sourceApplication.contains("sms"))target="sms";

					Log.d(TAG, "target-> "+target);
				}catch(Exception e){
					Log.e(TAG, e.getMessage());
				}

				// Sends the share event with the target label, then a screen view named "share
				// view". The screen name stays set on the shared tracker for later hits.
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(Constants.GA_CATEGORY)
				.setAction(Constants.GA_EVENT_SHARE)
				.setLabel(target+" "+selectedRestaurantId+" "+selectedOffer.getId()+" "+selectedOffer.getTitle()).build());

				tracker.setScreenName("share view");
				tracker.send(new HitBuilders.AppViewBuilder().build());
				
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only Up is handled, but returning true for every item marks all selections as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		}
		return true;
	}


	  /**
	   * Opens the restaurant screen, passing only the restaurant id as an extra.
	   */
	  public void onRestaurant(View v) {
		Intent in = new Intent(this, RestaurantFragmentActivity.class);
		Bundle b = new Bundle();
		b.putInt("Restaurant_Id", selectedRestaurantId); 
		in.putExtras(b);
		startActivity(in);		
	}

	/**
	 * Shows the check-in dialog, which asks for the restaurant's code when it has one.
	 */
	public void onCheckIn(View v) {
		CheckInOffer.newInstance(selectedRestaurantName, selectedRestaurantId, selectedOffer.getId(),
				selectedOffer.getTitle(), selectedRestaurantCode, selectedOffer.getOffertaSpeciale())
				.show(getSupportFragmentManager(), null);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in, without placing the call. The number
	 * is trimmed of surrounding spaces, and a null number does nothing.
	 */
	public void onCall (View v){

		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		String tel = selectedRestaurantTel;
		
		if(tel!=null){	
			
			String uri = "tel:" + tel.trim();
			callIntent.setData(Uri.parse(uri));
			startActivity(Intent.createChooser(callIntent, "Chiama ristorante "));
		}
				

	}
	
	
	
	

	@Override
	protected void onStop() {
		super.onStop(); 
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Drops the decimal part for whole numbers and otherwise keeps at most two decimals: 12.0
	 * gives "12" and 3.14159 gives "3.14". DecimalFormat uses the default locale's decimal
	 * separator.
	 */
	public static String fmt(double d)
	{
		String s; 
		if(d == (int) d)
			s = String.format("%d",(int)d);
		else
		{
			DecimalFormat df = new DecimalFormat("#.##");
			s = df.format(d);
		}
			return s;
	}

	/**
	 * Logs a navigate event, then opens directions to the restaurant's coordinates in the maps app
	 * by naming its activity directly. Locale.ENGLISH keeps the decimal point as "." in the URL
	 * whatever the device locale.
	 */
	public void onMap(View v){
		
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory(Constants.GA_CATEGORY)
		.setAction(Constants.GA_EVENT_NAVIGATE)
		.setLabel(Integer.toString(selectedRestaurantId)).build());

		
		String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?f=d&daddr=%f,%f", lat,lon);
		Log.i(TAG," url map " + uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
		startActivity(intent);


	}

	/**
	 * Called once from onCreate. It compares the user position held in Constants with the
	 * restaurant's coordinates. Within range, it shows the activation dialog and logs an offer-use
	 * event whose label ends with the device's ANDROID_ID. Any exception, including unboxing a
	 * null lat or lon when no restaurant row was found, is caught and nothing is shown.
	 */
	private void checkUserNearRestaurant(){

		String latAndLong = String.valueOf(Constants.userLat) +"  " + String.valueOf(Constants.userLon);
		final OkDialog dialog = new OkDialog(getString(R.string.offer_activated_popup));

		// OK only dismisses the dialog.
		View.OnClickListener onOk = new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				dialog.dismiss();
			}

		};

		dialog.setOnOk(onOk);
		try{
			// check-in is enabled within 25 meters of the restaurant
			if ( Utility.getDistanceInMeters(Constants.userLat, Constants.userLon, (Double)lat, (Double)lon) < 25.0){
				dialog.show(getFragmentManager(), null);
				/* Get Android ID. */  

				android_id = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID); 
				Log.d("latAndLong",latAndLong );
				
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(Constants.GA_CATEGORY)
				.setAction(Constants.GA_EVENT_OFFERUSE)
				.setLabel(selectedRestaurantId+" "+selectedOffer.getId()+" "+selectedOffer.getTitle()+" "+android_id).build());

				
			}
		}catch(Exception e){
			
		}


	}


}
