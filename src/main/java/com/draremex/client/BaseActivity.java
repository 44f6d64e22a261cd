/*
 * Base for the app's screens: it sets a locale, watches for GPS being switched off and shows a
 * blocking dialog that sends the user to location settings. onCreate loads the shared Global_vars
 * first, then runs the GPS check before the subclass builds its layout. onResume registers a
 * provider-change receiver once, and it stays registered until onDestroy. The receiver reopens the
 * dialog when GPS goes off and dismisses it when GPS comes back. DialogGps uses the dialogGps
 * builder field as a guard, so only one dialog is shown at a time.
 */
package com.draremex.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.draremex.data.Global_vars;

import java.util.Locale;

@SuppressLint("Registered")
public abstract class BaseActivity extends Activity {
	/**
	 * The dialog currently on screen; together with dialogGps, it is nulled once GPS is back on,
	 * so a later outage can show a new dialog.
	 */
	AlertDialog shownGpsDialog;
	AlertDialog.Builder dialogGps;
	Global_vars gv;
	private BroadcastReceiver mGpsSwitchStateReceiver;
	
	public static void changeLocale(Context context, String lang)
    {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
     protected void onResume() {
     		// Registered only the first time the activity resumes, because onPause does not
     		// unregister it; later resumes reuse the same receiver.
     		if (mGpsSwitchStateReceiver == null) {
     			mGpsSwitchStateReceiver = new BroadcastReceiver() {
     				@Override
     				public void onReceive(Context context, Intent intent) {
     					gv = (Global_vars) getApplicationContext();
     					LocationManager lmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
     				    final boolean enabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
     					if (!enabled)
     					{
     						// Prompts only when the work_with_gps setting is "t".
     						if (gv.getWork_with_gps().equals("t"))
     							DialogGps();
     					}
     					else
     					{
     						if ((dialogGps!=null) && (shownGpsDialog!=null))
     						{
     							shownGpsDialog.dismiss();
     							// Reaches this branch only if a GPS dialog is actually showing.
     							gv.need_check_work_with_gps=false;
     							dialogGps=null;
     							shownGpsDialog = null;
     						}
     					}
     				}
     			};

     			 IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
     			 filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
     			 registerReceiver(mGpsSwitchStateReceiver, filter);
     		}

            super.onResume();
    }

    @Override
	 protected void onDestroy() {
	        try{	
	        	if (mGpsSwitchStateReceiver != null) {
	        		unregisterReceiver(mGpsSwitchStateReceiver);
	        		mGpsSwitchStateReceiver=null;
	        	}
	        }
	         catch (Exception e) {}
	        super.onDestroy();
	  }

	public void DialogGps(){
     	String provider = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
     	LocationManager lm = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE);
     	boolean enabled = false;
        try
        {
        	enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
 	// On SDK 30 and below, GPS also counts as off unless the LOCATION_PROVIDERS_ALLOWED setting
 	// string contains the gps provider. Newer versions rely only on isProviderEnabled.
 	if(android.os.Build.VERSION.SDK_INT<=30)
 	{
           if (!(enabled && provider!=null && provider.contains(LocationManager.GPS_PROVIDER) ))
           {
        	   if (dialogGps==null)
        	   {

				   // A running tracker is paused while the user is asked to turn GPS on.
				   if (gv.isTracker_on())
					   gv.setTrackerState(Global_vars.Job.PAUSE);

				   dialogGps = new AlertDialog.Builder(this);
						   dialogGps.setMessage(getResources().getString(R.string.t_turn_on_gps));
						   dialogGps.setPositiveButton(getResources().getString(R.string.btn_setup_gps),
								   new android.content.DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   dialog.dismiss();
										   Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										   startActivity(i);
										   dialogGps = null;
										   shownGpsDialog = null;
									   }
								   });
						   dialogGps.setNegativeButton(getString(R.string.btn_cancel2),
								   new android.content.DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   final LocationManager lmanager = (LocationManager) BaseActivity.this.getSystemService(Context.LOCATION_SERVICE);
										   boolean enabledval = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
										   // While GPS is still off, Cancel shows the same builder
										   // again. Together with setCancelable(false), this keeps
										   // the user in the prompt until GPS is enabled.
										   if (!enabledval) {
											   dialog.dismiss();
											   shownGpsDialog = dialogGps.show();
										   }

									   }
								   });
						   dialogGps.setCancelable(false);
						   shownGpsDialog = dialogGps.show();
					   }
			   }
         }
 	else
 	{
 		if (!(enabled ))
           {
        	   if (dialogGps==null)
        	   {

				   if (gv.isTracker_on())
					   gv.setTrackerState(Global_vars.Job.PAUSE);

				   dialogGps = new AlertDialog.Builder(this);
						   dialogGps.setMessage(getResources().getString(R.string.t_turn_on_gps));
						   dialogGps.setPositiveButton(getResources().getString(R.string.btn_setup_gps),
								   new android.content.DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   dialogGps = null;
										   shownGpsDialog = null;
										   dialog.dismiss();
										   Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										   // On newer SDKs the settings screen is opened for a
										   // result with request code 729.
										   startActivityForResult(i, 729);


									   }
								   });
						   dialogGps.setNegativeButton(getString(R.string.btn_cancel2),
								   new android.content.DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   final LocationManager lmanager = (LocationManager) BaseActivity.this.getSystemService(Context.LOCATION_SERVICE);
										   boolean enabledval = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
										   if (!enabledval) {
											   dialog.dismiss();
											   shownGpsDialog = dialogGps.show();
										   }
									   }
								   });
						   dialogGps.setCancelable(false);
						   shownGpsDialog = dialogGps.show();
					   }
			   }
 		
 		
 	}

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate because DialogGps, called below, reads gv.
        gv = (Global_vars)getApplicationContext();

        // Only for this package name, the "uk" locale is forced on both this activity's resources
        // and the application's resources, and it is made the JVM default.
        if(getApplicationContext().getPackageName().equals("driver.edst"))
        {
            changeLocale(this,"uk");

            Resources res = this.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.setLocale(new Locale("uk"));
            res.updateConfiguration(conf, dm);
            Locale locale = new Locale("uk");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getApplicationContext().getResources().updateConfiguration(config,getApplicationContext().getResources().getDisplayMetrics());
        }

        LocationManager lmanager= (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	if (!enabled)
        	{
        		if (gv.getWork_with_gps().equals("t"))
        			DialogGps();
        	}
        super.onCreate(savedInstanceState);
        
    }


}
