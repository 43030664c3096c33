/*
 * Answers every account request with null or an UnsupportedOperationException, so accounts of this
 * type carry no credentials, tokens or properties.
 */
package com.dorlevex.easydinner.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * The sync account has no password and no server-side login, so the authenticator supports
 * nothing beyond existing.
 */
public class EasyDinnerAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Only passes the context to the base class; no state is kept.
     */
    public EasyDinnerAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse r, String s, String s2, String[] strings,
            Bundle bundle) {
        // Adding an account returns null instead of throwing.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
        // Confirming credentials likewise returns null instead of throwing.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
        // No tokens exist, so any token request fails with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s,
            Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
        // Feature queries throw too, so callers asking about features get an exception instead of
        // a negative answer.
        throw new UnsupportedOperationException();
    }
}
