/*
 * Picks the vendor handler for the running phone by asking each of nine fixed handlers whether it
 * matches the ROM. When several match, it logs their names and still returns the first in list
 * order; when none match, it returns null.
 */
package com.draremex.other.battery;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.draremex.other.battery.devices.Asus;
import com.draremex.other.battery.devices.DeviceAbstract;
import com.draremex.other.battery.devices.DeviceBase;
import com.draremex.other.battery.devices.HTC;
import com.draremex.other.battery.devices.Huawei;
import com.draremex.other.battery.devices.Letv;
import com.draremex.other.battery.devices.Meizu;
import com.draremex.other.battery.devices.OnePlus;
import com.draremex.other.battery.devices.Samsung;
import com.draremex.other.battery.devices.Xiaomi;
import com.draremex.other.battery.devices.ZTE;

import java.util.ArrayList;
import java.util.List;

class DevicesManager extends ContextWrapper {
	/**
	 * List order settles ties in getDevice.
	 */
	private DeviceAbstract[] deviceBaseList = new DeviceAbstract[]{
			new Asus(), new Huawei(), new Letv(), new Meizu(),
			new OnePlus(), new HTC(), new Samsung(), new Xiaomi(), new ZTE()};

	DevicesManager(Context base) {
		super(base);
	}

	DeviceBase getDevice() {
		// This local list shadows the field of the same name and holds only the matches.
		List<DeviceBase> deviceBaseList = new ArrayList<>();
		for (DeviceBase deviceBase : this.deviceBaseList) {
			if (deviceBase.isThatRom()) {
				deviceBaseList.add(deviceBase);
			}
		}
		if (deviceBaseList.size() > 1) {
			StringBuilder message = new StringBuilder();
			for (DeviceBase deviceBase : deviceBaseList) {
				message.append(deviceBase.getDeviceManufacturer());
			}
			// The names are joined with no separator.
			Log.e(DevicesManager.class.getName(), "More than one device corresponding:" + message);
		}
		return deviceBaseList.size() > 0 ? deviceBaseList.get(0) : null;
	}
}
