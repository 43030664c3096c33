package com.dorlevex.easydinner.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of running the app under Robolectric, as Android would: a device position,
 * the services the app starts, and the main thread's queue while background work finishes.
 */
public final class Host {

    private Host() {
    }

    /**
     * Grants the location permissions and gives the device a position.
     */
    public static void setPosition(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Runs the services started so far (and those they start) and the main thread's tasks until
     * nothing has happened for a while.
     */
    @SuppressWarnings("unchecked")
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 25 && System.currentTimeMillis() < end) {
            quiet++;
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                quiet = 0;
                try {
                    Class<?> cls = Class.forName(service.getComponent().getClassName());
                    if (IntentService.class.isAssignableFrom(cls)) {
                        Robolectric.buildIntentService((Class<IntentService>) cls, service)
                                .create().handleIntent().destroy();
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The texts of the visible TextViews in a view, joined by " | ".
     */
    public static String describe(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
