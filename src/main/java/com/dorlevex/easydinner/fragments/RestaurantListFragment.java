/*
 * Shows restaurants from the content provider in a swipe-to-refresh list and opens a detail screen
 * for the tapped row. A CursorLoader started in onActivityCreated queries every row with a
 * non-empty name, ordered by _id. onLoadFinished hands the cursor to the adapter and records the
 * row count. A pull gesture is allowed only while the list sits at its top, and it asks the host
 * activity to rebuild the database around the position held in Constants. onRefreshComplete then
 * stops the indicator and shows the empty text when the last load counted zero rows. onCreateView
 * must run first, because the scroll listener and refresh methods use the views it finds.
 */
package com.dorlevex.easydinner.fragments;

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
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.RestaurantFragmentActivity;
import com.dorlevex.easydinner.adapters.SampleAdapter;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;

/**
 * The list and its adapter are set up in onActivityCreated, which runs after onCreateView has
 * found the swipe container and empty text.
 */
public class RestaurantListFragment extends ListFragment
		implements  AbsListView.OnScrollListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> , SwipeRefreshLayout.OnRefreshListener {


	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private static final String TAG = "RestaurantListFragment";
	/**
	 * Last position passed to showDetails.
	 */
	private int mCurCheckPosition=0;
	private int MY_REQUEST_CODE_SORT =1111;
	private int MY_REQUEST_CODE_FILTER =2222;
	
	private double lat = 0;
	private double lon = 0;
	
	private Animation myRotation;
	private ImageView myImage;
	
	/**
	 * These names must exist as columns of the restaurant table, since the loader asks the
	 * provider for exactly these columns.
	 */
	static final String[] RESTAURANT_SUMMARY_PROJECTION = new String[] {
		"_id", "r_name", "r_address", "r_city", "r_tel", "r_mail", "r_web",
        "r_lat", "r_lon", "r_imgurl", "r_text"};
	private SampleAdapter mAdapter;
	private String mCurFilter;


	/**
	 * Row count of the most recently loaded cursor, read by onRefreshComplete; it stays 0 until
	 * the first load finishes.
	 */
	private int items;

	/**
	 * Once true, onScroll stops asking for more items.
	 */
	private boolean mHasRequestedMore;

	// The SwipeRefreshLayout that contains the ListView...
	private SwipeRefreshLayout mListViewContainer;
	/**
	 * Hidden whenever a refresh starts, and shown again only by onRefreshComplete when items is 0.
	 */
	private TextView emptyListText;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		((ActionBarActivity) getActivity()).getSupportActionBar();
		
		getLayoutInflater(null);
		
		// The cursor is null until onLoadFinished swaps in the loaded one. The user coordinates
		// are copied from Constants at this moment, so later changes there do not reach this
		// adapter instance.
		mAdapter = new SampleAdapter(getActivity(),
				R.layout.list_item, null,
				new String[] { "_id", "r_name", "r_address", "r_city", "r_tel", "r_mail", "r_web",
		        "r_lat", "r_lon", "r_imgurl", "r_text"}, 
				new int[] { android.R.id.text1}, Constants.userLon,Constants.userLat, 0);
		
		setListAdapter(mAdapter);
		// Rotation played on the loading image by setLoadingViewVisible.
		myRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_easy_dinner);
		// Swipe-to-refresh is enabled only while the list is scrolled to its top
		getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		                         int visibleItemCount, int totalItemCount) {

		         // Top edge of the first visible child, which is negative when that row is partly
		         // scrolled off. With an empty list it counts as 0.
		         int topRowVerticalPosition =
		             (getListView() == null || getListView().getChildCount() == 0) ?
		                 0 : getListView().getChildAt(0).getTop();
		         
		         // Example: firstVisibleItem 0 with a top of -12 disables the pull, while a top of
		         // 0 enables it. Without this, a pull-down gesture in mid-list would start a
		         // refresh instead of scrolling up.
		         mListViewContainer.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);      
		    }
		});

		
		// finally, load the data....
		getLoaderManager().initLoader(0, null, this);
		
		//here we can set the current position from where we want to get restaurants
		lat = Constants.userLat;
		// Stored after the loader starts, so the query built in onCreateLoader does not use them.
		lon = Constants.userLon;
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v= inflater.inflate(R.layout.main, container,  false);        

		mListViewContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout_listView);
        // With this fragment as the listener, a pull gesture calls onRefresh.
        mListViewContainer.setOnRefreshListener(this);
        // Set the Colors...
        mListViewContainer.setColorSchemeResources(R.color.EDDarkYellow, R.color.EDBrown, R.color.EDDarkYellow, R.color.EDBrown);
       

        emptyListText = (TextView)v.findViewById(R.id.empty_view);
        
		return v;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 // Logs only.
		 Log.d(TAG, "onScrollStateChanged:" + scrollState);    
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		 // A request is made when the visible range reaches the end. Example: firstVisibleItem 5
		 // plus visibleItemCount 6 gives 11, which is at least totalItemCount 11. An empty list
		 // also qualifies, since 0 >= 0.
		 Log.d(TAG, "onScroll firstVisibleItem:" + firstVisibleItem +
	                " visibleItemCount:" + visibleItemCount +
	                " totalItemCount:" + totalItemCount);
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
		// The position is the row in the adapter, which showDetails maps to a restaurant.
		showDetails(position);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
		showDetails(position);
	}
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 inflater.inflate(R.menu.restaurant_list_menu, menu);
	    }

	
	
	// This is called when a new Loader needs to be created.
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// selects all restaurants that have a name value not null or empty
		String select = "((r_name NOTNULL) AND (r_name != '' ))";
		
		Uri baseUri = LastDinnerContentProvider.CONTENT_URI_RESTAURANT;
		Log.i(TAG, "uri "+baseUri);
		Log.i(TAG, "Select "+select);
		// The loader id and args are ignored, so every start runs the same query. The selection is
		// a literal with no arguments, and LOCALIZED collation orders _id by the device locale.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), 
			baseUri, 
			RESTAURANT_SUMMARY_PROJECTION, 
			select, 
			null,
			"_id COLLATE LOCALIZED ASC");
		

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// swapCursor does not close the previous cursor; the loader that produced it owns it.
		mAdapter.swapCursor(data);
			
			Log.i(TAG, "onLoadFinished " + loader.toString() );
			// Saved so onRefreshComplete can decide whether to show the empty text.
			items= mAdapter.getCount();
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we
		// are no longer using it.
		mAdapter.swapCursor(null);
	}
	
	// It opens the restaurant activity
	void showDetails(int index) {
		// getRestaurant reads the adapter's cursor at index. An out-of-range index throws
		// CursorIndexOutOfBoundsException, which is logged, and no activity starts.
		mCurCheckPosition = index;
		
			try{
				Intent in = new Intent(getActivity().getApplicationContext(), RestaurantFragmentActivity.class);
				Bundle b = new Bundle();
				// RestaurantOffersListFragment reads this Restaurant_Id extra from its activity's
				// intent to choose which offers to load.
				b.putInt("Restaurant_Id", mAdapter.getRestaurant(index).getId());
				in.putExtras(b);
				startActivity(in);
			}catch(CursorIndexOutOfBoundsException e){
				Log.e(TAG, "exc outofbounds ");
			}
	}

	
	/**
	 * Hides the empty text and starts the spinner and loading image before asking the host to
	 * reload. The cast requires the host to be a LastDinnerMainActivity.
	 */
	@Override
	public void onRefresh() {
		// Hide the Empty Container View...
        emptyListText.setVisibility(View.GONE);
        
        mListViewContainer.setRefreshing(true);
        setLoadingViewVisible(true);
        
        //refresh in respect of the position stored in Constants
        double latitude = Constants.userLat;
		double longitude = Constants.userLon;
		
        
		// Fixed radius passed to refreshDb on every pull; the filter screen in
		// RestaurantOffersListFragment can set other values.
		double radius=10;
		//finally make a call to refresh database
		((LastDinnerMainActivity) getActivity()).refreshDb(latitude, longitude, radius); 
		
	}
	
	
	
	/**
	 * Meant to be called once a reload ends. items still holds the count from the last
	 * onLoadFinished, so the empty text is shown only when that count is zero.
	 */
	public void onRefreshComplete() {
        
        // Stop the refreshing indicator
		 mListViewContainer.setRefreshing(false);
	        
	     // Show the Empty View if the list is empty
	     if (items == 0) {
	    	 emptyListText.setVisibility(View.VISIBLE);
	     }
	     // Hide the Loading View
	     setLoadingViewVisible(false);
	}
	
	/**
	 * Puts the list into the same loading state as onRefresh, but without asking the host to
	 * reload.
	 */
	public void setRefreshing(boolean b) {
		// Show that list needs refresh and show loading view
		 emptyListText.setVisibility(View.GONE);
	     mListViewContainer.setRefreshing(true);
	     
	     // Show Loading View
	     setLoadingViewVisible(true);
	     
	}
	
	
	/**
	 * Does nothing while myImage is null. Otherwise it shows the image and starts the rotation, or
	 * hides it and clears the animation.
	 */
	private void setLoadingViewVisible(boolean visible) {

		if (myImage!=null) {

			myImage.setVisibility(visible ? View.VISIBLE : View.GONE);

			if(visible){
				myImage.startAnimation(myRotation);
			}else{
				myImage.clearAnimation();
			}

			Log.d(TAG, "myImage "+myImage.getVisibility());
		}

	}
	

	

}
