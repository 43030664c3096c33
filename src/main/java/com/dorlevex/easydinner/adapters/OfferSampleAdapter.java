/*
 * Binds an offer cursor to list rows and answers lookups about the offer at a given list position.
 * getView moves the adapter's cursor to the requested row and reads o_kind: "Evento" rows get the
 * event layout filled inline, and every other kind gets the standard layout filled by initHolder.
 * In both branches the restaurant name comes from a separate query to the restaurant table of
 * LastDinnerContentProvider, keyed by the offer's o_restid. The public getters share the same
 * cursor, so each one moves it to its position before reading and leaves it there.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlevex.easydinner.Constants;
import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.VolleySingleton;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.views.FadeInNetworkImageView;

/**
 * Row adapter whose cursor holds offer rows with o_-prefixed columns; rows are built by hand in
 * getView rather than through the from/to mapping.
 */
public class OfferSampleAdapter extends SimpleCursorAdapter {
    private static final String TAG = "OfferSampleAdapter";

    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<>();

    private final LayoutInflater mLayoutInflater;
    private Context context;
    private double clong;
    private double clat;
    private Location location;
    private ImageLoader mImageLoader;

    /**
     * Builds an origin Location from clat and clong and takes the image loader from
     * VolleySingleton, which every row uses for its network image.
     */
    public OfferSampleAdapter(Context context, int layout, Cursor c,
                              String[] from, int[] to, double clong, double clat, int flags) {
        super(context, layout, c, from, to, flags);
        mLayoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.clong = clong;
        this.clat = clat;
        Log.i(TAG, "lat " + clat + " long " + clong);
        location = new Location("POINT_LOCATION");
        location.setLatitude(clat);
        location.setLongitude(clong);

        mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
    }

    /**
     * Each call inflates a new row and reads every value from the cursor row at position. The kind
     * string must be non-null, since equals is called on it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        location.setLatitude(Constants.userLat);
        location.setLongitude(Constants.userLon);
        View retval = null;
        String offer_kind;
        // The cursor is shared with the getter methods, which move it elsewhere, so it must be
        // repositioned before any column is read.
        getCursor().moveToPosition(position);
        offer_kind = getCursor().getString(
                getCursor().getColumnIndex("o_kind"));
        if (offer_kind.equals("Evento")) {
            retval = mLayoutInflater.inflate(
                    R.layout.offer_list_item_sample_event, parent, false);
            ViewHolderForEvent vhEvent = new ViewHolderForEvent();
            vhEvent.imageView = (FadeInNetworkImageView) retval
                    .findViewById(R.id.image);
            vhEvent.txtName = (TextView) retval
                    .findViewById(R.id.restaurant_name);
            vhEvent.offerKindTV = (TextView) retval
                    .findViewById(R.id.offer_name);
            vhEvent.distanceTxt = (TextView) retval
                    .findViewById(R.id.distance);
            vhEvent.discountTxt = (TextView) retval
                    .findViewById(R.id.discountRatio);
            retval.setTag(vhEvent);
            retval.setBackgroundColor(Color.parseColor("#4597CD"));

            String offer_name, imgurl, restname;

            float distance;
            String sconto;

            imgurl = getCursor().getString(
                    getCursor().getColumnIndex("o_imgurl"));
            distance = getCursor().getFloat(
                    getCursor().getColumnIndex("o_distance"));
            offer_name = getCursor().getString(
                    getCursor().getColumnIndex("o_title"));
            sconto = getCursor().getString(
                    getCursor().getColumnIndex("o_sconto"));
            // The image URL goes to the FadeInNetworkImageView together with the Volley
            // ImageLoader, which fetches the picture.
            vhEvent.imageView.setImageUrl(Uri.parse(imgurl).toString(),
                    mImageLoader);
            // The distance is taken ready-made from o_distance and printed with Float.toString, so
            // 2.5 shows as "2.5Km".
            vhEvent.distanceTxt.setText(Float.toString(distance) + "Km");
            vhEvent.offerKindTV.setText(offer_name);
            // A sconto of "20" shows as " -20%".
            vhEvent.discountTxt.setText(" -" + sconto + "%");

            // The selection is built by concatenating the integer o_restid, so an id of 7 gives
            // "_id = 7". Because the value is an int, it needs no quoting.
            String[] projection = new String[]{"_id",
                    "r_name", "r_address"};
            String selection = "_id"
                    + " = "
                    + getCursor().getInt(
                    getCursor().getColumnIndex("o_restid"));
            Cursor cur = context.getContentResolver().query(
                    LastDinnerContentProvider.CONTENT_URI_RESTAURANT,
                    projection, selection, null, null);
            // The name is set only when the query returns a row; otherwise the TextView keeps
            // whatever the layout holds.
            if (cur != null && cur.moveToFirst()) {
                restname = cur.getString(cur.getColumnIndex("r_name"));
                vhEvent.txtName.setText(restname);
            }
            cur.close();
        } else {

            retval = mLayoutInflater.inflate(R.layout.offer_list_item_sample,
                    parent, false);
            ViewHolder vh = new ViewHolder();
            vh.txtName = (TextView) retval.findViewById(R.id.name);
            vh.txtLineTwo = (TextView) retval.findViewById(R.id.address);
            vh.txtLineFour = (TextView) retval.findViewById(R.id.newprice);
            vh.txtValidity = (TextView) retval.findViewById(R.id.validity);

            vh.distanceTxt = (TextView) retval.findViewById(R.id.distance);
            vh.txtLineSix = (TextView) retval.findViewById(R.id.oldprice);

            vh.discountTxt = (TextView) retval.findViewById(R.id.discountRatio);
            vh.imageView = (FadeInNetworkImageView) retval
                    .findViewById(R.id.image);
            vh.offerKindTV = (TextView) retval
                    .findViewById(R.id.offer_kind_tv_offerlist);
            vh.offerKindIV = (ImageView) retval
                    .findViewById(R.id.offer_kind_iv_offerlist);
            retval.setTag(vh);
            // initHolder then replaces this colour with the LightGrey resource, so non-event rows
            // end up grey.
            retval.setBackgroundColor(Color.parseColor("#4597CD"));
            // Relies on the cursor still being on the row chosen by getView's moveToPosition,
            // because initHolder reads the current row without moving it.
            initHolder(offer_kind, retval, vh);
        }
        return retval;
    }

    /**
     * Fills a standard-layout row from the cursor's current row. The caller must have positioned
     * the cursor already.
     */
    private void initHolder(String offer_kind, View convertView, ViewHolder vh) {

        convertView.setBackgroundResource(R.color.LightGrey);
        String to, imgurl, restname;
        String price, oldprice;
        String sconto;
        float distance;
        String event_datestring;
        String offertTitle;
        distance = getCursor().getFloat(
                getCursor().getColumnIndex("o_distance"));

        Log.d(TAG, "distanza " + distance);

        vh.distanceTxt.setText(Float.toString(distance) + "Km");
        imgurl = getCursor().getString(getCursor().getColumnIndex("o_imgurl"));

        vh.imageView.setImageUrl(Uri.parse(imgurl).toString(), mImageLoader);

        offertTitle = getCursor().getString(
                getCursor().getColumnIndex("o_title"));

        to = getCursor().getString(getCursor().getColumnIndex("o_todate"));
        sconto = getCursor().getString(getCursor().getColumnIndex("o_sconto"));

        // If reading o_event throws, for example when the cursor has no such column, the value
        // falls back to an empty string instead of failing the row.
        try {
            event_datestring = getCursor().getString(
                    getCursor().getColumnIndex("o_event"));
        } catch (Exception e) {
            event_datestring = "";
        }

        price = getCursor().getString(getCursor().getColumnIndex("o_price"));

        // For "Sconto alla cassa" both price lines are hidden. Every other kind shows o_price and
        // o_price_list with a euro sign, so "12" and "15" become " 12€" and " 15€ ".
        if (offer_kind.equals("Sconto alla cassa")) {
            vh.txtLineFour.setVisibility(View.GONE);
            vh.txtLineSix.setVisibility(View.GONE);
        } else {
            price = getCursor().getString(
                    getCursor().getColumnIndex("o_price"));
            oldprice = getCursor().getString(
                    getCursor().getColumnIndex("o_price_list"));
            vh.txtLineFour.setText(" " + (price) + "\u20ac");
            vh.txtLineSix.setText(" " + (oldprice) + "\u20ac" + " ");

        }

        // Same restaurant lookup as the event branch: "_id = " plus the integer o_restid,
        // selecting only the name and address.
        String[] projection = new String[]{"_id",
                "r_name", "r_address"};
        String selection = "_id"
                + " = "
                + getCursor()
                .getInt(getCursor().getColumnIndex("o_restid"));
        Cursor cur = context.getContentResolver().query(
                LastDinnerContentProvider.CONTENT_URI_RESTAURANT, projection,
                selection, null, null);
        if (cur != null && cur.moveToFirst()) {
            restname = cur.getString(cur.getColumnIndex("r_name"));
            vh.txtName.setText(restname);
        }
        // OR-ing STRIKE_THRU_TEXT_FLAG into the existing flags keeps the text's other paint
        // settings and adds the strike-through to the list price.
        vh.txtLineSix.setPaintFlags(vh.txtLineSix.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);

        vh.discountTxt.setText(" -" + sconto + "%");
        vh.offerKindTV.setText(offer_kind);

        // The icon is chosen by exact string match on the kind. A kind not listed here leaves the
        // ImageView as the layout inflated it.
        if (offer_kind.equals("Sconto alla cassa"))
            vh.offerKindIV.setImageResource(R.drawable.sconto_alla_cassa_binaco);
        else if (offer_kind.equals("Offerta menù"))
            vh.offerKindIV.setImageResource(R.drawable.sconto_menu_bianco);
        else if (offer_kind.equals("All you can eat"))
            vh.offerKindIV.setImageResource(R.drawable.allyoucaneat_bianco);
        else if (offer_kind.equals("Consegna a domicilio"))
            vh.offerKindIV.setImageResource(R.drawable.consegna_bianco);
        else if (offer_kind.equals("Evento"))
            vh.offerKindIV.setImageResource(R.drawable.evento_bianco);

        cur.close();
    }

    /**
     * Holds the view references of one row and is stored as the row's tag. getView fills it once
     * per inflation.
     */
    static class ViewHolder {
        TextView txtName;
        TextView txtLineTwo;
        TextView txtLineFour;
        TextView txtLineSix;
        TextView txtValidity;
        TextView distanceTxt;
        TextView discountTxt;
        FadeInNetworkImageView imageView;
        Button btnGo;
        TextView offerKindTV;
        ImageView offerKindIV;
    }

    /**
     * Adds no fields of its own; it gives event rows a holder type distinct from ViewHolder.
     */
    static class ViewHolderForEvent extends ViewHolder {

        public ViewHolderForEvent() {
        }
    }

    /**
     * Moves the cursor to position, reads o_restid and queries the restaurant table for r_name.
     * Returns an empty string when no restaurant row matches.
     */
    public String getReferredRestaurantName(int position) {
        String restaurant_name = "";
        String[] projection = new String[]{"_id",
                "r_name"};

        if (getCursor() != null)
            getCursor().moveToPosition(position);
        int o_id = getCursor().getInt(getCursor().getColumnIndex("o_restid"));
        String selection = "_id" + " = " + o_id;
        Cursor cur = context.getContentResolver().query(
                LastDinnerContentProvider.CONTENT_URI_RESTAURANT, projection,
                selection, null, null);
        if (cur != null && cur.moveToFirst()) {
            restaurant_name = cur.getString(cur.getColumnIndex("r_name"));
        }
        cur.close();
        return restaurant_name;
    }

    /**
     * Same lookup as getReferredRestaurantName but selects r_tel. Returns an empty string when no
     * row matches.
     */
    public String getReferredRestaurantTelephone(int position) {
        String restaurantNumber = "";
        String[] projection = new String[]{"_id",
                "r_tel"};

        if (getCursor() != null)
            getCursor().moveToPosition(position);
        int o_id = getCursor().getInt(getCursor().getColumnIndex("o_restid"));
        String selection = "_id" + " = " + o_id;
        Cursor cur = context.getContentResolver().query(
                LastDinnerContentProvider.CONTENT_URI_RESTAURANT, projection,
                selection, null, null);
        if (cur != null && cur.moveToFirst()) {
            restaurantNumber = cur.getString(cur.getColumnIndex("r_tel"));
        }
        cur.close();
        return restaurantNumber;
    }

    /**
     * Copies every offer column of the row at position into a new Offer. Returns null only when
     * the adapter has no cursor.
     */
    public Offer getOffer(int position) {
        Offer _of = null;
        String title;
        String offertext;
        int offerId;
        String submitDate;
        String fromDate;
        String toDate;
        Float price;
        Float oldprice;
        int sconto;
        String imgurl;
        String link;
        String kind;
        String validMoment;
        String validDays;
        String offertaSpeciale;
        int rest_id;
        String cuisine;
        String eventDate;
        Log.i(TAG, "position " + position);
        if (getCursor() != null) {
            getCursor().moveToPosition(position);
            offertext = getCursor().getString(
                    getCursor().getColumnIndex("o_text"));
            submitDate = getCursor().getString(
                    getCursor().getColumnIndex("o_submitdate"));
            fromDate = getCursor().getString(
                    getCursor().getColumnIndex("o_fromdate"));
            toDate = getCursor().getString(
                    getCursor().getColumnIndex("o_todate"));
            title = getCursor().getString(
                    getCursor().getColumnIndex("o_title"));
            // Prices are read as floats here, although the list rows display them as raw strings
            // from the same columns.
            price = getCursor().getFloat(
                    getCursor().getColumnIndex("o_price"));
            oldprice = getCursor().getFloat(
                    getCursor().getColumnIndex("o_price_list"));
            imgurl = getCursor().getString(
                    getCursor().getColumnIndex("o_imgurl"));
            link = getCursor().getString(getCursor().getColumnIndex("o_link"));
            kind = getCursor().getString(getCursor().getColumnIndex("o_kind"));
            validMoment = getCursor().getString(
                    getCursor().getColumnIndex("o_validity_time"));
            validDays = getCursor().getString(
                    getCursor().getColumnIndex("o_validity_days"));
            offertaSpeciale = getCursor().getString(
                    getCursor().getColumnIndex("o_special_price"));
            offerId = getCursor().getInt(getCursor().getColumnIndex("_id"));
            // o_sconto is read as an int for the Offer, while the rows display it as a string.
            sconto = getCursor().getInt(getCursor().getColumnIndex("o_sconto"));
            rest_id = getCursor().getInt(
                    getCursor().getColumnIndex("o_restid"));
            cuisine = getCursor().getString(
                    getCursor().getColumnIndex("o_cuisine"));
            // As in initHolder, a failure to read o_event gives an empty event date.
            try {
                eventDate = getCursor().getString(
                        getCursor().getColumnIndex("o_event"));
            } catch (Exception e) {
                eventDate = "";
            }

            _of = new Offer();
            _of.setText(offertext);
            _of.setSubmitDate(submitDate);
            _of.setFromDate(fromDate);
            _of.setToDate(toDate);
            _of.setRestaurant_id(rest_id);
            _of.setTitle(title);
            _of.setPrice(price);
            _of.setOldPrice(oldprice);
            _of.setSconto(sconto);
            _of.setImgurl(imgurl);
            _of.setLink(link);
            _of.setTipoOfferta(kind);
            _of.setValidDays(validDays);
            _of.setOffertaSpeciale(offertaSpeciale);
            _of.setId(offerId);
            _of.setValidMoment(validMoment);
            _of.setEventDate(eventDate);
            _of.setCuisine(cuisine);

        }

        return _of;
    }

    /**
     * Reads r_unlock_code from the adapter's own cursor rather than from the restaurant provider,
     * so that column has to be present in the offer cursor. Returns null when there is no cursor.
     */
    public String getOfferRestaurantCode(int position) {
        String toRet = null;
        Log.i(TAG, "getOfferRestaurantCode position " + position);

        if (getCursor() != null) {
            getCursor().moveToPosition(position);
            toRet = getCursor().getString(
                    getCursor().getColumnIndex("r_unlock_code"));

        }
        return toRet;
    }

    /**
     * Looks up r_lat and r_lon of the offer's restaurant. If no restaurant row matches, the result
     * stays at latitude 0.0 and longitude 0.0.
     */
    public Location getReferredRestaurantLocation(int position) {
        Location locationRest = new Location("REST_LOCATION");
        double restaurantLat = 0.0;
        double restaurantLong = 0.0;
        String[] projection = new String[]{"r_lat",
                "r_lon"};

        if (getCursor() != null)
            getCursor().moveToPosition(position);
        int o_id = getCursor().getInt(getCursor().getColumnIndex("o_restid"));
        String selection = "_id" + " = " + o_id;
        Cursor cur = context.getContentResolver().query(
                LastDinnerContentProvider.CONTENT_URI_RESTAURANT, projection,
                selection, null, null);
        if (cur != null && cur.moveToFirst()) {
            restaurantLat = cur.getDouble(cur.getColumnIndex("r_lat"));
            restaurantLong = cur.getDouble(cur.getColumnIndex("r_lon"));
        }
        locationRest.setLatitude(restaurantLat);
        locationRest.setLongitude(restaurantLong);

        cur.close();
        return locationRest;
    }

    /**
     * Prints whole values without a decimal part and others as-is, so 3.0 gives "3" and 3.5 gives
     * "3.5". The int cast saturates for values beyond the int range, so 1e10 fails the equality
     * test and prints as "1.0E10".
     */
    public static String fmt(double d) {
        if (d == (int) d)
            return String.format("%d", (int) d);
        else
            return String.format("%s", d);
    }
}
