package com.draremex.other.battery.devices;

import android.content.Context;
import android.content.Intent;

/**
 * Vendor-specific battery settings of one ROM family.
 */
public interface DeviceBase {

    /** True when the phone runs this vendor's ROM. */
    boolean isThatRom();

    /** Lowercase vendor name, e.g. "xiaomi". */
    String getDeviceManufacturer();

    /** True when the vendor screen alone is not enough and Android's doze exemption is also needed. */
    boolean needToUseAlongwithActionDoseMode();

    boolean isActionDozeModeNotNecessary(Context context);

    /** Android's battery-optimisation screen, or null when not needed. */
    Intent getActionDozeMode(Context context);

    boolean isActionPowerSavingAvailable(Context context);

    /** The vendor screen that stops the ROM from killing the app, or null when none resolves. */
    Intent getActionPowerSaving(Context context);
}
