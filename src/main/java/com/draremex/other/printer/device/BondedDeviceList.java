package com.draremex.other.printer.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bonded (paired) Bluetooth devices as BondedDevice rows for PrinterSettingsDialog. It lives in
 * this package because BondedDevice's (name, mac) constructor is package-private.
 */
public final class BondedDeviceList {

    private BondedDeviceList() {
    }

    /**
     * Empty when Bluetooth is missing, switched off or not permitted (BLUETOOTH_CONNECT on
     * Android 12+).
     */
    public static List<BondedDevice> get() {
        List<BondedDevice> result = new ArrayList<>();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return result;
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices == null) return result;
            for (BluetoothDevice device : devices) {
                String name = device.getName();
                result.add(new BondedDevice(name == null || name.isEmpty() ? device.getAddress() : name,
                        device.getAddress()));
            }
        } catch (RuntimeException e) {
            // SecurityException without the permission: no devices.
        }
        return result;
    }
}
