/*
 * Lists the offers of one restaurant and opens an offer screen for the tapped row. The
 * restaurant's id is the Restaurant_Id extra of the hosting activity's intent. A CursorLoader
 * filters on that id, adds a cuisine LIKE clause when a filter is set, and picks an order from the
 * sort_price value in its bundle. onActivityCreated starts it with value 3, which orders by
 * distance. Results from the sort and filter activities, opened from the options menu, restart the
 * loader with a new bundle or a new mCurFilter. A changed radius also makes the host rebuild the
 * database. The host must be a RestaurantFragmentActivity, because of the cast in
 * onActivityCreated.
 */
package com.dorlevex.easydinner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.FilterActivity;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.activities.RestaurantFragmentActivity;
import com.dorlevex.easydinner.activities.SortActivity;
import com.dorlevex.easydinner.adapters.OfferSampleAdapter;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;

/**
 * The view is inflated in onCreateView, and the list, adapter and first load are set up in
 * onActivityCreated.
 */
public class RestaurantOffersListFragment extends ListFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> ,SwipeRefreshLayout.OnRefreshListener{

	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private static final String TAG = "OfferListFragment";

	/**
	 * Last tapped position; showDetails reads the offer and its restaurant fields at this
	 * position.
	 */
	private int mCurCheckPosition = 0;

	/**
	 * Request codes that let onActivityResult tell a sort result (1111) from a filter result
	 * (2222).
	 */
	private int MY_REQUEST_CODE_SORT = 1111;
	private int MY_REQUEST_CODE_FILTER = 2222;

	OnOfferSelectedListener mCallback;
	
	// These are the offer fieldnames we need for the listview (plus the ID
	// column)

	static final String[] OFFER_SUMMARY_PROJECTION = new String[] {
			"offer._id", // This is for simple cursor adapter
			"o_restid", "o_submitdate", "o_fromdate",
			"o_todate", "o_text", "o_title", "o_price",
			"o_price_list", "o_sconto", "o_imgurl", "o_distance",
			"o_link", "o_cuisine", "o_validity_days",
			"o_validity_time", "o_kind", "o_special_price",
			"r_unlock_code", "o_event"};
	
	/**
	 * Created with a null cursor; each onLoadFinished swaps in the loaded offers.
	 */
	private OfferSampleAdapter mAdapter;

	/**
	 * Cuisine from the filter screen. null means no cuisine clause, and a value containing "All"
	 * also skips the clause.
	 */
	private String mCurFilter;
	private boolean mHasRequestedMore;

	/**
	 * Its spinner starts when the filter changes the radius and stops in every onLoadFinished.
	 */
	private SwipeRefreshLayout mListViewContainer;
	private SwipeRefreshLayout mEmptyViewContainer;
	
	/**
	 * Refreshed from the intent on every onCreateLoader.
	 */
	private int selectedrestaurantId;
	private View v;

	public interface OnOfferSelectedListener {

		/**
		 * Called by OfferListFragment when a list item is selected
		 */
		public void onOfferSelected(int position);
	}
	
	/**
	 * Runs after onCreateView, so mListViewContainer is set before any load can finish and stop
	 * its spinner.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);

		((RestaurantFragmentActivity)getActivity()).setActionBarAlpha(255);

			// The adapter starts with no cursor, and its latitude and longitude are both 0.0.
			mAdapter = new OfferSampleAdapter(
					getActivity(),
					R.layout.offer_list_item_sample,
					null,
					new String[] { "_id", "o_restid",
							"o_submitdate", "o_fromdate", "o_todate",
							"o_text", "o_title", "o_sconto",
							"o_price", "o_price_list", "o_imgurl",
							"o_distance", "o_link", "o_cuisine",
							"o_validity_days", "o_validity_time",
							"o_kind", "o_special_price",
							"r_unlock_code" }, new int[] {
							android.R.id.text1, }, 0.0, 0.0, 0);
		
		setListAdapter(mAdapter);
		
		getListView().setEmptyView(mEmptyViewContainer);
		
		// Finally load the data...
		Bundle dataBundle = new Bundle();
		// Value 3 selects o_distance ascending in onCreateLoader.
		dataBundle.putInt("sort_price", 3);
		dataBundle.putInt("sort_price", 3);
		// restartLoader discards any existing loader with id 0, so this bundle is always used;
		// initLoader would reuse an existing loader and ignore the arguments.
		getLoaderManager().restartLoader(0, dataBundle, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Kept in a field as well as returned; attachToRoot is false because the fragment manager
		// attaches it.
		v= inflater.inflate(R.layout.restaurantoffers, container, false);        
		mListViewContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout_listView);
		return v; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.d(TAG, "onScrollStateChanged:" + scrollState);

	}

	/**
	 * Fires when the visible range reaches the end. Example: 3 + 4 = 7 >= 7 items. An empty list
	 * qualifies too.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d(TAG, "onScroll firstVisibleItem:" + firstVisibleItem
				+ " visibleItemCount:" + visibleItemCount + " totalItemCount:"
				+ totalItemCount);
		// our handling
		if (!mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				Log.d(TAG, "onScroll lastInScreen - so load more");
				mHasRequestedMore = true;
				onLoadMoreItems();
			}
		}
	}

	private void onLoadMoreItems() {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
			// Adapter position goes to showDetails, which builds the offer screen's extras.
			showDetails(position);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
	}

	
	/**
	 * The hosting intent must carry extras: getExtras returns null otherwise and this line throws.
	 * A missing Restaurant_Id key reads as 0.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		selectedrestaurantId = getActivity().getIntent().getExtras().getInt("Restaurant_Id");
		// where condition filtering by offer restaurant id
		StringBuilder selectBuilder = new StringBuilder(
				"((offer._id NOTNULL) AND (offer._id != '' ) AND ( o_restid == "+selectedrestaurantId +"))");

		
		 // The offer-restaurant URI lets the projection mix offer columns with r_unlock_code.
		 Uri baseUri = LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT;
		 Log.i(TAG, "uri " + baseUri);

		 // the cuisine chosen in the filter, as OfferListFragment applies it
		 String[] selectionArgs = null;
		 // Example: "Pizza" appends the clause and binds "%Pizza%", so any o_cuisine containing
		 // "Pizza" matches. contains is case-sensitive, so only the exact text "All" disables the
		 // clause.
		 if ((mCurFilter != null) && !mCurFilter.contains("All")) {
			 selectBuilder.append(" AND (o_cuisine LIKE ?)");
			 selectionArgs = new String[] { "%" + mCurFilter + "%" };
		 }

		 // Stays null when args is null or sort_price is outside 0 to 3. A bundle without the key
		 // reads as 0, which gives title order.
		 String sortOrder = null;
		 if(args!=null){
			 
			 if(args.getInt("sort_price") == 0){
				 sortOrder = "o_title COLLATE LOCALIZED ASC";
			 }else if(args.getInt("sort_price") == 1){
				 sortOrder = "o_price COLLATE LOCALIZED ASC";
			 }else if(args.getInt("sort_price") == 2){
				 // Discount is the only descending order, so the largest sconto comes first.
				 sortOrder = "o_sconto COLLATE LOCALIZED DESC";
			 }else if(args.getInt("sort_price") == 3){
				 sortOrder = "o_distance COLLATE LOCALIZED ASC";
			 }
		 }
		    
		    
		    Log.d(TAG, "select " + selectBuilder.toString());
		 // Null args, as after a filter, leave row order to the provider.
		 CursorLoader cursorLoader = new CursorLoader(getActivity(),
		 baseUri, OFFER_SUMMARY_PROJECTION, selectBuilder.toString(),
		  selectionArgs, sortOrder);
		return cursorLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		mAdapter.swapCursor(data);
		// Ends the spinner started when a filter changes the radius.
		mListViewContainer.setRefreshing(false);
		Log.i(TAG, "onLoadFinished " + loader.toString());

		// moveToFirst returns false on an empty cursor, and that case is only logged.
		if (!data.moveToFirst()) {
			Log.i(TAG, "cursore vuoto");
		}else{
			mAdapter.getCount();
			if (isResumed()) {
				Log.i(TAG, "setListShown isResumed ");
			
			} else {
				Log.i(TAG, "setListShownNoAnimation ");
			}
		}
		

		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * If getOffer returns null, nothing opens. An out-of-range position throws
	 * CursorIndexOutOfBoundsException, which is caught and logged.
	 */
	void showDetails(int index) {
		mCurCheckPosition = index;
		
			try{
				Offer selectedOffer =  mAdapter.getOffer(mCurCheckPosition);
			
				if(selectedOffer!=null){
					Intent in = new Intent(getActivity().getApplicationContext(), OfferActivity.class);
					Bundle b = new Bundle();
					// The offer travels as a Parcelable. The restaurant name, phone and code are
					// read from the same adapter row because the projection joins them in.
					b.putParcelable("Offer", selectedOffer);
					b.putString("Restaurant_name",  mAdapter.getReferredRestaurantName(mCurCheckPosition));
					b.putString("Restaurant_tel",  mAdapter.getReferredRestaurantTelephone(mCurCheckPosition));
					b.putInt("Restaurant_Id",  selectedOffer.getRestaurant_id());
					b.putString("Restaurant_Code", mAdapter.getOfferRestaurantCode(mCurCheckPosition));
					in.putExtras(b);
					startActivity(in);
				}
			}catch(CursorIndexOutOfBoundsException e){
				Log.e(TAG, "exc outofbounds ");
			}
			
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets onCreateOptionsMenu contribute restaurant_offers_menu to the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		 inflater.inflate(R.menu.restaurant_offers_menu, menu);

	}

	/**
	 * Both actions start an activity whose result comes back to onActivityResult with the matching
	 * request code. Returning false lets other menu handlers still see the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// switch item.
		switch (item.getItemId()) {
		case R.id.filter: // ACTION FILTER SELECTED
			Intent filterint = new Intent(getActivity(), FilterActivity.class);
			startActivityForResult(filterint, MY_REQUEST_CODE_FILTER);

			break;
		case R.id.menu_item_sort:
			Intent sortint = new Intent(getActivity(), SortActivity.class);
			sortint.putExtra("offersRestaurant", true);
			startActivityForResult(sortint, MY_REQUEST_CODE_SORT);
			
			break;
		default:

		}

		return false;
	}
	
	
	  @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    	super.onActivityResult(requestCode, resultCode, data);

	        if (requestCode == MY_REQUEST_CODE_SORT) {

	            if (resultCode == Activity.RESULT_OK) {
	            	// A missing extra reads as 0, which orders by title.
	            	int result = data.getIntExtra("sort_price", 0);
	            	
	            	// Values 0 to 3 restart the loader with that sort_price; any other value
	            	// leaves the list unchanged.
	            	switch(result) {
			            case 0:
			            	//restart loader with title order
			            	 Bundle dataBundle = new Bundle();
							dataBundle.putInt("sort_price", 0);
							getLoaderManager().restartLoader(0, dataBundle, this); 
			            
			            	break;
			            case 1:
			            	 Bundle dataBundle1 = new Bundle();
							dataBundle1.putInt("sort_price", 1);
							getLoaderManager().restartLoader(0, dataBundle1, this);
			            	
			            	break;
			            case 2:
			            	 Bundle dataBundle2 = new Bundle();
							dataBundle2.putInt("sort_price", 2);
							getLoaderManager().restartLoader(0, dataBundle2, this); 

			            	break;		 
			            case 3:
			            	Bundle dataBundle3 = new Bundle();
							dataBundle3.putInt("sort_price", 3);
							getLoaderManager().restartLoader(0, dataBundle3, this); 
							
			            	break;	 
			            default:
		            }
	                   
	                
	            }
	            
	        }else if(requestCode == MY_REQUEST_CODE_FILTER){
	        
	            if(resultCode==Activity.RESULT_OK){
		        	
		        	// An empty or missing cousine gives a null filter, which removes the cuisine
		        	// clause.
		        	String cousine = data.getStringExtra("cousine");
		         	// Defaults to 10 when the filter screen sends no radius.
		         	double radius = data.getDoubleExtra("radius", 10);
		         	
		         	final String newFilter = !(TextUtils.isEmpty(cousine)) ? cousine : null;
					if (mCurFilter == null && newFilter == null) {
					}

					if (mCurFilter != null && mCurFilter.equals(newFilter)) {
					}

					// Takes effect in the next onCreateLoader.
					mCurFilter = newFilter;
		         	
		       
					// Here the host is cast to LastDinnerMainActivity, while onActivityCreated
					// casts it to RestaurantFragmentActivity, which is a LastDinnerMainActivity.
					double currentradius =((LastDinnerMainActivity) getActivity()).getRadius();
		         	
		       
		         	// Logs the radius returned by the filter screen, not the stored one.
		         	Log.i(TAG,"radius changed "+ radius);
		         	
		        	// The doubles are compared exactly. 10.0 against 10.0 only requeries, while
		        	// any other value also stores the new radius and rebuilds the database.
		        	if(radius!=currentradius){
	    		 
	        	//the radius changed, so the database has to be reloaded
	        		
		        		mListViewContainer.setRefreshing(true);
		        		
	                    // Coordinates fall back to Constants when the filter screen sends none.
	                    double lat = data.getDoubleExtra("lat", Constants.userLat);
	                	double lon = data.getDoubleExtra("lon", Constants.userLon);
	                	((LastDinnerMainActivity) getActivity()).setRadius(radius);
	                	((LastDinnerMainActivity) getActivity()).refreshDb(lat, lon, radius);
	            
		        	}
		        	// restart loader either way, so the new cuisine applies to the offers
		        	getLoaderManager().restartLoader(0, null, this);
	        	
	            }
	        }
	    }

	@Override
	public void onRefresh() {
		
	}

	public void onRefreshComplete() {
		
	}
	
	public void setRefreshing(boolean bool) {
		
	}
}
