/*
 * Reports an exchange's progress to the app: a write arriving, the friend leaving, and the
 * finished card.
 */
package com.brirevan.bleaddfriend.bluetooth.server;

import android.support.annotation.Nullable;

/**
 * What the app hears of a card exchange. Called on Bluetooth and executor threads.
 */
public interface IBleServerCallback {
    void serverOnWriteRequest();

    void serverOnDisconnected(@Nullable String reason);

    void serverOnMessageReceived(String msg);
}
