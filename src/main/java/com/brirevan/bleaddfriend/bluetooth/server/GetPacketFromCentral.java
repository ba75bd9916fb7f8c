/*
 * Rebuilds the friend's card from the written packets, checking each header against the index it
 * expects and the count taken from packet 0. Accepted text piles up in one buffer, and the last
 * packet fires onWriteRequestFinish; success then decodes the buffer into a string. A bad packet
 * clears everything and fires receivedInvalidData.
 */
package com.brirevan.bleaddfriend.bluetooth.server;

import com.brirevan.bleaddfriend.bluetooth.data.PrepareData;
import com.brirevan.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Joins the packets that the friend writes: byte 0 is the packet's index from 0, byte 1 the
 * packet count, the rest a piece of the card's UTF-8 text.
 */
public class GetPacketFromCentral {

    private static final String TAG = "BleAddFriend_Packet";

    private final IServerStrategyCallback mCallback;
    private final ByteArrayOutputStream mPayloadBuf = new ByteArrayOutputStream();
    private int mNextIndex = 0;
    private int mPacketCount = 0;

    public GetPacketFromCentral(IServerStrategyCallback callback) {
        mCallback = callback;
    }

    /**
     * Takes one written packet; the last one fires onWriteRequestFinish, a malformed one
     * receivedInvalidData.
     */
    public void getPacket(byte[] value) {
        // Packet 0 may carry any count, and later packets must repeat it; for example, after {0,
        // 2, 'a'}, the packet {1, 3, 'b'} fails on its count.
        if (value == null || value.length < PrepareData.HEADER_SIZE || (value[0] & 0xFF) != mNextIndex
                || (mNextIndex > 0 && (value[1] & 0xFF) != mPacketCount)) {
            LogUtil.w(TAG, "invalid packet, expected index " + mNextIndex);
            // The reset means the friend must start again from packet 0.
            cleanPayloadBuf();
            mCallback.receivedInvalidData();
            return;
        }
        mPacketCount = value[1] & 0xFF;
        mPayloadBuf.write(value, PrepareData.HEADER_SIZE, value.length - PrepareData.HEADER_SIZE);
        mNextIndex++;
        if (mNextIndex == mPacketCount) {
            mCallback.onWriteRequestFinish();
        }
    }

    /**
     * Hands the joined card on.
     */
    public void success() {
        // Decodes the whole buffer, which stays filled until cleanPayloadBuf runs.
        mCallback.serverReceiveMsg(new String(mPayloadBuf.toByteArray(), StandardCharsets.UTF_8));
    }

    public void cleanPayloadBuf() {
        mPayloadBuf.reset();
        mNextIndex = 0;
        mPacketCount = 0;
    }
}
