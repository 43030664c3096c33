/*
 * Builds the main screen once Checker has passed GPS and network. locate picks a device position,
 * and onLocated stores it in Constants, starts the sync adapter and builds three pages with
 * matching tabs. It then asks LastDinnerDBUpdateService either to download the feed again or only
 * to recompute the stored offers, depending on when the last download finished. The service
 * answers through mReceiver, which drives the two lists' refresh indicators and reloads them. The
 * offers fragment also receives searches and starts the sort and filter screens.
 */
package com.dorlevex.easydinner.activities;

import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorlevex.easydinner.Checker;
import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.LastDinnerDBUpdateService;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.fragments.MapFragment;
import com.dorlevex.easydinner.fragments.OfferListFragment;
import com.dorlevex.easydinner.fragments.RestaurantListFragment;
import com.dorlevex.easydinner.sync.EasyDinnerSyncAdapter;

/**
 * The main screen: once GPS and network are there, it takes the device position, refreshes or
 * recomputes the stored offers through LastDinnerDBUpdateService and shows them in three tabs:
 * today's offers, the restaurants and the map.
 */
public class LastDinnerMainActivity extends ActionBarActivity implements ActionBar.TabListener {

    /**
     * Request codes for the sort and filter screens, which are started on the offers fragment so
     * their results return there; the distinct values tell the two results apart.
     */
    private static final int MY_REQUEST_CODE_SORT = 1;
    private static final int MY_REQUEST_CODE_FILTER = 2;

    /**
     * Search radius sent with every service request; setRadius affects only requests made after
     * the call.
     */
    private double radius = 10;
    private ViewPager mViewPager;
    /**
     * Captured in instantiateItem, so both stay null until the pager has built its pages, which
     * happens only after a position is found.
     */
    private OfferListFragment mOfferListFragment;
    private RestaurantListFragment mRestaurantListFragment;

    /**
     * Receives the service's status codes and drives the lists' refresh indicators.
     */
    private final ResultReceiver mReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Results can arrive before the pages exist or after their views are gone; in that
            // case only the stored time and the toast take effect.
            boolean listsShown = mOfferListFragment != null && mOfferListFragment.getView() != null
                    && mRestaurantListFragment != null && mRestaurantListFragment.getView() != null;
            switch (resultCode) {
                case LastDinnerDBUpdateService.STATUS_RUNNING:
                    if (listsShown) {
                        mOfferListFragment.setRefreshing(true);
                        mRestaurantListFragment.setRefreshing(true);
                    }
                    break;
                case LastDinnerDBUpdateService.STATUS_FINISHED:
                    // This time is what onLocated passes to shouldRefreshDB on the next start, and
                    // it is saved even when no list is shown.
                    getSharedPreferences("sharedpref", MODE_PRIVATE).edit()
                            .putLong("lastDbRefresh", System.currentTimeMillis()).apply();
                    // the lists reload in both cases
                case LastDinnerDBUpdateService.STATUS_CACHED_RESULTS:
                    if (listsShown) {
                        mOfferListFragment.reloadList();
                        mRestaurantListFragment.onRefreshComplete();
                    }
                    break;
                case LastDinnerDBUpdateService.STATUS_ERROR_NO_CONNECTION:
                    // On a failed download lastDbRefresh is left as it was, and the indicators are
                    // stopped instead of the lists being reloaded.
                    Toast.makeText(LastDinnerMainActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    if (listsShown) {
                        mOfferListFragment.setRefreshing(false);
                        mRestaurantListFragment.onRefreshComplete();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen();
    }

    /**
     * The main screen's own set-up; a subclass that shows another screen replaces it.
     */
    protected void setUpScreen() {
        setContentView(R.layout.pager);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // locate is called only from Checker's pass callback; until it runs, the pager has no
        // adapter and shows nothing.
        new Checker(this).pass(new Checker.Pass() {
            @Override
            public void pass() {
                locate();
            }
        }).check(Checker.Resource.GPS, Checker.Resource.NETWORK);
    }

    /**
     * Takes the newest last known position of the enabled providers, or waits for one.
     */
    private void locate() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and the fix with the latest time wins. For example, a
        // GPS fix at time 1000 loses to a network fix at 2000, however old either one is.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            onLocated(best);
        } else {
            // With no stored fix, one fresh update is requested from a provider matching an empty
            // Criteria; the null looper delivers it on the calling thread's looper.
            locationManager.requestSingleUpdate(new Criteria(), new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onLocated(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, null);
        }
    }

    private void onLocated(Location location) {
        // These must be set before the adapter exists, because getItem reads the statics to build
        // the map page.
        Constants.userLat = location.getLatitude();
        Constants.userLon = location.getLongitude();
        EasyDinnerSyncAdapter.initializeSyncAdapter(this, Constants.userLat, Constants.userLon);

        // A limit of 2 with three pages keeps every page alive, so both lists keep their views for
        // mReceiver while the map is showing.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new OfferListFragment();
                    case 1:
                        return new RestaurantListFragment();
                    default:
                        // Position 2: the map receives the position as arguments when it is first
                        // built, so later changes to Constants do not reach it.
                        MapFragment map = new MapFragment();
                        Bundle args = new Bundle();
                        args.putDouble("lat", Constants.userLat);
                        args.putDouble("lon", Constants.userLon);
                        map.setArguments(args);
                        return map;
                }
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // getItem runs only for fragments not already in the FragmentManager, while
                // instantiateItem also returns restored ones, so capturing here covers both cases.
                Object fragment = super.instantiateItem(container, position);
                if (position == 0) {
                    mOfferListFragment = (OfferListFragment) fragment;
                } else if (position == 1) {
                    mRestaurantListFragment = (RestaurantListFragment) fragment;
                }
                return fragment;
            }
        });
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs are added in the pager's page order, because tab position and page index are used
        // interchangeably.
        for (String title : new String[] {"Offerte", "Ristoranti", "Mappa"}) {
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
        }
        // Swiping selects the matching tab, and onTabSelected moves the pager, which keeps the two
        // in step.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // This is 0 when no download has ever finished; shouldRefreshDB judges the stored time.
        long lastDbRefresh = getSharedPreferences("sharedpref", MODE_PRIVATE).getLong("lastDbRefresh", 0);
        if (LastDinnerContentProvider.shouldRefreshDB(lastDbRefresh)) {
            refreshDb(Constants.userLat, Constants.userLon, radius);
        } else {
            recomputeDb(Constants.userLat, Constants.userLon, radius);
        }
    }

    /**
     * Downloads the feed again into the provider.
     */
    public void refreshDb(double lat, double lon, double radius) {
        startDbService("updateDb", lat, lon, radius);
    }

    /**
     * Rewrites the stored offers' distances from a new point.
     */
    public void recomputeDb(double lat, double lon, double radius) {
        startDbService("recomputeDb", lat, lon, radius);
    }

    /**
     * The service is told the operation through REQUEST_TYPE; mReceiver, a Parcelable, goes along
     * in the intent so the status codes come back to this activity.
     */
    private void startDbService(String request, double lat, double lon, double radius) {
        Intent intent = new Intent(this, LastDinnerDBUpdateService.class);
        intent.putExtra(LastDinnerDBUpdateService.REQUEST_TYPE, request);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("radius", radius);
        intent.putExtra("receiver", mReceiver);
        startService(intent);
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only the offers list is searched; the restaurants list is left untouched.
                mOfferListFragment.searchByQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // an emptied or closed search brings every offer back
                if (newText.isEmpty()) {
                    mOfferListFragment.searchByQuery(newText);
                }
                // Returning false leaves SearchView's default handling of the change, such as
                // showing suggestions, in place.
                return false;
            }
        });
        return true;
    }

    /**
     * Sort and filter are started from the offers list, so their results reach its
     * onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_sort:
                Intent sortIntent = new Intent(this, SortActivity.class);
                sortIntent.putExtra("offersRestaurant", false);
                mOfferListFragment.startActivityForResult(sortIntent, MY_REQUEST_CODE_SORT);
                return true;
            case R.id.filter:
                mOfferListFragment.startActivityForResult(new Intent(this, FilterActivity.class),
                        MY_REQUEST_CODE_FILTER);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // A tab click moves the pager; the page listener then selects the same tab again, which
        // reaches onTabReselected and does nothing.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
