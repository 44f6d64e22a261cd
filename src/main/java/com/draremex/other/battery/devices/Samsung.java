package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Samsung: Device care battery screen, together with the doze exemption.
 */
public class Samsung extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "samsung";
    }

    @Override
    public boolean needToUseAlongwithActionDoseMode() {
        return true;
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = createIntent().setAction("com.samsung.android.sm.ACTION_BATTERY");
        if (isIntentAvailable(context, intent)) return intent;
        for (String pkg : new String[]{"com.samsung.android.lool", "com.samsung.android.sm_cn", "com.samsung.android.sm"}) {
            intent = component(context, pkg, "com.samsung.android.sm.ui.battery.BatteryActivity");
            if (intent != null) return intent;
        }
        return null;
    }
}
