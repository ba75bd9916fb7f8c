// Stand-in for the maker's Bluetooth LE library, which is not served anywhere: log formatting.
package com.brirevan.hardware.bluetooth.ble.util;

public final class BleDataUtils {

    private BleDataUtils() {
    }

    /**
     * Joins name/value pairs into one log line: "name1=value1, name2=value2".
     */
    public static String formatPairs(Object... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i++) {
            sb.append(i == 0 ? "" : i % 2 == 0 ? ", " : "=").append(pairs[i]);
        }
        return sb.toString();
    }

    /**
     * @return the bytes as hex
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
