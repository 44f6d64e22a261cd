package com.draremex.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Online tile source whose URL templates contain {x}, {y} and {z}, e.g.
 * "https://host/tiles?x={x}&y={y}&z={z}". The base URL rotates among the given mirrors.
 * The extension is not appended, because the templates end in query strings.
 */
public class MyTileSource extends OnlineTileSourceBase {

    public MyTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
                        String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        return getBaseUrl()
                .replace("{x}", String.valueOf(MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", String.valueOf(MapTileIndex.getY(pMapTileIndex)))
                .replace("{z}", String.valueOf(MapTileIndex.getZoom(pMapTileIndex)));
    }
}
