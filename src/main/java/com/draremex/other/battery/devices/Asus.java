package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Asus: Mobile Manager auto-start screen, else Android's battery optimisation screen.
 */
public class Asus extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "asus";
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = component(context, "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
        if (intent != null) return intent;
        intent = getActionDozeMode(context);
        return isIntentAvailable(context, intent) ? intent : null;
    }
}
