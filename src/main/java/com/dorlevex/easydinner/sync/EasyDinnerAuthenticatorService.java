package com.dorlevex.easydinner.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the authenticator to the system; it is created in onCreate, which always runs before
 * onBind, so mAuthenticator is set here.
 */
public class EasyDinnerAuthenticatorService extends Service {
    // Instance field that stores the authenticator object
    private EasyDinnerAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Create a new authenticator object
        mAuthenticator = new EasyDinnerAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
