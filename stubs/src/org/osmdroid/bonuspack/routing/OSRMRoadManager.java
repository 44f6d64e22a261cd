/*
 * Stand-in for org.osmdroid.bonuspack.routing.OSRMRoadManager of the osmbonuspack library (not
 * served by the package registry), written from its callers in this project.
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Road through the waypoints. Without a service URL (the default) the road is made of straight
 * segments with real distances and no request is sent. With setService("http://host:port") it
 * asks an OSRM v5 server ({service}/route/v1/driving/lon,lat;lon,lat...) and falls back to the
 * straight road on any failure. Never returns null.
 */
public class OSRMRoadManager extends RoadManager {

    private static final String TAG = "OSRMRoadManager";

    private final Context mContext;
    private String mServiceUrl = null;
    private String mUserAgent = "osmdroid";

    public OSRMRoadManager(Context context) {
        mContext = context;
    }

    /** Base URL of an OSRM server, e.g. "http://10.0.0.5:5000". Null or "" = straight lines only. */
    public void setService(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road straight = new Road(waypoints);
        if (mServiceUrl == null || mServiceUrl.trim().isEmpty() || straight.mRouteHigh.size() < 2) {
            return straight;
        }
        try {
            Road road = requestRoad(straight.mRouteHigh);
            return road != null ? road : straight;
        } catch (Exception e) {
            Log.w(TAG, "OSRM request failed, using straight road: " + e);
            return straight;
        }
    }

    private Road requestRoad(ArrayList<GeoPoint> points) throws Exception {
        StringBuilder url = new StringBuilder(mServiceUrl.trim());
        if (url.charAt(url.length() - 1) == '/') url.setLength(url.length() - 1);
        url.append("/route/v1/driving/");
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) url.append(';');
            url.append(String.format(Locale.US, "%.6f,%.6f", points.get(i).getLongitude(), points.get(i).getLatitude()));
        }
        url.append("?overview=full&geometries=polyline");

        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", mUserAgent);
        try {
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            if (!"Ok".equals(json.optString("code"))) return null;
            JSONArray routes = json.optJSONArray("routes");
            if (routes == null || routes.length() == 0) return null;
            JSONObject route = routes.getJSONObject(0);
            Road road = new Road();
            road.mRouteHigh = decodePolyline(route.getString("geometry"));
            if (road.mRouteHigh.size() < 2) return null;
            road.mLength = route.getDouble("distance") / 1000.0;
            road.mDuration = route.getDouble("duration");
            road.mStatus = Road.STATUS_OK;
            return road;
        } finally {
            conn.disconnect();
        }
    }

    /** Decodes a Google/OSRM encoded polyline with 5 decimal places. */
    static ArrayList<GeoPoint> decodePolyline(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0, lat = 0, lon = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lon += value[1];
            points.add(new GeoPoint(lat / 1E5, lon / 1E5));
        }
        return points;
    }
}
