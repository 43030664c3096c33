package com.dorlevex.easydinner;

import android.location.Location;

/**
 * Distances between coordinates and the flattening of string arrays into one stored column.
 */
public class Utility {

    /**
     * Joins the elements of a stored array. Readers that only need the words strip the "_" and
     * split on ",", convertStringToArray gives the elements back as they were.
     */
    public static final String STR_SEPARATOR = "__,__";

    /**
     * System property that, when set (e.g. "http://localhost:8080"), replaces scheme and host of
     * every server URL the app calls.
     */
    public static final String SERVER_PROPERTY = "easydinner.server";

    /**
     * Distance in km, rounded to two decimals.
     */
    public static float getDistance(double lat1, double lon1, double lat2, double lon2) {
        return Math.round(getDistanceInMeters(lat1, lon1, lat2, lon2) / 10) / 100f;
    }

    public static float getDistanceInMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static String convertArrayToString(String[] array) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                str.append(STR_SEPARATOR);
            }
            str.append(array[i]);
        }
        return str.toString();
    }

    public static String[] convertStringToArray(String str) {
        return str.split(STR_SEPARATOR);
    }

    /**
     * The URL as given, or with scheme and host taken from the SERVER_PROPERTY setting.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
