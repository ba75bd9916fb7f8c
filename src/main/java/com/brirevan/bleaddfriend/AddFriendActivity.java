/*
 * Lets the user type their own card and start a Bluetooth LE card exchange as the GATT server. A
 * tap on start splits the card into packets, hands BleServer a single-thread executor and this
 * activity as both of its callbacks, and then starts the server. Server callbacks arrive on other
 * threads and reach the status text through the UI thread. Receiving the friend's card, or
 * destroying the activity, stops the server.
 */
package com.brirevan.bleaddfriend;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirevan.bleaddfriend.bluetooth.Role;
import com.brirevan.bleaddfriend.bluetooth.data.PrepareData;
import com.brirevan.bleaddfriend.bluetooth.server.BleServer;
import com.brirevan.bleaddfriend.bluetooth.server.IBleServerCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: the user types their own card and taps the button, BleServer swaps it with a
 * friend's phone.
 */
public class AddFriendActivity extends Activity implements IBleServerCallback, BleServer.IServerCallback {

    /**
     * The executor passed to BleServer.prepare; its single thread runs queued tasks one at a time,
     * in the order they were submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private EditText mMyCard;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        mMyCard = findViewById(R.id.my_card);
        mStatus = findViewById(R.id.status);
        // A fresh Role on every creation, set before any tap can start the server.
        Role.sRole = new Role();
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startServer();
            }
        });
    }

    private void startServer() {
        // The packets must exist before the server starts, since they are what gets notified to
        // the friend; an empty field gives zero packets.
        PrepareData.getInstance().prepareDataForI3(mMyCard.getText().toString());
        BleServer.INSTANCE.prepare(mExecutor);
        BleServer.INSTANCE.setIServerCallback(this);
        BleServer.INSTANCE.setBleServerCallback(this);
        boolean started = BleServer.INSTANCE.startGattServer(this);
        mStatus.setText(started ? R.string.status_starting : R.string.status_no_bluetooth);
    }

    /**
     * Callbacks come on Bluetooth and executor threads, and views may only be touched on the UI
     * thread, so the text is set through runOnUiThread.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(status);
            }
        });
    }

    @Override
    public void onServiceAddedSucceed() {
        showStatus(getString(R.string.status_waiting));
    }

    @Override
    public void serverOnWriteRequest() {
        showStatus(getString(R.string.status_receiving));
    }

    @Override
    public void serverOnDisconnected(@Nullable String reason) {
        showStatus(getString(R.string.status_friend_left));
    }

    @Override
    public void serverOnMessageReceived(String msg) {
        // The friend's card is in, so the exchange ends here.
        BleServer.INSTANCE.stopGattServer();
        showStatus(getString(R.string.status_received, msg));
    }

    @Override
    protected void onDestroy() {
        BleServer.INSTANCE.stopGattServer();
        // shutdownNow drops tasks still queued and interrupts a running one.
        mExecutor.shutdownNow();
        super.onDestroy();
    }
}
