/*
 * Turns the server's JSON responses into model objects. There are two kinds of list: offers, each
 * paired with its nested restaurant, and plain restaurants. Both list parsers read the entire
 * stream into one string, close the stream, then parse it as a JSON array and keep going past bad
 * elements. parseOffersList hands each nested restaurant object to setRestaurant and then
 * overwrites that restaurant's id with the offer's restaurant id. It also drops offers whose
 * expiry date has passed or cannot be parsed. The nested restaurant objects use different key
 * names from the flat restaurant list.
 */
package com.dorlevex.easydinner;

import android.util.Log;
import android.util.Pair;

import com.dorlevex.easydinner.data.Offer;
import com.dorlevex.easydinner.data.Restaurant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server JSON into Offer and Restaurant objects, dropping entries it cannot read instead of
 * failing the whole list. A stream that fails midway or is no JSON array fails the whole list.
 */
public class EasyDinnerJsonParser {
  private static final String TAG = EasyDinnerJsonParser.class.getName();

  /**
   * Returns only offers that both parse and are still valid, in server order. An array in which
   * every element is bad gives an empty list rather than an exception.
   */
  public ArrayList<Pair<Offer, Restaurant>> parseOffersList(InputStream is) throws IOException, JSONException {
    BufferedReader reader = null;
    String response = null;
    ArrayList<Pair<Offer, Restaurant>> offersList = new ArrayList<Pair<Offer, Restaurant>>();
    try {
      // Lines are rejoined with "\n", whatever separators the server used. The 8-char buffer size
      // only affects how often the reader refills.
      reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ( (line = reader.readLine()) != null ) {
        sb.append(line + "\n");
      }
      response = sb.toString();
    } catch(Exception e) {
      throw e;
    } finally {
      // The stream is closed whether or not reading failed, and an error while closing is ignored,
      // so a read error still reaches the caller.
      try {
        if ( is != null ) {
          is.close();
        }
      } catch(Exception e) {
      }
    }
    try {
      // jsonarray offers
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      // An empty or non-array response throws here, before any offer is read, and the exception
      // goes to the caller.
      JSONArray offersJsonArr = new JSONArray(response);
      for ( int i = 0; i < offersJsonArr.length(); i++ ) // foreach offer
      {
        // Per-offer try: a missing required key, in the offer or its restaurant, or a non-numeric
        // o_id, o_id_ristorante, o_sconto, o_rating or price drops only this offer.
        try {
          JSONObject oneObject = offersJsonArr.getJSONObject(i);
          Offer offer = new Offer();
          String o_id = oneObject.getString("o_id");
          String o_tipo_offerta = oneObject.getString("o_tipo_offerta");
          String o_data = oneObject.getString("o_data");
          String o_todate = oneObject.getString("o_scadenza");
          String o_title = oneObject.getString("o_titolo");
          String o_idristo = oneObject.getString("o_id_ristorante");
          String o_text = oneObject.getString("o_testo");
          String o_cuisine = oneObject.getString("o_tipo_cucina");
          String o_imgurl = oneObject.getString("o_img_url");
          String o_link = oneObject.getString("o_link");
          String o_rate = oneObject.getString("o_rating");

          // The only optional key in an offer: when absent the event date becomes an empty string
          // instead of dropping the offer.
          String o_evento = "";
          try {
		o_evento = oneObject.getString("o_evento");
          } catch(Exception e) {}

          // isNull is true both when o_prezzo is missing and when it is JSON null, and then
          // neither price is set. Once o_prezzo is present, o_prezzo_listino becomes required too.
          if ( !oneObject.isNull("o_prezzo") ) {
            String o_price = oneObject.getString("o_prezzo");
            String o_price_list = oneObject.getString("o_prezzo_listino");
            offer.setPrice(Float.parseFloat(o_price));
            offer.setOldPrice(Float.parseFloat(o_price_list));
          }
          String o_sconto = oneObject.getString("o_sconto");
          String o_offerta_speciale = oneObject.getString("o_offerta_speciale");

          offer.setId(Integer.parseInt(o_id));
          offer.setTitle(o_title);
          offer.setText(o_text);
          offer.setRestaurant_id(Integer.parseInt(o_idristo));
          offer.setImgurl(o_imgurl);
          offer.setToDate(o_todate);
          offer.setSconto(Integer.parseInt(o_sconto));
          offer.setCuisine(o_cuisine);
          offer.setLink(o_link);
          offer.setTipoOfferta(o_tipo_offerta);
          offer.setFromDate(o_data);
          offer.setRating(Float.parseFloat(o_rate));
          offer.setOffertaSpeciale(o_offerta_speciale);
          offer.setEventDate(o_evento);

          // Both the valid-day and valid-time arrays are required; each is flattened to one string
          // through Utility before being stored on the offer.
          JSONArray valDaysArr = oneObject.getJSONArray("o_val_day");
          List<String> o_validDays_list = new ArrayList<String>();
          for ( int j = 0; j < valDaysArr.length(); j++ ) {
            o_validDays_list.add(valDaysArr.getString(j));
          }
          String o_val_day = Utility.convertArrayToString(o_validDays_list.toArray(new String[o_validDays_list.size()]));
          offer.setValidDays(o_val_day);

          JSONArray valMomentArr = oneObject.getJSONArray("o_val_time");
          List<String> o_validMoment_list = new ArrayList<String>();
          for ( int j = 0; j < valMomentArr.length(); j++ ) {
            o_validMoment_list.add(valMomentArr.getString(j));
          }
          String o_val_moment = Utility.convertArrayToString(o_validMoment_list.toArray(new String[o_validMoment_list.size()]));
          offer.setValidMoment(o_val_moment);

          // setRestaurant never sets an id, so the id comes from the offer's o_id_ristorante
          // rather than from the nested object.
          JSONObject restaurantJsonObl = oneObject.getJSONObject("o_ristorante");
          Restaurant restaurant = setRestaurant(restaurantJsonObl);
          restaurant.setId(offer.getRestaurant_id());

          // An offer is kept only if o_scadenza parses. The date is the offer's last valid day,
          // so the offer is kept through the whole of that day and dropped from the next.
          boolean offerValid = true;
          try {
            // Worked case: an expiry of day D parses to midnight at the start of D, and adding one
            // day gives midnight at the start of D+1. The offer stays valid until the current time
            // passes that moment.
            Calendar dateDb = Calendar.getInstance();
            dateDb.setTime(sdf.parse(offer.getToDate()));
            dateDb.add(Calendar.DATE, 1);
            if ( dateDb.getTime().before(new Date()) ) // if date expired
            {
              offerValid = false;
            }
          } catch(Exception e) {
            offerValid = false;
          }
            if ( offerValid ) {
              offersList.add(new Pair(offer, restaurant));
            }
        } catch(JSONException | NumberFormatException exc) {
          // Dropped offers are only printed as a stack trace, so a bad element never shows up in
          // the returned list or to the caller.
          exc.printStackTrace();
        }
      }
    } catch(JSONException exc) {
      throw exc;
    }
    return offersList;
  }

  /**
   * Every key is read before any setter runs, so one missing key throws before anything is set.
   */
  public Restaurant setRestaurant(JSONObject restaurantObj) throws JSONException {
    // Reads the nested restaurant object inside an offer. Any missing key or
    // non-string-convertible array throws JSONException to the caller, which drops the whole
    // offer.
    Restaurant restaurant = new Restaurant();
    try {
      String r_text = restaurantObj.getString("descrizione");
      String r_title = restaurantObj.getString("nome");
      String r_type = restaurantObj.getString("tipologia");
      String r_phone = restaurantObj.getString("telefono");
      String r_address = restaurantObj.getString("indirizzo");
      String r_lat = restaurantObj.getString("latitudine");
      String r_lon = restaurantObj.getString("longitudine");
      String r_mail = restaurantObj.getString("email");
      String r_codice_sblocco_offerta = restaurantObj.getString("codice_sblocco_offerta");

      JSONArray r_chiusuraJsonArr = restaurantObj.getJSONArray("chiusura");
      List<String> r_chiusura_list = new ArrayList<String>();
      for ( int c = 0; c < r_chiusuraJsonArr.length(); c++ ) {
        r_chiusura_list.add(r_chiusuraJsonArr.getString(c));
      }

      JSONArray r_galleryJsonArr = restaurantObj.getJSONArray("gallery");
      List<String> r_gallery_list = new ArrayList<String>();
      for ( int c = 0; c < r_galleryJsonArr.length(); c++ ) {
        // Gallery entries arrive as relative paths and are stored as absolute URLs by prefixing
        // the fixed site base.
        r_gallery_list.add("http://www.restaurants.example/" + r_galleryJsonArr.getString(c));
      }

      JSONArray r_serviziJsonArr = restaurantObj.getJSONArray("servizi");
      List<String> r_services_list = new ArrayList<String>();
      for ( int c = 0; c < r_serviziJsonArr.length(); c++ ) {
        r_services_list.add(r_serviziJsonArr.getString(c));
      }

      String r_chiusura = Utility.convertArrayToString(r_chiusura_list.toArray(new String[r_chiusura_list.size()]));
      String r_gallery = Utility.convertArrayToString(r_gallery_list.toArray(new String[r_gallery_list.size()]));
      String r_services = Utility.convertArrayToString(r_services_list.toArray(new String[r_services_list.size()]));

      restaurant.setName(r_title);
      restaurant.setText(r_text);
      restaurant.setType(r_type);
      restaurant.setTelephone(r_phone);
      restaurant.setAddress(r_address);
      restaurant.setChiusura(r_chiusura);
      restaurant.setGallery(r_gallery);
      restaurant.setServices(r_services);
      restaurant.setUnlockCode(r_codice_sblocco_offerta);
      restaurant.setMail(r_mail);
      // Bad coordinates do not reject the restaurant; the error is logged and the coordinate is
      // left unset. If latitude parses but longitude does not, only latitude is set.
      try {
        restaurant.setLatitude(Double.parseDouble(r_lat));
        restaurant.setLongitude(Double.parseDouble(r_lon));
      } catch(NumberFormatException e) {
        Log.e(TAG, "Number format excp lat " + r_lat + " lon " + r_lon + " for " + restaurant.getName());
      }
    } catch(JSONException exc) {
      throw exc;
    }
    return restaurant;
  }

  /**
   * Parses the flat restaurant list, which uses r_-prefixed keys and carries id, image and link
   * fields that the nested offer restaurants lack. There is no closing-days, gallery or services
   * data here.
   */
  public ArrayList<Restaurant> parseRestaurantsList(InputStream is) throws IOException, JSONException {
    BufferedReader reader = null;
    String response = null;
    ArrayList<Restaurant> restaurantsList = new ArrayList<Restaurant>();
    try {
      reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ( (line = reader.readLine()) != null ) {
        sb.append(line + "\n");
      }
      response = sb.toString();
    } catch(Exception e) {
      throw e;
    } finally {
      try {
        if ( is != null ) {
          is.close();
        }
      } catch(Exception e) {
      }
    }
    try {
      // As with offers, a response that is not a JSON array fails the whole call; failures inside
      // an element only skip that element.
      JSONArray restaurantsJsonArr = new JSONArray(response);
      for ( int i = 0; i < restaurantsJsonArr.length(); i++ ) // foreach restaurant
      {
        // A restaurant with a missing key or a non-numeric r_id is skipped silently.
        try {
          JSONObject oneObject = restaurantsJsonArr.getJSONObject(i);
          Restaurant restaurant = new Restaurant();
          String r_id = oneObject.getString("r_id");
          String r_text = oneObject.getString("r_text");
          String r_title = oneObject.getString("r_title");
          String r_imgurl = oneObject.getString("r_imgurl");
          String r_phone = oneObject.getString("r_phone");
          String r_link = oneObject.getString("r_link");
          String r_address = oneObject.getString("r_address");
          String r_lat = oneObject.getString("r_lat");
          String r_lon = oneObject.getString("r_lon");
          // A non-numeric r_id throws NumberFormatException here, after the keys were read, and
          // the restaurant is skipped.
          restaurant.setId(Integer.parseInt(r_id));
          restaurant.setName(r_title);
          restaurant.setText(r_text);
          restaurant.setImgurl(r_imgurl);
          restaurant.setTelephone(r_phone);
          restaurant.setUrl(r_link);
          restaurant.setAddress(r_address);
          // Coordinate errors are logged but keep the restaurant, with lat/lon left unset from the
          // failing one on.
          try {
            restaurant.setLatitude(Double.parseDouble(r_lat));
            restaurant.setLongitude(Double.parseDouble(r_lon));
          } catch(NumberFormatException e) {
            Log.e(TAG, "Number format excp lat " + r_lat + " lon " + r_lon + " for " + restaurant.getName());
          }
          // Only restaurants whose required keys and id all parsed reach the list, in server
          // order.
          restaurantsList.add(restaurant);
        } catch(JSONException | NumberFormatException exc) {
        }
      }
    } catch(JSONException exc) {
      throw exc;
    }
    return restaurantsList;
  }
}
