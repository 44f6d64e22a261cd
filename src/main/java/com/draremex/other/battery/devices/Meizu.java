package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Meizu (Flyme): power permission screen, else the app security screen.
 */
public class Meizu extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "meizu";
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = createIntent().setAction("com.meizu.power.PowerAppKilledNotification");
        if (isIntentAvailable(context, intent)) return intent;
        intent = component(context, "com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity");
        if (intent != null) return intent;
        intent = createIntent().setAction("com.meizu.safe.security.SHOW_APPSEC");
        intent.putExtra("packageName", context.getPackageName());
        return isIntentAvailable(context, intent) ? intent : null;
    }
}
