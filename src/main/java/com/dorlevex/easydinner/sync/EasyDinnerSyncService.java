package com.dorlevex.easydinner.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Hosts the one sync adapter for this process and hands the system its binder.
 */
public class EasyDinnerSyncService extends Service {
    private static final String TAG = "EasyDinnerSyncService";
    // Storage for an instance of the sync adapter
    private static EasyDinnerSyncAdapter sEasyDinnerSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate - EasyDinnerSyncService");
        // The lock and null check keep a second onCreate from replacing the shared adapter.
        synchronized (sSyncAdapterLock) {
            if (sEasyDinnerSyncAdapter == null) {
                sEasyDinnerSyncAdapter = new EasyDinnerSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * onCreate always runs before onBind, so the adapter exists by this point.
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return sEasyDinnerSyncAdapter.getSyncAdapterBinder();
    }
}
