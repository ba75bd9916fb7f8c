// Stand-in for the maker's Bluetooth LE library, which is not served anywhere.
package com.brirevan.hardware.bluetooth.ble.util;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public final class BleUtils {

    private BleUtils() {
    }

    /**
     * @return the context's BluetoothManager
     */
    public static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
