/*
 * Feeds LastDinnerXmlParser small XML documents and checks the restaurant detail, restaurant list
 * and offer list it builds, including what it does with repeated, empty, unknown, badly typed and
 * badly nested elements.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;

import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.data.Restaurant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LastDinnerXmlParserTest {

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void restaurantDetailReadsIdImageAndPhone() throws Exception {
        // The document repeats r_id, the second time empty, and the test expects id 0, the image
        // and phone read, and a null name despite the r_title element.
        Restaurant restaurant = new LastDinnerXmlParser().parse(xml("<?xml version=\"1.0\"?><root><r_id>4</r_id>"
                + "<r_title>Skipped</r_title><r_imgurl>http://i/4.jpg</r_imgurl><r_phone>02 4</r_phone><r_id></r_id></root>"));
        assertEquals(0, restaurant.getId());
        assertEquals("http://i/4.jpg", restaurant.getImgurl());
        assertEquals("02 4", restaurant.getTelephone());
        assertEquals(null, restaurant.getName());
    }

    @Test(expected = XmlPullParserException.class)
    public void aBadDetailIsAnError() throws Exception {
        // A root named ristorante, with no XML declaration, is expected to make the detail parse
        // throw.
        new LastDinnerXmlParser().parse(xml("<ristorante><r_id>4</r_id></ristorante>"));
    }

    @Test
    public void restaurantListReadsEachRistoAndKeepsThoseBeforeAnError() throws Exception {
        // The other element and its child are skipped. In the first risto the bad longitude
        // becomes 0, r_provincia is read as the city, and the escaped entity is expected to come
        // out as an apostrophe. The third risto's mismatched closing tag ends the parse, yet the
        // two earlier entries are still returned.
        ArrayList<Restaurant> list = new LastDinnerXmlParser().parseRestaurantList(xml("<root><other><x/></other>"
                + "<risto><r_id>1</r_id><r_title>Da &amp;#39;Gino</r_title><r_lat>45.5</r_lat><r_lon>bad</r_lon>"
                + "<r_provincia>MI</r_provincia><r_phone>02</r_phone><r_text>t</r_text><r_address>a</r_address></risto>"
                + "<risto><r_id>2</r_id></risto><risto><r_title>broken</r_titolo></risto></root>"));
        assertEquals(2, list.size());
        assertEquals("Da 'Gino", list.get(0).getName());
        assertEquals(45.5, list.get(0).getLatitude(), 0);
        assertEquals(0, list.get(0).getLongitude(), 0);
        assertEquals("MI", list.get(0).getCity());
        assertEquals(2, list.get(1).getId());
    }

    @Test
    public void offersListReadsEachOffer() throws Exception {
        ArrayList<Offer> offers = new LastDinnerXmlParser().parseOffersList(xml("<root><offer><o_id>7</o_id>"
                + "<o_idristo>3</o_idristo><o_title>Menù</o_title><o_price>12.5</o_price><o_price_list>20</o_price_list>"
                + "<o_sconto>37</o_sconto><o_todate>31/12/2099</o_todate><o_unknown>x</o_unknown></offer></root>"));
        assertEquals(1, offers.size());
        Offer offer = offers.get(0);
        assertEquals(7, offer.getId());
        assertEquals(3, offer.getRestaurant_id());
        assertEquals("Menù", offer.getTitle());
        assertEquals(12.5f, offer.getPrice(), 0);
        assertEquals(20f, offer.getOldPrice(), 0);
        assertEquals(37, offer.getSconto());
        assertEquals("31/12/2099", offer.getToDate());
    }
}
