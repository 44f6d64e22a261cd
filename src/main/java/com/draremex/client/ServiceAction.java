/*
 * Runs as a sticky Android service that keeps the driver app working in the background. It loads
 * server settings and sound choices, registers GPS location and satellite callbacks, and starts a
 * GetHTTPdata poller and a TrackerAction thread. Each poll reply comes back through a Handler as a
 * tagged string. processing() splits that string into order lists, login parameters, tariffs and
 * commands and stores them on the shared Global_vars object; chech_online() and saveTaxom() run
 * after it. Location fixes feed a distance-and-fare accumulator that applies tariff tables, zones
 * and time windows, while sounds, toasts, dialogs and activities are raised from the parsed
 * results.
 */
package com.draremex.client;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.draremex.data.Global_vars;
import com.draremex.data.Processing;
import com.draremex.dialogs.Dialog_new_order;
import com.draremex.dialogs.Dialog_sos;
import com.draremex.http.GetHTTPdata;
import com.draremex.http.net.OkAsyncPost;
import com.draremex.other.Brand;
import com.draremex.other.CustomToast;
import com.draremex.other.PayLink;
import com.draremex.other.TrackerAction;
import com.draremex.pojo.classes.NewJsonOrder;
import com.draremex.pojo.classes.Route;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAction extends Service{
	/**
	 * Counts poll replies that had no my_order section; processing() only increments it and never
	 * resets it.
	 */
	public static int loaded_my_order_list_is_null;
	/**
	 * Holds the assign-order dialog that is showing now. Both dialog builders overwrite it, and
	 * the repeat-sound and auto-cancel threads poll it to learn whether the dialog is still on
	 * screen.
	 */
	AlertDialog alertDialog;
	/**
	 * Custom sound files under the user's sound folder, one for each play_sound id from 1 to 8.
	 * They are rebuilt in RunService and again on every play_sound call, so a changed folder path
	 * takes effect without a restart.
	 */
	private File soundID1;
	private File soundID2;
	private File soundID3;
	private File soundID4;
	private File soundID5;
	private File soundID6;
	private File soundID7;
	private File soundID8;
	/**
	 * Static, so a single player is shared. Each play_sound call stops and releases the previous
	 * player before it creates a new one, which means a new alert cuts off the one still playing.
	 */
	private static MediaPlayer mp;
	/**
	 * The application object, cast once, through which every component shares orders, settings and
	 * trip totals.
	 */
	Global_vars gv;
	/**
	 * Overwritten with every fix while the accumulated trip distance is still zero, so they keep
	 * the position where the trip started.
	 */
	double startLat, startLon;
	
	/**
	 * Kept so that onDestroy can unregister the same satellite callback and location listener that
	 * RunService registered.
	 */
	private LocationManager myManager;;
	private GnssStatus.Callback gnssStatusCallback;

	/**
	 * Time of the last reply that contained a complete <s>…</s> section. chech_online measures the
	 * 30-second silence from this value.
	 */
	long off_line_timer = System.currentTimeMillis();
	/**
	 * Minutes the driver picked in the second assign dialog. The confirm button sends the value
	 * and also uses it to compute time_go_to_client.
	 */
	int arrival_time = 0;
	
	/**
	 * The first new-order toast is delayed by 3 s and this flag is cleared only inside that
	 * delayed task. Until the task runs, toasts for further new orders are delayed as well.
	 */
	boolean isFirstToast = true;
	
	/**
	 * The polling thread. onDestroy stops it by calling set_do_action(false).
	 */
	GetHTTPdata http_get;
	/**
	 * Created inside RunService, which runs from onStartCommand on the main thread. Its
	 * handleMessage therefore runs on the main looper, and processing() can start activities and
	 * create Handlers.
	 */
	public Handler handler;
	
	/**
	 * Second worker thread. It is stopped the same way as the poller.
	 */
	TrackerAction tracker_action;
	Context ctxx;
	
    /**
     * Main-looper handler. Toasts are posted through it so that they can be requested from any
     * thread.
     */
    private volatile Handler mMainHandler;
    
    /**
     * SOS notification state. builder is rebuilt in onStartCommand, and sosActionPending stays 1
     * until the SOS action has been added once and startForeground has been called.
     */
    Intent sosIntent;
    NotificationCompat.Builder builder;
    int sosActionPending = 1;

    ArrayList<Integer> pr_order_history = new ArrayList<Integer>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The cast only works because Global_vars is the app's Application class.
		gv = ((Global_vars) getApplicationContext());
		ctxx=this;

		try{
			// Fills gv's sound list before anything can call play_sound, which falls back to
			// entries of that list.
			open_selected_sounds();
		}catch (IOException e) {
			e.printStackTrace();
		}

		// Bound to the main looper explicitly, so posted toasts show no matter which thread calls
		// showToastMsg.
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	private void showToastMsg(final int text,final int Toast_Length){
		showToastMsg(getResources().getString(text),Toast_Length);
	}

	/**
	 * Posts to the main thread because a Toast must be created on a looper thread.
	 */
	private void showToastMsg(final String text,final int Toast_Length){
				mMainHandler.post(() -> Toast.makeText(getBaseContext(), 
						text, Toast_Length).show());
	}

	/**
	 * Shows the whole text through CustomToast at an absolute size in dip. For example, size 23
	 * means 23 dp, which scales with screen density.
	 */
	private void showToastMsg(final String text,final int size,final int Toast_Length,boolean b){
			mMainHandler.post(() -> {
				SpannableStringBuilder span = new SpannableStringBuilder(text);
				span.setSpan(new AbsoluteSizeSpan(size, true),0,text.length(),0);
				CustomToast.makeText(getApplicationContext(),span, Toast_Length).show();
			});
	}

    /**
     * Builds, but does not post, the ongoing notification that reopens activityClass with a
     * fromNotification extra. The builder is kept in a field. processing() adds the SOS action to
     * it later and passes it to startForeground.
     */
    private void createNotificationStartForeground(Class activityClass){
		Intent notificationIntent = new Intent(getApplicationContext(), activityClass);
		notificationIntent.putExtra("fromNotification",true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Stays null below Android 8, where channels do not exist and NotificationCompat ignores
		// the id.
		String channelId = null;
		// From Android 8 on, a notification needs a channel, so the channel is created first and
		// its id is handed to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel("driver_service", "Taxi Service");
		}
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The request code comes from the current time, so each build gets its own
			// PendingIntent instead of reusing an earlier one. Android 12 and later require an
			// explicit mutability flag, which is why FLAG_MUTABLE is set there.
			pendingIntent = PendingIntent.getActivity(getApplicationContext(),(int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(getApplicationContext(),(int)System.currentTimeMillis(), notificationIntent, 0);
		}
		// setOngoing(true) with setAutoCancel(false) keeps the entry in the shade after it is
		// tapped.
		builder = new NotificationCompat.Builder(this,  channelId)
				.setSmallIcon(R.drawable.ic_short_cut)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.t_back_to_work))
				.setContentIntent(pendingIntent)
				.setAutoCancel(false)
				.setOngoing(true);
    }

	@RequiresApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(String channelId, String channelName){
		// IMPORTANCE_NONE keeps the channel silent. Creating a channel again with the same id on a
		// later start does not add a second channel.
		NotificationChannel chan = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// getSystemService may return null; the channel is then skipped, but the id is still
		// returned.
		if(service != null){
			service.createNotificationChannel(chan);
		}
		return channelId;
	}

	/**
	 * Reads the file of selected sounds, one raw-resource name per line, and resolves each name to
	 * a resource id; a name that does not resolve yields 0. Any read error is swallowed. When
	 * nothing was loaded, five defaults are added in the order that play_sound indexes: positions
	 * 0–3 serve ids 1–4, and position 4 (offline) serves id 6 through id−2.
	 */
	private void open_selected_sounds() throws IOException{
		// Cleared first, so that repeated calls replace the list instead of appending to it.
		gv.getSound_list().clear();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(this.openFileInput(gv.getF_selected_sounds())));
			String str = "";
			while ((str = in.readLine()) != null) {
				gv.getSound_list().add(getResources().getIdentifier(str, "raw", getPackageName()));
			}
			in.close();

		} catch (Exception e) {
		}
		if(gv.getSound_list().size()==0){
			gv.getSound_list().add(R.raw.neworder);
			gv.getSound_list().add(R.raw.ordersapply);
			gv.getSound_list().add(R.raw.message);
			gv.getSound_list().add(R.raw.newprorder);
			gv.getSound_list().add(R.raw.offline);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Class activityClass = MenuActivity.class;
		// When the system restarts a sticky service, the intent can be null. The
		// NullPointerException from getStringExtra is caught and the default MenuActivity is kept.
		// An unknown class name is handled the same way.
		try {
			activityClass = Class.forName(intent.getStringExtra("lastActivity"));

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}

		createNotificationStartForeground(activityClass);
		
		Log.e("LOGIN","Service start command");
		// work_service is a one-shot guard. Repeated startService calls must not register a second
		// set of GPS listeners or start more poller threads. onDestroy resets it to 0.
		if(gv.getWork_service() == 0) {
			gv.setWork_service(1);
			RunService();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which leads to
		// the null-intent case handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Reset first, so that the next onStartCommand runs RunService again.
		gv.setWork_service(0);
		try {
			if (myManager != null) {
				// Unregisters through the same API level split that RunService used to register.
				// Any failure is ignored.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) myManager.removeGpsStatusListener(onGpsStatusChange);
				else myManager.unregisterGnssStatusCallback(gnssStatusCallback);
				myManager.removeUpdates(locationListener);
			}
		}catch (Exception ignored){}
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver was never
			// registered, for example when RunService never ran.
			unregisterReceiver(mGpsSwitchStateReceiver);
		}catch (IllegalArgumentException ignored){}
		// The worker threads are asked to stop through their flags and are not interrupted.
		if(http_get != null)
				http_get.set_do_action(false);
		if(tracker_action != null)
				tracker_action.set_do_action(false);

		super.onDestroy();
		
		Log.e("LOGIN","Service onDestroy");

		stopSelf();
		stopForeground(true);
	}
	
	/**
	 * The order matters. The location callbacks and the provider receiver are registered first.
	 * open_file then sets the server addresses and the sound path, and only after that are the
	 * sound files built on that path. The saved trip is restored with loadTaxom, and the poll
	 * interval is computed before the poller thread starts, so its first wait already uses that
	 * interval.
	 */
	private void RunService(){
		gv = ((Global_vars)getApplicationContext());
		myManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// From Android 7 on, the GnssStatus callback is used; older versions use the deprecated
		// GpsStatus listener defined lower down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			myManager.registerGnssStatusCallback(
				gnssStatusCallback = new GnssStatus.Callback() {
					@Override
					public void onStarted() {
					}

					@Override
					public void onStopped() {
					}

					@Override
					public void onFirstFix(int ttffMillis) {
					}

					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
						// Counts only the satellites that took part in the current fix, not every
						// satellite in view, and publishes that count to gv.
						int satsNum = 0;
						for (int i = 0; i < status.getSatelliteCount(); i++) {
							if (status.usedInFix(i)) {
								satsNum++;
							}
						}
						gv.setSatelit_fix(satsNum);
					}
				});

		}
		else {
			myManager.addGpsStatusListener(onGpsStatusChange);
		}

		// Asks for GPS fixes at most once a second and only after a move of at least 5 m. Each fix
		// goes to locationListener.
		myManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListener);
		// Watches provider changes so that the driver can be sent to the menu when GPS is switched
		// off.
		registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		
		open_file();
		loadLoginSetup();

		soundID1 = new File(gv.getS_sound_path(), "neworder.mp3");
		soundID2 = new File(gv.getS_sound_path(), "ordersapply.mp3");
		soundID3 = new File(gv.getS_sound_path(), "message.mp3");
		soundID4 = new File(gv.getS_sound_path(), "newprorder.mp3");
		soundID5 = new File(gv.getS_sound_path(), "online.mp3");
		soundID6 = new File(gv.getS_sound_path(), "offline.mp3");
		soundID7 = new File(gv.getS_sound_path(), "sos.mp3");
		soundID8 = new File(gv.getS_sound_path(), "auction.mp3");
		
		loadTaxom();
		
		// Each poll result arrives as a String in msg.obj. It is parsed, then checked for the
		// online marker, and the trip state is saved after every reply.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String str = (String)msg.obj;		
				processing(str);		
				chech_online(str);
				saveTaxom();
			}
		};
		try{
			// The request timer is given in seconds and the poller needs milliseconds. For
			// example, "7" becomes 7000. A non-numeric value falls back to 5000.
			gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer())*1000);
		}catch (NumberFormatException nfe) {
			gv.setHttp_timer(5000);
		}
		
		http_get = new GetHTTPdata(handler, gv);
		http_get.start();

		tracker_action = new TrackerAction(gv);
		tracker_action.start();
	}

    /**
     * Reads the setup file by joining all its lines and splitting on '|'. Fields 0–8 are the
     * primary address, key, login, password, sound path, second address, second key, text size and
     * new-order window delay. A missing field becomes "". If the file does not exist yet, nothing
     * is changed, so defaults stay in effect on the first run.
     */
    private void open_file(){
    	try {

    		BufferedReader in = new BufferedReader(new InputStreamReader(this.openFileInput(gv.getF_setup())));		
    		String str = "";
    		String line;
    		while ((line = in.readLine()) != null) {
				str = str + line;
    		}	
    		String data;
			// The '|' must be escaped because String.split takes a regular expression.
			String[] array_data = str.split("\\|");		
			in.close();
			
			String[] array_data_center;
			if(array_data != null && array_data.length >= 1){
				data = array_data[0];
				array_data_center = data.split("\\.");
			}else{
				data = "";
				array_data_center = null;
			}
			String ip = data;
					
			if(array_data != null && array_data.length >= 2){
				data = array_data[1];
			}else data = "";
			String key = data;
			
			if(array_data != null && array_data.length >= 3){
				data = array_data[2];
			}else data = "";
			String login = data;
			
			if(array_data != null && array_data.length >= 4){
				data = array_data[3];
			}else data = "";
			String pass = data;
			
			if(array_data != null && array_data.length >= 5){
				data = array_data[4];
			}else data = "";
			String sound_patch = data;
			
			if(array_data != null && array_data.length >= 6){
				data = array_data[5];	
			}else data = "";
			String ip2 = data;
			
			if(array_data != null && array_data.length >= 7){
				data = array_data[6];
			}else data = "";
			String key2 = data;
			
			if(array_data != null && array_data.length >= 8){
				// A text size that is not a number resets to 100, and a bad window delay resets to
				// 5000. When the field is missing, the value in gv is left as it is.
				try {
					gv.setTextSize(Integer.parseInt(array_data[7]));
				}catch(Exception e){
					e.printStackTrace();
					gv.setTextSize(100);
				}
			}

			if(array_data != null && array_data.length >= 9){
				try {
					gv.setNew_order_window_delay(Integer.parseInt(array_data[8]));
				}catch(Exception e){
					e.printStackTrace();
					gv.setNew_order_window_delay(5000);
				}
			}
			
			// Three letter-weight codes of the address. Each one can stand in for the arithmetic
			// key check below, but only when its result is not 1.
			int d1 = get_code(ip);
			int d2 = get_code2(ip);
			int d3 = get_code3(ip);

			if(array_data_center.length>3 && array_data_center[3].contains(":")){
				array_data_center[3] = array_data_center[3].substring(0,array_data_center[3].indexOf(":"));
			}
			if(array_data_center != null && !((d1 != 1 && d1 == Integer.parseInt(key)) || (d2 != 1 && d2 == Integer.parseInt(key)) || (d3 != 1 && d3 == Integer.parseInt(key)) || (array_data_center.length == 4 && key != "" && login != "" && pass != "" && (Integer.parseInt(array_data_center[0])*15+Integer.parseInt(array_data_center[1])*4+Integer.parseInt(array_data_center[2])*1989-Integer.parseInt(array_data_center[3]) == Integer.parseInt(key))))){			
				return;
			}else{
				gv.setS_ip_address(ip);
				gv.setS_key(key);
				gv.setS_login(login);
				gv.setS_pass(pass);
				gv.setS_sound_path(sound_patch);
				
				if(gv.getS_ip_address_active() == ""){
					gv.setS_ip_address_active(gv.getS_ip_address());
				}
				
				// The second address goes through the same checks with its own key, but the
				// arithmetic form does not need login or password. A second address that fails is
				// cleared together with its key, and chech_online then stays on the primary
				// address.
				d1 = get_code(ip2);
				d2 = get_code2(ip2);
				d3 = get_code3(ip2);

				String[] array_data_ip2 = ip2.split("\\.");
				if(array_data_ip2.length>3 && array_data_ip2[3].contains(":")){
					array_data_ip2[3] = array_data_ip2[3].substring(0,array_data_ip2[3].indexOf(":"));
				}
				
				if(array_data_ip2 != null){
					if((d1 != 1 && d1 == Integer.parseInt(key2)) || (d2 != 1 && d2 == Integer.parseInt(key2)) || (d3 != 1 && d3 == Integer.parseInt(key2))){
						gv.setS_ip_address2(ip2);
						gv.setS_key2(key2);
					}else{
						if(array_data_ip2.length == 4){
							if(key2 != "" && (Integer.parseInt(array_data_ip2[0])*15+Integer.parseInt(array_data_ip2[1])*4+Integer.parseInt(array_data_ip2[2])*1989-Integer.parseInt(array_data_ip2[3]) == Integer.parseInt(key2))){
								gv.setS_ip_address2(ip2);
								gv.setS_key2(key2);
							}else{
								gv.setS_ip_address2("");
								gv.setS_key2("");
							}
						}else{
							gv.setS_ip_address2("");
							gv.setS_key2("");
						}
					}
				}else{
					gv.setS_ip_address2("");
					gv.setS_key2("");
				}
				
				// When the primary address is one of the two built-in hosts and no second address
				// is configured, the other built-in host and its key are filled in. The result is
				// written back at once through saveSettings.
				if(gv.getS_ip_address().equals("203.0.113.10") && (gv.getS_ip_address2().equals(""))){
					gv.setS_ip_address2("server.example");
					gv.setS_key2("3007");
					
					saveSettings();
				}else if(gv.getS_ip_address().equals("server.example") && (gv.getS_ip_address2().equals(""))){
					gv.setS_ip_address2("203.0.113.10");
					gv.setS_key2("135219");
					
					saveSettings();
				}
			}
		}catch(FileNotFoundException ex){
		}catch(IOException ex){
			ex.printStackTrace();
		}
    }
    
    /**
     * Validates the addresses stored in gv with the same rules as open_file and, if the primary
     * passes, writes all nine fields back in the order open_file reads them. Unlike open_file, it
     * always resets the active address to the primary. If the primary fails, nothing is written.
     */
    public void saveSettings(){
		String data_ip = gv.getS_ip_address();
		String data_key = gv.getS_key();
		String data_ip2 = gv.getS_ip_address2();
		String data_key2 = gv.getS_key2();
		String login = gv.getS_login();
		String pass = gv.getS_pass();
		String sound_patch = gv.getS_sound_path();
		
		int d1 = get_code(data_ip);
		int d2 = get_code2(data_ip);
		int d3 = get_code3(data_ip);
		
		String[] array_data_center = data_ip.split("\\.");
		if(array_data_center.length>3 && array_data_center[3].contains(":")){
			array_data_center[3] = array_data_center[3].substring(0,array_data_center[3].indexOf(":"));
		}
		if(array_data_center != null && !((d1 != 1 && d1 == Integer.parseInt(data_key)) || (d2 != 1 && d2 == Integer.parseInt(data_key)) || (d3 != 1 && d3 == Integer.parseInt(data_key)) || (array_data_center.length == 4 && data_key != "" && (Integer.parseInt(array_data_center[0])*15+Integer.parseInt(array_data_center[1])*4+Integer.parseInt(array_data_center[2])*1989-Integer.parseInt(array_data_center[3]) == Integer.parseInt(data_key))))){				
			return;
		}else{
			gv.setS_ip_address(data_ip);
			gv.setS_ip_address_active(gv.getS_ip_address());
			gv.setS_key(data_key);
			gv.setS_login(login);
			gv.setS_pass(pass);
			gv.setS_sound_path(sound_patch);
			
			d1 = get_code(data_ip2);
			d2 = get_code2(data_ip2);
			d3 = get_code3(data_ip2);
			
			array_data_center = data_ip2.split("\\.");
			if(array_data_center.length>3 && array_data_center[3].contains(":")){
				array_data_center[3] = array_data_center[3].substring(0,array_data_center[3].indexOf(":"));
			}
			
			if(array_data_center != null){
				if((d1 != 1 && d1 == Integer.parseInt(data_key2)) || (d2 != 1 && d2 == Integer.parseInt(data_key2)) || (d3 != 1 && d3 == Integer.parseInt(data_key2))){
					gv.setS_ip_address2(data_ip2);
					gv.setS_key2(data_key2);
				}else{
					if(array_data_center.length == 4){
						if(data_key2 != "" && (Integer.parseInt(array_data_center[0])*15+Integer.parseInt(array_data_center[1])*4+Integer.parseInt(array_data_center[2])*1989-Integer.parseInt(array_data_center[3]) == Integer.parseInt(data_key2))){
							gv.setS_ip_address2(data_ip2);
							gv.setS_key2(data_key2);
						}else{
							gv.setS_ip_address2("");
							gv.setS_key2("");
						}
					}else{
						gv.setS_ip_address2("");
						gv.setS_key2("");
					}
				}
			}else{
				gv.setS_ip_address2("");
				gv.setS_key2("");
			}
			
			// Field order must match open_file's indexes 0–8, or a reload will put values into the
			// wrong settings.
			String str = gv.getS_ip_address() + "|" + gv.getS_key() + "|" + 
						 gv.getS_login() + "|" + gv.getS_pass() + "|" + 
						 gv.getS_sound_path() + "|" + gv.getS_ip_address2() + "|" + 
						 gv.getS_key2() + "|" + gv.getTextSize() + "|" + gv.getNew_order_window_delay();
			
			try {		
				// MODE_PRIVATE replaces the whole file on each save.
				FileOutputStream Writer = openFileOutput(gv.getF_setup(), Context.MODE_PRIVATE);		
				Writer.write(str.getBytes());
				Writer.close();
			}catch (IOException ex) {
			}
		}
    }
    
    /**
     * Multiplies a running value by a weight for each listed character; 'q', 'p' and 'l' weigh 1,
     * ':' weighs 9, and any other character leaves the value unchanged. For example, "tor:" gives
     * 5·9·4·9 = 1620. An address without weighted letters stays at 1, which the callers treat as
     * no code. Long inputs can overflow int and wrap, and the wrapped value is compared as it is.
     */
    private int get_code(String data_ip){
		int temp = 1;
		
    	for(int i = 0; i < data_ip.length(); i++) {
    		if(data_ip.substring(i, i+1).equals("q")) temp = temp * 1;
    		if(data_ip.substring(i, i+1).equals("w")) temp = temp * 2;
    		if(data_ip.substring(i, i+1).equals("e")) temp = temp * 3;
    		if(data_ip.substring(i, i+1).equals("r")) temp = temp * 4;
    		if(data_ip.substring(i, i+1).equals("t")) temp = temp * 5;
    		if(data_ip.substring(i, i+1).equals("y")) temp = temp * 6;
    		if(data_ip.substring(i, i+1).equals("u")) temp = temp * 7;
    		if(data_ip.substring(i, i+1).equals("i")) temp = temp * 8;
    		if(data_ip.substring(i, i+1).equals("o")) temp = temp * 9;
    		if(data_ip.substring(i, i+1).equals("p")) temp = temp * 1;
    		if(data_ip.substring(i, i+1).equals("a")) temp = temp * 2;
    		if(data_ip.substring(i, i+1).equals("s")) temp = temp * 3;
    		if(data_ip.substring(i, i+1).equals("d")) temp = temp * 4;
    		if(data_ip.substring(i, i+1).equals("f")) temp = temp * 5;
    		if(data_ip.substring(i, i+1).equals("g")) temp = temp * 6;
    		if(data_ip.substring(i, i+1).equals("h")) temp = temp * 7;
    		if(data_ip.substring(i, i+1).equals("j")) temp = temp * 8;
    		if(data_ip.substring(i, i+1).equals("k")) temp = temp * 9;
    		if(data_ip.substring(i, i+1).equals("l")) temp = temp * 1;
    		if(data_ip.substring(i, i+1).equals("z")) temp = temp * 2;
    		if(data_ip.substring(i, i+1).equals("x")) temp = temp * 3;
    		if(data_ip.substring(i, i+1).equals("c")) temp = temp * 4;
    		if(data_ip.substring(i, i+1).equals("v")) temp = temp * 5;
    		if(data_ip.substring(i, i+1).equals("b")) temp = temp * 6;
    		if(data_ip.substring(i, i+1).equals("n")) temp = temp * 7;
    		if(data_ip.substring(i, i+1).equals("m")) temp = temp * 8;
    		if(data_ip.substring(i, i+1).equals(":")) temp = temp * 9;
    	}
    	return temp;
    }
    
    /**
     * Unlike get_code, some groups add and others multiply, and every unlisted character (digits,
     * dots and other letters) doubles the value. For example, "a.1" gives 1·2·2·2 = 8, and "qp"
     * gives 1+1+1 = 3. Only an empty string returns 1.
     */
    private int get_code2(String data_ip){
		int temp = 1;
		
    	for(int i = 0; i < data_ip.length(); i++) {
    		String substring = data_ip.substring(i, i + 1);
			switch (substring) {
				case "q":
				case "p":
				case "l":
					temp = temp + 1;
					break;
				case "w":
				case "a":
				case "z":
					temp = temp * 2;
					break;
				case "e":
				case "s":
				case "x":
					temp = temp * 3;
					break;
				case "r":
				case "d":
				case "c":
					temp = temp * 4;
					break;
				case "t":
				case "f":
				case "v":
					temp = temp + 5;
					break;
				case "y":
				case "g":
				case "b":
					temp = temp + 6;
					break;
				case "u":
				case "h":
				case "n":
					temp = temp + 7;
					break;
				case "i":
				case "j":
				case "m":
					temp = temp + 8;
					break;
				case "o":
				case "k":
				case ":":
					temp = temp + 9;
					break;
				default:
					temp = temp * 2;
					break;
			}
    	}
    	return temp;
    }
    
    /**
     * Same weights as get_code except that ':' is not scored. A port separator therefore leaves
     * the value unchanged here.
     */
    private int get_code3(String data_ip){
		int temp = 1;
		
    	for(int i = 0; i < data_ip.length(); i++) {
    		if(data_ip.substring(i, i+1).equals("q")) temp = temp * 1;
    		if(data_ip.substring(i, i+1).equals("w")) temp = temp * 2;
    		if(data_ip.substring(i, i+1).equals("e")) temp = temp * 3;
    		if(data_ip.substring(i, i+1).equals("r")) temp = temp * 4;
    		if(data_ip.substring(i, i+1).equals("t")) temp = temp * 5;
    		if(data_ip.substring(i, i+1).equals("y")) temp = temp * 6;
    		if(data_ip.substring(i, i+1).equals("u")) temp = temp * 7;
    		if(data_ip.substring(i, i+1).equals("i")) temp = temp * 8;
    		if(data_ip.substring(i, i+1).equals("o")) temp = temp * 9;
    		if(data_ip.substring(i, i+1).equals("p")) temp = temp * 1;
    		if(data_ip.substring(i, i+1).equals("a")) temp = temp * 2;
    		if(data_ip.substring(i, i+1).equals("s")) temp = temp * 3;
    		if(data_ip.substring(i, i+1).equals("d")) temp = temp * 4;
    		if(data_ip.substring(i, i+1).equals("f")) temp = temp * 5;
    		if(data_ip.substring(i, i+1).equals("g")) temp = temp * 6;
    		if(data_ip.substring(i, i+1).equals("h")) temp = temp * 7;
    		if(data_ip.substring(i, i+1).equals("j")) temp = temp * 8;
    		if(data_ip.substring(i, i+1).equals("k")) temp = temp * 9;
    		if(data_ip.substring(i, i+1).equals("l")) temp = temp * 1;
    		if(data_ip.substring(i, i+1).equals("z")) temp = temp * 2;
    		if(data_ip.substring(i, i+1).equals("x")) temp = temp * 3;
    		if(data_ip.substring(i, i+1).equals("c")) temp = temp * 4;
    		if(data_ip.substring(i, i+1).equals("v")) temp = temp * 5;
    		if(data_ip.substring(i, i+1).equals("b")) temp = temp * 6;
    		if(data_ip.substring(i, i+1).equals("n")) temp = temp * 7;
    		if(data_ip.substring(i, i+1).equals("m")) temp = temp * 8;
    	}
    	return temp;
    }

	/**
	 * Stamps gv's service time on every reply. A reply containing both <s> and </s> counts as
	 * online and restarts the timer. After more than 30 000 ms without one, the offline sound
	 * plays, the active address flips between primary and secondary, and the timer restarts, so
	 * the next switch needs another 30 s of silence.
	 */
	private void chech_online(String str){		
		gv.setTime_service(System.currentTimeMillis());
		if(str != null && str.indexOf("<s>") != -1 && str.indexOf("</s>") != -1){
			off_line_timer = System.currentTimeMillis();
		}else{
			if(System.currentTimeMillis() - off_line_timer > 30000){		
				play_sound(6);
				
				// choose_ip records which address was chosen last, so that consecutive timeouts
				// alternate between the two.
				if(choose_ip == 0){
					choose_ip = 1;
					gv.setS_ip_address_active(gv.getS_ip_address2());
				}else{
					choose_ip = 0;
					gv.setS_ip_address_active(gv.getS_ip_address());
				}
				// An empty address cannot be used. The flip is overridden back to the other
				// address, so with only a primary configured the active address never leaves it.
				if(gv.getS_ip_address2().equals("")){
					gv.setS_ip_address_active(gv.getS_ip_address());
				}
				if(gv.getS_ip_address().equals("")){
					gv.setS_ip_address_active(gv.getS_ip_address2());
				}                                        
				
				off_line_timer = System.currentTimeMillis();
			}
		}
	}

	/**
	 * 0 means the primary address is the current target and 1 means the second; chech_online flips
	 * it on each timeout.
	 */
	int choose_ip = 0;

	/**
	 * Puts the newest message first as "dd.MM.yy HH:mm|text", followed by at most 31 earlier
	 * lines, so the file stays bounded. If the file cannot be read, for example before the first
	 * message, the new entry is written alone.
	 */
	private void add_message_to_file(String str){
		String old_str = "";
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(this.openFileInput(gv.getF_message())));
			String s;
			int i = 0;
			// readLine runs before the counter test, so a 32nd line is read but not kept.
			while (((s = in.readLine()) != null) && (i <= 30)) {
				i++;
				old_str = old_str + s + "\r\n";
			}
			in.close();
		} catch (IOException ex) {
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
		String currentDateandTime = sdf.format(new Date());
		
		String data = currentDateandTime + "|" + str + "\r\n" + old_str;
		try {		
			FileOutputStream Writer = openFileOutput(gv.getF_message(), Context.MODE_PRIVATE);		
            Writer.write(data.getBytes());
            Writer.close();	
		}catch (IOException ex) {
		}
	}
	
	/**
	 * Overwrites the message file with nothing. This is triggered by the #clear command.
	 */
	private void clear_message(){
		try {		
			FileOutputStream Writer = openFileOutput(gv.getF_message(), Context.MODE_PRIVATE);		
            Writer.write("".getBytes());
            Writer.close();	
		}catch (IOException ex) {
		}
	}
	
	/**
	 * Rewrites an address for speech. Street-type abbreviations surrounded by spaces are removed,
	 * " - " becomes a route word and '/' becomes a fraction word. For example, "A 5/2 - B" becomes
	 * "A 5 ДРОБЬ 2 МАРШРУТ B". Matches need the surrounding spaces, so an abbreviation at the very
	 * start of the string is left as it is.
	 */
	private String get_route(String str){
		str = str.replace(" УЛ ", " ");
		str = str.replace(" УЛ. ", " ");
		str = str.replace(" П-Т ", " ");
		str = str.replace(" ПР ", " ");
		str = str.replace(" ПР. ", " ");
		str = str.replace(" ПЕР ", " ");
		str = str.replace(" ПЕР. ", " ");
		str = str.replace(" - ", " МАРШРУТ ");
		str = str.replace(" Д:", "");
		str = str.replace(" П:", " ПОДЪЕЗД ");
		str = str.replace("/", " ДРОБЬ ");
		
		return str;
	}

	/**
	 * Only the first cell of the message section is inspected. True means the text was a command,
	 * so processing() does not store it as a normal message and no message screen opens. A null
	 * section returns false.
	 */
	private Boolean check_command(String[][] str){
		Boolean return_terue = false;
		if(str == null){
			return return_terue;
		}
		if(str[0][0].equals("#clear")){
			clear_message();
			return_terue = true;
		}
        // Any text starting with "#sos" is kept whole in gv as the SOS call, and the SOS dialog is
        // opened from the service context, which needs FLAG_ACTIVITY_NEW_TASK.
        if(str[0][0].length() >=4 && str[0][0].substring(0, 4).equals("#sos")){
        	gv.setCall_sos(str[0][0]);
        	Intent intent =  new Intent(getBaseContext(), Dialog_sos.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
            play_sound(7);
            
            return_terue = true;
        }

		return return_terue;
	}
	
	/**
	 * Handles one poll reply, which Processing splits into named sections. Every update is skipped
	 * unless the reply has an "s" section. Sections are copied into gv first and the alerts are
	 * raised afterwards: new orders, pre-orders, messages, auctions, assignments and deadline
	 * timers. Many steps clear a queued request string once its reply section arrives, so the
	 * poller does not send that request again.
	 */
	private void processing(String http_request){
		Processing p = new Processing();
		if(p.parser_check("s", http_request)){
			// The hidden-order filter always runs last, so an order the driver hid stays hidden
			// even inside the radius.
			if(p.parser("order", http_request) != null){
				// Если задан радиус, заказы сначала отбираются по расстоянию
				if(gv.getRadius_filter()>0) gv.setOrder_list(filterHiddenOrders(filterOrders(p.parser("order", http_request))));
				else gv.setOrder_list(filterHiddenOrders(p.parser("order", http_request)));

				// Auto-take runs here, before the loop further down raises id_order_last. It
				// therefore compares against the previous pass's highest id.
				if(gv.getAutoget_radius_filter()>0 && gv.getT_allow_autoget_orders_in_radius().equals("t")){
					filterAutoGetOrders();
				}
			}
			else gv.setOrder_list(null);

			gv.setPr_order_list(p.parser("pr_order", http_request) != null ? filterHiddenOrders(p.parser("pr_order", http_request)) : null);

			// A reply without my_order clears the list in gv and adds one to the static counter.
			if(p.parser_check("my_order", http_request)) {
				gv.setMy_order_list(p.parser("my_order", http_request));
			 }
			else {
			 	gv.setMy_order_list(null);
			 	loaded_my_order_list_is_null++;
			}


			// When gv accepts the server time and reports that a sync is needed, the trip state
			// and the pending take or left queue are saved, the sync warning opens with the
			// configured period, and the service stops itself. The rest of this pass still runs
			// afterwards.
			if(p.parser_check("get_time",http_request) && gv.setTimeToSync(p.parser("get_time",http_request)[0][0])){
				Log.e("LOGIN","+++++++++ get_time +++++++++");
				saveTaxom();
				// Which queue file to write depends on whether a left order is in progress.
				if(Global_vars.isLeftOrder){
					writeOrderListToFile(gv.getF_left_order());
				}else{
					writeOrderListToFile(gv.getF_take_order());
				}

				startActivity(new Intent(getApplicationContext(),SyncWarning.class)
						.putExtra("PERIOD",gv.getTimeSyncPeriod())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				stopForeground(true);
				stopSelf();
			}
			gv.setOrder_assigned(p.parser("order_assigned", http_request));
			gv.setSinfo(p.parser("sinfo", http_request));

			gv.setAreas_info(p.parser("areas_info", http_request));

			gv.setLog_in(p.parser("login", http_request));
			
			// The message is parsed before check_command, so that commands can be consumed and
			// never reach gv.
			String[][] m = p.parser("message", http_request);

			gv.setAuction(p.parser("auction", http_request));
			
			if(!check_command(m)){
				gv.setMessage(m);
			}
			
			gv.setMy_order_change(p.parser("my_order_change", http_request));
			
			if(p.parser_check("taxi_name", http_request)){
				gv.setTaxiServiceName(p.parser("taxi_name", http_request)[0][0]);
			}
			
			if(p.parser_check("car_line_areas", http_request)){
				gv.setSectors_list(p.parser("car_line_areas", http_request));
			}
			
			// A login reply sets the zone borders and mirrors them as JSON into default
			// preferences. A login reply without borders clears both copies, so zones from an
			// earlier login are not reused. The tariff-time, tariff-area, per-km and time-tariff
			// sections below follow the same pattern.
			if(p.parser_check("login",http_request) && p.parser_check("area_border",http_request)){
				gv.setArea_border(p.parser("area_border", http_request));
				Gson gson = new Gson();
				String jsonCurArrBord = gson.toJson(gv.getArea_border());
				saveDataPref(getApplicationContext(), "getarea_border", jsonCurArrBord);
				Log.i("infosave", "saveDataPref getarea_border  "+jsonCurArrBord);
			}else if(p.parser_check("login",http_request)){
				saveDataPref(getApplicationContext(), "getarea_border", "");
				gv.setArea_border(null);
			}
			
			if(p.parser_check("login",http_request) && p.parser_check("tariff_area_time",http_request)){
				gv.setTarif_area_time(p.parser("tariff_area_time", http_request));
				Gson gson = new Gson();
				String jsonCurArrBord = gson.toJson(gv.getTarif_area_time());
				saveDataPref(getApplicationContext(), "getTarif_area_time", jsonCurArrBord);
				Log.i("infosave", "saveDataPref getTarif_area_time  "+jsonCurArrBord);
			}else if(p.parser_check("login",http_request)){
				saveDataPref(getApplicationContext(), "getTarif_area_time", "");
				gv.setTarif_area_time(null);
			}
			
			if(p.parser_check("login",http_request) && p.parser_check("tarif_area",http_request)){
				gv.setTarif_area(p.parser("tarif_area", http_request));
				// not_edit_tarif_area keeps the rows as they were received. calc_distance_and_sum
				// swaps time-window rows into tarif_area and then restores them from this copy.
				gv.setNot_edit_tarif_area(p.parser("tarif_area", http_request));
				Gson gson = new Gson();
				String jsonCurArrBord = gson.toJson(gv.getTarif_area());
				saveDataPref(getApplicationContext(), "getTarif_area", jsonCurArrBord);
				Log.i("infosave", "saveDataPref getTarif_area  "+jsonCurArrBord);
			}else if(p.parser_check("login",http_request)){
				saveDataPref(getApplicationContext(), "getTarif_area", "");
				gv.setTarif_area(null);
			}
			
			if(p.parser_check("login",http_request) && p.parser_check("rating",http_request)){
				gv.setAccount_rating(p.parser("rating", http_request));
			
				try{
					// A rating that is not a number keeps the previous main rating.
					gv.setAccount_main_rating(Double.parseDouble(gv.getAccount_rating()[0][0]));
				} catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
			}
			if(p.parser_check("pay_links",http_request)){
				String[][] reply_models =  p.parser("pay_links", http_request);
				// The pay-link list is rebuilt from scratch on each reply, and empty rows are
				// skipped.
				gv.getTaxiPayService().clear();
				for (String[] reply_model : reply_models) {
					if (reply_model.length > 0) gv.setTaxiPayService(new PayLink(reply_model));
				}
			}
			if(p.parser_check("printer", http_request)) {
				String[][] printer = p.parser("printer", http_request);
				// An empty printer value does not overwrite the stored one.
				if (!printer[0][0].isEmpty()) {
					gv.setPrinterOutput(printer[0][0]);
				}
			}

			if(p.parser_check("cancel_reasons",http_request)){
				gv.setCancelReasons(p.parser("cancel_reasons", http_request));

			}

			if(p.parser_check("pay_by_cash",http_request)){
				// When the server confirms a cash payment ("t") while cash is selected, the
				// pending payment parameter resets to NONE and is not sent again. The SMS-link
				// confirmation below works the same way.
				if(p.parser("pay_by_cash", http_request)[0][0].equals("t")) {
					if(gv.getSelectedPaymentType().isCash()){
						gv.setPaymentQueryParameter(Global_vars.Payment.NONE);
					}
				}
			}

			if(p.parser_check("pay_sms_send",http_request)){
				if(p.parser("pay_sms_send", http_request)[0][0].equals("t") &&
						gv.getSelectedPaymentType().isSmsLink() ) {
					gv.setPaymentQueryParameter(Global_vars.Payment.NONE);
				}
			}

			if(p.parser_check("unpaid_orders",http_request)){
				gv.setUnpaidOrders(p.parser("unpaid_orders", http_request));
			}

			if(p.parser_check("account_info", http_request)){
				gv.setAccount_info(p.parser("account_info", http_request));
				gv.setURL_get_account_info("");
			}
			
			if(p.parser_check("account_balance", http_request)){
				gv.setAccount_balance(p.parser("account_balance", http_request));
			}
			
			if(p.parser_check("cars_position", http_request)){
				gv.setCars_position(p.parser("cars_position", http_request));
			}
			
			// The section is stored only when the parser returns a real array. String.valueOf on a
			// missing result would give "null", which is excluded as well.
			if(p.parser("tarif_add", http_request) != null && !String.valueOf(p.parser("tarif_add", http_request)).equals("null")){
				if(p.parser_check("tarif_add", http_request)){
					gv.setTariff_add_list(p.parser("tarif_add", http_request));
				}
			}
						
			if(p.parser_check("login", http_request)){
				if(p.parser_check("tarif_km", http_request)){
					gv.setTarif_km(p.parser("tarif_km", http_request));
					Gson gson = new Gson();
					String jsonCurArrBord = gson.toJson(gv.getTarif_km());
					saveDataPref(getApplicationContext(), "getTarif_km", jsonCurArrBord);
					Log.i("infosave", "saveDataPref getTarif_km  "+jsonCurArrBord);
				}else{
					saveDataPref(getApplicationContext(), "getTarif_km", "");
					gv.setTarif_km(null);
				}

				if(p.parser_check("tarif_time", http_request)){
					gv.setTarif_time(p.parser("tarif_time", http_request));
					Gson gson = new Gson();
					String jsonCurArrBord = gson.toJson(gv.getTarif_time());
					saveDataPref(getApplicationContext(), "getTarif_time", jsonCurArrBord);
					Log.i("infosave", "saveDataPref getTarif_time  "+jsonCurArrBord);
				}else{
					clearFile(gv.getF_tarif_time());
					saveDataPref(getApplicationContext(), "getTarif_time", "");
					gv.setTarif_time(null);
				}
			}
			
			// The main tariff list is persisted whenever it is present, not only with a login
			// reply.
			if(p.parser_check("tarif", http_request)){
				gv.setTarif_list(p.parser("tarif", http_request));
				Gson gson = new Gson();
				String jsonCurArrBord = gson.toJson(gv.getTarif_list());
				saveDataPref(getApplicationContext(), "getTarif_list", jsonCurArrBord);
				Log.i("infosave", "saveDataPref gettTARIFF_list  "+jsonCurArrBord);
			}
			
			if(p.parser_check("work_status", http_request)){
				// work_status must be an integer. The queued status request is cleared once it has
				// been answered.
				gv.setWork_status(Integer.parseInt(p.parser("work_status", http_request)[0][0]));
				gv.setURL_set_work_status("");
			}

			if(p.parser_check("set_sos", http_request)){
				gv.setURL_sos("");
			}

			if(p.parser_check("set_message", http_request)){
				gv.setURL_message("");
			}

			// The server acknowledged one auto-take request. Each entry moves one slot toward the
			// front, which drops the head of the queue.
			if(p.parser_check("set_order", http_request)) {
				if(gv.getURL_set_order_list() != null) {
					for(int i = 0; i < gv.getURL_set_order_list().length - 1; i++) {
						gv.getURL_set_order_list()[i] = gv.getURL_set_order_list()[i + 1];
					}
				}
			}
			
			if(p.parser_check("take_order", http_request)) {
				gv.setTake_order(p.parser("take_order", http_request));
				if(gv.getTake_order() != null && gv.getURL_take_order_id_list() != null){
					// The queue advances only when the acknowledged id matches the random id
					// attached to the head entry. A stale acknowledgement therefore does not drop
					// an unrelated request. The queue is saved afterwards, whether or not it
					// advanced.
					if(gv.getTake_order()[0][0].equals(gv.getURL_take_order_id_list()[0])){
						for(int i = 0; i < gv.getURL_take_order_list().length - 1; i++) {
							gv.getURL_take_order_list()[i] = gv.getURL_take_order_list()[i + 1];
							gv.getURL_take_order_id_list()[i] = gv.getURL_take_order_id_list()[i + 1];
						}
					}
				}

				writeOrderListToFile(gv.getF_take_order());
			}
			
			if(p.parser_check("set_auction", http_request)) {
				if(gv.getURL_set_auction() != null) {
					for(int i = 0; i < gv.getURL_set_auction().length - 1; i++) {
						gv.getURL_set_auction()[i] = gv.getURL_set_auction()[i + 1];
					}
				}
			}
			
			if(p.parser_check("set_left_order", http_request)){
				gv.setLeft_order(p.parser("set_left_order", http_request));
				// Same head-id matching for the left-order queue, followed by saving that queue's
				// file.
				if(gv.getLeft_order()[0][0].equals(gv.getURL_left_order_id()[0])){
					for(int i = 0; i < gv.getURL_left_order().length - 1; i++) {
						gv.getURL_left_order()[i] = gv.getURL_left_order()[i + 1];
						gv.getURL_left_order_id()[i] = gv.getURL_left_order_id()[i + 1];
					}
				}
				writeOrderListToFile(gv.getF_left_order());
			}

			if(p.parser_check("set_phone_to_client", http_request)){
				String[][] parser = p.parser("set_phone_to_client", http_request);

				// "1" means the call to the client is being placed and "0" means it is not
				// available. Either way the queued request is cleared.
				if(parser[0][0].equals("1")){
					showToastMsg(R.string.t_wait_call, Toast.LENGTH_LONG);
				}else if(parser[0][0].equals("0")){
					showToastMsg(R.string.t_not_available, Toast.LENGTH_LONG);
					
				}
				gv.setURL_set_phone_to_client("");
			}
			
			if(p.parser_check("set_car_line", http_request)){
				Log.e("LOGIN","Clean parameter set_car_line");
				gv.setURL_set_car_line("");
			}
			
			if(gv.getOrder_list() != null){			
				// Keeps id_order_last at the highest order id seen, which filterAutoGetOrders uses
				// to skip orders it already handled.
				for(int i = 0; i < gv.getOrder_list().length; i++){
					if(Integer.parseInt(gv.getOrder_list()[i][0]) > gv.getId_order_last()){
						gv.setId_order_last(Integer.parseInt(gv.getOrder_list()[i][0]));
					}
				}


				Boolean isnew = false;
				int index = 0;
				
				// An order is new if its id was not in the previous pass's id list. index ends on
				// the last new row. For example, with {5,7} before and {7,8,9} now, both 8 and 9
				// are new and index points to the row of 9.
				for(int i = 0; i < gv.getOrder_list().length; i++){
					Boolean isnewtemp = true;
					
					for(int j = 0; j<gv.id_orders_last.size(); j++){
						if(gv.id_orders_last.get(j).equals(gv.getOrder_list()[i][0])){
							isnewtemp=false;
						}
					}
					
					if(isnewtemp){
						isnew = true;
						index = i;
					}
				}
				// The id list is replaced with the current ids, so an order that disappears and
				// comes back later is announced again.
				gv.id_orders_last.clear();
				for(int i = 0; i<gv.getOrder_list().length;i++){
					gv.id_orders_last.add(gv.getOrder_list()[i][0]);
				}
				
				if(isnew){
					play_sound(1);
					// The route text is built from columns 2 and 3 joined by " - ", and then
					// columns 4 and 5 on their own lines when they are not empty.
					String route = gv.getOrder_list()[index][2];
					if(gv.getOrder_list()[index][3].length()>0) route = route+" - "+gv.getOrder_list()[index][3];
					get_route(route);
					if(gv.getOrder_list()[index][4].length()>0) route = route+"\n"+gv.getOrder_list()[index][4];
					if(gv.getOrder_list()[index][5].length()>0) route = route+"\n"+gv.getOrder_list()[index][5];
					
					TabHost mTabHost = OrderActivity.mTabHost;
					// Toasts are suppressed while OrderActivity is active on its first tab, where
					// the new order is already visible.
					boolean order_tab_visible = OrderActivity.activity_is_active && mTabHost != null && mTabHost.getCurrentTab() == 0;
					
					if(gv.getT_show_toasts_about_new_orders().equals("t") && !order_tab_visible){
						if(isFirstToast) {
							String finalRoute = route;
							// A plain Handler works here because processing runs on the main
							// looper.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									isFirstToast = false;
									showToastMsg(finalRoute, 23, Toast.LENGTH_SHORT, true);
								}
							}, 3000);
						}else {
							showToastMsg(route,23,Toast.LENGTH_SHORT,true);
						}
					}
					
					if(gv.getDisplay_new_order_window().equals("t")){
						Intent intent =  new Intent(getApplicationContext(), Dialog_new_order.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						// order_id carries the row index in the order list, not the order's id, so
						// the dialog must read the same list before the next poll replaces it.
						intent.putExtra("order_id", index);
						intent.putExtra("is_advanced",false);
						startActivity(intent);
					}
				}
			}
			
			if(gv.getPr_order_list() != null){
				int new_id = 0;
				int index = 0;
				
				// Finds the highest pre-order id and its row. Only that one pre-order is
				// announced, and only when it is higher than the last pre-order id announced, so
				// each pass raises at most one alert.
				for(int i = 0; i < gv.getPr_order_list().length; i++){
					if(Integer.parseInt(gv.getPr_order_list()[i][0]) > new_id){	
						new_id = Integer.parseInt(gv.getPr_order_list()[i][0]);
						index = i;
					}
				}
				
				if(gv.getId_order_pr_last() < new_id){
					gv.setId_order_pr_last(new_id);
					play_sound(4);
					String route = gv.getPr_order_list()[index][2];
					if(gv.getPr_order_list()[index][3].length()>0) route = route+" - "+gv.getPr_order_list()[index][3];
					if(gv.getPr_order_list()[index][4].length()>0) route = route+"\n"+gv.getPr_order_list()[index][4];
					if(gv.getPr_order_list()[index][5].length()>0) route = route+"\n"+gv.getPr_order_list()[index][5];
					
					TabHost mTabHost = OrderActivity.mTabHost;
					boolean order_tab_visible = OrderActivity.activity_is_active && mTabHost != null && mTabHost.getCurrentTab() == 0;
					
					if(gv.getT_show_toasts_about_new_orders().equals("t") && !order_tab_visible){
						showToastMsg(route,23,Toast.LENGTH_SHORT,true);
					}
					
					if(gv.getDisplay_new_order_window().equals("t")){
						Intent intent =  new Intent(getApplicationContext(), Dialog_new_order.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("order_id", index);
						intent.putExtra("is_advanced",true);
						startActivity(intent);
					}
				}
			}

			if(gv.getMy_order_list() != null && gv.getMy_order_active() != null){
				for(int i = 0; i < gv.getMy_order_list().length; i++){
					// Refreshes the active order from the matching row of the driver's own list,
					// matched by column 0, but only when the contents differ.
					if(gv.getMy_order_list()[i][0].equals(gv.getMy_order_active()[0])){
						if(!Arrays.equals(gv.getMy_order_list()[i], gv.getMy_order_active())){
							gv.setMy_order_active(gv.getMy_order_list()[i]);
						}
					}
				}
			}
			
			// Maps the login row into settings. Columns 0–13 must be present. Every later column
			// is applied only if the row is long enough, so a shorter row from the server keeps
			// the earlier values for the missing settings. For example, a 40-column row updates
			// settings up to column 39.
			if(this.gv.getLog_in() != null){
				gv.setT_time_wait(Integer.parseInt(this.gv.getLog_in()[0][6]));
				gv.setT_time_client_wait(Integer.parseInt(this.gv.getLog_in()[0][7]));
				gv.setT_speed_wait(Integer.parseInt(this.gv.getLog_in()[0][8]));
				gv.setT_downtime_add(Integer.parseInt(this.gv.getLog_in()[0][9]));
				gv.setCar_type_lock(this.gv.getLog_in()[0][10]);
				gv.setBtn_cofee(this.gv.getLog_in()[0][11]);
				gv.setBtn_reset(this.gv.getLog_in()[0][12]);
				gv.setBtn_exit_car_line(this.gv.getLog_in()[0][13]);
				// Columns 73 and 74 are applied only when they are not empty.
				if(gv.getLog_in()[0].length>74) {
					if (gv.getLog_in()[0][74] != null && gv.getLog_in()[0][74].length() != 0) {
						gv.setType_of_maximum_deviation_by_distance(Integer.parseInt(gv.getLog_in()[0][74]));
					}
				}
				if(gv.getLog_in()[0].length>73) {
					if (gv.getLog_in()[0][73] != null && gv.getLog_in()[0][73].length() != 0) {
						gv.setMaximum_deviation_in_width(Double.parseDouble(gv.getLog_in()[0][73]));
					}
				}
				if(this.gv.getLog_in()[0].length>14)
					gv.setBtn_cancel(this.gv.getLog_in()[0][14]);
				if(this.gv.getLog_in()[0].length>15)
					gv.setBtn_pause(this.gv.getLog_in()[0][15]);
				if(this.gv.getLog_in()[0].length>16)
					gv.setFix_tarif_type_car(this.gv.getLog_in()[0][16]);
				if(this.gv.getLog_in()[0].length>17)
					gv.setT_car_type(Integer.parseInt(this.gv.getLog_in()[0][17]));
				if(this.gv.getLog_in()[0].length>18)
					gv.setS_unit(this.gv.getLog_in()[0][18]);
				if(this.gv.getLog_in()[0].length>19)
					gv.setS_display_cost(this.gv.getLog_in()[0][19]);
				if(this.gv.getLog_in()[0].length>20)
					gv.setS_display_my_cost(this.gv.getLog_in()[0][20]);
				if(this.gv.getLog_in()[0].length>21)
					gv.setT_start_time_from_phoned(this.gv.getLog_in()[0][21]);
				if(this.gv.getLog_in()[0].length>22)
					gv.setButton(this.gv.getLog_in()[0][22].split(","));
				if(this.gv.getLog_in()[0].length>23)
					gv.setS_voice_lang(this.gv.getLog_in()[0][23]);
				if(this.gv.getLog_in()[0].length>24)
					gv.setCorrect_summ(this.gv.getLog_in()[0][24]);
				if(this.gv.getLog_in()[0].length>25)
					gv.setT_adv_downtime(this.gv.getLog_in()[0][25]);
				if(this.gv.getLog_in()[0].length>26)
					gv.setTracker_type(Integer.parseInt(this.gv.getLog_in()[0][26]));
				if(this.gv.getLog_in()[0].length>27)
					gv.setT_use_min_downtime_if_advance(this.gv.getLog_in()[0][27]);
				if(this.gv.getLog_in()[0].length>28)
					gv.setT_allow_autoget_orders_in_radius(this.gv.getLog_in()[0][28]);
				if(this.gv.getLog_in()[0].length>29)
					gv.setWork_with_gps(this.gv.getLog_in()[0][29]);
				if(this.gv.getLog_in()[0].length>30)
					gv.setT_show_tarif_prices(this.gv.getLog_in()[0][30]);
				if(this.gv.getLog_in()[0].length>31)
					gv.set_dist_coef(Double.parseDouble(this.gv.getLog_in()[0][31]));
				if(this.gv.getLog_in()[0].length>32)
					gv.setT_round(Integer.parseInt(this.gv.getLog_in()[0][32]));
				if(this.gv.getLog_in()[0].length>33)
					gv.setT_phone_driver_client(this.gv.getLog_in()[0][33]);
				if(this.gv.getLog_in()[0].length>34)
					gv.setDisplay_new_order_window(this.gv.getLog_in()[0][34]);
				// The map type is forced back to 0 whenever the row has 47 columns or fewer.
				if(this.gv.getLog_in()[0].length>35){
					gv.setMap_type(Integer.parseInt(this.gv.getLog_in()[0][35]));
					if(this.gv.getLog_in()[0].length<=47)
						gv.setMap_type(0);
				}
				if(this.gv.getLog_in()[0].length>36)
					gv.setMap_server_local(this.gv.getLog_in()[0][36]);
				if(this.gv.getLog_in()[0].length>37)
					gv.setDisp_start_price_after_stop(this.gv.getLog_in()[0][37]);
				if(this.gv.getLog_in()[0].length>38)
					gv.setBtn_exit(this.gv.getLog_in()[0][38]);
				// A new request timer takes effect at once: seconds are converted to ms, and 5000
				// is used when the value is not a number.
				if(this.gv.getLog_in()[0].length>39){
					gv.setRequest_timer(this.gv.getLog_in()[0][39]);
					try{
						gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer())*1000);
					}catch (NumberFormatException nfe) {
						gv.setHttp_timer(5000);
					}
				}

				if(this.gv.getLog_in()[0].length>40)
					gv.setT_tarif_add(this.gv.getLog_in()[0][40]);
				if(this.gv.getLog_in()[0].length>41)
					gv.setCheck_tarif_on_trip(this.gv.getLog_in()[0][41]);
				if(this.gv.getLog_in()[0].length>42)
					gv.setT_car_type_def(Integer.parseInt(this.gv.getLog_in()[0][42]));
				if(this.gv.getLog_in()[0].length>43)
					gv.setD_take_order_confirm(this.gv.getLog_in()[0][43]);
				if(this.gv.getLog_in()[0].length>44)
					gv.setMapslocalTiles(this.gv.getLog_in()[0][44]);

				if(this.gv.getLog_in()[0].length>45)
					gv.setOnlyVisa(this.gv.getLog_in()[0][45].equals("t"));

				if(this.gv.getLog_in()[0].length>46)
					gv.setReset_order(Integer.parseInt(this.gv.getLog_in()[0][46]));

				if(this.gv.getLog_in()[0].length>48){
					gv.setAuto_calc_time_arriving(this.gv.getLog_in()[0][48]);
				}
				if(this.gv.getLog_in()[0].length>49){
					gv.setT_distance_round(Double.parseDouble(this.gv.getLog_in()[0][49]));
				}
				if(this.gv.getLog_in()[0].length>50){
					gv.setT_waiting_round(Double.parseDouble(this.gv.getLog_in()[0][50]));
				}
				if(this.gv.getLog_in()[0].length>51){
					gv.setRound_type(Integer.parseInt(this.gv.getLog_in()[0][51]));
				}
				if(this.gv.getLog_in()[0].length>52){
					gv.setSecondsToShowNoClient(Integer.parseInt(this.gv.getLog_in()[0][52]));
				}
				if(this.gv.getLog_in()[0].length> 53) {
					gv.setTaximeterPriceVisible(this.gv.getLog_in()[0][53].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length > 54) {
					gv.setDriverCallsOnMapVisible(this.gv.getLog_in()[0][54].equalsIgnoreCase("t"));
				}
				// The fake-GPS permission is also stored in the "gpspref" file, so it is known
				// before the next login.
				if(this.gv.getLog_in()[0].length > 55) {
					boolean isAllowed = this.gv.getLog_in()[0][55].equalsIgnoreCase("t");
					SharedPreferences sp = getSharedPreferences("gpspref", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = sp.edit();
					e.putBoolean("FakeGpsIsAllowed", isAllowed);
					e.apply();
					gv.setFakeGpsIsAllowed(isAllowed);
				}

				if(this.gv.getLog_in()[0].length>56){
					gv.setNextSectorRequired(this.gv.getLog_in()[0][56].equalsIgnoreCase("t"));
				}

				if(this.gv.getLog_in()[0].length>57){
					gv.setArrivalTimeRequired(this.gv.getLog_in()[0][57].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>58){
					gv.setNextSectorDialogCancelable(this.gv.getLog_in()[0][58].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>59){
					gv.setConfirmationRequired(this.gv.getLog_in()[0][59].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>60){
					gv.setPriorityMinPriceBeforeDiscount(this.gv.getLog_in()[0][60].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>61){
					gv.setPriceManually(this.gv.getLog_in()[0][61].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>62){
					gv.setNeedTimeSync(this.gv.getLog_in()[0][62].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>63){
					gv.setTimeSyncPeriod(Long.parseLong(this.gv.getLog_in()[0][63]));
				}
				if(this.gv.getLog_in()[0].length>64){
					gv.setOrderCancelAllowed(this.gv.getLog_in()[0][64].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>65){
					gv.setOrderStateRequired(this.gv.getLog_in()[0][65].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>67){
					gv.setDiscountActive(this.gv.getLog_in()[0][67].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>68){
					gv.setDiscountUrl(this.gv.getLog_in()[0][68]);
				}
				if(this.gv.getLog_in()[0].length>68){
					gv.setDiscountUrl(this.gv.getLog_in()[0][68]);
				}
				if(this.gv.getLog_in()[0].length>69){
					gv.setAcceptOrderCancelAllowed(this.gv.getLog_in()[0][69].equalsIgnoreCase("t"));
				}
				if(this.gv.getLog_in()[0].length>70){
					gv.setAuthKey(this.gv.getLog_in()[0][70]);
				}
				if(this.gv.getLog_in()[0].length>71){
					gv.setHelpBtn(this.gv.getLog_in()[0][71]);

					// Runs once. The SOS action, titled with the server's help-button text or the
					// default label, is added to the builder, and the service only becomes a
					// foreground service here with notification id 1337. Later login replies find
					// sosActionPending at 0 and skip this block.
					if(sosActionPending==1) {
						sosIntent = new Intent(getApplicationContext(), SosActivity.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(
								getApplicationContext(),
								(int)System.currentTimeMillis(),
								sosIntent,
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
										? PendingIntent.FLAG_MUTABLE
										: 0);
						String sosTitle = gv.isHelpBtnEmpty()
								? getString(R.string.btn_sos)
								: gv.getHelpBtn();
						sosActionPending = 0;
						builder.addAction(R.drawable.sos_notification, sosTitle, pendingIntent);
						startForeground(1337, builder.build());

					}
				}


				if(this.gv.getLog_in()[0].length>72){
					gv.setChangeTariffParameter(this.gv.getLog_in()[0][72].equalsIgnoreCase("f"));
				}
				if (this.gv.getLog_in()[0].length >75){
					// An empty column 75 keeps the previous value.
					if(!this.gv.getLog_in()[0][75].equals("")) gv.setdist_strt_order(Integer.parseInt(this.gv.getLog_in()[0][75]));

				}
				if (this.gv.getLog_in()[0].length>76){
					gv.set_isRatings(String.valueOf(this.gv.getLog_in()[0][76]).equals("t"));
				}
				if (this.gv.getLog_in()[0].length>77){
					gv.set_isCommentR(String.valueOf(this.gv.getLog_in()[0][77]).equals("t"));
				}
				if (this.gv.getLog_in()[0].length>78){
					gv.setCalc_time_waite_if_no_sattelites(String.valueOf(this.gv.getLog_in()[0][78]).equals("t"));
				}
				if (this.gv.getLog_in()[0].length>79){
					gv.setCalc_dist_when_big_section(String.valueOf(this.gv.getLog_in()[0][79]).equals("t"));
				}
				if (this.gv.getLog_in()[0].length>80){
					gv.setCalc_dist_from_last_loc_by_road(String.valueOf(this.gv.getLog_in()[0][80]).equals("t"));
				}
				if (this.gv.getLog_in()[0].length > 81) {
					gv.setVisBonDis(String.valueOf(this.gv.getLog_in()[0][81]).equals("t"));
				}
				if (this.gv.getLog_in()[0].length > 82) {
					gv.setOrder_View(String.valueOf(this.gv.getLog_in()[0][82]).equals("f"));
				}
				if (this.gv.getLog_in()[0].length > 83) {
					gv.setUse_mon_to_bonus(String.valueOf(this.gv.getLog_in()[0][83]).equals("t"));
				}

				// Loads the brand image for the service id in column 1 from the active server.
				String URL = String.format("http://%1$s/taxi/images/services/%2$s.png",gv.getS_ip_address_active(),gv.getLog_in()[0][1]);
				new Brand(getBaseContext(), URL);
				
				// Persists the login settings so that loadLoginSetup can restore them before the
				// next login.
				writeLoginSetup();
				
				String info = getString(R.string.t_driver_info);
				info = info + "\n" + getString(R.string.t_call) + " " + this.gv.getLog_in()[0][0];
				info = info + "\n" + this.gv.getLog_in()[0][3];
				info = info + "\n" + getString(R.string.t_account) + " " + this.gv.getLog_in()[0][2];
				
				// The driver-info toast appears only for a reply to a login the app requested
				// itself, and that request is then cleared.
				if(gv.getURL_login().length() > 0){
					showToastMsg(info, 23, Toast.LENGTH_LONG, false);
				}
				gv.setURL_login("");
				gv.setURL_get_setup("");

				if(p.parser_check("login_id", http_request) && gv.getURL_login_id() != null && !gv.getURL_login_id().equals("")){
					// When the reply echoes the current login_id, a new random id from 0 to 998
					// replaces it, so the next login is distinguishable.
					if(gv.getURL_login_id().substring(gv.getURL_login_id().lastIndexOf("=") + 1).equals(p.parser("login_id", http_request)[0][0])) {
						Random random = new Random();
						int log_id_num = random.nextInt(999);
						gv.setURL_login_id("&login_id=" + String.valueOf(log_id_num));
					}
				}
			}			
			
			// Each stored message is added to the message file with the message sound, and the
			// message screen opens with the NEW_MESSAGE flag.
			if(this.gv.getMessage() != null){
				add_message_to_file(this.gv.getMessage()[0][0]);
				play_sound(3);	
				
				Intent intent =  new Intent(getBaseContext(), NewMessageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intent.putExtra("CURRENT_MESSAGE_FLAG", NewMessageActivity.NEW_MESSAGE);
				getApplication().startActivity(intent);
			}

			// An auction opens only if no auction screen exists and its id is higher than the last
			// one shown, so the same auction is not reopened on every poll.
			if(this.gv.getAuction() != null && NewAuctionActivity.activity == null){
				if(gv.getId_auction_last() < Integer.parseInt(this.gv.getAuction()[0][0])){
					gv.setId_auction_last(Integer.parseInt(this.gv.getAuction()[0][0]));
					play_sound(8);
					
					Intent intent =  new Intent(getBaseContext(), NewAuctionActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(intent);
				}
			}
			
			if(gv.getOrder_assigned() != null) {
				play_sound(2);
				Intent intent =  new Intent(getApplicationContext(), OrderActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				// update_http is set to false while the dialog is open, so the next polls do not
				// create a second one. The dialog's buttons or its auto-cancel set it back to
				// true.
				if(gv.getOrder_assigned() != null && gv.getUpdate_http() && gv.getAssign_order_dialog_type() == 1){
					gv.setUpdate_http(false);
					onCreateAssignOrderDialogFirst();
				}
			}
			
			if(gv.getMy_order_change() != null && gv.getMy_order_active() != null){
				// A change is applied only when it concerns the active order. The whole row is
				// then replaced.
				if(gv.getMy_order_active()[0].equals(gv.getMy_order_change()[0][0])){
					Log.e("sdfm38fdnfsd", "-------------------------------");				
					Log.e("sdfm38fdnfsd", new Gson().toJson(gv.getMy_order_active()[0]));	
				
					gv.setMy_order_active(new String[gv.getMy_order_change()[0].length]);
					gv.setMy_order_active(gv.getMy_order_change()[0]);
					
					Log.e("sdfm38fdnfsd", new Gson().toJson(gv.getMy_order_active()[0]));
				}
			}

			// Column 26 of the first own order holds a deadline. time_go_to_client is recomputed
			// only when it is unset or has already passed. The value is now plus the whole minutes
			// left. For example, 10 min 40 s left gives now + 600 000 ms. A deadline that cannot
			// be parsed leaves 0 minutes, which is only used when no target time is set.
			if(gv.getMy_order_list() != null){
				if(gv.getMy_order_list()[0].length > 26) {
					if ((gv.getMy_order_list()[0][26].length() > 0) && ((gv.getTime_go_to_client() != null && gv.getTime_go_to_client() < System.currentTimeMillis()) || gv.getTime_go_to_client() == null)) {
						int time_from_to_deadLine = 0;
						Long diffMillis = (long) 0;

						try {
							SimpleDateFormat simpleFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

							Date DeadLine = simpleFmt.parse(gv.getMy_order_list()[0][26]);

							Date dateFirst = new Date();
							Long diff = DeadLine.getTime() - dateFirst.getTime();
							time_from_to_deadLine = (int) (diff / (60 * 1000));

							diffMillis = diff;
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (diffMillis > 0 || gv.getTime_go_to_client() == null) {
							gv.setTime_go_to_client(System.currentTimeMillis() + time_from_to_deadLine * 60 * 1000);
						}
					}
				}
			}
		}
	}

	/**
	 * Converts scale-independent pixels to pixels for the device's display metrics, truncating the
	 * result.
	 */
	public static int spToPx(float sp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Used on versions before Android 7. On each satellite-status event it counts the satellites
	 * used in the fix and publishes the count, just like the GnssStatus callback.
	 */
	final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			Log.i("locationChanged", "onGpsStatusChange");

			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:

					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					GpsStatus myGpsStatus = myManager.getGpsStatus(null);
					Iterable<GpsSatellite> mySatellites = myGpsStatus.getSatellites();
					Iterator<GpsSatellite> myIterator = mySatellites.iterator();
					int count = 0;
					while (myIterator.hasNext()) {
						GpsSatellite oSat = myIterator.next();
						if (oSat.usedInFix()) {
							count++;
						}
					}
					gv.setSatelit_fix(count);
					break;
				default:
					break;
			}
		}
	};

    /**
     * First step of an assignment, showing the order summary. Confirm moves to the minute picker.
     * Cancel queues a take_order=5 refusal with a random id and releases the assignment. The
     * dialog is a system overlay, since it is shown from a service.
     */
    public void onCreateAssignOrderDialogFirst(){
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	
    	adb.setTitle(getString(R.string.t_you_assing_to_order));
    	adb.setMessage(get_ordder_info());
    	adb.setCancelable(false);
    	adb.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                onCreateAssignOrderDialogSecond();
            }
        });
    	adb.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		dialog.cancel();

            if(gv.getURL_take_order_list() != null){
                int empty_click = 0;
                // Finds the first free slot in the take queue. The scan stops only at a null slot,
                // so the queue must have one free.
                while(gv.getURL_take_order_list()[empty_click] != null){
                    empty_click = empty_click + 1;
                }

                gv.getURL_take_order_list()[empty_click] = "&take_order=5" +
                													   "&id_order=" + gv.getOrder_assigned()[0][0] +
                													   "&tzt=" + gv.getTZtimeEncode();
                Random random = new Random();
                int log_id_num = random.nextInt(999);
                gv.getURL_take_order_id_list()[empty_click] = String.valueOf(log_id_num);

                gv.setOrder_assigned(null);
                gv.setUpdate_http(true);
            }
    	}
    	});
    	adb.create();
    	alertDialog = adb.create(); 
    	int type;

		// From Android 8 on, only TYPE_APPLICATION_OVERLAY may be drawn over other apps; older
		// versions use TYPE_SYSTEM_ALERT. Either way the overlay permission is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // для Андроид 8 и выше
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
		}else {
			type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		alertDialog.getWindow().setType(type);
    	alertDialog.show();
    	
    	// Replays the assignment sound every 10 s for as long as the dialog is still showing.
    	new Thread(new Runnable() {
            public void run() {
                while(alertDialog != null && alertDialog.isShowing()){
                	try {
						TimeUnit.SECONDS.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	if(alertDialog != null && alertDialog.isShowing()){
                		play_sound(2);
                	}
                }
            }
        }).start();
    	// After reset_order seconds, an unanswered dialog is cancelled and the assignment
    	// released. With reset_order at 0 or below, this thread is never started.
    	final Thread close_dialog = new Thread(new Runnable() {
    		public void run() {
    			try {
    				TimeUnit.SECONDS.sleep(gv.getReset_order());
    			}catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			if(alertDialog != null && alertDialog.isShowing()){
                	alertDialog.cancel();
                }
    			gv.setOrder_assigned(null);
                gv.setUpdate_http(true);
    		}
    	});
    	if(gv.getReset_order()> 0)close_dialog.start();
    }
    
    /**
     * Second step. Four arrival options come from the first four values of gv.getButton(), each of
     * which must be an integer. Confirm stays disabled until one is picked.
     */
    public void onCreateAssignOrderDialogSecond(){    	
    	final String[] minuteOptions = {gv.getButton()[0],gv.getButton()[1],gv.getButton()[2],gv.getButton()[3]};
        final String[] btn = new String[4];
		for(int i=0; i<=3;i++)
			btn[i]=minuteOptions[i]+" "+getString(R.string.btn_ok_min);
    
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	String title = "<<>>";
    	if(gv.getOrder_assigned() != null){
    		title = gv.getOrder_assigned()[0][1];	
    	}
    	adb.setTitle(title);  
    	adb.setCancelable(false);
    	    	 
    	adb.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                
                if(gv.getURL_take_order_list() != null){
                    int empty_click = 0;
                    while(gv.getURL_take_order_list()[empty_click] != null){
                        empty_click = empty_click + 1;
                    }
                    // The confirm request carries the chosen minutes. The target arrival time is
                    // set to now plus minutes·60 000 ms; for example, 7 gives 420 000 ms.
                    gv.getURL_take_order_list()[empty_click] = "&take_order=1" +
                                                                       "&minutes=" + arrival_time +
                                                                       "&id_order=" + gv.getOrder_assigned()[0][0] +
                                                                       "&tzt=" + gv.getTZtimeEncode();


                    Random random = new Random();
                    int log_id_num = random.nextInt(999);
                    gv.getURL_take_order_id_list()[empty_click] = String.valueOf(log_id_num);
                    
                    gv.setOrder_assigned(null);
                    gv.setUpdate_http(true);
                    gv.setNew_order(true);
                    gv.setTime_go_to_client(System.currentTimeMillis() + arrival_time * 60 * 1000);
                }
            }
        });
    	
    	adb.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
                
                if(gv.getURL_take_order_list() != null){
                    int empty_click = 0;
                    while(gv.getURL_take_order_list()[empty_click] != null){
                        empty_click = empty_click + 1;
                    }
                    gv.getURL_take_order_list()[empty_click] = "&take_order=5" +
                            											 "&id_order=" + gv.getOrder_assigned()[0][0] +
                            											 "&tzt=" + gv.getTZtimeEncode();
                    Random random = new Random();
                    int log_id_num = random.nextInt(999);
                    gv.getURL_take_order_id_list()[empty_click] = String.valueOf(log_id_num);
                    
                    gv.setOrder_assigned(null);
                    gv.setUpdate_http(true);
                }
        	}
        });
        
		adb.setSingleChoiceItems(btn, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The options are parsed as minutes, and picking one enables confirm through the
				// shared alertDialog field.
				arrival_time = Integer.valueOf(minuteOptions[item]);
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		

        adb.create();
        alertDialog = adb.create();
    	int type;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // для Андроид 8 и выше
    		type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
    	}else {
    		type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    	}
    	alertDialog.getWindow().setType(type);
    	alertDialog.show();
    	alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
    
	/**
	 * Builds the text of the assign dialog from the assigned order's columns. Column 20 is a JSON
	 * list of route points; the first point and, when there are more, the last point are shown.
	 * Without that column, column 1 is shown instead. The order's tariff, sector, distance, price,
	 * extras, payment flag and pre-order time are added when present.
	 */
	private String get_ordder_info(){  
    	String order_info = "";
    	List<NewJsonOrder> order_points = new Gson().fromJson(
                gv.getOrder_assigned()[0].length > 20 ? gv.getOrder_assigned()[0][20] : null,
                new TypeToken<List<NewJsonOrder>>() {}.getType()
        );
		if(gv.getOrder_assigned()[0].length > 20) {
			if (!gv.getOrder_assigned()[0][20].equals("")) {

				order_info = order_points.get(0).getMain();
				if (order_points.get(0).getSecondary() != null) {
					order_info += ", " + order_points.get(0).getSecondary();
				}

				if (order_points.size() > 1) {
					String endPoint = order_points.get(order_points.size() - 1).getMain();
					if (order_points.get(order_points.size() - 1).getSecondary() != null) {
						endPoint += ", " + order_points.get(order_points.size() - 1).getSecondary();
					}
					order_info += " - " + endPoint;
				}
			} else {
				order_info = gv.getOrder_assigned()[0][1];
			}
		}else {
			order_info = gv.getOrder_assigned()[0][1];
		}

    	if (!gv.getOrder_assigned()[0][2].equals(""))  order_info += "\n" + gv.getOrder_assigned()[0][2];

    	if(gv.getTarif_list() != null && gv.getTarif_list().length > 1){
	    	try{
	    		// Column 5 is used as a row index into the tariff list. An index out of range
	    		// simply omits the tariff line.
	    		order_info += "\n" + getString(R.string.t_tariff) + gv.getTarif_list()[Integer.parseInt(gv.getOrder_assigned()[0][5])][0];
	    	}catch (ArrayIndexOutOfBoundsException e) {}
    	}
    	
    	if(gv.getOrder_assigned()[0].length > 9 && gv.getOrder_assigned()[0][9] != null){
    		order_info += "\n" + getString(R.string.btn_sector)+":" + gv.getOrder_assigned()[0][9];
    	}
    	
    	if(gv.getOrder_assigned()[0].length > 10 && gv.getOrder_assigned()[0][10] != null && gv.getOrder_assigned()[0].length > 11 && gv.getOrder_assigned()[0][11] != null){
    		// The distance is shown only when both the last fix and the order coordinates are
    		// non-zero. The km value is rounded to one decimal: 2345 m gives round(23.45) = 23,
    		// shown as 2.3.
    		if(gv.getLatitude_last() != 0 && gv.getLongitude_last() != 0){
    			double lat_to = Double.parseDouble(gv.getOrder_assigned()[0][10]);
        		double lon_to = Double.parseDouble(gv.getOrder_assigned()[0][11]);
        		    		
        		if(lat_to != 0 && lon_to != 0){
        			double dist_to_m = gps2m(lat_to, lon_to, gv.getLatitude_last(), gv.getLongitude_last());
            		order_info += "\n" + getString(R.string.t_distance)+":" + String.valueOf(Math.round(dist_to_m/100) / 10.0) + " "+getString(R.string.t_km);
        		}
        	}
    	}
    	
    	if(gv.getOrder_assigned()[0].length > 12 && gv.getOrder_assigned()[0][12] != null && gv.getS_display_my_cost()){
    		if(Double.parseDouble(gv.getOrder_assigned()[0][12]) != 0){
    			order_info += "\n" + getString(R.string.t_order_price)+":" + gv.getOrder_assigned()[0][12] + " " + gv.getS_unit();
    		}
    		
    		if(gv.getOrder_assigned()[0].length > 14 && !gv.getOrder_assigned()[0][14].equals("0")){
    			order_info += "\n" + getString(R.string.t_distance_to_job) + ":" + gv.getOrder_assigned()[0][14] + getString(R.string.t_km);
    		}
    	}
    	
    	// Column 15 lists extra-service ids separated by commas; each id is matched against the
    	// tariff-add list and the names are joined in the order of the ids.
    	if(gv.getOrder_assigned()[0].length > 15 && !gv.getOrder_assigned()[0][15].equals("") && !gv.getTariff_add_list().isEmpty()){
    		StringBuilder var_tar_add = new StringBuilder();
    		String[] array_ids = gv.getOrder_assigned()[0][15].split(",");

    		for(int i = 0; i <array_ids.length; i++){
    			for(int j = 0; j<gv.getTariff_add_list().size();j++){
    				if(array_ids[i].equals(gv.getTariff_add_list(j).getId())){
    					var_tar_add.append(gv.getTariff_add_list(j).getName()).append(i == array_ids.length - 1 ? "" : ", ");
					}
				}
			}

    		order_info += String.format("\n(%s)", var_tar_add.toString());
    	}
    	if(gv.getOrder_assigned()[0][8].equals("1")) order_info += "\n" + getString(R.string.t_bn);
    	
    	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat fmt_out = new SimpleDateFormat("HH:mm");
		
		// Column 4 in "yyyy-MM-dd HH:mm:ss" is shown as HH:mm. A value that cannot be parsed skips
		// this line, and the raw text is still added at the end.
		if(gv.getOrder_assigned()[0][4].length() > 0){
			String predtime;
			try {
				Date date = fmt.parse(gv.getOrder_assigned()[0][4]);
				predtime = fmt_out.format(date);
				order_info += "\n" + getString(R.string.t_predication) + ":" + predtime;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
    	
    	order_info += "\n";
    	if(gv.getOrder_assigned()[0][3] != null)	order_info += gv.getOrder_assigned()[0][3];
    	if(gv.getOrder_assigned()[0][4].length() > 0) order_info += "\n" + gv.getOrder_assigned()[0][4];
    	
    	return order_info;
    }
	
	/**
	 * Auto-takes orders only while no trip is running and the work status is 0. Each order newer
	 * than id_order_last within the auto-take radius, measured in km from the current position, is
	 * queued as set_order=1. id_order_last is raised at once, so the same order is not queued
	 * twice.
	 */
	public void filterAutoGetOrders(){
		if(!gv.isTracker_on() && !gv.isTrackerActive() && gv.getWork_status() == 0){
			for(int i = 0; i < gv.getOrder_list().length; i++){
				if(gv.getId_order_last() < Integer.parseInt(gv.getOrder_list()[i][0])){
					double raznost = gps2m(Double.parseDouble(gv.getOrder_list()[i][8]),
										   Double.parseDouble(gv.getOrder_list()[i][9]),
										   gv.getLatitude(),
										   gv.getLongitude());

					if(raznost/1000 < gv.getAutoget_radius_filter()){
						int empty_click = 0;
	    				// Finds the first null slot in the set-order queue, which must have one.
	    				while(gv.getURL_set_order_list()[empty_click] != null){
	    					empty_click = empty_click + 1;
	    				}

	    				gv.getURL_set_order_list()[empty_click] = "&set_order=1&id_order=" + gv.getOrder_list()[i][0];
	    				gv.setId_order_last(Integer.parseInt(gv.getOrder_list()[i][0]));
					}
				}
			}
		}		
	}
	
	/**
	 * Truncates a private file to empty. Failures are ignored.
	 */
	public void clearFile(String file_name){
		try {		
			FileOutputStream Writer = openFileOutput(file_name, Context.MODE_PRIVATE);		
            Writer.write("".getBytes());
            Writer.close();	
		}catch (FileNotFoundException ex) {
		}catch (IOException ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Writes the login settings as one line of 38 '|'-separated fields, at positions 0–37 that
     * loadLoginSetup reads back. A null value still writes its separator, so every later field
     * keeps its position.
     */
    public void writeLoginSetup(){
		try {
			BufferedOutputStream sink =
					new BufferedOutputStream(this.openFileOutput(gv.getF_login_setup(), Context.MODE_PRIVATE));
			sink.write((gv.getT_time_wait() + "|").getBytes());
			sink.write((gv.getT_time_client_wait() + "|").getBytes());
			sink.write((gv.getT_speed_wait() + "|").getBytes());
			sink.write((gv.getT_downtime_add() + "|").getBytes());
			if(gv.getCar_type_lock() != null)sink.write((gv.getCar_type_lock() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getBtn_cofee() != null)sink.write((gv.getBtn_cofee() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getBtn_reset() != null)sink.write((gv.getBtn_reset() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getBtn_exit_car_line() != null)sink.write((gv.getBtn_exit_car_line() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getBtn_cancel() != null)sink.write((gv.getBtn_cancel() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getBtn_pause() != null)sink.write((gv.getBtn_pause() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getFix_tarif_type_car() != null)sink.write((gv.getFix_tarif_type_car() + "|").getBytes());
			else sink.write("|".getBytes());
			sink.write((gv.getT_car_type() + "|").getBytes());
			if(gv.getS_unit() != null)sink.write((gv.getS_unit() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getS_display_cost() != null)sink.write((gv.getS_display_cost() ? "t|" : "f|").getBytes());
			else sink.write("|".getBytes());
			
			if(gv.getS_display_my_cost() != null)sink.write((gv.getS_display_my_cost() ? "t|" : "f|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getT_start_time_from_phoned() != null)  sink.write((gv.getT_start_time_from_phoned() + "|").getBytes());
			else sink.write("|".getBytes());
			
			// The arrival buttons are written joined by commas with no trailing comma, so that
			// split(",") restores the array.
			if(gv.getButton() != null){
				for(int i = 0; i < gv.getButton().length; i++){
					if(i == gv.getButton().length-1){
						sink.write((gv.getButton()[i]).getBytes());
					}else{
						sink.write((gv.getButton()[i] + ",").getBytes());
					}
				}
				sink.write("|".getBytes());
			}else sink.write("|".getBytes());
			
			if(gv.getS_voice_lang() != null) sink.write((gv.getS_voice_lang() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getCorrect_summ() != null)sink.write((gv.getCorrect_summ() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getT_adv_downtime() != null)sink.write((gv.getT_adv_downtime() + "|").getBytes());
			else sink.write("|".getBytes());
			sink.write((gv.getTracker_type() + "|").getBytes());
			if(gv.getT_use_min_downtime_if_advance() != null)sink.write((gv.getT_use_min_downtime_if_advance() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getT_allow_autoget_orders_in_radius() != null)sink.write((gv.getT_allow_autoget_orders_in_radius() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getWork_with_gps() != null)sink.write((gv.getWork_with_gps() + "|").getBytes());
			else sink.write("|".getBytes());
			if(gv.getT_show_tarif_prices() != null)sink.write((gv.getT_show_tarif_prices() + "|").getBytes());
			else sink.write("|".getBytes());
			sink.write((gv.get_dist_coef() + "|").getBytes());
			sink.write((gv.getT_round() + "|").getBytes());
			sink.write((gv.getT_phone_driver_client()+ "|").getBytes());
			sink.write((gv.getDisplay_new_order_window()+ "|").getBytes());
			sink.write((gv.getMap_type() + "|").getBytes());
			sink.write((gv.getMap_server_local()+ "|").getBytes());
			sink.write((gv.getDisp_start_price_after_stop() + "|").getBytes());
			sink.write((gv.getBtn_exit() + "|").getBytes());
			sink.write((gv.getRequest_timer() + "|").getBytes());
			sink.write((gv.getT_tarif_add() + "|").getBytes());
			sink.write((gv.getCheck_tarif_on_trip() + "|").getBytes());
			sink.write((gv.getT_car_type_def() + "|").getBytes());
			// The last field holds the tariff-change setting as a single letter with no trailing
			// separator.
			sink.write((gv.isTariffChangingOnSelfOrderAllowed() ? "f" : "t").getBytes());
			
			sink.close();
		}catch (FileNotFoundException ex) {
		}catch (IOException ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Restores the settings written by writeLoginSetup, checking index by index. String.split
     * drops trailing empty fields, so the length checks also cover settings that were saved empty.
     * Fields 11, 20, 25, 26 and 29 are parsed without an empty check and rely on the writer always
     * putting a number there.
     */
    public void loadLoginSetup(){	
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(this.openFileInput(gv.getF_login_setup())));		
			
			String str = "";
			while (true) {
				String s;
				if ((s = in.readLine()) == null) break;
				str = str + s;
			}
				
			String[] array_data = str.split("\\|");		
			in.close();
			
			if(array_data != null){
				if (array_data.length > 0 && array_data[0] != null && array_data[0] != "") gv.setT_time_wait(Integer.parseInt(array_data[0]));
				if (array_data.length > 1 && array_data[1] != null && array_data[1] != "") gv.setT_time_client_wait(Integer.parseInt(array_data[1]));
				if (array_data.length > 2 && array_data[2] != null && array_data[2] != "") gv.setT_speed_wait(Integer.parseInt(array_data[2]));
				if (array_data.length > 3 && array_data[3] != null && array_data[3] != "") gv.setT_downtime_add(Integer.parseInt(array_data[3]));
				if (array_data.length > 4 && array_data[4] != null && array_data[4] != "") gv.setCar_type_lock(array_data[4]);
				if (array_data.length > 5 && array_data[5] != null && array_data[5] != "") gv.setBtn_cofee(array_data[5]);
				if (array_data.length > 6 && array_data[6] != null && array_data[6] != "") gv.setBtn_reset(array_data[6]);
				if (array_data.length > 7 && array_data[7] != null && array_data[7] != "") gv.setBtn_exit_car_line(array_data[7]);
				if (array_data.length > 8 && array_data[8] != null && array_data[8] != "") gv.setBtn_cancel(array_data[8]);
				if (array_data.length > 9 && array_data[9] != null && array_data[9] != "") gv.setBtn_pause(array_data[9]);
				if (array_data.length > 10 && array_data[10] != null && array_data[10] != "") gv.setFix_tarif_type_car(array_data[10]);
				if (array_data.length > 11) gv.setT_car_type(Integer.parseInt(array_data[11]));
				if (array_data.length > 12 && array_data[12] != null && array_data[12] != "") gv.setS_unit(array_data[12]);
				if (array_data.length > 13 && array_data[13] != null && array_data[13] != "") gv.setS_display_cost(array_data[13]);
				if (array_data.length > 14 && array_data[14] != null && array_data[14] != "") gv.setS_display_my_cost(array_data[14]);
				if (array_data.length > 15 && array_data[15] != null && array_data[15] != "") gv.setT_start_time_from_phoned(array_data[15]);
				if (array_data.length > 16 && array_data[16] != null && array_data[16] != "") gv.setButton(array_data[16].split(","));
				if (array_data.length > 17 && array_data[17] != null && array_data[17] != "") gv.setS_voice_lang(array_data[17]);
				if (array_data.length > 18 && array_data[18] != null && array_data[18] != "") gv.setCorrect_summ(array_data[18]);
				if (array_data.length > 19 && array_data[19] != null && array_data[19] != "") gv.setT_adv_downtime(array_data[19]);
				if (array_data.length > 20) gv.setTracker_type(Integer.parseInt(array_data[20]));
				if (array_data.length > 21 && array_data[21] != null && array_data[21] != "") gv.setT_use_min_downtime_if_advance(array_data[21]);
				if (array_data.length > 22 && array_data[22] != null && array_data[22] != "") gv.setT_allow_autoget_orders_in_radius(array_data[22]);
				if (array_data.length > 23 && array_data[23] != null && array_data[23] != "") gv.setWork_with_gps(array_data[23]);
				if (array_data.length > 24 && array_data[24] != null && array_data[24] != "") gv.setT_show_tarif_prices(array_data[24]);
				if (array_data.length > 25) gv.set_dist_coef(Double.parseDouble(array_data[25]));
				if (array_data.length > 26) gv.setT_round(Integer.parseInt(array_data[26]));
				if (array_data.length > 27) gv.setT_phone_driver_client(array_data[27]);
				if (array_data.length > 28) gv.setDisplay_new_order_window(array_data[28]);
				if (array_data.length > 29) gv.setMap_type(Integer.parseInt(array_data[29]));
				if (array_data.length > 30) gv.setMap_server_local(array_data[30]);
				if (array_data.length > 31) gv.setDisp_start_price_after_stop(array_data[31]);
				if (array_data.length > 32) gv.setBtn_exit(array_data[32]);
				// The stored request timer is also converted to the poll interval in ms, with 5000
				// when it is not a number.
				if (array_data.length > 33){
					gv.setRequest_timer(array_data[33]);
					try{
						gv.setHttp_timer(Integer.parseInt(gv.getRequest_timer())*1000);
					}catch (NumberFormatException nfe) {
						gv.setHttp_timer(5000);
					}
				}
				if (array_data.length > 34) gv.setT_tarif_add(array_data[34]);
				if (array_data.length > 35) gv.setCheck_tarif_on_trip(array_data[35]);
				if (array_data.length > 36 && array_data[36] != null && !array_data[36].isEmpty()) gv.setT_car_type_def(Integer.parseInt(array_data[36]));
				if (array_data.length > 37 && array_data[37] != null && !array_data[37].isEmpty()) gv.setChangeTariffParameter(array_data[37].equalsIgnoreCase("t"));
			}
				
		}catch (FileNotFoundException ex) {
		}catch (IOException ex) {
			ex.printStackTrace();
		}	
    }
    
    /**
     * Saves the take queue or the left-order queue, chosen by file name, as lines of "request|id|"
     * separated by CRLF. Writing stops at the first slot where either the request or its id is
     * null, so later slots are not saved.
     */
    public void writeOrderListToFile(String file_name){	
		try {
			if(file_name.equals(gv.getF_take_order())){
				FileOutputStream Writer = openFileOutput(gv.getF_take_order(), Context.MODE_PRIVATE);		
                String order_list_to_file = "";
                
                for(int i = 0; i < gv.getURL_take_order_list().length; i++){
                    if(gv.getURL_take_order_list()[i] == null || gv.getURL_take_order_id_list()[i] == null){
                        break;
                    }
                    
                    if(order_list_to_file == ""){
                        order_list_to_file = gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
                    }else{
                        order_list_to_file = order_list_to_file + "\r\n" + gv.getURL_take_order_list()[i] + "|" + gv.getURL_take_order_id_list()[i] + "|";
                    }
                }
                
                Writer.write(order_list_to_file.getBytes());
                Writer.close();
			}else if(file_name.equals(gv.getF_left_order())){
				FileOutputStream Writer = openFileOutput(gv.getF_left_order(), Context.MODE_PRIVATE);		
                String order_list_to_file = "";
                
                for(int i = 0; i < gv.getURL_left_order().length; i++){
                    if(gv.getURL_left_order()[i] == null || gv.getURL_left_order_id()[i] == null){
                        break;
                    }
                    
                    if(order_list_to_file == ""){
                        order_list_to_file = gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
                    }else{
                        order_list_to_file = order_list_to_file + "\r\n" + gv.getURL_left_order()[i] + "|" + gv.getURL_left_order_id()[i] + "|";
                    }
                }
                
                Writer.write(order_list_to_file.getBytes());
                Writer.close();
			}
        }catch (FileNotFoundException ex) {
		}catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes orders whose id in column 0 is in the "ordersHide" string set of that preference
	 * file. When the set is missing or empty, the input array itself is returned, not a copy.
	 */
	public String[][] filterHiddenOrders(String[][] orders_array){
		String[][] filtered;
		ArrayList<String[]>filtered_list = new ArrayList<String[]>();

		SharedPreferences sp = getSharedPreferences("ORDERS_HIDE_PREF_NAME",MODE_PRIVATE);
		Set<String> ordersHide = null;
		if(sp.contains("ordersHide")) {
			ordersHide = sp.getStringSet("ordersHide", null);
		}

		if(ordersHide!= null && ordersHide.size()!=0) {

			for (int i = 0; i < orders_array.length; i++) {
				if (!ordersHide.contains(orders_array[i][0])) filtered_list.add(orders_array[i]);
			}
			filtered = new String[filtered_list.size()][];
			for (int i = 0; i < filtered.length; i++) {
				filtered[i] = filtered_list.get(i);
			}

		}else return orders_array;

		return filtered;
	}

	/**
	 * Keeps the orders whose pickup coordinates in columns 8 and 9 lie strictly closer than the
	 * radius filter, in km from the current position. Rows with fewer than 10 columns are dropped.
	 */
	public String[][] filterOrders(String[][] orders_array){
		String[][] filtered;
		ArrayList<String[]>filtered_list = new ArrayList<String[]>();
		
		for (String[] strings : orders_array) {
            if (strings.length > 9) {
                double raznost1 = gps2m(Double.parseDouble(strings[8]),
                        Double.parseDouble(strings[9]),
                                           gv.getLatitude(),
									       gv.getLongitude());
                if (raznost1 / 1000 < gv.getRadius_filter()) {
                    filtered_list.add(strings);
                }
            }
		}
		filtered = new String[filtered_list.size()][];
		for(int i = 0; i < filtered.length; i++){
			filtered[i] = filtered_list.get(i);
		}
		
		return filtered;
	}
	
	/**
	 * synchronized because it is called from the main thread and from the dialog's repeat thread,
	 * and both replace the shared static player. For each id, a custom file in the sound folder is
	 * preferred. Otherwise ids 1–4 use sound-list entries 0–3, id 6 uses entry 4, and ids 5, 7 and
	 * 8 use fixed raw resources. Any failure, including a missing list entry or a null player from
	 * MediaPlayer.create, is caught and the sound is skipped.
	 */
	public synchronized void play_sound(int id_sound){
		soundID1 = new File(gv.getS_sound_path(), "neworder.mp3");
		soundID2 = new File(gv.getS_sound_path(), "ordersapply.mp3");
		soundID3 = new File(gv.getS_sound_path(), "message.mp3");
		soundID4 = new File(gv.getS_sound_path(), "newprorder.mp3");
		soundID5 = new File(gv.getS_sound_path(), "online.mp3");
		soundID6 = new File(gv.getS_sound_path(), "offline.mp3");
		soundID7 = new File(gv.getS_sound_path(), "sos.mp3");
		soundID8 = new File(gv.getS_sound_path(), "auction.mp3");

		Log.i("ServiceActionLog","public void play_sound(int id_sound) {");
		Uri uri;

		// For example, ring volume 5 of a maximum 7 plays at about 0.71 on both channels; a
		// silenced ring gives 0.
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// setVolume takes 0..1, so the ring volume step is scaled by its maximum.
		float odnak = (float)am.getStreamVolume(AudioManager.STREAM_RING) / am.getStreamMaxVolume(AudioManager.STREAM_RING);
		
		if(id_sound == 1){
			Log.i("ServiceActionLog","if (id_sound == 1)"+soundID1.getAbsolutePath());
			if(soundID1.exists()){
				Log.i("ServiceActionLog","if (soundID1.exists())");

				try {
					Log.i("ServiceActionLog","if (soundID1.exists()) try {");
					uri = Uri.fromFile(soundID1);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}					
					
					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
					Log.i("ServiceActionLog","if (soundID1.exists()) catch {");
				}
			}else{
				
				Log.i("ServiceActionLog","if (soundID1.exists()) ELSE");
				try {
					Log.i("ServiceActionLog","if (soundID1.exists()) try {");
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}
					
					mp = MediaPlayer.create(this, gv.getSound_list().get(id_sound-1));
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
					Log.i("ServiceActionLog","if (soundID1.exists()) catch {"+e.getMessage());
				}
			}
		}
		
		if(id_sound == 2){		
			if(soundID2.exists()){
				try {
					uri = Uri.fromFile(soundID2);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}
						
					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
				}
			}else{
				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}
					
					mp = MediaPlayer.create(this, gv.getSound_list().get(id_sound-1));
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
				}
			}
		}
		
		if(id_sound == 3){						
			if(soundID3.exists()){
				try {
					uri = Uri.fromFile(soundID3);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}
						
					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
				}
			}else{
				try{
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}
						
					mp = MediaPlayer.create(this, gv.getSound_list().get(id_sound-1));
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
				}
			}
		}

		if(id_sound == 4){
			if (soundID4.exists()) {
				try {
					uri = Uri.fromFile(soundID4);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, gv.getSound_list().get(id_sound-1));
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
				}
			}
		}
		
		if(id_sound == 5){
			if (soundID5.exists()) {
				try {
					uri = Uri.fromFile(soundID5);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			} else {
				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, R.raw.online);
					mp.setVolume(odnak, odnak);
					mp.start();
				}catch(Exception e){
				}
			}
		}
		
		if(id_sound == 6){
			if (soundID6.exists()) {
				try {
					uri = Uri.fromFile(soundID6);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			}else {
				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}

					// Entry 4 of the list is the offline sound, so id 6 reaches it through id−2.
					mp = MediaPlayer.create(this, gv.getSound_list().get(id_sound - 2));
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			}
		}
		
		if(id_sound == 7){
			if (soundID7.exists()) {
				try {
					uri = Uri.fromFile(soundID7);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			}else {
				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, R.raw.sos);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			}
		}
		
		if(id_sound == 8){
			if (soundID8.exists()) {
				try {
					uri = Uri.fromFile(soundID8);
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if (mp != null) {
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, uri);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			}else {
				try {
					if (mp != null && mp.isPlaying()) {
						mp.stop();
					}
					if(mp != null){
						mp.release();
						mp = null;
					}

					mp = MediaPlayer.create(this, R.raw.auction);
					mp.setVolume(odnak, odnak);
					mp.start();
				} catch (Exception e) {
				}
			}
		}
	}

    
    /**
     * Clears the trip store and writes the current trip state, so that a restarted process can
     * continue the fare. The active order is stored as a '|'-joined string and the entered areas
     * as a comma-joined string. The double totals are stored as floats, so they come back with
     * float precision. apply() writes in the background.
     */
    public void saveTaxom(){  	
		SharedPreferences.Editor e = getSharedPreferences("saveTaxom", MODE_PRIVATE).edit();
		e.clear();
        
		String my_order_active = null;
		if(gv.getMy_order_active() != null){
			for(int i = 0; i < gv.getMy_order_active().length; i++){
				if(my_order_active == null){
					my_order_active = gv.getMy_order_active()[i];
				}else{
					my_order_active = my_order_active + "|" + gv.getMy_order_active()[i];				
				}
			}
		}
	    // Putting a null string removes the key, so no active order leaves the key absent.
	    e.putString("My_order_active", my_order_active);

	    e.putFloat("Distance", (float)gv.getDistance());
	    e.putFloat("Summ_dist", (float)gv.getSumm_dist());
	    e.putFloat("Summ_dist_min", (float)gv.getSumm_dist_min());
	    e.putFloat("Price_start", (float)gv.getPrice_start());
	    e.putLong("Last_time_active_gps", gv.get_Last_time());
	    
	    if(gv.getArea_in() != null){    	
	    	String in = "";
	    	for(int i = 0; i < gv.getArea_in().length; i++){
	    		if(i == gv.getArea_in().length-1){
	    			in = in + gv.getArea_in()[i];
	    		}else{
	    			in = in + gv.getArea_in()[i] + ",";
	    		}	    		
	    	}
	    	e.putString("Area_in", in);
	    }
	    
	    e.putFloat("Summ_area_add", (float)gv.getSumm_area_add());
	    e.putFloat("Price_finish", (float)gv.getPrice_finish());
	    e.putFloat("Summ_finish_with_bonuses", (float)gv.getSumm_finish_with_bonuses());
	    e.putFloat("Summ_bonus_fact", (float)gv.getSumm_bonus_fact());
	    e.putInt("Time_wait", gv.getTime_wait());
	    e.putInt("Time_wait_to_wait", gv.getTime_wait_to_wait());
	    e.putBoolean("Time_waiting", gv.isTime_waiting());
	    e.putBoolean("First_start", gv.isFirst_start());
	    e.putBoolean("Tracker_on", gv.isTracker_on());
	    e.putInt("Tarif_select", gv.getTarif_select());
	    e.putBoolean("IsLeftOrder", gv.isLeftOrder);
	    e.putInt("OrderTime",gv.getTime_order_wait());
		e.putLong("start_left_order",gv.get_time_start_left_order());
	    
	    e.apply();
    }
    
    /**
     * Restores the saved trip only when memory has no active order but one was saved, when the
     * saved distance sum is larger than the one in memory, or when a left order was in progress.
     * In any other case the in-memory totals of a running trip are kept. For example, with 0 in
     * memory and 120.5 saved, the trip is restored.
     */
    public void loadTaxom(){
		SharedPreferences sp = getSharedPreferences("saveTaxom", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
	    
	    if(sp != null
			&&
				((
					gv.getMy_order_active() == null && 
					sp.getString("My_order_active", null) != null)
					|| sp.getFloat("Summ_dist", 0) > gv.getSumm_dist() 
					|| sp.getBoolean("IsLeftOrder",false)) 
		){
	    	String my_order_active = sp.getString("My_order_active", null);
	    	String area_in = sp.getString("Area_in", null);
	    	
	    	if(my_order_active != null){
	    		gv.setMy_order_active(my_order_active.split("\\|"));
	    	}else{
	    		// A restore without a saved active order clears it and sets the error log value to
	    		// 1.
	    		gv.setMy_order_active(null);
	    		gv.setLog_error(1);
	    	}
	    	
	    	gv.setDistance(sp.getFloat("Distance", 0));
	    	gv.setData_clear(9);
	    	gv.setSumm_dist(sp.getFloat("Summ_dist", 0));
	    	gv.setSumm_dist_min(sp.getFloat("Summ_dist_min", 0));
	    	gv.setPrice_start(sp.getFloat("Price_start", 0));

	    	if(area_in != null){
	    		gv.setArea_in(area_in.split(","));
	    	}
	    	
	    	gv.setSumm_area_add(sp.getFloat("Summ_area_add", 0));
	    	gv.setPrice_finish(sp.getFloat("Price_finish", 0));
	    	gv.setSumm_finish_with_bonuses(sp.getFloat("Summ_finish_with_bonuses", 0));
	    	gv.setSumm_bonus_fact(sp.getFloat("Summ_bonus_fact", 0));
	    	gv.setTime_wait(sp.getInt("Time_wait", 0));
	    	gv.setTime_wait_to_wait(sp.getInt("Time_wait_to_wait", 0));
	    	gv.setTime_waiting(sp.getBoolean("Time_waiting", false));
	    	gv.setFirst_start(sp.getBoolean("First_start", true));
	    	gv.setTracker_on(sp.getBoolean("Tracker_on", false));
	    	gv.setTarif_select(sp.getInt("Tarif_select", 0));
	    	gv.isLeftOrder = sp.getBoolean("IsLeftOrder",false);
	    	gv.setTime_order_wait(sp.getInt("OrderTime",0));
			gv.set_Last_time(sp.getLong("Last_time_active_gps",0));
			gv.set_time_start_left_order(sp.getLong("start_left_order",0));
	    }
	    
	    e.remove("saveTaxom");
	    e.clear();
    }
    
    // Расстояние в метрах по сферической формуле, радиус 6366 км
    public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
    	// Coordinates are divided by deg to get radians.
    	double deg = 57.294003F;
    	double a1 = lat_a / deg;
    	double a2 = lng_a / deg;
    	double b1 = lat_b / deg;
    	double b2 = lng_b / deg;

    	// The sum is the dot product of the two points' unit vectors on a sphere, and acos of it
    	// gives the central angle, which is multiplied by the radius. Identical points give a dot
    	// product of 1 and a distance of 0.
    	return Math.acos(Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2)
    			+ Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2)
    			+ Math.sin(a1) * Math.sin(b1)) * 6.366E06;
    }
    
    /**
     * Asks the primary server's route API for the road path between two fixes, sending a JSON body
     * {"points":[from,to]} with the bearer auth key. On a successful reply, each consecutive pair
     * of the decoded polyline is passed to calc_distance_and_sum with the segment's start as the
     * zone test point. If the request fails or its status is false, the straight-line distance to
     * the destination is used.
     */
    public void calcDistanceByRoad(double speed, double from_long, double from_lat, double toLong, double toLat){

		String url = String.format("https://%s/taxi/api/v2/driver/route", gv.getS_ip_address());
		JSONObject jBody = new JSONObject();
		JSONObject jObjectFrom = new JSONObject();
		try {
			jObjectFrom.put("lat",from_lat);
			jObjectFrom.put("lng",from_long);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject jObjectTo = new JSONObject();
		try {
			jObjectTo.put("lat",toLat);
			jObjectTo.put("lng",toLong);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray jArray = new JSONArray();
		jArray.put(jObjectFrom);
		jArray.put(jObjectTo);
		try {
			jBody.put("points",jArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		OkAsyncPost okAsyncPost = new OkAsyncPost(getApplicationContext(),url);
		okAsyncPost.addHeader("Content-Type","application/json");
		okAsyncPost.addHeader("Device","-1");
		okAsyncPost.addHeader("AppVersion","1.0.0");
		okAsyncPost.addHeader("Authorization","Bearer "+gv.getAuthKey());
		okAsyncPost.addBodyString(jBody.toString());
		okAsyncPost.doRequest(new OkAsyncPost.CustomCallback() {
					@Override
					public void onSucess(final String value) {
						JSONObject jResponse = null;
						try {
							jResponse = new JSONObject(value);

						} catch (JSONException e) {
							e.printStackTrace();

						}

						// optBoolean defaults to false, so a reply without a status or one that is
						// not JSON falls back to the straight line.
						if (jResponse != null && jResponse.optBoolean("status", false)) {
							Route route = new Gson().fromJson(value, Route.class);
							String encodedString = route.getResponse().getRoute();

							List<LatLng> list = PolyUtil.decode(encodedString);

							// A polyline of n points yields n−1 segments, so each stretch is
							// charged separately and zone surcharges are checked along the way.
							for (int i = 0; i < list.size()-1; i++) {
								double dist = gps2m(
										list.get(i).latitude,
										list.get(i).longitude,
										list.get(i+1).latitude,
										list.get(i+1).longitude);
								calc_distance_and_sum(speed,dist, list.get(i).longitude, list.get(i).latitude);
							}

						} else {
							double distance = gps2m(from_lat,from_long,toLat,toLong);
							calc_distance_and_sum(speed,distance, toLong, toLat);
						}
					}

					@Override
					public void onFailure(final String value) {
						double distance = gps2m(from_lat,from_long,toLat,toLong);
						calc_distance_and_sum(speed,distance,toLong,toLat);
					}
				});
	}


	//вызывается при каждом новом пакете gps
	public void calc_distance_and_sum(double speed,double current_distance, double from_long, double from_lat){

		// Only counts movement: the speed must be under 200, at or above the waiting-speed
		// threshold, and the distance must be positive. Below the threshold nothing changes here,
		// so waiting is left to other code. The per-km price is built in stages: the base tariff,
		// a zone override, a km band, a time-tariff adjustment and the minimum-distance rule. The
		// segment is then charged according to the tracker type.
		if(speed < 200 && speed >= gv.getT_speed_wait() && current_distance > 0){
			if(!Float.isNaN((float)Math.rint(current_distance))){
				// The distance is added in whole meters; for example, 12.6 m adds 13.
				gv.setDistance(gv.getDistance() + (float)Math.rint(current_distance));
				gv.setData_clear(10);
			}else{
				gv.setData_clear(11);
			}

			double cost_km = 0;
			if(gv.getTarif_list() != null && gv.getTarif_list().length > 0){
				// Tariff rows are offset by one from tarif_select, and column 3 holds the base
				// per-km price.
				if(!gv.getTarif_list()[gv.getTarif_select()+1][3].isEmpty()){
					cost_km = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select()+1][3]);
				}
				TrackerActivity.cost_km = cost_km;
			}
			// tariff_info collects trace text for each segment. Later stages append to it.
			gv.setTariff_info(gv.getTariff_info()+"tariffprice="+TrackerActivity.cost_km+"_/_tariff_select="+String.valueOf(gv.getTarif_select()+1));


			if(gv.getArea_border() != null && gv.getTarif_area() != null){
		    	ArrayList<LatLng> PointsList = new ArrayList<>();
		    	boolean inside_area = false;

		    	// Each border row has the area id in position 0 and then coordinate pairs. Each
		    	// point is built as LatLng(row[j], row[j−1]); for example, j=2 gives
		    	// LatLng(row[2], row[1]). The test point is the segment's start.
		    	for(int i = 0; i < gv.getArea_border().length; i++){

		    		int[] lat = new int[(gv.getArea_border()[i].length-1)/2];
		    		int[] lng = new int[(gv.getArea_border()[i].length-1)/2];
		    		PointsList.clear();

		    		for(int j = 1; j < gv.getArea_border()[i].length; j++){
						if (j % 2 == 0) {
							lat[j / 2 - 1] = (int) (Double.parseDouble(gv.getArea_border()[i][j - 1]) * 100000);
							lng[j / 2 - 1] = (int) (Double.parseDouble(gv.getArea_border()[i][j]) * 100000);
							PointsList.add(new LatLng(Double.parseDouble(gv.getArea_border()[i][j]), Double.parseDouble(gv.getArea_border()[i][j - 1])));
						}
					}

                    // With geodesic=false, the polygon edges are treated as rhumb lines.
                    inside_area = PolyUtil.containsLocation(new LatLng(from_lat,from_long),PointsList,false);
					
					if(inside_area){
						gv.setTariff_info(gv.getTariff_info()+"inzone_/_");
					}else{
						gv.setTariff_info(gv.getTariff_info()+"outzone_/_");
					}


		    		if(inside_area){
		    			String area_id = gv.getArea_border()[i][0];
		
		    			for(int j = 0; j < gv.getTarif_area().length; j++){
			    			// A zone row applies when its column 1 is the area id and its column 0
			    			// is the selected tariff's id.
			    			if(gv.getTarif_area()[j][1].equals(area_id) && gv.getTarif_area()[j][0].equals(String.valueOf(gv.getTarif_select()+1))){
			    				gv.setTariff_info(gv.getTariff_info()+"zoneinfo="+Arrays.toString(gv.getTarif_area()[j])+"_/_");

			    				if(gv.getTarif_area_time() != null){
			    					for(int k = 0; k < gv.getTarif_area_time().length; k++){
			    						if(gv.getTarif_area_time()[k][1].equals(gv.getTarif_area()[j][1]) && gv.getTarif_area_time()[k][0].equals(String.valueOf(gv.getTarif_select()+1))){
			    							
			    							// Only the first eight characters, HH:mm:ss, of the
			    							// window start and end are parsed. The order time is
			    							// taken from the pre-order time in column 4 if set,
			    							// otherwise from column 19, using the part after the
			    							// space and before '+'. For example, "14:20:00+03"
			    							// gives 51 600 s. For a left order, the stored start
			    							// time is used as it is.
			    							String time_t = gv.getTarif_area_time()[k][6].substring(0, 8);
			    							String time_f = gv.getTarif_area_time()[k][7].substring(0, 8);
			    							SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
											try {
												Date d = f.parse(time_t);
												long timeStrt = d.getHours()*60 * 60 + d.getMinutes()*60 + d.getSeconds();
												d = f.parse(time_f);
												long timeEnd = d.getHours()*60 * 60 + d.getMinutes()*60 + d.getSeconds();
												long orderTime;
                                                if (!Global_vars.isLeftOrder) {
													String str_time;
													String strTimePredOrder = gv.getMy_order_active()[19];
													if (!gv.getMy_order_active()[4].equals(""))
														strTimePredOrder = gv.getMy_order_active()[4];
													String ordTime = strTimePredOrder.split(" ")[1];
													String[] parts = ordTime.split("\\+");
													str_time = parts[0];
													d = new SimpleDateFormat("HH:mm:ss").parse(str_time);
													orderTime = d.getHours() * 60 * 60 + d.getMinutes() * 60 + d.getSeconds();

												}else {
                                                    orderTime = gv.get_time_start_left_order();
                                                }

                                                // The window is exclusive at both ends; for example,
                                                // 08:00:00–20:00:00 (28 800–72 000 s) contains 51
                                                // 600. A matching time row is copied over the zone
                                                // row for this segment only.
                                                if(timeStrt< orderTime && orderTime<timeEnd){
													gv.getTarif_area()[j] = gv.getTarif_area_time()[k].clone();
													gv.setTariff_info(gv.getTariff_info()+"intimezoneinfo_"+Arrays.toString(gv.getTarif_area()[j])+"____");
												}
											} catch (Exception me) {
												me.printStackTrace();
											}
										}
									}
								}

			    				// Compared before any use, so that after this segment the swapped
			    				// rows can be put back from the unedited copy.
			    				boolean not_edit_tarif_area = Arrays.deepEquals(gv.getTarif_area(), gv.getNot_edit_tarif_area());

			    				// A zone per-km price of 0 means the price is kept as it was.
			    				if(Double.parseDouble(gv.getTarif_area()[j][3]) != 0){
									cost_km = Double.parseDouble(gv.getTarif_area()[j][3]);
									TrackerActivity.cost_km = cost_km;
								}

								// The entry surcharge in column 2 is charged once for each area
								// per trip. The area id is added to area_in, which saveTaxom
								// persists, so a re-entry or a restarted process does not charge
								// it again.
								boolean not_in_list = true;

								if(gv.getArea_in() != null){
									for(int k = 0; k < gv.getArea_in().length; k++){
										if(gv.getArea_in()[k].equals(gv.getTarif_area()[j][1])){
											not_in_list = false;
										}
									}
								}
								if(not_in_list && Double.parseDouble(gv.getTarif_area()[j][2]) >= 0){
									if(gv.getArea_in() == null){
										gv.setArea_in(new String[1]);

									}else{
										String[] area_in_old = gv.getArea_in();
										gv.setArea_in(new String[area_in_old.length + 1]);

										for(int k = 0; k < area_in_old.length; k++){
											gv.getArea_in()[k] = area_in_old[k];
										}
									}

									gv.getArea_in()[gv.getArea_in().length-1] = gv.getTarif_area()[j][1];

									if(!inside_area || gv.getArea_in().length > 0){
										gv.setSumm_area_add(gv.getSumm_area_add() + Double.parseDouble(gv.getTarif_area()[j][2]));
									}
								}

								if(gv.getNot_edit_tarif_area() != null){
									if(!not_edit_tarif_area){
										gv.clone_to_Tarif_area(gv.getNot_edit_tarif_area());
									}
								}
							}
						}
					}
				}
			}

			// Per-km bands: column 0 is the tariff id, columns 1 and 2 are the lower and upper km
			// bounds (both exclusive), and column 3 is the price. For example, 7400 m falls in the
			// band (5, 10).
			if(gv.getTarif_list() != null && gv.getTarif_km() != null){
				for(int i = 0; i < gv.getTarif_km().length; i++){
					if(Integer.parseInt(gv.getTarif_km()[i][0]) == gv.getTarif_select()+1){
						if(gv.getDistance()/1000.0 > Double.parseDouble(gv.getTarif_km()[i][1]) && gv.getDistance()/1000.0 < Double.parseDouble(gv.getTarif_km()[i][2])){
							cost_km = Double.parseDouble(gv.getTarif_km()[i][3]);
							TrackerActivity.cost_km = cost_km;
							gv.setTariff_info(gv.getTariff_info()+"inkmteriffinfo="+Arrays.toString(gv.getTarif_km()[i])+"_/_");
						}
					}
				}
			}


			if(gv.getTarif_list() != null && gv.getTarif_time() != null){
                try {

                    // The time tariff adjusts the current price: type 0 replaces it, 1 adds to it,
                    // and 2 adds a percentage. For example, 20 with type 2 and 15 gives 23. A
                    // negative type leaves the price unchanged.
                    TrackerActivity.TypeCostKm type = TrackerActivity.getCalcPriceByTimeTariff(gv);
                    if (type.type >= 0) {
                                switch (type.type) {
                                    case 0:
                                        cost_km = type.price;
                                        TrackerActivity.cost_km = cost_km;
                                        break;
                                    case 1:
                                        cost_km = cost_km + type.price;
                                        TrackerActivity.cost_km = cost_km;
                                        break;
                                    case 2:
                                        cost_km = cost_km + (cost_km * type.price) / 100;
                                        TrackerActivity.cost_km = cost_km;
                                        break;
                                    default:

                                }
                    }

                    gv.setTariff_info(gv.getTariff_info()+"intimetariffinfo="+ TrackerActivity.cost_km+"_"+type.type +"_/_");
                }catch(Exception e){
                	e.printStackTrace();
				}

            }

			// While the trip is shorter than the tariff's minimum km in column 1, the segment is
			// charged into summ_dist_min at the minimum price in column 2 divided by that km. For
			// example, 90 for 3 km gives 30 per km, and a 250 m segment adds 7.5. The price is
			// then set to 0, so summ_dist does not grow.
			if(gv.getTarif_list() != null && !gv.getTarif_list()[gv.getTarif_select()+1][1].isEmpty()){
				if(gv.getDistance()/1000.0 < Double.parseDouble(gv.getTarif_list()[gv.getTarif_select()+1][1])){
				    cost_km = Double.parseDouble(gv.getTarif_list()[gv.getTarif_select()+1][2]) / Double.parseDouble(gv.getTarif_list()[gv.getTarif_select()+1][1]);
				    TrackerActivity.cost_km = cost_km;
					gv.setSumm_dist_min(gv.getSumm_dist_min() + (current_distance * cost_km) / 1000.0);
				    cost_km = 0;
				}
			}

			// Type 0 adds this segment at the current price. Type 1 recomputes the sum from the
			// whole distance at the current price; for example, 5000 m at 20 gives 100.
			switch(gv.getTracker_type()){
				case 0:
					gv.setSumm_dist(gv.getSumm_dist() + (current_distance * cost_km) / 1000.0);
					break;
				case 1:
					gv.setSumm_dist((gv.getDistance() * cost_km) / 1000.0);
					break;
				default:	
			}
	    	// Movement above the threshold ends any waiting in progress.
	    	gv.setTime_wait_to_wait(0);
	    	gv.setTime_waiting(false);
		}
    }
    
    /**
     * The latitude is shifted by 2 degrees and converted to radians. The factor 6378137 appears in
     * both numerator and denominator and cancels, so the result is ln(B)/ln(B·A).
     */
    public double Ko(double latitude){
    	double f = 0.0033528106718309896;
    	double lat = (latitude - 2) * Math.PI / 180;
    	double ex = Math.sqrt(2 * f - Math.pow(f, 2));
    	double snx = Math.sin(lat);
    	double cnx = (1 -ex * snx) / (1 + ex * snx);
    	double A = Math.pow(cnx, ex / 2);
    	double B = Math.tan(Math.PI / 4 + lat / 2);
    	return 6378137 * Math.log(B) / (6378137 * Math.log(B * A));
    }

	/**
	 * Writes to the default preferences with commit(), so the value is on disk before the next
	 * line of the caller runs.
	 */
	public static void saveDataPref(Context con, String key, String data) {
		PreferenceManager.getDefaultSharedPreferences(con).edit().putString(key, data).commit();
	}

	/**
	 * Returns null, so clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("dlfi3fsdfsd","---------");

        	String allowed_location_providers = "";

        	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
            	return;
            }else{
            	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            	
            	if(gv.need_check_work_with_gps){
							allowed_location_providers = Settings.Secure.getString(getContentResolver(),
																		  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            		boolean status_gps_provider = lm!=null&&lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
					 try {
						 status_gps_provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

					 } catch(Exception ex) {
						 ex.printStackTrace();
					 }

					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ){
            			if(!status_gps_provider) {
							Intent intentNew = new Intent(getApplicationContext(), MenuActivity.class);
							intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentNew);
						}
            		}else if(!(status_gps_provider && allowed_location_providers!=null && allowed_location_providers.contains(LocationManager.GPS_PROVIDER))){
						Intent intentNew = new Intent(getApplicationContext(), MenuActivity.class);
	            		intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(intentNew);
            		}
            	}
            }
        }
    };

    
	public LocationListener locationListener = new LocationListener() {
		// Stores each fix as the current position. While the tracker is on and a previous fix
		// exists, it charges the segment since that fix. The fix is then saved as the last one
		// even while the tracker is off, so the first segment after the tracker starts begins at
		// the latest fix.
		public void onLocationChanged(Location location) {
			if (location == null) {
				return;
			}
			
			// At zero distance every fix moves the start point, so the start is the last fix
			// before movement was first counted.
			if(gv.getDistance() == 0){
				startLat = location.getLatitude();
				startLon = location.getLongitude();
			}
			
			gv.setLatitude(location.getLatitude());
			gv.setLongitude(location.getLongitude());
		    
			if(gv.isTracker_on()){
				if(gv.getLast_location() != null){ 
					double segmentDistance = gps2m(gv.getLatitude_last(), gv.getLongitude_last(), gv.getLatitude(), gv.getLongitude());
					
					double timeDiff = 0;
					if (gv.get_Last_time() > 0){
						timeDiff = System.currentTimeMillis() - gv.get_Last_time();
					}
						
					double speedCalc = 0;
					if (timeDiff > 0){
						// Speed in km/h from the segment and the elapsed ms; for example, 50 m in
						// 4000 ms gives 0.05 / (4000/3 600 000) = 45 km/h. Without a previous
						// timestamp the speed stays 0.
						speedCalc = ((segmentDistance / 1000.0) / (timeDiff / 1000.0 /60.0/60.0));
					}

					Log.i("GPS", "Dist:" + segmentDistance + " Speed:" + location.getSpeed() + " Speed_calc:" + Math.round(speedCalc)+ " mSec" + timeDiff);
				
					// A non-zero distance coefficient scales every segment; for example, 1.05
					// turns 100 m into 105 m.
					if(gv.get_dist_coef() != 0){
						segmentDistance = segmentDistance * gv.get_dist_coef();
					}
					
					try{
						gv.setTariff_info("package="+getPackageName()+"_/_Version="+BuildConfig.VERSION_NAME+
								"_/_"+Arrays.toString(gv.getTarif_list()[gv.getTarif_select()+1])+"_/_"+"speed"+speedCalc+"_/_"+"Csection="+segmentDistance+"_/_");
					}catch (Exception e){
						gv.setTariff_info("package="+getPackageName()+"_/_Version="+BuildConfig.VERSION_NAME+
								"_/_"+"someerrorwithtariff"+"");
					}
					// A segment is dropped when it is NaN, when it exceeds 200 m and big sections
					// are not allowed, or when the speed is above 200. A segment over 200 m
					// therefore reaches the road route only when big sections are allowed.
					if (Float.isNaN((float)segmentDistance) || (!gv.getCalc_dist_when_big_section() && segmentDistance > 200) || (speedCalc > 200)){
						segmentDistance = 0;
					}
					
					if(segmentDistance > 200 && gv.getCalc_dist_from_last_loc_by_road()) calcDistanceByRoad(speedCalc,gv.getLongitude_last(),gv.getLatitude_last(),location.getLongitude(),location.getLatitude());
					else calc_distance_and_sum(speedCalc,segmentDistance, location.getLongitude(), location.getLatitude());
					
					times = System.currentTimeMillis();
				}else{ 
					gv.setTariff_info("gpsPROBLEM");
				}
			} 
	
			gv.setLast_location(location);
			gv.setLatitude_last(location.getLatitude());
			gv.setLongitude_last(location.getLongitude());
			gv.set_Last_time(System.currentTimeMillis());
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
			Log.i("locationChanged", "Provider enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("sdlfdfeqwfsd", "status " + status);
			Log.i("locationChanged", "onGpsStatusChange");


		}
	};
	long times = System.currentTimeMillis();
}
