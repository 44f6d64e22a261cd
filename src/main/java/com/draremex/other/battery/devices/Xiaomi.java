package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Xiaomi (MIUI): per-app battery saver, else the auto-start manager.
 */
public class Xiaomi extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "xiaomi";
    }

    /** Also matches phones that report a MIUI version under another brand (e.g. Redmi, POCO). */
    @Override
    public boolean isThatRom() {
        String miui = getMiuiRomName();
        return super.isThatRom() || (miui != null && !miui.trim().isEmpty());
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = component(context, "com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        if (intent != null) {
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("package_label", getApplicationName(context));
            return intent;
        }
        intent = createIntent().setAction("miui.intent.action.OP_AUTO_START");
        if (isIntentAvailable(context, intent)) return intent;
        return component(context, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }
}
