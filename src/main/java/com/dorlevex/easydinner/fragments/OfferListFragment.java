/*
 * Shows the current offers as a swipe-to-refresh list filled from one SQLite query, and opens an
 * offer's detail screen when a row is tapped. Each change restarts loader 0: the first start,
 * reloadList, a sort or filter result, or a text search. onCreateLoader turns the filter fields,
 * search words and sort code into the WHERE and ORDER BY of a query over the restaurants and offer
 * join. onLoadFinished then swaps the resulting cursor into the adapter and stops the spinner. A
 * filter result first asks the host LastDinnerMainActivity to recompute its data for a new
 * position and radius, and pulling down asks it to refresh the data around the user.
 */
package com.dorlevex.easydinner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteQueryBuilder;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.adapters.OfferSampleAdapter;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;

import java.util.Calendar;

/**
 * Acts as the loader callbacks for loader 0 and as the swipe container's refresh listener.
 */
public class OfferListFragment extends ListFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = OfferListFragment.class.getSimpleName();

    /**
     * Columns for all three members of the union query in onCreateLoader. UNION needs each member
     * to return the same number of columns, so they all share this list. The id is written as
     * offer._id because the joined restaurants table has its own _id.
     */
    public static final String[] OFFER_SUMMARY_PROJECTION = new String[] {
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
            "o_event"
    };

    /**
     * A wider column list that adds the restaurant's details to the offer columns.
     */
    public static final String[] OFFER_RESTAURANT_PROJECTION = new String[] {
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
            "o_event",
            "o_special_price",
            "r_name",
            "r_address",
            "r_lat",
            "r_lon",
            "r_city",
            "r_imgurl",
            "r_mail",
            "r_web",
            "r_type",
            "r_tel",
            "r_text",
            "r_unlock_code",
            "r_closing_days",
            "r_service",
            "r_imgs_gallery"
    };

    /**
     * Words from the last searchByQuery call; while this is empty, no text-search clause is added
     * to the selection.
     */
    private String[] queryTokens = new String[0];
    OnOfferSelectedListener mCallback;
    private OfferSampleAdapter mAdapter;
    /**
     * Position of the last tapped row, set by showDetails.
     */
    private int mCurCheckPosition = 0;
    /**
     * Set once the visible rows reach the end of the list in onScroll; after that, onScroll
     * returns early.
     */
    private boolean mHasRequestedMore;
    private ImageView myImage;
    private SwipeRefreshLayout mListViewContainer;
    private TextView emptyListText;
    /**
     * Row count of the last finished load, read again by onLoaderReset to decide whether to show
     * the empty text.
     */
    private int items;

    /**
     * Request codes compared in onActivityResult.
     */
    private int MY_REQUEST_CODE_SORT = 1;
    private int MY_REQUEST_CODE_FILTER = 2;
    private int MY_REQUEST_CODE_SEARCH = 3;

    /**
     * Choice filters from the filter screen. A null value, or one containing "All", adds no
     * clause; any other value adds a LIKE clause in onCreateLoader.
     */
    private String mCusFilter;
    private String mRestaurantKindFilter;
    private String mWeekDayFilter;
    private String mDayMomentFilter;
    private String mOfferKindFilter;
    /**
     * Service switches; each one that is true adds a LIKE match on r_service for its localized
     * string.
     */
    private boolean mLiveMusicFilter;
    private boolean mAirConditioningFilter;
    private boolean mDeliveryFilter;
    private boolean mPartiteFilter;
    private boolean mKidsFilter;
    private boolean mTakeAwayFilter;
    private boolean mTavoliApertoFilter;
    private boolean mWiFiFilter;
    private boolean mDisabiliFilter;

    /**
     * Callback through which a host can react to an offer chosen by its position.
     */
    public interface OnOfferSelectedListener {

        public void onOfferSelected(int position);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The adapter starts with no cursor, and onLoadFinished swaps one in. The user's longitude
        // and latitude are read from Constants at this moment.
        mAdapter = new OfferSampleAdapter(getActivity(), R.layout.offer_list_item_sample, null,
                new String[] {
                        "_id",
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
                        "o_kind"

                }, new int[] {
                        android.R.id.text1
                }, Constants.userLon, Constants.userLat, 0);

        setListAdapter(mAdapter);

        // This anonymous listener is the one the list view gets for scrolling, and it only
        // switches pull-to-refresh on or off.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // pull-to-refresh only while the list is scrolled to the top
                int top = ((getListView() == null) || (getListView().getChildCount() == 0)) ? 0
                        : getListView().getChildAt(0).getTop();

                // A first child whose top is above 0, or that is not the first row, means the list
                // is scrolled down. Refresh stays off then, so an upward swipe scrolls the list
                // rather than refreshing it.
                mListViewContainer.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });

        // The first load uses sort code 3, which orders by distance.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("sort_price", 3);
        getLoaderManager().restartLoader(0, dataBundle, this);
    }

    /**
     * Restarts loader 0 and always resets the order to distance, whatever sort was chosen before.
     * Nothing happens while the fragment has no activity.
     */
    public void reloadList() {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("sort_price", 3);
        if (this.getActivity() != null) {
			getLoaderManager().restartLoader(0, dataBundle, this);
		}
    }

    /**
     * Keeps the swipe container and the empty-text view in fields, because setRefreshing,
     * onRefresh and the load callbacks all use them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main, container, false);
        mListViewContainer = (SwipeRefreshLayout) v
                .findViewById(R.id.swipeRefreshLayout_listView);
        mListViewContainer.setOnRefreshListener(this);
        mListViewContainer.setColorSchemeResources(R.color.EDDarkYellow,
                R.color.EDBrown,
                R.color.EDDarkYellow,
                R.color.EDBrown);
        emptyListText = (TextView) v.findViewById(R.id.empty_view);

        return v;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, "onScrollStateChanged:" + scrollState);
    }

    /**
     * Flags a request for more rows once the last visible position reaches the row count. For
     * example, first 10, visible 5 and total 15 gives 15 >= 15.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        Log.d(TAG, "onScroll firstVisibleItem:" + firstVisibleItem + " visibleItemCount:"
                + visibleItemCount
                + " totalItemCount:" + totalItemCount);

        if (mHasRequestedMore) {
            return;
        }

        int lastInScreen = firstVisibleItem + visibleItemCount;

        if (lastInScreen >= totalItemCount) {
            Log.d(TAG, "onScroll lastInScreen - so load more");
            mHasRequestedMore = true;

        }
    }

    /**
     * Opens the detail screen for the tapped row's adapter position.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        showDetails(position);
    }

    /**
     * Builds one SQL string and runs it at once against a readable database from the provider's
     * helper; the returned loader only hands back that cursor. The query is the UNION of the
     * nearest event, a fallback random event and all other offers.
     */
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {


        // Today's day of the week picks a three-letter code that is matched against
        // o_validity_days; on a Thursday it is "Gio".
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        String dayStr = null;
        switch (day) {
            case Calendar.SUNDAY:
                dayStr = "Dom";
                break;

            case Calendar.MONDAY:
                dayStr = "Lun";
                break;

            case Calendar.TUESDAY:
                dayStr = "Mar";
                break;
            case Calendar.WEDNESDAY:
                dayStr = "Mer";
                break;
            case Calendar.THURSDAY:
                dayStr = "Gio";
                break;
            case Calendar.FRIDAY:
                dayStr = "Ven";
                break;
            case Calendar.SATURDAY:
                dayStr = "Sab";
                break;

            default:
                break;
        }

        // Hides the empty text and shows the spinner until onLoadFinished turns it off.
        setRefreshing(true);
        // The base selection keeps rows with a non-null, non-empty offer id that are valid today
        // and not of kind "Evento"; events come in only through the two event SELECTs below. The
        // outer parenthesis opened here is closed after all filters have been appended.
        StringBuilder selectBuilder = new StringBuilder(
                "((offer._id NOTNULL) AND (offer._id != '' )  AND (o_validity_days LIKE '%" + dayStr
                        + "%' AND o_kind!='Evento')");

        Log.d("selectbuilderFirst", selectBuilder.toString());

        // Text filters double each single quote so the value stays a single SQL string literal.
        if ((mRestaurantKindFilter != null) && !mRestaurantKindFilter.contains("All")
) {
            selectBuilder.append("  AND (r_type LIKE '%" + mRestaurantKindFilter.replace("'", "''") + "%')");
        }
        if ((mCusFilter != null) && !mCusFilter.contains("All")
) {
            selectBuilder.append("  AND (o_cuisine LIKE '%" + mCusFilter.replace("'", "''") + "%')");
        }
        // The fixed indices depend on the base string. 50 is the length of the text before
        // "o_validity_days", and 83 = 50 + 23 for "o_validity_days LIKE '%" + 3 for the day code +
        // 7 for "%' AND ". Any change to that prefix, or a day code of another length, shifts
        // them.
        if ((mWeekDayFilter != null) && !mWeekDayFilter.contains("All")
) {
            // drops the current-day clause "o_validity_days LIKE '%Gio%' AND " so the chosen
            // weekday takes its place
            selectBuilder.delete(50, 83);
            Log.d("selectbuilder before appending weekday", selectBuilder.toString());

            selectBuilder.append("  AND (o_validity_days LIKE '%" + mWeekDayFilter.replace("'", "''") + "%')");
            Log.d("selectbuilder after appending weekday", selectBuilder.toString());

        }
        if ((mDayMomentFilter != null) && !mDayMomentFilter.contains("All")
) {
            selectBuilder.append("  AND (o_validity_time LIKE '%" + mDayMomentFilter.replace("'", "''") + "%')");
        }
        if ((mOfferKindFilter != null) && !mOfferKindFilter.contains("All")
) {
            selectBuilder.append("  AND (o_kind LIKE '%" + mOfferKindFilter.replace("'", "''") + "%')");
        }
        // Service filters use localized strings and match them as substrings of the restaurant's
        // r_service text.
        final Resources res = getResources();
        if (mAirConditioningFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.aria_condizionata) + "%')");
        }
        if (mLiveMusicFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.musica_dal_vivo) + "%')");
        }
        if (mDeliveryFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.consegna_domicilio) + "%')");
        }
        if (mDisabiliFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.disabili) + "%')");
        }
        if (mKidsFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.bambini) + "%')");
        }
        if (mPartiteFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.partite) + "%')");
        }
        if (mTakeAwayFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.take_away) + "%')");
        }
        if (mTavoliApertoFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.tavoli_aperto) + "%')");
        }
        if (mWiFiFilter) {
            selectBuilder.append("  AND (r_service LIKE '%" + res.getString(R.string.wifi) + "%')");
        }
        // Each search word may match the title, the offer text or the restaurant name. The words
        // are joined with OR, so one matching word is enough. Two spaces in a row split into an
        // empty word, whose LIKE '%%' matches any non-null value.
        if (queryTokens.length > 0) {
            selectBuilder.append(" AND ( ");

            StringBuilder fullTextBuilder = new StringBuilder();

            for (String s : queryTokens) {
                fullTextBuilder.append(" OR (o_title LIKE '%" + s + "%')");
                fullTextBuilder.append("  OR (o_text LIKE '%" + s + "%')");
                fullTextBuilder.append("  OR (r_name LIKE '%" + s + "%')");
            }
            // strips the leading "OR"
            fullTextBuilder.replace(1, 3, "");
            selectBuilder.append(fullTextBuilder.toString());
            selectBuilder.append(" ) ");

        }
        selectBuilder.append(")");


        final String selection = selectBuilder.toString();
        final Uri uri = LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT;
        Log.i(TAG, "uri " + uri);

        // Sort code 0 orders by title, 1 by price, 2 by discount descending and 3 by distance.
        // Missing args mean distance; any other code leaves the order string empty, so this SELECT
        // has no ordering.
        StringBuilder sortBuilder = new StringBuilder();
        if (args != null) {
            if (args.getInt("sort_price") == 0)
                sortBuilder.append("o_title COLLATE LOCALIZED ASC");
            else if (args.getInt("sort_price") == 1)
                sortBuilder.append("o_price COLLATE LOCALIZED ASC");
            else if (args.getInt("sort_price") == 2)
                sortBuilder.append("o_sconto COLLATE LOCALIZED DESC");
            else if (args.getInt("sort_price") == 3)
                sortBuilder.append("o_distance COLLATE LOCALIZED ASC");
        } else {
            sortBuilder.append("o_distance COLLATE LOCALIZED ASC");
        }

        // An inner join keeps only offers whose restaurant row exists.
        String OFFER_RESTAURANT_JOIN = "restaurants INNER JOIN offer ON restaurants._id = offer.o_restid";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(OFFER_RESTAURANT_JOIN);
        String selectAllQuery = qb.buildQuery(OFFER_SUMMARY_PROJECTION, selection, null, null,
                sortBuilder.toString(), null);
        // Wrapping the SELECT as a subquery lets it keep its own ORDER BY inside the UNION, since
        // SQLite allows ORDER BY and LIMIT only at the end of a compound select.
        selectAllQuery = "SELECT * FROM (" + selectAllQuery + ")";


        // the nearest event within 1 km
        String nearEventOfferSelect = "o_kind='Evento' AND o_distance <= " + 1d;

        SQLiteQueryBuilder qbNearEvent = new SQLiteQueryBuilder();
        qbNearEvent.setTables(OFFER_RESTAURANT_JOIN);
        // A limit of "1" keeps only the closest event.
        String nearEventOfferSelectQuery = qbNearEvent.buildQuery(OFFER_SUMMARY_PROJECTION,
                nearEventOfferSelect, null, null, "o_distance COLLATE LOCALIZED ASC", "1");
        nearEventOfferSelectQuery = "SELECT * FROM (" + nearEventOfferSelectQuery + ")";

        String countNearEventOfferSelect = "o_kind='Evento' AND o_distance <= " + 1d;

        SQLiteQueryBuilder qbCountNearEvent = new SQLiteQueryBuilder();
        qbCountNearEvent.setTables(OFFER_RESTAURANT_JOIN);
        // Yields the number of events within 1 km as a single value, used as a scalar subquery in
        // the next selection. With none nearby it gives 0, and only then can the random-event
        // SELECT return a row.
        String countNearEventOfferSelectQuery = qbNearEvent.buildQuery(
                new String[] {
                        "COUNT(*)"
                }, countNearEventOfferSelect, null, null, null, "1");

        // a random event between 1 and 5 km, only when none is within 1 km
        String eventOfferSelect =
                "( "
                + countNearEventOfferSelectQuery
                + " ) = 0 AND o_kind='Evento' AND o_distance > "
                + 1d
                + " AND o_distance <= "
                + 5d;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(OFFER_RESTAURANT_JOIN);
        // Ordering by RANDOM() with a limit of 1 picks one qualifying event at random on each
        // load.
        String eventOfferSelectQuery = builder.buildQuery(OFFER_SUMMARY_PROJECTION, eventOfferSelect, null,
                null, "RANDOM()", "1");
        eventOfferSelectQuery = "SELECT * FROM (" + eventOfferSelectQuery + ")";

        // UNION merges the three results and drops duplicate rows; the combined query has no ORDER
        // BY of its own.
        String unionQuery = new SQLiteQueryBuilder().buildUnionQuery(new String[] {
                nearEventOfferSelectQuery,
                eventOfferSelectQuery,
                selectAllQuery
        }, null, null);

        // A new helper opens the database here, on the thread that calls onCreateLoader.
        final Cursor cursor = new LastDinnerContentProvider.LastDinnerDatabaseHelper(getActivity()).getReadableDatabase()
				.rawQuery(unionQuery, null);
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return cursor;
            }
        };

    }

    /**
     * Swaps in the new cursor, stops the spinner and shows the empty text when there are no rows;
     * setRefreshing or onRefresh hides that text again.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        mListViewContainer.setRefreshing(false);
        items = mAdapter.getCount();
        if (items == 0) {
            emptyListText.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "onLoadFinished " + loader.toString() + "items " + items);
    }

    /**
     * Drops the cursor; items still holds the count from the last finished load.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
        Log.d(TAG, "LoaderReset");
        if (items == 0) {
            emptyListText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the detail screen's extras from the adapter row at the index. A position past the
     * cursor's end raises CursorIndexOutOfBoundsException, which is logged and opens nothing; a
     * null offer also opens nothing.
     */
    void showDetails(int index) {
        mCurCheckPosition = index;
        try {
            Offer selectedOffer = mAdapter.getOffer(mCurCheckPosition);
            if (selectedOffer != null) {
                // Starts the activity through the fragment, so the application context here does
                // not need a new-task flag.
                Intent in = new Intent(getActivity().getApplicationContext(), OfferActivity.class);
                Bundle b = new Bundle();
                b.putParcelable("Offer", selectedOffer);
                b.putString("Restaurant_name",
                        mAdapter.getReferredRestaurantName(mCurCheckPosition));
                b.putString("Restaurant_tel",
                        mAdapter.getReferredRestaurantTelephone(mCurCheckPosition));
                b.putInt("Restaurant_Id", selectedOffer.getRestaurant_id());
                b.putString("Restaurant_Code",
                        mAdapter.getOfferRestaurantCode(mCurCheckPosition)
                        );
                in.putExtras(b);
                startActivity(in);
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e(TAG, "exc outofbounds ");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Reads the results of the sort and filter screens; data is read only when the result is
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MY_REQUEST_CODE_SORT) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra reads as 0, which is title order; codes outside 0 to 3 leave the
                // list unchanged.
                int result = data.getIntExtra("sort_price", 0);
                switch (result) {
                    case 0:
                        Bundle dataBundle = new Bundle();
                        dataBundle.putInt("sort_price", 0);
                        getLoaderManager().restartLoader(0, dataBundle, this);
                        Log.d(TAG, "Sort Price 0");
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
                        break;
                }

            }
        }

        if (requestCode == MY_REQUEST_CODE_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                String cousine = data.getStringExtra("cousine");
                String restaurantKind = data.getStringExtra("restaurantKind");
                String weekDay = data.getStringExtra("weekDay");
                String dayMoment = data.getStringExtra("dayMoment");
                String offerKind = data.getStringExtra("offerKind");
                // The radius defaults to 10 km when the filter screen sends none. It is passed to
                // the activity together with the chosen city's position, or the user's.
                double radius = data.getDoubleExtra("radius", 10.d);
                double lat = data.getDoubleExtra("lat", Constants.userLat);
                double lon = data.getDoubleExtra("lon", Constants.userLon);
                mLiveMusicFilter = data.getBooleanExtra("liveMusic", false);
                mAirConditioningFilter = data
                        .getBooleanExtra("airConditioning", false);
                mDeliveryFilter = data.getBooleanExtra("delivery", false);
                mKidsFilter = data.getBooleanExtra("kids", false);
                mPartiteFilter = data.getBooleanExtra("partite", false);
                mDisabiliFilter = data.getBooleanExtra("disabili", false);
                mTakeAwayFilter = data.getBooleanExtra("takeAway", false);
                mTavoliApertoFilter = data.getBooleanExtra("tavoliApert", false);
                mWiFiFilter = data.getBooleanExtra("wifi", false);

                // Empty strings become null, so onCreateLoader adds no clause for them.
                if (TextUtils.isEmpty(cousine)) {
					cousine = null;
				}
                mCusFilter = cousine;
                if (TextUtils.isEmpty(restaurantKind)) {
					restaurantKind = null;
				}
                mRestaurantKindFilter = restaurantKind;
                if (TextUtils.isEmpty(weekDay)) {
					weekDay = null;
				}
                mWeekDayFilter = weekDay;
                if (TextUtils.isEmpty(dayMoment)) {
					dayMoment = null;
				}
                mDayMomentFilter = dayMoment;
                if (TextUtils.isEmpty(offerKind)) {
					offerKind = null;
				}
                mOfferKindFilter = offerKind;
                Log.i(TAG, "radius  " + radius + " lat " + lat + " long " + lon);
                // The spinner shows while the host recomputes its data for the new position and
                // radius. The host must be a LastDinnerMainActivity, or the cast throws
                // ClassCastException. The loader then restarts with null args, which orders by
                // distance.
                mListViewContainer.setRefreshing(true);
                ((LastDinnerMainActivity) getActivity()).setRadius(radius);
                ((LastDinnerMainActivity) getActivity()).recomputeDb(lat, lon,
                        radius);
                getLoaderManager().restartLoader(0, null, this);
            }
        }

    }

    /**
     * Removes single quotes, then splits on single spaces; for example, " l'oste pizza " becomes
     * the words "loste" and "pizza". The order resets to distance.
     */
    public void searchByQuery(String myQuery) {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("sort_price", 3);
        String trimmedQuery = myQuery.trim();
        String[] tokens = trimmedQuery.replace("'", "").split(" ");

        queryTokens = tokens;

        getLoaderManager().restartLoader(0, dataBundle, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Hides the empty text, shows the spinner and asks the host to refresh its data around the
     * user's position with a fixed 10 km radius.
     */
    @Override
    public void onRefresh() {
        emptyListText.setVisibility(View.GONE);
        mListViewContainer.setRefreshing(true);
        double lat = Constants.userLat;
        double lon = Constants.userLon;
        ((LastDinnerMainActivity) getActivity()).refreshDb(lat, lon, 10.d);
    }

    /**
     * Also hides the empty text, so it does not show behind the spinner.
     */
    public void setRefreshing(boolean refresh) {
        emptyListText.setVisibility(View.GONE);
        mListViewContainer.setRefreshing(refresh);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
