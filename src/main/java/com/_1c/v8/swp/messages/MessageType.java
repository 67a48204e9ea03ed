/*
 * Lists the message kinds with the one-byte codes used on the wire, 0x00 through 0x10, and maps
 * bytes back to constants through fromByte.
 */
package com._1c.v8.swp.messages;

public enum MessageType {

  NEGOTIATE((byte) 0x00),
  CONNECT((byte) 0x01),
  CONNECT_ACK((byte) 0x02),
  START_TLS((byte) 0x03),
  DISCONNECT((byte) 0x04),
  SASL_NEGOTIATE((byte) 0x05),
  SASL_AUTH((byte) 0x06),
  SASL_CHALLENGE((byte) 0x07),
  SASL_SUCCESS((byte) 0x08),
  SASL_FAILURE((byte) 0x09),
  SASL_ABORT((byte) 0x0A),
  ENDPOINT_OPEN((byte) 0x0B),
  ENDPOINT_OPEN_ACK((byte) 0x0C),
  ENDPOINT_CLOSE((byte) 0x0D),
  ENDPOINT_MESSAGE((byte) 0x0E),
  ENDPOINT_FAILURE((byte) 0x0F),
  KEEP_ALIVE((byte) 0x10),

  ;

  /**
   * The byte that WireFormatV1_0.encodeType writes. The codes are unique and contiguous, so each
   * byte from 0x00 to 0x10 maps to exactly one constant.
   */
  private final byte raw;

  private MessageType(byte raw) {
    this.raw = raw;
  }

  public byte raw() {
    return raw;
  }

  /**
   * The switch maps codes independently of declaration order, so a new constant also needs a case
   * here or its byte will be rejected. Any byte outside 0x00 to 0x10, such as 0x11 or 0xFF, throws
   * IllegalArgumentException, and the method never returns null.
   */
  public static MessageType fromByte(byte raw) {
    switch (raw) {
    case (byte) 0x00: return NEGOTIATE;
    case (byte) 0x01: return CONNECT;
    case (byte) 0x02: return CONNECT_ACK;
    case (byte) 0x03: return START_TLS;
    case (byte) 0x04: return DISCONNECT;
    case (byte) 0x05: return SASL_NEGOTIATE;
    case (byte) 0x06: return SASL_AUTH;
    case (byte) 0x07: return SASL_CHALLENGE;
    case (byte) 0x08: return SASL_SUCCESS;
    case (byte) 0x09: return SASL_FAILURE;
    case (byte) 0x0A: return SASL_ABORT;
    case (byte) 0x0B: return ENDPOINT_OPEN;
    case (byte) 0x0C: return ENDPOINT_OPEN_ACK;
    case (byte) 0x0D: return ENDPOINT_CLOSE;
    case (byte) 0x0E: return ENDPOINT_MESSAGE;
    case (byte) 0x0F: return ENDPOINT_FAILURE;
    case (byte) 0x10: return KEEP_ALIVE;

    default:
      throw new IllegalArgumentException("unknown message type");
    }
  }

}
