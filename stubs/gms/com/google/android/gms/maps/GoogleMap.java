/*
 * Stand-in for Google Play services (not served, and it needs the Play services app on a device):
 * only the members this app calls. No tiles are drawn: each marker is a plain view with its icon
 * and title, placed by its offset from the camera's target.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Imitates the map with plain views in the fragment's frame: addMarker adds a titled, icon-topped
 * text view for each marker, moveCamera moves each one by its offset from the target, and tapping
 * a marker opens one info window at a time through showInfoWindow.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int markerCount;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTag() instanceof Marker) {
                place(child, ((Marker) child.getTag()).getPosition());
            }
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the update at once, unlike the library, whose camera animates to it.
        moveCamera(update);
    }

    /**
     * Pixels from the view's centre, 256 pixels for the whole world at zoom 0.
     */
    private void place(View child, LatLng position) {
        // Latitude scales linearly here, unlike the library's Mercator map, so north-south offsets
        // differ away from the equator.
        double scale = 256 * Math.pow(2, zoom) / 360;
        child.setTranslationX((float) ((position.longitude - target.longitude) * scale));
        child.setTranslationY((float) ((target.latitude - position.latitude) * scale));
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker("m" + markerCount++, options);
        TextView markerView = new TextView(view.getContext());
        markerView.setText(marker.getTitle());
        if (marker.getIcon() != null) {
            markerView.setCompoundDrawablesWithIntrinsicBounds(0, marker.getIcon().resourceId, 0, 0);
        }
        markerView.setTag(marker);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        view.addView(markerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        place(markerView, marker.getPosition());
        return marker;
    }

    /**
     * Removes every marker and the info window.
     */
    public void clear() {
        view.removeAllViews();
        infoWindow = null;
    }

    /**
     * Shows the adapter's window, else its contents, else the title and snippet, above the marker.
     */
    private void showInfoWindow(final Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setBackgroundColor(0xFFFFFFFF);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = window;
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        place(window, marker.getPosition());
        window.setTranslationY(window.getTranslationY() - 60);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag and draws no location layer, unlike the library.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The source's positions become the map's own position.
     */
    public void setLocationSource(LocationSource source) {
        if (locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (source != null) {
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            });
        }
    }
}
