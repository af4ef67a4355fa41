/*
 * Resolves a Bluetooth address string to a BluetoothDevice, or null when there is no adapter or
 * the address format is rejected.
 */
package com.pellebex.pankajroadwaysapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothHelper {
    public static BluetoothDevice getBluetoothDevice(Context context, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // checkBluetoothAddress wants upper-case hex pairs such as "00:11:AA:BB:CC:DD".
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            return adapter.getRemoteDevice(address);
        }
        return null;
    }
}
