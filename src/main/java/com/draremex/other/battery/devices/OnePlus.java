package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * OnePlus: auto-launch (chain launch) list, together with the doze exemption.
 */
public class OnePlus extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "oneplus";
    }

    @Override
    public boolean needToUseAlongwithActionDoseMode() {
        return true;
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = component(context, "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
        if (intent != null) return intent;
        intent = getActionDozeMode(context);
        return isIntentAvailable(context, intent) ? intent : null;
    }
}
