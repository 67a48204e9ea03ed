/*
 * Writes 16-, 32- and 64-bit integers into a caller's byte array at a given offset in big-endian
 * order, with the most significant byte at the lowest index. Each method stores the low byte at
 * the highest index and then shifts the value right one byte per step. The caller must leave room
 * for 2, 4 or 8 bytes from the offset.
 */
package com._1c.v8.swp.internal.codec;

/**
 * <p>Note that sizeof(boolean)==1, therefore it does not differ between big-endian/small-endian</p>
 */
public final class BigEndianEncoder {
    private BigEndianEncoder() {
    }

    /**
     * Only the low 16 bits of val are written, so 0x12345 becomes the bytes 23 45.
     */
    public static void encodeInt16(byte[] buffer, int offset, int val) {
        int temp = val;
        buffer[offset + 1] = (byte) temp;
        temp >>>= 8;
        buffer[offset] = (byte) temp;
    }

    public static void encodeInt32(byte[] buffer, int offset, int val) {
        int temp = val;

        buffer[offset + 3] = (byte) temp;
        temp >>>= 8;
        buffer[offset + 2] = (byte) temp;
        temp >>>= 8;
        buffer[offset + 1] = (byte) temp;
        temp >>>= 8;
        buffer[offset] = (byte) temp;
    }

    public static void encodeInt64(byte[] buffer, int offset, long val) {
        long temp = val;

        buffer[offset + 7] = (byte) temp;
        temp >>>= Byte.SIZE;
        buffer[offset + 6] = (byte) temp;
        temp >>>= Byte.SIZE;
        buffer[offset + 5] = (byte) temp;
        temp >>>= Byte.SIZE;
        buffer[offset + 4] = (byte) temp;

        temp >>>= Byte.SIZE;
        buffer[offset + 3] = (byte) temp;
        temp >>>= Byte.SIZE;
        buffer[offset + 2] = (byte) temp;
        temp >>>= Byte.SIZE;
        buffer[offset + 1] = (byte) temp;
        temp >>>= Byte.SIZE;
        buffer[offset] = (byte) temp;
    }
}
