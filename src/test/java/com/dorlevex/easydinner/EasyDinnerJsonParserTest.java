/*
 * Feeds EasyDinnerJsonParser hand-built JSON streams and checks which offers and restaurants it
 * keeps and how it fills them. Offers are built by offer() around a nested restaurant, and each
 * variant breaks one thing: an expired date, a date that does not parse, a missing key, a null
 * price, a non-numeric id. That way each count assertion ties to one rule. Malformed input and a
 * failing stream are expected to raise an exception rather than give a partial list.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.data.Restaurant;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EasyDinnerJsonParserTest {

    /**
     * The nested restaurant has no id of its own; the tests expect the restaurant's id to come
     * from the offer's o_id_ristorante.
     */
    private static final String RESTAURANT = "{\"descrizione\":\"d\",\"nome\":\"Da Mario\",\"tipologia\":\"Pizzeria\","
            + "\"telefono\":\"02 1\",\"indirizzo\":\"Via Roma 1\",\"latitudine\":\"45.5\",\"longitudine\":\"9.2\","
            + "\"email\":\"m@x.example\",\"codice_sblocco_offerta\":\"ABC\",\"chiusura\":[\"Lun\",\"Mar\"],"
            + "\"gallery\":[\"a.jpg\"],\"servizi\":[\"Wi-Fi\",\"Take away\"]}";

    /**
     * The extra text goes right after the nested restaurant, inside the offer object, so it must
     * be empty or start with a comma.
     */
    private static String offer(String id, String toDate, String extra) {
        return "{\"o_id\":\"" + id + "\",\"o_tipo_offerta\":\"Offerta menù\",\"o_data\":\"01/01/2026\","
                + "\"o_scadenza\":\"" + toDate + "\",\"o_titolo\":\"Menù " + id + "\",\"o_id_ristorante\":\"7\","
                + "\"o_testo\":\"t\",\"o_tipo_cucina\":\"pizza\",\"o_img_url\":\"i\",\"o_link\":\"l\",\"o_rating\":\"4\","
                + "\"o_sconto\":\"30\",\"o_offerta_speciale\":\"s\",\"o_val_day\":[\"Lun\",\"Dom\"],"
                + "\"o_val_time\":[\"cena\"],\"o_ristorante\":" + RESTAURANT + extra + "}";
    }

    private static ArrayList<Pair<Offer, Restaurant>> parse(String json) throws Exception {
        return new EasyDinnerJsonParser().parseOffersList(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void keepsValidOffersWithTheirRestaurant() throws Exception {
        ArrayList<Pair<Offer, Restaurant>> offers = parse("[" + offer("1", "31/12/2099",
                ",\"o_prezzo\":\"12.5\",\"o_prezzo_listino\":\"18\",\"o_evento\":\"sabato\"") + "]");
        assertEquals(1, offers.size());
        Offer offer = offers.get(0).first;
        Restaurant restaurant = offers.get(0).second;
        assertEquals(12.5f, offer.getPrice(), 0);
        assertEquals(18f, offer.getOldPrice(), 0);
        assertEquals("sabato", offer.getEventDate());
        // Underscores are stripped before comparing, so the assertion checks only the day names
        // and their comma-separated order.
        assertEquals("Lun,Dom", offer.getValidDays().replace("_", ""));
        assertEquals(7, restaurant.getId());
        assertEquals("Da Mario", restaurant.getName());
        assertEquals(45.5, restaurant.getLatitude(), 0);
        assertArrayEquals(new String[] {"Wi-Fi", "Take away"}, Utility.convertStringToArray(restaurant.getServices()));
        // The gallery holds a bare file name in the JSON and is expected back with a base address
        // in front.
        assertArrayEquals(new String[] {"http://www.restaurants.example/a.jpg"},
                Utility.convertStringToArray(restaurant.getGallery()));
    }

    @Test
    public void dropsExpiredUndatedAndIncompleteOffersButKeepsTheRest() throws Exception {
        // Renaming o_titolo to title leaves the offer without a required key while keeping the
        // JSON valid.
        String incomplete = offer("4", "31/12/2099", "").replace("\"o_titolo\"", "\"title\"");
        // Of the five offers, 1 has expired, 2 has a date that does not parse, 4 lacks its title
        // key and x6 has an id that is not a number, so only 3 remains; its null o_prezzo becomes
        // 0 and its missing o_evento an empty string.
        ArrayList<Pair<Offer, Restaurant>> offers = parse("[" + offer("1", "01/01/2020", "") + ","
                + offer("2", "domani", "") + "," + incomplete + "," + offer("3", "31/12/2099", ",\"o_prezzo\":null")
                + "," + offer("x6", "31/12/2099", "") + "]");
        assertEquals(1, offers.size());
        assertEquals(3, offers.get(0).first.getId());
        assertEquals(0f, offers.get(0).first.getPrice(), 0);
        assertEquals("", offers.get(0).first.getEventDate());
    }

    @Test
    public void anOfferIsKeptThroughItsLastDayAndDroppedFromTheNext() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Today's and yesterday's dates are written in the feed's dd/MM/yyyy pattern, so expiry is
        // by whole days: an offer whose last day is today is kept.
        ArrayList<Pair<Offer, Restaurant>> offers = parse("[" + offer("1", day.format(new Date()), "") + ","
                + offer("2", day.format(yesterday.getTime()), "") + "]");
        assertEquals(1, offers.size());
        assertEquals(1, offers.get(0).first.getId());
    }

    @Test
    public void badJsonOrAStreamThatFailsMidwayFailsTheWholeList() throws Exception {
        try {
            parse("<html>");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new EasyDinnerJsonParser().parseRestaurantsList(new ByteArrayInputStream("{".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (JSONException expected) {
        }
        // The stream yields a valid opening bracket and then throws, so the IOException must reach
        // the caller instead of an empty or partial list.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("[".getBytes(StandardCharsets.UTF_8)),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                });
        try {
            new EasyDinnerJsonParser().parseOffersList(broken);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void restaurantsListSkipsEntriesWithMissingKeysOrABadId() throws Exception {
        String full = "{\"r_id\":\"3\",\"r_text\":\"t\",\"r_title\":\"Da Gino\",\"r_imgurl\":\"i\",\"r_phone\":\"p\","
                + "\"r_link\":\"l\",\"r_address\":\"a\",\"r_lat\":\"45.1\",\"r_lon\":\"9.1\"}";
        // Three entries: a full one, one whose r_phone key is renamed and one whose id is x3; only
        // the full one is expected to survive.
        ArrayList<Restaurant> list = new EasyDinnerJsonParser().parseRestaurantsList(new ByteArrayInputStream(
                ("[" + full + "," + full.replace("\"r_phone\"", "\"phone\"") + "," + full.replace("\"3\"", "\"x3\"") + "]")
                        .getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, list.size());
        assertEquals("Da Gino", list.get(0).getName());
        assertEquals(9.1, list.get(0).getLongitude(), 0);
    }
}
