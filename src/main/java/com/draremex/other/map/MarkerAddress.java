/*
 * An osmdroid map marker for an order address that draws its icon and then writes the street name
 * and the house number as two centered lines above the marker's screen point. The constructor
 * fixes the anchor, strings and paints. draw recomputes the text size on every frame from the
 * canvas density. Index and status are only stored, for lookups by the owning list.
 */
package com.draremex.other.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

final class MarkerAddress extends Marker {

	Paint		textStreet	= null;
	Paint		textHome	= null;
	String	mStreet		= null;
	String	mHome			= null;
	String	mStatus		= "0";
	String	mIndex		= null;
	
	/**
	 * MarkerAddress
	 * 
	 * @param mapView
	 *          the map view the marker belongs to
	 * @param index
	 *          order index
	 * @param street
	 *          name of the street
	 * @param home
	 *          house number
	 */
	public MarkerAddress(MapView mapView, String index, String street, String home) {
		super(mapView);
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

		mStreet = street;
		mHome = home;
		mIndex = index; 
		
		// Strassenname
		textStreet = new Paint();
		textStreet.setColor(Color.BLACK);
		// The starting size depends on length, e.g. "Main" (4 characters) gives 8f, but draw sets
		// a density-scaled size before any text is painted.
		textStreet.setTextSize(street.length() > 3 ? 8f : 10f);
		textStreet.setAntiAlias(true);
		Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
		textStreet.setTypeface(font);
		textStreet.setTextAlign(Align.CENTER);

		// Hausnummer
		textHome = new Paint();
		textHome.setColor(Color.BLACK);
		textHome.setTextSize(home.length() > 3 ? 6f : 8f);
		textHome.setAntiAlias(true);
		font = Typeface.create("Helvetica", Typeface.BOLD);
		textHome.setTypeface(font);
		textHome.setTextAlign(Align.CENTER);
	}

	/**
	 * The shadow flag is ignored, and both overloads end in one pass that draws the icon without
	 * shadow and then the text.
	 */
	@Override
	public void draw(final Canvas canvas, final MapView osmv, boolean shadow) {
		draw(canvas, osmv);
	}

	public void draw(final Canvas canvas, final MapView osmv) {
		
		super.draw(canvas, osmv, false);

		// get current screen position of this marker
		final Point markerPosition = mPositionPixels;
		
		// Strassenname
		textStreet.setTextSize(12f * canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT); 
		// Offsets are dp turned into pixels: on a 480-dpi canvas density/160 is 3, so text is 36
		// px, the street baseline sits 114 px above the point and the house number 72 px above it.
		canvas.drawText(mStreet, markerPosition.x + 1, markerPosition.y - 38 * canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT, textStreet);
		
		// Hausnummer
		textHome.setTextSize(12f * canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT);
		canvas.drawText(mHome, markerPosition.x + 1, markerPosition.y - 24 * canvas.getDensity() / DisplayMetrics.DENSITY_DEFAULT, textHome);
		
	}

	/**
	 * Status starts as "0" and changes only through setStatus.
	 */
	public String getIndex()  { return mIndex; }
	public void setStatus(String status) { mStatus = status; }
	public String getStatus() { return mStatus; }
}
