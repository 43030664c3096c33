/*
 * Checks the offer page in each of its modes. Most tests open it from the main screen through the
 * base class's openOffer and read fields with the local text helper, which gives "(hidden)" for a
 * view that is not shown. The tests cover a full menu offer, an event and a cash discount, an
 * Offer built by hand with keys the page cannot translate, and sharing to a target registered in
 * the shadow package manager. They also cover the call, navigation and restaurant buttons,
 * automatic activation near the restaurant, and the check-in dialog with a right, a wrong and no
 * unlock code. Analytics are checked as substrings of hits().
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;
import android.content.IntentFilter;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.OfferActivity;
import com.dorlevex.easydinner.activities.RestaurantFragmentActivity;
import com.dorlevex.easydinner.data.LastDinnerContentProvider;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class OfferPageTest extends FeedTestBase {

    /**
     * isShown is false when the view or any of its ancestors is not visible, so a field inside a
     * hidden container also reads "(hidden)". The cast assumes the id belongs to a TextView.
     */
    private static String text(OfferActivity page, int id) {
        View view = page.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
    }

    /**
     * Robolectric's drawable shadow records the resource a drawable was made from, so the kind
     * icon can be compared with R.drawable constants.
     */
    private static int kindIcon(OfferActivity page) {
        return shadowOf(((ImageView) page.findViewById(R.id.tipo_offerta)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheOfferOpenedFromTheList() {
        OfferActivity page = openOffer(startMainScreen(), "Sushi a volontà");
        assertEquals("Sushi a volontà", text(page, R.id.offer_name));
        assertEquals("Sushi Isola", text(page, R.id.restaurant_name));
        assertEquals("Via Borsieri 5, Milano", text(page, R.id.address));
        assertEquals("Tutto il sushi che vuoi a pranzo e a cena.", text(page, R.id.description));
        assertEquals("28€", text(page, R.id.oldprice));
        assertEquals("19.9€", text(page, R.id.newprice));
        // The discount text keeps its leading space, so the comparison includes it.
        assertEquals(" 29%", text(page, R.id.sconto_sub));
        assertEquals("31/12/2099", text(page, R.id.validity_value));
        assertEquals("Lunedì | Martedì | Mercoledì | Giovedì | Venerdì | Sabato | Domenica",
                text(page, R.id.validity_days));
        assertEquals("Pranzo | Cena", text(page, R.id.validity_day_moment));
        assertEquals("Giapponese,Pesce", text(page, R.id.cusine_type));
        assertEquals(R.drawable.allyoucaneat, kindIcon(page));
        // Opening the page is expected to log an offer_view event.
        assertTrue(hits().contains("action=offer_view"));
    }

    @Test
    public void eventsShowTheirDateAndNoPricesCashDiscountsNoPrices() {
        LastDinnerMainActivity main = startMainScreen();
        OfferActivity event = openOffer(main, "Jazz live in Brera");
        assertEquals("Venerdì ore 21:00", text(event, R.id.validity_value));
        // An event hides both the validity label and the new price, and shows its date and time in
        // place of an end date.
        assertEquals("(hidden)", text(event, R.id.validity_text));
        assertEquals("(hidden)", text(event, R.id.newprice));
        assertEquals(R.drawable.evento, kindIcon(event));

        OfferActivity discount = openOffer(main, "Sconto sul conto");
        assertEquals("(hidden)", text(discount, R.id.newprice));
        assertEquals(main.getString(R.string.valid_until), text(discount, R.id.validity_text));
        assertEquals(R.drawable.sconto_alla_cassa, kindIcon(discount));
    }

    @Test
    public void unknownAndEmptyTranslationKeys() {
        // The Offer is built by hand with no restaurant extras, so only its own fields and the
        // translation lookups decide what the page shows.
        Intent intent = new Intent();
        com.dorlevex.easydinner.data.Offer offer = new com.dorlevex.easydinner.data.Offer();
        offer.setTipoOfferta("Offerta menù");
        offer.setImgurl("");
        // The string holds one known day key and one unknown one; only the known one appears, as
        // "Lunedì".
        offer.setValidDays("Lun__,__Xyz");
        offer.setValidMoment("");
        offer.setCuisine("fusion");
        // Price and old price are shown exactly as given: the whole number 12 appears as "12€"
        // with no decimals, and 7.25 keeps its two.
        offer.setPrice(12f);
        offer.setOldPrice(7.25f);
        intent.putExtra("Offer", offer);
        OfferActivity page = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        // the page closes the cursor of its restaurant's address
        assertEquals(0, watchers(LastDinnerContentProvider.CONTENT_URI_RESTAURANT));
        assertEquals("Lunedì", text(page, R.id.validity_days));
        assertEquals("", text(page, R.id.validity_day_moment));
        assertEquals(page.getString(R.string.unspecified), text(page, R.id.cusine_type));
        assertEquals("12€", text(page, R.id.newprice));
        assertEquals("7.25€", text(page, R.id.oldprice));
    }

    @Test
    public void shareCarriesTheOfferAndChoosingATargetSendsTheEvent() throws Exception {
        OfferActivity page = openOffer(startMainScreen(), "Menù pizza e birra");
        // The share target is registered as an activity whose filter accepts ACTION_SEND of
        // text/plain, so the share provider lists it as a target.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);

        // the action bar's menu as AppCompat builds it, then the share item's list of targets
        MenuBuilder menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                menu.findItem(R.id.menu_item_share));
        // The submenu stands in for the provider's list of targets; onPrepareSubMenu fills it from
        // the package manager's matching activities, and item 0 is the registered target.
        SubMenu targets = menu.addSubMenu("targets");
        share.onPrepareSubMenu(targets);
        ((MenuItemImpl) targets.getItem(0)).invoke();

        // The chosen target is started through the application, so the Intent is read from the
        // application shadow and not from the page.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(whatsapp, sent.getComponent());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Menù pizza e birra") && text.contains("Pizzeria Navigli"));
        // The share hit's label joins the target's name, the restaurant id, a number and the offer
        // title.
        assertTrue(hits(), hits().contains("action=share, label=whatsapp 2 102 Menù pizza e birra"));
    }

    @Test
    public void callNavigateAndRestaurantButtons() {
        OfferActivity page = openOffer(startMainScreen(), "Menù pizza e birra");
        page.findViewById(R.id.call_button).performClick();
        // The call button starts a chooser that wraps the ACTION_DIAL intent in EXTRA_INTENT, so
        // the dial intent is read from that extra.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02 555 0102", dial.getData().toString());

        page.findViewById(R.id.map_button).performClick();
        Intent map = shadowOf(page).getNextStartedActivity();
        // The navigation URI carries the restaurant's latitude and longitude with six decimals
        // each, and the click also logs navigate with the restaurant id 2.
        assertEquals("http://maps.google.com/maps?f=d&daddr=45.451000,9.176000", map.getData().toString());
        assertTrue(hits().contains("action=navigate, label=2"));

        page.findViewById(R.id.restaurant_button).performClick();
        Intent restaurant = shadowOf(page).getNextStartedActivity();
        assertEquals(RestaurantFragmentActivity.class.getName(), restaurant.getComponent().getClassName());
        assertEquals(2, restaurant.getIntExtra("Restaurant_Id", 0));

        // The copy of the page's Intent lacks only the phone extra, and a call click on that page
        // starts nothing.
        Intent noNumber = new Intent(page.getIntent());
        noNumber.removeExtra("Restaurant_tel");
        OfferActivity other = Robolectric.buildActivity(OfferActivity.class, noNumber).setup().get();
        other.findViewById(R.id.call_button).performClick();
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void withinTwentyFiveMetresTheOfferIsActivated() {
        LastDinnerMainActivity main = startMainScreen();
        // The user position is set before the page opens, because the page checks the distance
        // when it opens. Worked example: the restaurant stands at 45.4646, 9.1905, so 9.19051 is
        // 0.00001 degrees of longitude away, under a metre. Later, 9.1910 is 0.0005 degrees away,
        // about 39 m at this latitude, beyond 25 m.
        Constants.userLat = 45.4646;
        Constants.userLon = 9.19051;
        openOffer(main, "Sconto sul conto");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.offer_activated_popup),
                ((TextView) popup.findViewById(R.id.dialog_ok_cancel_text)).getText().toString());
        // Activation logs offer_use with a label that joins the restaurant id, a number and the
        // offer title.
        assertTrue(hits().contains("action=offer_use, label=1 101 Sconto sul conto"));

        // The log and the dialogs are reset so that neither the earlier popup nor the earlier hit
        // can satisfy the assertions on the second opening.
        ShadowLog.reset();
        ShadowDialog.reset();
        Constants.userLon = 9.1910;
        openOffer(main, "Sconto sul conto");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(hits().contains("offer_use"));
    }

    /**
     * Clicks check-in and runs the pending transactions so the dialog fragment is attached. It
     * then returns that fragment's dialog, taken as the first fragment in the manager.
     */
    private static Dialog checkIn(OfferActivity page) {
        page.findViewById(R.id.checkin_button).performClick();
        page.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) page.getSupportFragmentManager().getFragments().get(0)).getDialog();
    }

    @Test
    public void theRightCodeUnlocksTheSpecialOfferAWrongOneClosesTheDialog() {
        LastDinnerMainActivity main = startMainScreen();
        OfferActivity page = openOffer(main, "Sconto sul conto");
        Dialog dialog = checkIn(page);
        assertEquals("Trattoria del Duomo", ((TextView) dialog.findViewById(R.id.ristorante)).getText().toString());
        ((EditText) dialog.findViewById(R.id.insert_code)).setText("DUOMO");
        dialog.findViewById(R.id.checkbutton).performClick();
        assertEquals("Caffè e dolce in omaggio",
                ((TextView) dialog.findViewById(R.id.special_offer_text)).getText().toString());
        assertNull(dialog.findViewById(R.id.insert_code));
        assertTrue(hits().contains("action=gift_unlock_ok"));
        // the dialog is built once: one unlock request
        assertEquals(1, hits().split("action=request_gift_unlock").length - 1);

        // A fresh page gets a wrong code; after Host.settle() its dialog must be closed and
        // gift_unlock_ko logged.
        dialog = checkIn(openOffer(main, "Sconto sul conto"));
        ((EditText) dialog.findViewById(R.id.insert_code)).setText("ROMA");
        dialog.findViewById(R.id.checkbutton).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        assertTrue(hits().contains("action=gift_unlock_ko"));
    }

    @Test
    public void withoutACodeTheButtonClosesTheDialog() {
        Dialog dialog = checkIn(openOffer(startMainScreen(), "Jazz live in Brera"));
        // An event's dialog hides the code field, and its button only closes the dialog.
        assertFalse(dialog.findViewById(R.id.insert_code).isShown());
        dialog.findViewById(R.id.checkbutton).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
    }
}
