/*
 * Holds the codec version: 1 shifted into the high byte gives 256.
 */
package com._1c.v8.swp.internal.codec;

public final class Constants {

    private static final int SHIFT_BYTE = Byte.SIZE;
    public static final short VERSION_1_0 = (1 << SHIFT_BYTE) | 0;

    private Constants() {
    }
}
