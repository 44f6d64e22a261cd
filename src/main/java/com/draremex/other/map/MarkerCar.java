/*
 * A vehicle marker whose icon is a colored point chosen by status, optionally with a short label
 * painted onto a copy of the icon bitmap. Labeling happens inside the overriding setIcon, so every
 * icon passed in, including one from getMarkerByStatus, is relabeled. Status is kept separately so
 * callers can detect a change before swapping icons.
 */
package com.draremex.other.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import faeton.drive.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

final class MarkerCar extends Marker {

	private boolean	mLabelVisible	= true;
	private String	mLabel				= null;
	private int			mStatus				= 0;

	
  MarkerCar(MapView mapView, String label, boolean label_visible) {
		super(mapView);
		setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
    // With no info window, tapping the marker opens no bubble.
    setInfoWindow(null);

    mLabel 						= label;
    mLabelVisible 		= label_visible;
	}

  
	String getCall() { return mLabel; }
  void setStatus(int status) { mStatus = status; }
  int getStatus() { return mStatus;	}

	@Override
  public void setIcon(Drawable d) {
  	// Only labels of one to four characters are painted; the drawable must be a BitmapDrawable
  	// because getReDrawIcon casts it.
  	if (mLabelVisible && mLabel != null && !mLabel.isEmpty() && mLabel.length() <= 4)
  		d = getReDrawIcon(mResources, d, mLabel);
  	super.setIcon(d);
	}

  private Paint getTextPaint(int textSize) {
    Paint textPaint = new Paint();
    textPaint.setColor(Color.BLACK);
    textPaint.setAntiAlias(true);
    Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
    textPaint.setTypeface(font);
    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Align.CENTER);

    return textPaint;
  }

  // draws the label text onto a copy of the icon bitmap
  private Drawable getReDrawIcon(Resources resources, Drawable d, String label) {
		boolean pieOrNewer = Build.VERSION.SDK_INT >= 28;

  	Bitmap dest = ((BitmapDrawable) d).getBitmap();
 		// A mutable copy can back a Canvas while the source bitmap stays unchanged; a null config
 		// falls back to ARGB_8888.
 		Bitmap bitmap = dest.copy(dest.getConfig() != null ? dest.getConfig() : Bitmap.Config.ARGB_8888, true);

  	// Text size in pixels: API 28 and newer use 12, or 10 for four-character labels; older
  	// versions use 22 or 19.
  	Paint textPaint = getTextPaint(pieOrNewer ? (label.length() > 3 ? 10 : 12) : (label.length() > 3 ? 19 : 22));
    Rect textBounds = new Rect();
    textPaint.getTextBounds(label, 0, label.length(), textBounds);
    // w comes out at about half the bitmap width, the center for Align.CENTER; for a 48x64 bitmap
    // and a 20x9 text box, w = 14 + 10 = 24 and h = (64 - 32 + 18) / 2 = 25.
    int w = (bitmap.getWidth() - textBounds.width()) / 2 + textBounds.width() / 2;
    int h = ((bitmap.getHeight() - bitmap.getHeight() / 2 + textBounds.height() * 2)) / 2;

  	Canvas canvas = new Canvas(bitmap);
    canvas.drawText(label, w, h, textPaint);

    return new BitmapDrawable(resources, bitmap);
	}

  /**
   * Status 2 maps to the red point, 3 to yellow and any other value to green, loaded for the given
   * density with a new theme from the marker's resources.
   */
  Drawable getMarkerByStatus(int status, int densityDpi) {
  	int img;
  	
  	switch (status) {
  		case 2: 			img = R.drawable.point_red; 		break;
  		case 3: 			img = R.drawable.point_yellow;	break;
  		default: 												img = R.drawable.point_green;
  	}
  	
		return ResourcesCompat.getDrawableForDensity(mResources, img, densityDpi, mResources.newTheme());
	}
}
