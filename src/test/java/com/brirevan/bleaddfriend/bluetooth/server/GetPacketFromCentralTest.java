/*
 * Checks that GetPacketFromCentral joins exactly what PrepareData splits and rejects bad headers,
 * counting each callback in the fields.
 */
package com.brirevan.bleaddfriend.bluetooth.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirevan.bleaddfriend.bluetooth.data.PrepareData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packet format, both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class GetPacketFromCentralTest {

    private int mFinished;
    private int mInvalid;
    private String mReceived;

    private final GetPacketFromCentral mGetPacket = new GetPacketFromCentral(new IServerStrategyCallback() {
        @Override
        public void onWriteRequestFinish() {
            mFinished++;
        }

        @Override
        public void serverReceiveMsg(String msg) {
            mReceived = msg;
        }

        @Override
        public void receivedInvalidData() {
            mInvalid++;
        }
    });

    @Test
    public void joinsTheCardThatPrepareDataSplits() {
        // 28 bytes of UTF-8, the first packet ending inside the emoji.
        String card = "Zoë from floor 3🙂 desk 9";
        // PrepareData is one shared instance, so each call replaces its packets.
        PrepareData data = PrepareData.getInstance();
        data.prepareDataForI3(card);
        // (28 + 17) / 18 = 2 packets, carrying 18 text bytes and then 10, each packet within 20
        // bytes including its header.
        assertEquals(2, data.getPrepareDataForI3Len());
        for (int i = 0; i < 2; i++) {
            assertTrue(data.getmToBeSentDataForI3(i).length <= 20);
            // Finish must not fire before the last packet.
            assertEquals(0, mFinished);
            mGetPacket.getPacket(data.getmToBeSentDataForI3(i));
        }
        assertEquals(1, mFinished);
        // success decodes the joined bytes, so the emoji split across packets comes back whole.
        mGetPacket.success();
        assertEquals(card, mReceived);
        assertEquals(0, mInvalid);

        data.prepareDataForI3("");
        // (0 + 17) / 18 = 0, so an empty card yields no packets.
        assertEquals(0, data.getPrepareDataForI3Len());
    }

    @Test
    public void rejectsMalformedPackets() {
        // Shorter than the 2-byte header.
        mGetPacket.getPacket(new byte[]{0});
        assertEquals(1, mInvalid);
        // Index 1 where 0 is expected.
        mGetPacket.getPacket(new byte[]{1, 2, 'a'});
        assertEquals(2, mInvalid);
        mGetPacket.getPacket(new byte[]{0, 2, 'a'});
        // Packet 0 set the count to 2, so a count of 3 here is rejected and the buffer is cleared.
        mGetPacket.getPacket(new byte[]{1, 3, 'b'});
        assertEquals(3, mInvalid);
        assertEquals(0, mFinished);
    }
}
