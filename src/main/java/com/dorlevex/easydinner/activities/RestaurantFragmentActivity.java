package com.dorlevex.easydinner.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

import com.dorlevex.easydinner.R;
import com.dorlevex.easydinner.views.NotifyingScrollView;

import java.util.Locale;

/**
 * A restaurant's page (RestaurantFragment) above its offers (RestaurantOffersListFragment). It is
 * a LastDinnerMainActivity without the main screen's set-up, so the offers list's filter can
 * change the radius and refresh the data as on the main screen.
 */
public class RestaurantFragmentActivity extends LastDinnerMainActivity {

    private String restaurantTelephone;
    private double restaurantLat;
    private double restaurantLon;
    private Drawable mActionBarBackgroundDrawable;

    /**
     * The action bar fades in as the restaurant's gallery scrolls away, as in OfferActivity.
     */
    public NotifyingScrollView.OnScrollChangedListener mOnScrollChangedListener = new NotifyingScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            final int headerHeight = findViewById(R.id.slider).getHeight() - getSupportActionBar().getHeight();
            final float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
            setActionBarAlpha((int) (ratio * 255));
        }
    };

    @Override
    protected void setUpScreen() {
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.actionbar_background);
        mActionBarBackgroundDrawable.setAlpha(0);
        ab.setBackgroundDrawable(mActionBarBackgroundDrawable);
        setContentView(R.layout.restaurant_activity);
    }

    public void setActionBarAlpha(int alpha) {
        mActionBarBackgroundDrawable.setAlpha(alpha);
    }

    public void setRestaurantTelephone(String telephone) {
        restaurantTelephone = telephone;
    }

    public void setRestaurantLatLong(double lat, double lon) {
        restaurantLat = lat;
        restaurantLon = lon;
    }

    /**
     * The page's call button: the dialer with the restaurant's number, nothing without one.
     */
    public void onCall(View v) {
        if (restaurantTelephone != null) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + restaurantTelephone.trim()));
            startActivity(Intent.createChooser(callIntent, "Chiama ristorante "));
        }
    }

    /**
     * The page's navigate button: the maps app with the restaurant's coordinates.
     */
    public void onMap(View v) {
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?f=d&daddr=%f,%f",
                restaurantLat, restaurantLon);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setComponent(new ComponentName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"));
        startActivity(intent);
    }

    /**
     * Only the offers list's own items (filter, sort) are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
