/*
 * Holds this phone's card as a list of packets in one shared instance; prepareDataForI3 replaces
 * the whole list, and the getters read it by index.
 */
package com.brirevan.bleaddfriend.bluetooth.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This phone's card, split into the packets that BleServer notifies.
 */
public class PrepareData {

    /**
     * The default ATT payload.
     */
    private static final int PACKET_SIZE = 20;
    /**
     * Two header bytes leave 18 of the 20 for text.
     */
    public static final int HEADER_SIZE = 2;

    private static final PrepareData INSTANCE = new PrepareData();

    private List<byte[]> mToBeSentDataForI3 = new ArrayList<>();

    private PrepareData() {
    }

    public static PrepareData getInstance() {
        return INSTANCE;
    }

    /**
     * Splits the card into packets: byte 0 the index from 0, byte 1 the count, then up to 18
     * bytes of the card's UTF-8 text. An empty card has no packets.
     */
    public void prepareDataForI3(String card) {
        byte[] text = card.getBytes(StandardCharsets.UTF_8);
        int payload = PACKET_SIZE - HEADER_SIZE;
        // Ceiling division: a 21-byte card gives (21 + 17) / 18 = 2 packets, with 18 and then 3
        // text bytes; 0 bytes give 0 packets.
        int count = (text.length + payload - 1) / payload;
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int start = i * payload;
            int length = Math.min(payload, text.length - start);
            byte[] packet = new byte[HEADER_SIZE + length];
            // Index and count keep only their low 8 bits, so the header can describe at most 255
            // packets, or 4590 bytes of text.
            packet[0] = (byte) i;
            packet[1] = (byte) count;
            System.arraycopy(text, start, packet, HEADER_SIZE, length);
            packets.add(packet);
        }
        mToBeSentDataForI3 = packets;
    }

    public int getPrepareDataForI3Len() {
        return mToBeSentDataForI3.size();
    }

    public byte[] getmToBeSentDataForI3(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
        return mToBeSentDataForI3.get(index);
    }
}
