/*
 * Replaces Robolectric's handling of ContentResolver.requestSync(SyncRequest): the request is
 * unpacked and handed to the account-and-authority forms of addPeriodicSync or requestSync, whose
 * calls Robolectric's ContentResolver shadow records.
 */
package com.dorlevex.easydinner.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncRequest;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric lacks: ContentResolver.requestSync(SyncRequest) schedules a
 * periodic sync or asks for one now, as the system does, through Robolectric's own records.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(SyncRequest request) {
        // The SyncRequest getters are not public SDK methods, so each field is read by reflection
        // by method name, and a renamed getter fails here at run time.
        Account account = ReflectionHelpers.callInstanceMethod(request, "getAccount");
        String authority = ReflectionHelpers.callInstanceMethod(request, "getProvider");
        Bundle extras = ReflectionHelpers.callInstanceMethod(request, "getBundle");
        if ((Boolean) ReflectionHelpers.callInstanceMethod(request, "isPeriodic")) {
            // For a periodic request the run time becomes the period, in seconds, the unit
            // addPeriodicSync expects.
            long period = ReflectionHelpers.callInstanceMethod(request, "getSyncRunTime");
            ContentResolver.addPeriodicSync(account, authority, extras, period);
        } else {
            ContentResolver.requestSync(account, authority, extras);
        }
    }
}
