package com.dorlevex.easydinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's last position, the names of the analytics events and the Italian labels of the codes
 * that the feed sends.
 */
public class Constants {

    public static double userLat;
    public static double userLon;

    public static final String GA_PROPERTY_ID = "UA-EASYDINNER-1";
    public static final String GA_CATEGORY = "EasyDinner";
    public static final String GA_EVENT_OFFERVIEW = "offer_view";
    public static final String GA_EVENT_SHARE = "share";
    public static final String GA_EVENT_NAVIGATE = "navigate";
    public static final String GA_EVENT_OFFERUSE = "offer_use";
    public static final String GA_EVENT_REQUESTGIFTUNLOCK = "request_gift_unlock";
    public static final String GA_EVENT_GIFTUNLOCKOK = "gift_unlock_ok";
    public static final String GA_EVENT_GIFTUNLOCKKO = "gift_unlock_ko";

    /**
     * Keyed by the day codes of o_val_day and chiusura; today's day is matched by the same codes.
     */
    public static final Map<String, String> weekDaysTranslations = new HashMap<String, String>();
    public static final Map<String, String> dayMomentsTranslations = new HashMap<String, String>();
    public static final Map<String, String> cousinesTranslations = new HashMap<String, String>();

    static {
        String[][] days = {{"Lun", "Lunedì"}, {"Mar", "Martedì"}, {"Mer", "Mercoledì"},
                {"Gio", "Giovedì"}, {"Ven", "Venerdì"}, {"Sab", "Sabato"}, {"Dom", "Domenica"}};
        for (String[] d : days) {
            weekDaysTranslations.put(d[0], d[1]);
        }
        dayMomentsTranslations.put("pranzo", "Pranzo");
        dayMomentsTranslations.put("aperitivo", "Aperitivo");
        dayMomentsTranslations.put("cena", "Cena");
        String[] cousines = {"italiana", "pesce", "pizza", "carne", "vegetariana", "giapponese"};
        for (String c : cousines) {
            cousinesTranslations.put(c, Character.toUpperCase(c.charAt(0)) + c.substring(1));
        }
    }

    /**
     * The geocoder's URL for a city; its answer holds results[0].geometry.location.lat/lng.
     */
    public static String geodecode(String city) {
        try {
            return Utility.serverUrl("https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address="
                    + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
