package com.draremex.map;

import com.draremex.data.Global_vars;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * Picks the map tile source from the server setting gv.getMap_type():
 * 1 = the service's own tile server (gv.getMap_server_local()), 2 = Yandex,
 * anything else (0 by default) = OpenStreetMap Mapnik.
 */
public class TileSourceMap {

    public static final int MAP_TYPE_LOCAL = 1;
    public static final int MAP_TYPE_YANDEX = 2;

    private final Global_vars gv;

    public TileSourceMap(Global_vars gv) {
        this.gv = gv;
    }

    public ITileSource getTileSourceMap() {
        int type = gv == null ? 0 : gv.getMap_type();
        if (type == MAP_TYPE_YANDEX) {
            return new MyTileSource("YandexMap", 0, 23, 256, ".png",
                    "https://vec01.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
                    "https://vec02.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
                    "https://vec03.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}",
                    "https://vec04.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}");
        }
        if (type == MAP_TYPE_LOCAL) {
            String url = localTemplate(gv.getMap_server_local());
            if (url != null) {
                // Unique name per server, because the tile cache is keyed on it.
                return new MyTileSource("LocalMap_" + Integer.toHexString(url.hashCode()), 0, 19, 256, ".png", url);
            }
        }
        return TileSourceFactory.MAPNIK;
    }

    /**
     * Turns the server setting into a URL template. "tiles.example/osm" becomes
     * "http://tiles.example/osm/{z}/{x}/{y}.png"; a value that already has {x}, {y} and {z} is
     * used as it is. Empty gives null.
     */
    static String localTemplate(String server) {
        if (server == null) return null;
        String s = server.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("null")) return null;
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        if (s.contains("{x}") && s.contains("{y}") && s.contains("{z}")) return s;
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s + "/{z}/{x}/{y}.png";
    }
}
