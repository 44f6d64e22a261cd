package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * LeEco (Letv): background app manager, else auto-boot manager.
 */
public class Letv extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "letv";
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = component(context, "com.letv.android.letvsafe", "com.letv.android.letvsafe.BackgroundAppManageActivity");
        if (intent != null) return intent;
        return component(context, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }
}
