/*
 * Tests Checker, which either calls its pass callback or shows a dialog fragment, and the three
 * dialog classes it uses. Each test sets the location providers and the active network through
 * Robolectric shadows and runs the check on a plain resumed Activity. It then reads the dialog's
 * texts and clicks its buttons, checking the settings screen each button starts and that cancel
 * finishes the activity.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.dorlevex.easydinner.dialogs.OkCancelDialog;
import com.dorlevex.easydinner.dialogs.OkDialog;
import com.dorlevex.easydinner.dialogs.OkNeutralCancelDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Set only by the pass callback, so it shows whether the check succeeded without a dialog.
     */
    private boolean passed;

    private DialogFragment check() {
        new Checker(activity).pass(new Checker.Pass() {
            @Override
            public void pass() {
                passed = true;
            }
        }).check(Checker.Resource.GPS, Checker.Resource.NETWORK);
        // Showing a dialog fragment commits a transaction that runs later; executing pending
        // transactions makes the dialog appear in getFragments at once.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().getFragments().isEmpty() ? null
                : (DialogFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private void setLocation(boolean gps, boolean network) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /**
     * Looks the view up in the dialog's own window, where the dialog layout lives, not in the
     * activity's.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void withoutLocationTheLocationDialogOffersSettingsAndCancelClosesTheScreen() {
        setLocation(false, false);
        // A null active network makes the device offline, so both resources fail, and the test
        // expects only the location dialog.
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
        // Only the network provider is on and no location dialog is expected, so one provider is
        // enough for the location check.
        setLocation(false, true);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DialogFragment dialog = check();
        assertFalse(passed);
        assertEquals(activity.getString(R.string.no_connection), text(dialog, R.id.dialog_ok_cancel_text));
        assertEquals(activity.getString(R.string.connection_3g), text(dialog, R.id.dialog_ok_cancel_ok_button));
        assertEquals(activity.getString(R.string.connection_wifi), text(dialog, R.id.dialog_ok_cancel_neutral_button));

        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_neutral_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // a device without the phone app's settings screen gets the wireless settings
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS), settings);
        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getDialog().findViewById(R.id.dialog_ok_cancel_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDialogsAreRebuiltWhenTheirScreenIsRecreated() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        new OkDialog("ok").show(screen.get().getFragmentManager(), "ok");
        new OkCancelDialog("ok, cancel").show(screen.get().getFragmentManager(), "ok, cancel");
        new OkNeutralCancelDialog("three", "3G", "Wi-Fi").show(screen.get().getFragmentManager(), "three");
        screen.get().getFragmentManager().executePendingTransactions();
        // Recreating the activity makes the fragment manager restore each dialog as a new
        // instance, so all three classes must rebuild without the constructor arguments they were
        // shown with.
        screen.recreate();
        assertEquals(3, screen.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void withBothItPassesWithoutADialog() {
        // The active network is left as Robolectric provides it, so with GPS on both checks pass
        // and the callback has run by the time check returns.
        setLocation(true, false);
        assertNull(check());
        assertTrue(passed);
    }
}
