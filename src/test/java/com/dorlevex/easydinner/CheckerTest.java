package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private boolean passed;

    private DialogFragment check() {
        new Checker(activity).pass(new Checker.Pass() {
            @Override
            public void pass() {
                passed = true;
            }
        }).check(Checker.Resource.GPS, Checker.Resource.NETWORK);
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().getFragments().isEmpty() ? null
                : (DialogFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private void setLocation(boolean gps, boolean network) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void withoutLocationTheLocationDialogOffersSettingsAndCancelClosesTheScreen() {
        setLocation(false, false);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DialogFragment dialog = check();
        assertFalse(passed);
        assertEquals(activity.getString(R.string.check_gps), text(dialog, R.id.dialog_ok_cancel_text));

        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneLocationProviderIsEnoughButNoNetworkShowsTheThreeButtonDialog() {
        setLocation(false, true);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DialogFragment dialog = check();
        assertFalse(passed);
        assertEquals(activity.getString(R.string.no_connection), text(dialog, R.id.dialog_ok_cancel_text));
        assertEquals(activity.getString(R.string.connection_3g), text(dialog, R.id.dialog_ok_cancel_ok_button));
        assertEquals(activity.getString(R.string.connection_wifi), text(dialog, R.id.dialog_ok_cancel_neutral_button));

        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_neutral_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBothItPassesWithoutADialog() {
        setLocation(true, false);
        assertNull(check());
        assertTrue(passed);
    }
}
