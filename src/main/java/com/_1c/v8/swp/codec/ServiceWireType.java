package com._1c.v8.swp.codec;

/**
 * Value types with their one-byte codes on the wire; a code must match the table in fromByte and
 * stay below 0x80, which marks null.
 */
public enum ServiceWireType {

  BOOLEAN((byte) 0x00),
  BYTE((byte) 0x01),
  SHORT((byte) 0x02),
  INT((byte) 0x03),
  LONG((byte) 0x04),
  STRING((byte) 0x05),
  TYPE((byte) 0x06),
  ENDPOINT_ID((byte) 0x07),

  /**
   * The lone semicolon ends the constant list. A new constant also needs a case in fromByte, or
   * its code decodes as null.
   */
  ;

  private final byte raw;

  private ServiceWireType(byte raw) {
    this.raw = raw;
  }

  public byte raw() {
    return raw;
  }

  /**
   * Returns null for an unknown code, which decodeType turns into a codec exception.
   */
  public static ServiceWireType fromByte(byte raw) {
    switch (raw) {
    case (byte) 0x00: return BOOLEAN;
    case (byte) 0x01: return BYTE;
    case (byte) 0x02: return SHORT;
    case (byte) 0x03: return INT;
    case (byte) 0x04: return LONG;
    case (byte) 0x05: return STRING;
    case (byte) 0x06: return TYPE;
    case (byte) 0x07: return ENDPOINT_ID;

    default:
      return null;
    }
  }

}
