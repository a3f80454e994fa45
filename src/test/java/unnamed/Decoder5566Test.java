/*
 * Encodes a body with Decoder5566, checks the frame's fixed parts, then decodes it back; header 31
 * holds the data length before and after each step.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Decoder5566Test {

    Decoder5566 decoder = new Decoder5566();

    /**
     * Fills the body from index 0 and sets header 31 to the count, as Socket_UDP does with a
     * received datagram.
     */
    static Message Body(int... values) {
        Message message = new Message();
        for (int i = 0; i < values.length; i++) message.SetToBody(i, (short) values[i]);
        message.SetToHeader(31, (short) values.length);
        return message;
    }

    static int[] Data(Message message) {
        int[] data = new int[message.GetFromHeader(31)];
        for (int i = 0; i < data.length; i++) data[i] = message.GetFromBody(i);
        return data;
    }

    @Test
    void FrameHasMarkersLengthBytesEscapesAndCheckBytesAndDecodesBack() {
        Message message = Body(0x01, 0x05, 0x9A, 0x04, 0x0B, 0x0C);

        decoder.Encode5566(message);

        int[] frame = Data(message);
        // Values 0 to 12 are two start markers, two length bytes and the escaped data; value 13 is
        // the check byte and 15 and 16 are the end markers.
        assertArrayEquals(new int[] {0x05, 0x05, 0x86, 0x80, 0x01, 0x04, 0x0D, 0x9A, 0x04, 0x0C, 0x04, 0x13, 0x0C},
                Arrays.copyOf(frame, 13));
        assertArrayEquals(new int[] {0x06, 0x06}, Arrays.copyOfRange(frame, 15, 17));
        int sum = 0;
        for (int i = 2; i < 13; i++) sum += frame[i];
        // The check byte is the negated sum of frame values 2 to 12, kept to 8 bits, with the high
        // bit set.
        assertEquals((-sum & 0xFF) | 0x80, frame[13]);

        decoder.Decode5566(message);

        assertArrayEquals(new int[] {0x01, 0x05, 0x9A, 0x04, 0x0B, 0x0C}, Data(message));
        // Decoding also clears the body past the data, so no frame leftovers remain.
        assertEquals(0, message.GetFromBody(6));
    }

    @Test
    void LengthIsSplitIntoTwoSevenBitGroups() {
        Message message = Body(new int[200]);

        decoder.Encode5566(message);

        // 200 = 1 × 128 + 72; the low group 72 (0x48) with the high bit set is 0xC8, and the high
        // group 1 with it is 0x81.
        assertEquals(0xC8, message.GetFromBody(2));
        assertEquals(0x81, message.GetFromBody(3));
        decoder.Decode5566(message);
        assertEquals(200, message.GetFromHeader(31));
    }

    @Test
    void DatagramWithoutBothMarkerPairsIsCleared() {
        Message message = Body(0x05, 0x05, 0x81, 0x80, 0x33, 0x80, 0x80);
        // Header 2 is preset so the test can show that decoding clears it as well.
        message.SetToHeader(2, (short) 127);

        decoder.Decode5566(message);

        assertEquals(0, message.GetFromHeader(31));
        assertEquals(0, message.GetFromHeader(2));
        assertEquals(0, message.GetFromBody(4));
    }
}
