/*
 * Checks the sync adapter from account setup to stored data. getSyncAccount registers one account
 * with automatic and periodic sync. A direct onPerformSync run fills the content provider with
 * offers, restaurants and distances, while a run with no reference point writes nothing. The last
 * test sends a synced store through the filter and offer screens.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.dorlevex.easydinner.activities.FilterActivity;
import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.fragments.OfferListFragment;
import com.dorlevex.easydinner.sync.EasyDinnerSyncAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

public class SyncTest extends FeedTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAccountIsCreatedOnceWithItsPeriodicSync() {
        Account account = EasyDinnerSyncAdapter.getSyncAccount(app);
        // Called twice on purpose: the single account and single periodic sync asserted below show
        // that a repeated call adds nothing.
        EasyDinnerSyncAdapter.getSyncAccount(app);
        String authority = app.getString(R.string.content_authority);
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type)).length);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, authority).size());
    }

    @Test
    public void theMainScreenStartsTheSyncWhoseRunStoresTheFeedWithDistances() {
        startMainScreen();
        // Index 0 assumes startMainScreen has already registered the account; with none, this
        // throws.
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type))[0];
        // Offers are emptied first, so both the row found and the count of eight below come from
        // this sync run.
        app.getContentResolver().delete(LastDinnerContentProvider.CONTENT_URI_OFFER, null, null);

        new EasyDinnerSyncAdapter(app, true).onPerformSync(account, new Bundle(),
                app.getString(R.string.content_authority), null, new SyncResult());
        Cursor cursor = app.getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER_RESTAURANT,
                new String[] {"o_distance", "r_name"}, "offer._id = 104", null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The delta is 0, so the stored float must be exactly 4.42f.
        assertEquals(4.42f, cursor.getFloat(0), 0);
        assertEquals("Pub Lambrate", cursor.getString(1));
        cursor.close();
        cursor = app.getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER, null, null, null, null);
        assertEquals(8, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aSyncInAFreshProcessWithNoPointYetWritesNothing() throws Exception {
        // The static pointLocation is cleared through reflection so the run sees no recorded
        // position. set(null, null) works only because the field is static.
        Field point = EasyDinnerSyncAdapter.class.getDeclaredField("pointLocation");
        point.setAccessible(true);
        point.set(null, null);
        // The account is built by hand rather than looked up, since no main screen has run in this
        // test.
        new EasyDinnerSyncAdapter(app, true).onPerformSync(new Account("EasyDinner", app.getString(R.string.sync_account_type)),
                new Bundle(), app.getString(R.string.content_authority), null, new SyncResult());
        Cursor cursor = app.getContentResolver().query(LastDinnerContentProvider.CONTENT_URI_OFFER, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void afterASyncRunTheKindFilterStillNarrowsAndTheEventKeepsItsDate() {
        LastDinnerMainActivity main = startMainScreen();
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type))[0];
        // Offers and restaurants are both emptied, so every row the filter sees afterwards came
        // from this sync.
        app.getContentResolver().delete(LastDinnerContentProvider.CONTENT_URI_OFFER, null, null);
        app.getContentResolver().delete(LastDinnerContentProvider.CONTENT_URI_RESTAURANT, null, null);
        new EasyDinnerSyncAdapter(app, true).onPerformSync(account, new Bundle(),
                app.getString(R.string.content_authority), null, new SyncResult());

        choose(main, R.id.filter, FilterActivity.class, filter -> {
            select(filter, R.id.restaurant_kind_spinner, "Pub");
            filter.findViewById(R.id.okbutton).performClick();
        });
        List<String> rows = rows(this.<OfferListFragment>pagerFragment(main, 0));
        // the nearest event leads whatever the filters, then the pub's offer alone
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(1).contains("Pub Lambrate"));
        OfferActivity event = openOffer(main, "Jazz live in Brera");
        // The event's validity keeps its weekday and time after the sync rewrote the store.
        assertEquals("Venerdì ore 21:00", text(event, R.id.validity_value));
    }
}
