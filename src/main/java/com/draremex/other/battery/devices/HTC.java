package com.draremex.other.battery.devices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * HTC: Boost+ (pitroad) screen, together with the doze exemption.
 */
public class HTC extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "htc";
    }

    @Override
    public boolean needToUseAlongwithActionDoseMode() {
        return true;
    }

    @Override
    public boolean isActionPowerSavingAvailable(Context context) {
        return getActionPowerSaving(context) != null;
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        return component(context, "com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
    }

    private Intent component(Context context, String pkg, String cls) {
        Intent intent = createIntent().setComponent(new ComponentName(pkg, cls));
        return isIntentAvailable(context, intent) ? intent : null;
    }
}
