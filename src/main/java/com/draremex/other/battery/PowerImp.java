/*
 * Asks the user, through a dialog built on the given context, to let the app escape vendor power
 * saving, and records under "power_ask" in the default shared preferences that the question was
 * put. The proceed button runs requestPermission, which sets the flag and then starts the action
 * from PowerOpt only when PowerOpt reports one available. The caller's listener is still called
 * afterwards, even if that step throws.
 */
package com.draremex.other.battery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import faeton.drive.R;

public class PowerImp extends ContextWrapper{
    Context context;
    private SharedPreferences mPreferences;

    public PowerImp(Context base){
        super(base);
        context=base;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isOptimizationAsk() {
        // False until requestPermission has run once.
        return mPreferences.getBoolean("power_ask", false);
    }

    public void requestPermission() {
        // The flag is saved before the action, so it stays set even when no action exists or
        // starting it fails.
        mPreferences.edit().putBoolean("power_ask", true).apply();
        PowerOpt powerOpt = new PowerOpt(getApplicationContext());
        if (powerOpt.isActionAvailable()) {
            powerOpt.doPowerSaving();
        }
    }

    public AlertDialog requestPermission(final DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.power_permission_title)
                .setMessage(R.string.power_permission_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            requestPermission();
                        } catch (Exception e) {
                            // ignored, the listener is still notified
                        } finally {
                            if (listener != null) {
                                listener.onClick(dialog, which);
                            }
                        }
                    }
                }).create();
    }


}
