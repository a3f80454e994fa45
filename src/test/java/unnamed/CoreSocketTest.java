/*
 * Checks the big-endian 16-bit conversions of CoreSocket, both ways and on arrays whose sizes do
 * not match.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** The 16-bit conversions of the GUI link, on the socket that uses them. */
class CoreSocketTest {

    /**
     * Start is never called, so no port is opened.
     */
    CoreSocket socket = new Socket_TCP(null);

    @Test
    void ShortsGoBigEndianTwosComplementAndBack() {
        short[] shorts = {-2, 258, 32767, -32768, 255};
        byte[] bytes = new byte[10];

        socket.ConvertShortToByteBuffer_new(shorts, bytes);

        // Worked values: -2 gives FF FE, 258 gives 01 02, and 255 gives 00 FF.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE, 1, 2, 0x7F, (byte) 0xFF, (byte) 0x80, 0, 0, (byte) 0xFF}, bytes);
        short[] back = new short[5];
        socket.ConvertByteToShortBuffer_new(bytes, back);
        assertArrayEquals(shorts, back);
    }

    @Test
    void SizeMismatchLeavesTheOutputAlone() {
        short[] shorts = {7, 7};
        byte[] bytes = {1, 2, 3};

        // Three bytes is not twice two shorts, so neither direction writes anything.
        socket.ConvertByteToShortBuffer_new(bytes, shorts);
        socket.ConvertShortToByteBuffer_new(new short[] {9, 9}, bytes);

        assertArrayEquals(new short[] {7, 7}, shorts);
        assertArrayEquals(new byte[] {1, 2, 3}, bytes);
    }
}
