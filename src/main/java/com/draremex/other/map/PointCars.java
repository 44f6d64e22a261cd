/*
 * Keeps the car markers of a map as a list, each found by its label. addPoint creates and adds a
 * marker when the position is usable, update swaps the icon only when the status changed, and
 * remove detaches a marker from the map before dropping it from the list.
 */
package com.draremex.other.map;

import android.util.DisplayMetrics;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class PointCars extends ArrayList<MarkerCar> {
    private boolean mLabelVisible;
    private MapView mMapView;
    private int densityDpi;

    public PointCars(MapView mMapView, DisplayMetrics displayMetrics, boolean label_visible) {
        super();
        densityDpi = displayMetrics.densityDpi;
        this.mMapView = mMapView;
        this.mLabelVisible = label_visible;
    }

    public void addPoint(String label, GeoPoint pt, int status) {
        try {
            // only latitudes inside the Web Mercator range
            if (pt.getLatitude() > -85.05112877980658
                    && pt.getLatitude() < 85.05112877980658) {
                MarkerCar m = new MarkerCar(mMapView, label, mLabelVisible);
                m.setIcon(m.getMarkerByStatus(status, densityDpi));
                m.setPosition(pt);
                // This anchor replaces the center-bottom anchor set in the MarkerCar constructor.
                m.setAnchor(0.5f, 0.96f);

                add(m);
            }
        } catch (NullPointerException ignored) {
        }
    }

    public void update(String label, GeoPoint pt, int status) {
        // The label must already be in the list; otherwise getIndex returns -1 and get(-1) throws
        // IndexOutOfBoundsException.
        MarkerCar m = get(getIndex(label));
        if (m.getStatus() != status) {
            m.setStatus(status);
            m.setIcon(m.getMarkerByStatus(status, densityDpi));
        }

        if (m.getPosition() != pt) {
            m.setPosition(pt);
        }
    }

    public int getIndex(String label) {
        for (int i = 0; i < this.size(); i++) {
            // When labels repeat, the first match wins.
            if (get(i).getCall().equals(label))
                return i;
        }

        return -1;
    }

    public String getCall(int i) {
        return get(i).getCall();
    }


    public void remove(int idx, MapView mapView) {
        get(idx).remove(mapView);
        this.remove(idx);
    }
}
