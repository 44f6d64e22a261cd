package com.draremex.other;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import faeton.drive.R;

/**
 * Starts an external navigator for the points of an order.
 * The order of {@link Apps} must match the string array R.array.navigation_apps, because the
 * spinner position is stored and read back as Apps.values()[position].
 */
public class NavigationApps {

    /** Supported navigators, in the order of R.array.navigation_apps. */
    public enum Apps {
        GOOGLE("Google Maps", "com.google.android.apps.maps"),
        YANDEX_NAVI("Yandex Navigator", "ru.yandex.yandexnavi"),
        YANDEX_MAPS("Yandex Maps", "ru.yandex.yandexmaps"),
        WAZE("Waze", "com.waze"),
        DGIS("2GIS", "ru.dublgis.dgismobile"),
        CITYGUIDE("CityGuide", "cityguide.probki.net");

        private final String label;
        private final String packageName;

        Apps(String label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }

        public String getLabel() {
            return label;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /** A point in degrees. 0/0 means "unknown". */
    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private final Context context;
    private Apps app = Apps.GOOGLE;
    private final List<LatLng> points = new ArrayList<>();

    public NavigationApps(Context context) {
        this.context = context;
    }

    /**
     * Parses order field 28, e.g. "[[55.75,37.61],[55.76,37.62]]". Always returns at least one
     * element and never null elements: empty or invalid text gives {LatLng(0,0)}, and a pair that
     * cannot be read becomes LatLng(0,0).
     */
    public static LatLng[] getJSONCoordinates(String s) {
        List<LatLng> list = new ArrayList<>();
        if (s != null && !s.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(s.trim());
                for (int i = 0; i < array.length(); i++) {
                    JSONArray pair = array.optJSONArray(i);
                    if (pair != null && pair.length() >= 2) {
                        list.add(new LatLng(pair.optDouble(0, 0), pair.optDouble(1, 0)));
                    } else {
                        list.add(new LatLng(0, 0));
                    }
                }
            } catch (Exception e) {
                list.clear();
            }
        }
        if (list.isEmpty()) list.add(new LatLng(0, 0));
        return list.toArray(new LatLng[0]);
    }

    /**
     * Chooses the navigator and the route points. Index 0 is the first point (the pickup, or for
     * CITYGUIDE the current position). Null slots and 0/0 points are skipped.
     */
    public NavigationApps setDestination(Apps app, LatLng[] coordinates) {
        this.app = app == null ? Apps.GOOGLE : app;
        points.clear();
        if (coordinates != null) {
            for (LatLng p : coordinates) {
                if (p != null && !(p.latitude == 0 && p.longitude == 0)
                        && !Double.isNaN(p.latitude) && !Double.isNaN(p.longitude)) {
                    points.add(p);
                }
            }
        }
        return this;
    }

    /**
     * Starts the navigator. navigate=true asks for turn-by-turn guidance where the app supports
     * it. Throws ActivityNotFoundException when the app is not installed (the caller shows a
     * toast). Does nothing when there is no usable point.
     */
    public void guideMe(boolean navigate) {
        if (points.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildUri(navigate)));
        intent.setPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when the navigator is installed. Otherwise a toast tells the user to install it.
     * On Android 11+ the package must be listed in the manifest &lt;queries&gt; to be seen.
     */
    public boolean checkPackage(Apps app) {
        try {
            context.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.nav_app_not_installed, app.getLabel()),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // Multi-point apps get every point in order; the others get the first point only.
    private String buildUri(boolean navigate) {
        LatLng first = points.get(0);
        LatLng last = points.get(points.size() - 1);
        StringBuilder sb = new StringBuilder();
        switch (app) {
            case YANDEX_NAVI:
                // Route from the current position through the via points to the last point.
                sb.append("yandexnavi://build_route_on_map?lat_to=").append(fmt(last.latitude))
                        .append("&lon_to=").append(fmt(last.longitude));
                for (int i = 0; i < points.size() - 1; i++) {
                    sb.append("&lat_via_").append(i).append('=').append(fmt(points.get(i).latitude))
                            .append("&lon_via_").append(i).append('=').append(fmt(points.get(i).longitude));
                }
                return sb.toString();
            case YANDEX_MAPS:
                // An empty first rtext point means "from my location".
                sb.append("yandexmaps://maps.yandex.ru/?rtt=auto&rtext=");
                for (LatLng p : points) {
                    sb.append('~').append(pair(p));
                }
                return sb.toString();
            case WAZE:
                return "https://waze.com/ul?ll=" + pair(first) + (navigate ? "&navigate=yes" : "");
            case DGIS:
                // 2GIS takes longitude first.
                return "dgis://2gis.ru/routeSearch/rsType/car/to/" + fmt(first.longitude) + "," + fmt(first.latitude);
            case CITYGUIDE:
                // The caller puts the current position first when it is known. CityGuide takes a
                // single geo destination, so the point after the start is used.
                LatLng target = points.size() > 1 ? points.get(1) : first;
                return "geo:" + pair(target) + "?q=" + pair(target);
            case GOOGLE:
            default:
                if (points.size() == 1) {
                    return navigate ? "google.navigation:q=" + pair(first) + "&mode=d"
                            : "geo:" + pair(first) + "?q=" + pair(first);
                }
                sb.append("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination=").append(pair(last));
                sb.append("&waypoints=");
                for (int i = 0; i < points.size() - 1; i++) {
                    if (i > 0) sb.append("%7C");
                    sb.append(pair(points.get(i)));
                }
                if (navigate) sb.append("&dir_action=navigate");
                return sb.toString();
        }
    }

    private static String pair(LatLng p) {
        return fmt(p.latitude) + "," + fmt(p.longitude);
    }

    private static String fmt(double v) {
        return String.format(Locale.US, "%.6f", v);
    }
}
