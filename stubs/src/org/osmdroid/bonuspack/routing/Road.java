/*
 * Stand-in for org.osmdroid.bonuspack.routing.Road of the osmbonuspack library (not served by the
 * package registry), written from its callers in this project. Only the members used are here.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * A road through waypoints: its shape, length (km) and duration (s).
 */
public class Road {

    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 2;

    /** Assumed average speed of a straight-line road, km/h. */
    static final double DEFAULT_SPEED_KMH = 40.0;

    public int mStatus = STATUS_INVALID;
    public double mLength;
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    public Road() {
    }

    /**
     * Straight segments through the waypoints (nulls skipped). mLength is the sum of the
     * haversine distances; mDuration assumes 40 km/h. Fewer than two points gives STATUS_INVALID.
     */
    public Road(ArrayList<GeoPoint> waypoints) {
        if (waypoints != null) {
            for (GeoPoint p : waypoints) {
                if (p != null) mRouteHigh.add(p);
            }
        }
        mLength = length(mRouteHigh);
        mDuration = mLength / DEFAULT_SPEED_KMH * 3600.0;
        mStatus = mRouteHigh.size() >= 2 ? STATUS_TECHNICAL_ISSUE : STATUS_INVALID;
    }

    /** Great-circle distance in km (haversine, R = 6371 km). */
    public static double distanceKm(GeoPoint a, GeoPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static double length(ArrayList<GeoPoint> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) km += distanceKm(points.get(i - 1), points.get(i));
        return km;
    }
}
