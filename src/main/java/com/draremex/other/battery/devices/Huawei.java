package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Huawei/Honor (EMUI): protected apps, else the start-up manager.
 */
public class Huawei extends DeviceAbstract {

    @Override
    public String getDeviceManufacturer() {
        return "huawei";
    }

    /** Also matches phones that report an EMUI version under another brand. */
    @Override
    public boolean isThatRom() {
        String emui = getEmuiRomName();
        return super.isThatRom() || (emui != null && !emui.trim().isEmpty());
    }

    /** The first screen that resolves on this phone, or null. */
    @Override
    public Intent getActionPowerSaving(Context context) {
        Intent intent = createIntent().setAction("huawei.intent.action.HSM_PROTECTED_APPS");
        if (isIntentAvailable(context, intent)) return intent;
        intent = component(context, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        if (intent != null) return intent;
        return component(context, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
    }
}
