/*
 * Runs the whole exchange under Robolectric. The activity is launched, the user's card typed and
 * start tapped, and then the shadow GATT server's callbacks are fired by hand to act as the
 * Bluetooth stack and the friend. Each check reads the status text after idling the main looper,
 * and drains the activity's executor so that packets it queued have gone out first.
 * BleServer.INSTANCE is one object shared by every session, so the tests also check what one
 * session leaves behind for the next.
 */
package com.brirevan.bleaddfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brirevan.bleaddfriend.bluetooth.server.BleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app as Android launches it; ShadowBluetoothGattServer plays the friend's phone, and the
 * test calls the callbacks that the Bluetooth stack would.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {

    private static final UUID WRITE_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");
    private static final UUID READ_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    /**
     * 21 ASCII bytes, so two packets: 18 bytes of text, then 3.
     */
    private static final String MY_CARD = "Alice, table 7, id 42";

    private ActivityController<AddFriendActivity> mController;
    private BluetoothGattServer mServer;
    private ShadowBluetoothGattServer mFriendPhone;
    /**
     * The read service's first characteristic; each notified packet is read from its value.
     */
    private BluetoothGattCharacteristic mNotify;
    private final BluetoothDevice mFriend = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");

    @Before
    public void startServer() {
        mController = Robolectric.buildActivity(AddFriendActivity.class).setup();
        ((EditText) mController.get().findViewById(R.id.my_card)).setText(MY_CARD);
        mController.get().findViewById(R.id.start).performClick();
        assertEquals(mController.get().getString(R.string.status_starting), status());
        // The server lives in a private field of BleServer, reached by reflection.
        mServer = ReflectionHelpers.getField(BleServer.INSTANCE, "gattServer");
        mFriendPhone = shadowOf(mServer);
        // Reports both services added, as the stack would.
        mFriendPhone.getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, mServer.getService(WRITE_SERVICE));
        mFriendPhone.getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, mServer.getService(READ_SERVICE));
        mNotify = mServer.getService(READ_SERVICE).getCharacteristics().get(0);
        assertEquals(mController.get().getString(R.string.status_waiting), status());
    }

    @After
    public void destroy() throws Exception {
        // Some tests destroy the activity themselves; draining first lets queued work finish
        // before onDestroy shuts the executor down.
        if (!mController.get().isDestroyed()) {
            drain();
            mController.destroy();
        }
    }

    @Test
    public void swapsCardsWithAFriend() throws Exception {
        mFriendPhone.notifyConnection(mFriend);
        // The two packets {0, 2, 'B', 'o'} and {1, 2, 'b'} make up "Bob".
        write(packet(0, 2, "Bo"));
        assertEquals(mController.get().getString(R.string.status_receiving), status());
        write(packet(1, 2, "b"));

        assertEquals(MY_CARD, notifyMyCard());
        assertEquals(mController.get().getString(R.string.status_received, "Bob"), status());
        // Receiving the card stops the server.
        assertTrue(mFriendPhone.isClosed());
    }

    @Test
    public void malformedWriteDropsTheFriend() {
        mFriendPhone.notifyConnection(mFriend);
        // Index 1 where 0 is expected.
        write(packet(1, 2, "Bo"));
        assertTrue(mFriendPhone.isConnectionCancelled(mFriend));
    }

    @Test
    public void writeAfterTheCardIsAnsweredIsIgnored() throws Exception {
        mFriendPhone.notifyConnection(mFriend);
        write(packet(0, 1, "Bob"));
        // A second complete card after the first; it must neither drop the friend nor replace
        // "Bob".
        write(packet(0, 1, "Eve"));
        assertFalse(mFriendPhone.isConnectionCancelled(mFriend));
        notifyMyCard();
        assertEquals(mController.get().getString(R.string.status_received, "Bob"), status());
    }

    @Test
    public void servedFriendLeavingStopsMyCard() throws Exception {
        mFriendPhone.notifyConnection(mFriend);
        write(packet(0, 1, "Bob"));
        // Lets any queued packet go out before the friend leaves.
        drain();
        mFriendPhone.notifyDisconnection(mFriend);
        assertEquals(mController.get().getString(R.string.status_friend_left), status());
        // After the disconnect, the next packet is expected not to be sent.
        assertFalse(BleServer.INSTANCE.nextNotify());
    }

    @Test
    public void disconnectOfALinkNeverConnectedIsIgnored() {
        // A friend served in an earlier session leaves nothing behind.
        mFriendPhone.notifyConnection(mFriend);
        mController.destroy();
        // Builds a new activity on the same BleServer.INSTANCE and reassigns the fields.
        startServer();
        // A device other than the one connected before.
        mFriendPhone.notifyDisconnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11"));
        assertEquals(mController.get().getString(R.string.status_waiting), status());
    }

    @Test
    public void stopDropsTheFriendAndClosesTheServer() {
        mFriendPhone.notifyConnection(mFriend);
        mController.destroy();
        assertTrue(mFriendPhone.isConnectionCancelled(mFriend));
        // Stopping removes the services as well as closing the server.
        assertTrue(mServer.getServices().isEmpty());
        assertTrue(mFriendPhone.isClosed());
    }

    @Test
    public void stopWhileTheReadServiceWaitsDoesNotCrash() throws Exception {
        final BluetoothGattService writeService = mServer.getService(WRITE_SERVICE);
        // Reports the write service added on another thread while the main thread destroys the
        // activity.
        FutureTask<Void> stack = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                mFriendPhone.getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, writeService);
            }
        }, null);
        new Thread(stack).start();
        mController.destroy();
        // get rethrows any exception from that thread and fails after 5 seconds.
        stack.get(5, TimeUnit.SECONDS);
    }

    /**
     * Acts as the stack: after each packet of this phone's card, reports the notification sent.
     *
     * @return the card that the packets carry
     */
    private String notifyMyCard() throws Exception {
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        // Two rounds, because MY_CARD splits into two packets.
        for (int i = 0; i < 2; i++) {
            // Waits until the executor has set the characteristic's value.
            drain();
            byte[] value = mNotify.getValue();
            // Byte 0 is the packet's index, and the text starts at byte 2.
            assertEquals(i, value[0]);
            card.write(value, 2, value.length - 2);
            // Reporting the send lets the next packet be queued.
            mFriendPhone.getGattServerCallback().onNotificationSent(mFriend, BluetoothGatt.GATT_SUCCESS);
        }
        drain();
        return card.toString("UTF-8");
    }

    private void write(byte[] packet) {
        BluetoothGattCharacteristic characteristic = mServer.getService(WRITE_SERVICE).getCharacteristics().get(0);
        // A plain write: request id 1, no prepared write, no response asked for, offset 0.
        mFriendPhone.notifyOnCharacteristicWriteRequest(mFriend, 1, characteristic, false, false, 0, packet);
    }

    private static byte[] packet(int index, int count, String text) {
        // Each number becomes one char, and any char below 0x80 encodes to one byte, so packet(1,
        // 2, "b") gives {1, 2, 'b'}.
        return ((char) index + "" + (char) count + text).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Waits, bounded, until the app's executor has run what was queued on it.
     */
    private void drain() throws Exception {
        ExecutorService executor = ReflectionHelpers.getField(mController.get(), "mExecutor");
        // The executor has one thread, so once this empty task finishes every earlier task has
        // run; the wait is capped at 5 seconds.
        executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
    }

    private String status() {
        // Runs what runOnUiThread posted from other threads before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) mController.get().findViewById(R.id.status)).getText().toString();
    }
}
