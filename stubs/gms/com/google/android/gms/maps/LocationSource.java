/*
 * Stand-in for Google Play services (not served, and it needs the Play services app on a device):
 * only the members this app calls.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
