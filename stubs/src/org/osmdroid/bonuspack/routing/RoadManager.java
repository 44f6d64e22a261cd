/*
 * Stand-in for org.osmdroid.bonuspack.routing.RoadManager of the osmbonuspack library (not served
 * by the package registry), written from its callers in this project.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

/**
 * Computes roads and turns them into map overlays.
 */
public abstract class RoadManager {

    /** Never returns null. Blocking: call it off the main thread. */
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /** A polyline along the road (empty for a null road). */
    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline polyline = new Polyline();
        polyline.setColor(color);
        polyline.setWidth(width);
        if (road != null && road.mRouteHigh != null) polyline.setPoints(road.mRouteHigh);
        return polyline;
    }

    public static Polyline buildRoadOverlay(Road road) {
        return buildRoadOverlay(road, 0x800000FF, 5.0f);
    }
}
