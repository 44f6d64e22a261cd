/*
 * Holds the order address markers of a map, keyed by index string, and gives some of them a bubble
 * through which the user can claim the order. A marker added with status "1" gets an info window
 * whose long press asks for confirmation and, on yes, writes a set-order request into the order
 * list shared through Global_vars. Status "2" on update removes that window, and tapping the
 * bubble text just closes it.
 */
package com.draremex.other.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.draremex.data.Global_vars;

import faeton.drive.R;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class PointsAddress extends ArrayList<MarkerAddress> {
	Global_vars gv = null;
	
	public PointsAddress(Global_vars gv) {
		super();
		this.gv = gv;
	}

	public void addPoint(MapView map, String index, String street, String home, String street_add, String comment, Drawable m_icon, String status, GeoPoint pt) {

		MarkerAddress m = new MarkerAddress(map, index, street, home);
		m.setIcon(m_icon);
		m.setPosition(pt);
		this.add(m);
		

		// Only markers added with status "1" get a bubble; update never adds one later.
		if (status.equals("1")) {
			MyInfoWindow lInfoWindow = new MyInfoWindow(map, index, R.layout.bubble_info_order, street_add, comment);
			m.setInfoWindow(lInfoWindow);
		}
		else m.setInfoWindow(null);
	}
	
	public void update(String index, Drawable m_icon, String status, GeoPoint pt) {
		
		MarkerAddress m = this.get(getIndex(index));
		// A changed status or a different GeoPoint object refreshes status, icon and position
		// together; the index must exist, since getIndex returns -1 otherwise and get(-1) throws.
		if (!m.getStatus().equals(status) || m.getPosition()!= pt) {
			m.setStatus(status);
			m.setIcon(m_icon);
			m.setPosition(pt);
			if (status.equals("2")) m.setInfoWindow(null);
		}
	}
	
	public int getIndex(String index) {
		  for (int i=0 ; i < this.size(); i++) 
		      if(this.get(i).getIndex().equals(index)) 
		          return i;
		   
		  return -1;
	}

	/**
	 * The parameter type selects the direction: this overload maps a list position to the index
	 * string, the other maps an index string to a position.
	 */
	public String getIndex(int i) { return this.get(i).getIndex(); }
	
	public void remove(int idx, MapView mapView) {
		this.get(idx).remove(mapView);
		this.remove(idx);
	}
	
	private class MyInfoWindow extends MarkerInfoWindow {
		String myIndex = null;
		String myAddress = null;
		String myComment = null;

		MyInfoWindow(MapView mapView, String index, int layoutResId, String address, String comment) {
		  super(layoutResId, mapView);
		  myIndex = index;
		  myAddress = address;
		  myComment = comment;
		}

		@Override
		public void onOpen(Object item) { 
					
			// mView is the bubble layout the base class inflated from layoutResId.
			TextView mAddress = (TextView) mView.findViewById(R.id.bubble_title);
			TextView mComment = (TextView) mView.findViewById(R.id.bubble_description);
			
			mAddress.setText(myAddress);
			// An empty comment hides the description view instead of showing a blank line;
			// myComment must be non-null here.
			if (myComment.length() > 0) mComment.setText(myComment);
			else mComment.setVisibility(View.GONE);
			
			mAddress.setOnClickListener(getClickListener());
			mComment.setOnClickListener(getClickListener());
			mAddress.setOnLongClickListener(getLongClickListener());
			mComment.setOnLongClickListener(getLongClickListener());
		}

		@Override
		public void onClose() {
		}
		
	  private View.OnClickListener getClickListener() {
		    return new View.OnClickListener() {
		      @Override public void onClick(View v) {
		        close();
		      }

		    };
		  };
		  
		  // on confirmation, puts the order request into the first free slot
		  DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					int i = 0;
					// Takes the first null slot in the shared array, which must contain one, or
					// the scan runs past its end.
					while (gv.getURL_set_order_list()[i] != null) {
						i++;
					}
					// For index "57" the slot receives "&set_order=1&id_order=57".
					gv.getURL_set_order_list()[i] = "&set_order=1&id_order=" + myIndex; 
					}
				}
		  };
		
		
		  private View.OnLongClickListener getLongClickListener() {
			    return new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The dialog is built on the map's context; the bubble closes right after
						// show(), and returning true consumes the long press so no click follows.
						AlertDialog.Builder adbAddDriver = new AlertDialog.Builder(getMapView().getContext());
						adbAddDriver.setTitle(R.string.t_ask_get_order);
						adbAddDriver.setMessage(myAddress + "\n" + myComment);
						adbAddDriver.setIcon(android.R.drawable.ic_dialog_info);
						// Both buttons share one listener that acts only on BUTTON_POSITIVE, so No
						// just dismisses the dialog.
						adbAddDriver.setPositiveButton(R.string.btn_yes, myClickListener);
						adbAddDriver.setNegativeButton(R.string.btn_no, myClickListener);
						adbAddDriver.show();

						close();

						return true;
					}
			    };
			  };
					 
	 };
}
