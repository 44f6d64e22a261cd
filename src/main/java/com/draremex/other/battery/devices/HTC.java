package com.draremex.other.battery.devices;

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

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        return component(context, "com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
    }
}
