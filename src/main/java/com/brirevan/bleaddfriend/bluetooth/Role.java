/*
 * Reacts to the server's GATT events in a card exchange, taking the BleServer and its helpers as
 * arguments instead of keeping state of its own. A write from the friend goes to
 * GetPacketFromCentral unless firstNotified is set. A connection records the friend on the
 * BleServer, and a successful notification queues the next one on the executor. The only shared
 * state is the static sRole and BleServer's static flags.
 */
package com.brirevan.bleaddfriend.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;

import com.brirevan.bleaddfriend.bluetooth.server.BleServer;
import com.brirevan.bleaddfriend.bluetooth.server.GetPacketFromCentral;
import com.brirevan.bleaddfriend.bluetooth.server.IBleServerCallback;
import com.brirevan.hardware.bluetooth.ble.util.BleDataUtils;
import com.brirevan.log.LogUtil;

import java.util.concurrent.ExecutorService;

/**
 * What this phone does as the server of a card exchange. The app sets sRole before it starts
 * BleServer.
 */
public class Role {

    private static final String TAG = "BleAddFriend_Role";

    /**
     * Null until the activity's onCreate assigns it.
     */
    public static Role sRole;

    /**
     * Hands a packet written by the friend to getPacket, unless the friend's card was already
     * answered.
     */
    public void onServerWriteRequest(byte[] value, BluetoothDevice device, int requestId, int offset,
                                     boolean firstNotified, IBleServerCallback callback,
                                     GetPacketFromCentral getPacket, BluetoothGattServer gattServer,
                                     BleServer bleServer) {
        // Set on every write, including the ones skipped below.
        BleServer.bigDataHaveWriteRequest = true;
        LogUtil.i(TAG, BleDataUtils.formatPairs("requestId", requestId, "offset", offset, "firstNotified", firstNotified));
        // Once this is set, further packets from the friend never reach getPacket.
        if (firstNotified) {
            return;
        }
        getPacket.getPacket(value);
    }

    /**
     * Records the friend being served.
     */
    public void onServerConnected(BluetoothDevice device, BluetoothGattServer gattServer, BleServer bleServer) {
        bleServer.addFriendDevice = device;
        bleServer.setRemoteAddress(device.getAddress());
        bleServer.connected.set(true);
    }

    /**
     * Sends the next packet once the last one went out.
     */
    public void onServerNotifySent(int status, ExecutorService executor, final BleServer bleServer) {
        // Set even when the send failed.
        BleServer.bigDataHaveSent = true;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.w(TAG, "notification failed, status=" + status);
            // A failed send ends the chain: nextNotify is not queued, so no further packet goes
            // out.
            return;
        }
        // nextNotify runs on the executor, not on the thread that reported the send.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                bleServer.nextNotify();
            }
        });
    }
}
