/*
 * GetPacketFromCentral's reports: all packets in, the joined card, a rejected packet.
 */
package com.brirevan.bleaddfriend.bluetooth.server;

/**
 * How GetPacketFromCentral reports the friend's card to BleServer.
 */
public interface IServerStrategyCallback {
    void onWriteRequestFinish();

    void serverReceiveMsg(String msg);

    void receivedInvalidData();
}
