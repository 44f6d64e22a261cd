package com.draremex.map;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.RectL;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay for Yandex tiles. Yandex uses the ellipsoidal Mercator projection (EPSG:3395),
 * osmdroid the spherical one (EPSG:3857). At latitude phi a point lies
 * dY = mapSize * e * atanh(e * sin(phi)) / (2 * pi) pixels further south in Yandex tiles
 * (about 28 tiles at 55 degrees, zoom 15). The tile rows are fetched dY lower and drawn dY
 * higher; dY is taken at the centre of the view (error about 0.2 % of the screen height).
 */
public class YandexTilesOverlay extends TilesOverlay {

    private static final double E = 0.0818191908426; // WGS84 first eccentricity

    private final RectL mShifted = new RectL();

    public YandexTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
        super(aTileProvider, aContext);
    }

    @Override
    public void drawTiles(Canvas c, Projection projection, double zoomLevel, RectL viewPort) {
        double mapSize = TileSystem.MapSize(zoomLevel);
        double y01 = ((viewPort.top + viewPort.bottom) / 2.0) / mapSize;
        long dy = Math.round(mapSize * offset01(latitudeFromY01(y01)));
        if (dy == 0) {
            super.drawTiles(c, projection, zoomLevel, viewPort);
            return;
        }
        mShifted.set(viewPort.left, viewPort.top + dy, viewPort.right, viewPort.bottom + dy);
        c.save();
        c.translate(0, -dy);
        try {
            super.drawTiles(c, projection, zoomLevel, mShifted);
        } finally {
            c.restore();
        }
    }

    /** Southward shift of ellipsoidal against spherical Mercator, as a fraction of the map size. */
    static double offset01(double latitude) {
        double s = Math.sin(Math.toRadians(latitude)) * E;
        double atanh = 0.5 * Math.log((1 + s) / (1 - s));
        return E * atanh / (2 * Math.PI);
    }

    /** Latitude of a spherical Mercator y in 0..1 (0 = north edge). */
    static double latitudeFromY01(double y01) {
        double y = Math.max(0, Math.min(1, y01));
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * y))) - Math.PI / 2);
    }
}
