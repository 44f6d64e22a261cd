/*
 * Fetches a route through a list of points on a background thread and hands its geometry back one
 * point at a time. doInBackground builds a query to an endpoint chosen by the map type, reads the
 * whole reply and trims a wrapper. onPostExecute, on the UI thread, parses the JSON and calls the
 * callback once per coordinate pair in route_geometry. A request that fails before any data
 * arrives returns an empty string, so no callback fires.
 */
package com.draremex.other.map;

import android.os.AsyncTask;
import android.util.Log;

import com.draremex.data.Global_vars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class MyRoadManager extends AsyncTask<Global_vars, Void, String> {

	private ArrayList<String> route_points;
	private OnGeoPointCallback 				mListener;

	public MyRoadManager(ArrayList<String> route_points, OnGeoPointCallback callback) {
		super();
		this.route_points = route_points;
		this.mListener = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Global_vars... all_params) {
		// Only the first argument is read, so execute must be called with at least one
		// Global_vars.
		Global_vars gv 					= all_params[0];
		String http_query 			= "";
		StringBuilder http_string 	= new StringBuilder();

		try {
			String http_base;
			// Map type 4 uses the configured server address; every other type uses a fixed host.
			if (gv.getMap_type() == 4) http_base = "http://" + gv.getS_ip_address() + "/taxi/map/osrm_trans.php";
			else http_base = "http://203.0.113.10/taxi/map/osrm_trans_native.php";
			// Each point becomes a "|loc=" segment, e.g. points a and b give
			// "?url_get=|loc=a|loc=b"; with fewer than two points the query stays empty and new
			// URL throws MalformedURLException, caught below.
			if (route_points.size() == 2)
				http_query = http_base + "?url_get=" + "|loc=" + route_points.get(0) + "|loc=" + route_points.get(1);
			else if (route_points.size() > 2) {
				http_query = http_base + "?url_get=";
				for (int i = 0; i < route_points.size(); i++) {
					http_query += "|loc=" + route_points.get(i);
				}
			}

			Log.e(MyRoadManager.class.getSimpleName(), http_query);

			InputStream httpStream = null;
			try {
				URL url = new URL(http_query);
				httpStream = url.openStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(httpStream));

				String line;
				while ((line = in.readLine()) != null) {
					http_string.append(line);
				}
				
				// strip the response wrapper around the JSON
				if (http_string.length() > 4) {
					// Drops the first five characters and the last one to leave the JSON body; a
					// reply of four characters or fewer is kept as is.
					http_string = new StringBuilder(http_string.substring(5, http_string.length() - 1));
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (httpStream != null)
					try {
						httpStream.close();
					} catch (IOException e) {
					}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return http_string.toString();
	}

	@Override
	protected void onPostExecute(String http_response) {
		super.onPostExecute(http_response);
		
		// An empty reply, which is what a failed request returns, skips parsing.
		if (http_response != null  && !http_response.isEmpty()) {
			try {
				JSONObject jma = new JSONObject(http_response);
				JSONArray jroute_geometry = jma.getJSONArray("route_geometry");

				for (int i = 0; i < jroute_geometry.length(); i++) {
					
					// Each element is a [latitude, longitude] array read through Float.parseFloat,
					// so coordinates keep only single precision.
					if (mListener != null)
						mListener.onNextGeoPoint(new GeoPoint(Float.parseFloat(jroute_geometry.getJSONArray(i).get(0).toString()), 
																									Float.parseFloat(jroute_geometry.getJSONArray(i).get(1).toString())));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the route points in order, on the UI thread.
	 */
	public interface OnGeoPointCallback {
		void onNextGeoPoint(GeoPoint gp);
	}

}
