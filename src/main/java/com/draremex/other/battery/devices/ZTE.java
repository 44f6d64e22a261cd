package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * ZTE: HeartyService app clearing settings, else its auto-run manager.
 */
public class ZTE extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "zte";
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = component(context, "com.zte.heartyservice", "com.zte.heartyservice.setting.ClearAppSettingsActivity");
        if (intent != null) return intent;
        return component(context, "com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager");
    }
}
