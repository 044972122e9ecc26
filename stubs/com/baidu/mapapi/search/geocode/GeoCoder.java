/*
 * Stand-in for the Baidu search SDK's GeoCoder: answers from the cities of the seeded data file
 * (system property stubs.data, default "stubs/data.json": a JSON object whose "cities" array holds
 * objects with "name" (e.g. "汕头"), "pinyin", "lat", "lng"). geocode gives the centre of the city
 * named by the option's city or address (a trailing "市" and letter case are ignored; pinyin works
 * too), else RESULT_NOT_FOUND; reverseGeoCode gives the nearest city, named "汕头市" as the SDK
 * does, as both address and city, and throws, as the SDK does, for an option without a location.
 * Results arrive on the main looper, to the listener set by then.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Unlike the SDK, which sends each query to Baidu's search service, every call here rereads and
 * parses the city file. A missing, unreadable or malformed file only logs a warning, and the
 * search then answers RESULT_NOT_FOUND. The nearest city is found by a flat distance, with the
 * longitude difference scaled by the cosine of the query's latitude; on a tie, the city listed
 * first wins.
 */
public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        JSONObject found = null;
        JSONArray cities = cities();
        for (int i = 0; i < cities.length() && found == null; i++) {
            JSONObject city = cities.optJSONObject(i);
            if (city != null && (matches(city, option.city) || matches(city, option.address))) {
                found = city;
            }
        }
        final GeoCodeResult result = found == null ? new GeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null)
                : new GeoCodeResult(ERRORNO.NO_ERROR, new LatLng(found.optDouble("lat"), found.optDouble("lng")));
        handler.post(() -> {
            if (listener != null) {
                listener.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        if (option == null || option.location == null) {
            throw new IllegalArgumentException("a reverse geocode needs a location");
        }
        JSONArray cities = cities();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.optJSONObject(i);
            if (city == null) {
                continue;
            }
            double dLat = city.optDouble("lat") - option.location.latitude;
            double dLng = (city.optDouble("lng") - option.location.longitude) * Math.cos(Math.toRadians(option.location.latitude));
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = city;
            }
        }
        String name = nearest == null ? null : withShi(nearest.optString("name"));
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
                nearest == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR, name, name);
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    private static boolean matches(JSONObject city, String query) {
        if (query == null || query.trim().isEmpty()) {
            return false;
        }
        String q = withoutShi(query.trim());
        return q.equals(withoutShi(city.optString("name"))) || q.equalsIgnoreCase(city.optString("pinyin"));
    }

    private static String withoutShi(String name) {
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    private static String withShi(String name) {
        return name.endsWith("市") ? name : name + "市";
    }

    private static JSONArray cities() {
        String path = System.getProperty("stubs.data", "stubs/data.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONArray cities = new JSONObject(text).optJSONArray("cities");
            return cities != null ? cities : new JSONArray();
        } catch (IOException | JSONException e) {
            Log.w("GeoCoder", "no city table in " + path + ": " + e);
            return new JSONArray();
        }
    }
}
