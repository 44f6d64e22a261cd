/*
 * Shows an osmdroid map centred on the stored position and keeps one marker per car in step with
 * the car list in the shared Global_vars application object. While the activity is started, a
 * background ticker posts an empty message to mHandler once a second. handleMessage then runs
 * update_positions on the UI thread, which adds, moves and removes PointCars markers, and it pans
 * to the current position while autoCamera is set. Touching the map turns following off and shows
 * the position button, and tapping that button turns it back on. onStop clears the request fields
 * and ends the ticker, and onStart rebuilds both.
 */
package com.draremex.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.draremex.data.Global_vars;
import com.draremex.map.MyTileSource;
import com.draremex.map.TileSourceMap;
import com.draremex.map.YandexTilesOverlay;
import com.draremex.other.map.PointCars;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class MapForm extends BaseActivity {
	public Handler mHandler;
	Global_vars gv;
	MapView mMapView;
	PointCars pointsCar;
	Thread mTimer;
	/**
	 * Loop flag for the ticker thread; onStart sets it and onStop clears it.
	 */
	boolean active = true;
	/**
	 * Makes the first-known-position pan in update_positions happen once for each activity
	 * instance.
	 */
	boolean set_center = false;
	/**
	 * True while the camera follows the position; any touch on the map clears it, and the position
	 * button sets it again.
	 */
	boolean autoCamera = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The cache paths are set before setContentView, so the MapView inflated there already
		// uses the tile folder under the app's cache directory.
		final IConfigurationProvider osmConf = Configuration.getInstance();
		File basePath = new File(getCacheDir().getAbsolutePath(), "osmdroid");
		osmConf.setOsmdroidBasePath(basePath);
		File tileCache = new File(osmConf.getOsmdroidBasePath().getAbsolutePath(), "tile");
		osmConf.setOsmdroidTileCache(tileCache);
		setContentView(R.layout.map_layout);
		gv = (Global_vars) getApplicationContext();
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mMapView = (MapView) findViewById(R.id.map);
		mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);
        
		Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
			
		// The button stays hidden while the map follows the position; the touch listener shows it.
		findViewById(R.id.position).setVisibility(View.INVISIBLE);
		mMapView.setMapOrientation(gv.getDegrees());
		// Map type 2 gets its tiles from the custom overlay built below, and every other type gets
		// its tile source from TileSourceMap.
		if (gv.getMap_type() != 2) {
			mMapView.setTileSource(new TileSourceMap(gv).getTileSourceMap());
		}
		mMapView.setUseDataConnection(true);
		Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
		mMapView.invalidate();
		if (gv.getMap_type() == 2) {
			mMapView.setMultiTouchControls(false);
			String urlAddress = "http://vec01.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang=ru-RU";
			String urlAddress2 = "https://vec02.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}";
			String urlAddress3 = "https://vec03.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}";
			String urlAddress4 = "https://vec04.maps.yandex.net/tiles?l=map&v=2.26.0-0&x={x}&y={y}&z={z}";
			// Zoom levels 0 to 23, 256-pixel PNG tiles, and four URL templates whose {x}, {y} and
			// {z} the tile source fills in.
			MyTileSource yandexTileSource = new MyTileSource("YandexMap",	0, 23, 256, ".png", urlAddress, urlAddress2, urlAddress3, urlAddress4);
			MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
			tileProvider.setTileSource(yandexTileSource);
			YandexTilesOverlay ovl =new YandexTilesOverlay(tileProvider, this.getApplicationContext());
			// The overlay replaces the map's default tiles overlay, so its provider supplies every
			// tile.
			mMapView.getOverlayManager().setTilesOverlay(ovl);
        }
		final MapController mapController = (MapController) mMapView.getController();
		mapController.setZoom(15);
		
		// Lifts the thread policy so that disk or network work on the main thread is not reported
		// or blocked.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Context ctx = getApplicationContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Configuration.getInstance().load(ctx, prefs);

		// A latitude or longitude of exactly 0 counts as "no position yet" here and in every check
		// below.
		if (gv.getLatitude() != 0 && gv.getLongitude() != 0){
			mapController.setCenter(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
		}
		findViewById(R.id.position).setOnClickListener(new View.OnClickListener() {
            	@Override
		public void onClick(View v) {
            		// While the position is unknown, a tap does nothing and the button stays
            		// visible.
            		if (gv.getLatitude() != 0 && gv.getLongitude() != 0){
           			findViewById(R.id.position).setVisibility(View.INVISIBLE);
            			mapController.setCenter(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
            			autoCamera = true;
        	    }
            }
        });
		mMapView.setOnTouchListener(new View.OnTouchListener() {
            	@Override
		public boolean onTouch(View v, MotionEvent e) {
            		// Any touch stops following, zoom gestures included. When the activity's
            		// onTouchEvent returns false, the MapView still handles the gesture itself.
            		autoCamera = false;
            		findViewById(R.id.position).setVisibility(View.VISIBLE);
                	return onTouchEvent(e);
            }
        });
		pointsCar= new PointCars(	mMapView,
									getResources().getDisplayMetrics(),
									gv.isDriverCallsVisibleOnMap()
									);
		// This Handler is created in onCreate, so handleMessage runs on the UI thread. While
		// auto-follow is on, every tick pans to the current position, once it is known.
		mHandler =new Handler() {
            		@Override
            		public void handleMessage(Message msg) {
            			update_positions(mMapView,pointsCar);
            			if(autoCamera && gv.getLatitude() != 0 && gv.getLongitude() != 0){
            				mMapView.getController().animateTo(new GeoPoint(gv.getLatitude(), gv.getLongitude()));
            			}
            		}
        	};
	}
	
	/**
	 * Keeps the markers equal to the rows of getCars_position. Each row holds a call sign,
	 * latitude, longitude and an integer update time. Rows with unseen call signs add a marker,
	 * known call signs move their marker, and markers whose call sign no longer appears are
	 * removed. A null list removes every marker.
	 */
	private void update_positions(final MapView map,PointCars points){
		// A pending SOS click rebuilds the request URL with the call position, and clearing the
		// flag means this happens once per click.
		if(gv.get_click_sos()){
			gv.setURL_get_cars_position("&get_cars_position=1"+gv.getCall_position());
			gv.set_click_sos(false);
		}
		if(map!=null){
			if (!set_center && gv.getLatitude() != 0	&& gv.getLongitude() != 0) {
				map.getController().animateTo(new GeoPoint(gv.getLatitude(),gv.getLongitude()));
				set_center=true;
			}
			try {
				if(gv.getCars_position()!=null){
					if(map!=null){
						for (int i = 0; i < gv.getCars_position().length; ++i){
							String callSign = gv.getCars_position()[i][0];
							GeoPoint currentPosition = new GeoPoint(
									Float.valueOf(gv.getCars_position()[i][1]),
									Float.valueOf(gv.getCars_position()[i][2]));
							int update_time = Integer.parseInt(gv.getCars_position()[i][3]);
							// The new point is the last one in PointCars, so size()-1 picks it for
							// the overlay list.
							if (points.getIndex(gv.getCars_position()[i][0]) == -1) {
								points.addPoint(callSign, currentPosition, update_time);
								map.getOverlays().add(points.get(points.size() - 1));
								// A non-empty call position means one car is being tracked, so the
								// camera jumps to each car that appears.
								if (!gv.getCall_position().isEmpty()) {
									map.getController().animateTo(currentPosition);
								}
							} else {
								points.update(callSign, currentPosition, update_time);
							}
						}
						// Removes from the end so a removal never shifts an index still to be
						// visited. With s=3 it checks 2, 1, then 0.
						for(int i = 0,s= points.size();i<s;i++){
							if(!isCarListed(points.getCall(s-i-1)))points.remove(s-i-1,map);
						}
					}
				}else{
					for(int i = 0,s= points.size();i<s;i++){
						points.remove(s-i-1,map);
					}
				}
				map.invalidate();
			}catch(NullPointerException | ArrayIndexOutOfBoundsException e ){}
		}
	}
	
	/**
	 * Linear scan of the call signs in the current car list, run once for each marker in the
	 * removal pass.
	 */
	private Boolean isCarListed(String call){
		for (int i = 0; i < gv.getCars_position().length; ++i){
			if(gv.getCars_position()[i][0].equals(call)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), MapForm.class);
		super.onResume();
	}
	
	@Override
	public void onStart(){
    	// The request URL is set before the ticker starts, and it carries any call position chosen
    	// earlier.
    	gv.setURL_get_cars_position("&get_cars_position=1"+gv.getCall_position());
    	active=true;
    	mTimer = new Thread(new Runnable(){
		    public void run(){
		        while (active){
		        	try {
		                // The first tick comes one second after start, and every tick after that
		                // comes one second apart.
		                TimeUnit.SECONDS.sleep(1);
		            } catch (InterruptedException e) {
		        	    return;
		        	}
		            mHandler.sendEmptyMessage(0);
		        }
		    }});
    	mTimer.start();
		super.onStart();
	}
	
	@Override
	public void onStop(){
		// Both request fields are emptied, so a later onStart builds the URL without a call
		// position unless one is set again.
		gv.setURL_get_cars_position("");
		gv.setCall_position("");
		// The interrupt ends the loop at once, so a quick restart in onStart leaves one ticker.
		active=false;
		mTimer.interrupt();
		mTimer=null;
		super.onStop();
	}
}
