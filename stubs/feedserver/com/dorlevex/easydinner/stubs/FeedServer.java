/*
 * Stand-in for the offers server and the geocoder, which can't be had here: a small HTTP server
 * on this machine answering the requests the app sends, from stubs/feedserver/feed-data.json.
 * start() points the app at it through the easydinner.server setting.
 */
package com.dorlevex.easydinner.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FeedServer {
    private final HttpServer server;
    private final JSONObject data;

    private FeedServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts the server on a free port of this machine and sets the app's server setting to it.
     */
    public static FeedServer start() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/feedserver/feed-data.json")), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final FeedServer feed = new FeedServer(http, data);
        http.createContext("/", exchange -> {
            try {
                feed.answer(exchange);
            } catch (JSONException e) {
                feed.reply(exchange, 500, "text/plain", e.toString());
            }
        });
        http.start();
        System.setProperty("easydinner.server", "http://localhost:" + http.getAddress().getPort());
        return feed;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("easydinner.server");
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/appjson.php")) {
            reply(exchange, 200, "application/json", offers().toString());
        } else if (path.equals("/maps/api/geocode/json")) {
            // Only the address parameter is read. The public Google geocoder also needs a valid
            // key parameter and answers REQUEST_DENIED without one, which never happens in this
            // stub.
            reply(exchange, 200, "application/json", geocode(query.get("address")).toString());
        } else if ("risto".equals(query.get("feed")) && query.containsKey("id")) {
            JSONObject restaurant = restaurant(query.get("id"));
            if (restaurant == null) {
                reply(exchange, 404, "text/plain", "");
            } else {
                reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                        + "<r_id>" + restaurant.getInt("id") + "</r_id>"
                        + "<r_title>" + xml(restaurant.getString("nome")) + "</r_title>"
                        + "<r_imgurl>" + xml(restaurant.getString("imgurl")) + "</r_imgurl>"
                        + "<r_phone>" + xml(restaurant.getString("telefono")) + "</r_phone>"
                        + "<r_mail>" + xml(restaurant.getString("email")) + "</r_mail>"
                        + "<r_link>" + xml(restaurant.getString("link")) + "</r_link></root>");
            }
        } else if ("risto".equals(query.get("feed"))) {
            reply(exchange, 200, "application/json", restaurantsNear(Double.parseDouble(query.get("lat")),
                    Double.parseDouble(query.get("long")), Double.parseDouble(query.get("dist"))).toString());
        } else {
            reply(exchange, 404, "text/plain", "");
        }
    }

    /**
     * Every offer with its restaurant nested under "o_ristorante".
     */
    private JSONArray offers() throws JSONException {
        JSONArray offers = data.getJSONArray("offers");
        JSONArray result = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = new JSONObject(offers.getJSONObject(i).toString());
            offer.put("o_ristorante", restaurant(offer.getString("o_id_ristorante")));
            result.put(offer);
        }
        return result;
    }

    private JSONObject restaurant(String id) throws JSONException {
        JSONArray restaurants = data.getJSONArray("restaurants");
        for (int i = 0; i < restaurants.length(); i++) {
            if (String.valueOf(restaurants.getJSONObject(i).getInt("id")).equals(id)) {
                return restaurants.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray restaurantsNear(double lat, double lon, double km) throws JSONException {
        JSONArray restaurants = data.getJSONArray("restaurants");
        JSONArray result = new JSONArray();
        for (int i = 0; i < restaurants.length(); i++) {
            JSONObject r = restaurants.getJSONObject(i);
            double rLat = r.getDouble("latitudine");
            double rLon = r.getDouble("longitudine");
            if (distanceKm(lat, lon, rLat, rLon) <= km) {
                result.put(new JSONObject().put("r_id", String.valueOf(r.getInt("id")))
                        .put("r_title", r.getString("nome")).put("r_text", r.getString("descrizione"))
                        .put("r_imgurl", r.getString("imgurl")).put("r_phone", r.getString("telefono"))
                        .put("r_link", r.getString("link")).put("r_address", r.getString("indirizzo"))
                        .put("r_lat", String.valueOf(rLat)).put("r_lon", String.valueOf(rLon)));
            }
        }
        return result;
    }

    /**
     * The first result's location for a known city, no results for any other.
     */
    private JSONObject geocode(String address) throws JSONException {
        JSONArray results = new JSONArray();
        JSONObject cities = data.getJSONObject("cities");
        for (java.util.Iterator<String> it = cities.keys(); it.hasNext(); ) {
            String city = it.next();
            // An address matches here only as a whole city name from the data file, ignoring case,
            // so a street address or a misspelt city gives ZERO_RESULTS. The public Google
            // geocoder also resolves partial and free-form addresses.
            if (city.equalsIgnoreCase(address == null ? "" : address.trim())) {
                JSONArray position = cities.getJSONArray(city);
                // Each result carries only formatted_address and geometry.location, unlike the
                // public geocoder's results, which also hold fields such as address_components and
                // place_id.
                results.put(new JSONObject().put("formatted_address", city).put("geometry",
                        new JSONObject().put("location", new JSONObject()
                                .put("lat", position.getDouble(0)).put("lng", position.getDouble(1)))));
            }
        }
        return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
