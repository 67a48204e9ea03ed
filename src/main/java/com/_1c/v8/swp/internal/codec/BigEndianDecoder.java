package com._1c.v8.swp.internal.codec;

/**
 * <p>Note that sizeof(boolean)==1, therefore it does not differ between big-endian/small-endian</p>
 */
public final class BigEndianDecoder {
    public static short decodeInt16(byte[] buffer, int offset) {
        // The high byte stays signed: its sign bits land above bit 15 and the short cast drops
        // them. The low byte is masked so its own sign extension cannot overwrite them.
        int result = buffer[offset] << 8; // NOPMD
        result |= buffer[offset + 1] & 0xFF;
        return (short) result;
    }

    /**
     * From DataInput (docs.oracle.com): <br>
     * "readInt - reads four input bytes and returns an int value. <br>
     * Let a be the first byte read, b be the second byte, c be the third byte, and d be the fourth byte. <br>
     * The value returned is: (((a&lt;&lt;24) &amp; 0xff000000) | ((b&lt;&lt;16) &amp; 0x00ff0000) |
     * ((c&lt;&lt;8) &amp; 0x0000ff00) | ((d&lt;&lt;0) &amp; 0x000000ff))"
     */
    public static int decodeInt32(byte[] buffer, int offset) {
        // The first byte stays unmasked because the three 8-bit shifts push its sign-extension
        // bits past bit 31.
        int result = buffer[offset] << 8;
        result |= buffer[offset + 1] & 0xFF;
        result <<= 8;
        result |= buffer[offset + 2] & 0xFF;
        result <<= 8;
        result |= buffer[offset + 3] & 0xFF;
        return result;
    }

    /**
     * Reads eight bytes as a big-endian long: two unsigned 32-bit halves, the most significant one first.
     */
    public static long decodeInt64(byte[] buffer, int offset) {
        return (decodeUInt32(buffer, offset) << 32) | decodeUInt32(buffer, offset + SIZEOF_INT);
    }

    private BigEndianDecoder() {

    }

    private static long decodeUInt32(byte[] buffer, int offset) {
        long result = (buffer[offset + 1] & 0xFF) << 8;
        result |= buffer[offset + 2] & 0xFF;
        result <<= 8L;
        result |= buffer[offset + 3] & 0xFF;
        // Widened to long before the 24-bit shift, so a top byte of 0x80 or more gives
        // 0..4294967295, not a negative int whose sign bits would spoil the OR in decodeInt64.
        result |= (long) (buffer[offset] & 0xFF) << 24;
        return result;
    }

    private static final int SIZEOF_INT = Integer.SIZE / 8;
}
