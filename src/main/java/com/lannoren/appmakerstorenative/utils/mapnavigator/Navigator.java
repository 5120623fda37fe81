/*
 * Holds a fixed origin and destination. findDirectionsAndShow starts a background thread that
 * requests directions JSON and turns each route into a list of points. It then posts to the main
 * looper to add one blue polyline per route and keep it in mPathLines. If the request or the
 * parsing fails, the error is only logged and nothing is drawn.
 */
package com.lannoren.appmakerstorenative.utils.mapnavigator;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannoren.appmakerstorenative.BuildConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches directions from one point to another and draws each route as a polyline. The directions
 * host is the system property "directions.domain", else the host of "api.domain".
 */
public class Navigator {
    private final LatLng mFrom;
    private final LatLng mTo;
    /**
     * Only touched on the main thread; getPathLines returns this live list, and each call to
     * findDirectionsAndShow adds to it without removing earlier lines.
     */
    private final List<Polyline> mPathLines = new ArrayList<>();

    public Navigator(LatLng from, LatLng to) {
        mFrom = from;
        mTo = to;
    }

    /** Loads the route off the main thread, then draws it on the map. */
    public void findDirectionsAndShow(final GoogleMap map, final boolean alternatives) {
        // Created on the calling thread but bound to the main looper, so the map is changed only
        // on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final List<List<LatLng>> routes = loadRoutes(alternatives);
                handler.post(() -> {
                    for (List<LatLng> route : routes) {
                        mPathLines.add(map.addPolyline(new PolylineOptions().addAll(route).color(Color.BLUE)));
                    }
                });
            } catch (Exception e) {
                // Network errors, HTTP errors and missing JSON members all end here, and the
                // caller is not told.
                Log.e("Navigator", "directions failed", e);
            }
        }).start();
    }

    public List<Polyline> getPathLines() {
        return mPathLines;
    }

    static String getDirectionsDomain() {
        // A set directions.domain is used exactly as given, and the request path is appended to
        // it.
        String domain = System.getProperty("directions.domain");
        if (domain == null) {
            Uri api = Uri.parse(System.getProperty("api.domain", BuildConfig.API_DOMAIN));
            // Drops any path, query or fragment of the API address, so only the scheme and the
            // host with its port remain.
            domain = api.getScheme() + "://" + api.getEncodedAuthority();
        }
        return domain;
    }

    /** Each route is its steps' points: the first step's start, then every step's end. */
    private List<List<LatLng>> loadRoutes(boolean alternatives) throws Exception {
        // Coordinates are written as Java double strings, latitude then longitude with a comma,
        // and alternatives as true or false.
        String url = getDirectionsDomain() + "/maps/api/directions/json?origin=" + mFrom.latitude + "," + mFrom.longitude
                + "&destination=" + mTo.latitude + "," + mTo.longitude + "&alternatives=" + alternatives;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        JsonObject answer;
        // getInputStream throws on an HTTP error status, which skips parsing; disconnect runs in
        // either case.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            answer = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
        List<List<LatLng>> routes = new ArrayList<>();
        // Gson returns null for a missing member, so an answer without routes throws here, and the
        // thread logs it.
        for (JsonElement route : answer.getAsJsonArray("routes")) {
            List<LatLng> points = new ArrayList<>();
            for (JsonElement leg : route.getAsJsonObject().getAsJsonArray("legs")) {
                for (JsonElement step : leg.getAsJsonObject().getAsJsonArray("steps")) {
                    // Only the route's first step adds its start point, because each later step
                    // starts where the previous one ended, even across legs; two legs of 3 and 2
                    // steps give 1 + 5 = 6 points.
                    if (points.isEmpty()) {
                        points.add(toLatLng(step.getAsJsonObject().getAsJsonObject("start_location")));
                    }
                    points.add(toLatLng(step.getAsJsonObject().getAsJsonObject("end_location")));
                }
            }
            routes.add(points);
        }
        return routes;
    }

    private static LatLng toLatLng(JsonObject location) {
        // A missing lat or lng member throws, which ends the whole load.
        return new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
    }
}
