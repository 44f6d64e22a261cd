package com.draremex.other.battery;

import android.content.Context;
import android.content.Intent;

import com.draremex.other.battery.devices.DeviceBase;

/**
 * Opens the vendor screen that keeps the ROM from killing the app in the background.
 * Intents carry FLAG_ACTIVITY_NEW_TASK, so the application context is enough.
 */
public class PowerOpt {

    private final Context ctx;
    private final DeviceBase device;

    public PowerOpt(Context ctx) {
        this.ctx = ctx;
        // null when no known ROM matches
        this.device = new DevicesManager(ctx).getDevice();
    }

    public boolean isActionAvailable() {
        return device != null && device.isActionPowerSavingAvailable(ctx)
                && device.getActionPowerSaving(ctx) != null;
    }

    /**
     * Starts the vendor screen and, for ROMs that also need it, Android's doze exemption screen.
     * May throw (e.g. ActivityNotFoundException); the caller catches it.
     */
    public void doPowerSaving() {
        if (device == null) return;
        Intent saving = device.getActionPowerSaving(ctx);
        if (saving != null) ctx.startActivity(saving);
        if (device.needToUseAlongwithActionDoseMode() && !device.isActionDozeModeNotNecessary(ctx)) {
            Intent doze = device.getActionDozeMode(ctx);
            // skip when the vendor screen already was the doze screen
            if (doze != null && (saving == null || !doze.filterEquals(saving))) ctx.startActivity(doze);
        }
    }
}
