/*
 * Static helpers that encode a NegotiateMessage into an 8-byte big-endian array and decode it
 * back, with no type byte or codec involved.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.internal.codec.BigEndianDecoder;
import com._1c.v8.swp.internal.codec.BigEndianEncoder;

public final class NegotiateMessageFormat {

  /**
   * Layout: bytes 0 to 3 hold the magic, bytes 4 and 5 the protocol version, and bytes 6 and 7 the
   * codec version.
   */
  public static final int MESSAGE_SIZE = 8; // magic + protocol + codec

  public static final byte[] formatMessage(NegotiateMessage msg) {
    byte[] encoded = new byte[MESSAGE_SIZE];
    BigEndianEncoder.encodeInt32(encoded, 0, msg.getMagic());
    // Big-endian order puts the high byte first; for example, a protocol version of 0x0102 is
    // stored as 0x01 at index 4 and 0x02 at index 5.
    BigEndianEncoder.encodeInt16(encoded, 4, msg.getProtocolVersion());
    BigEndianEncoder.encodeInt16(encoded, 6, msg.getCodecVersion());
    return encoded;
  }

  public static final NegotiateMessage parseMessage(byte[] buffer) {
    // Only an array of exactly 8 bytes is accepted. Shorter or longer input throws
    // IllegalArgumentException, and a null array throws NullPointerException when its length is
    // read.
    if (buffer.length != MESSAGE_SIZE)
      throw new IllegalArgumentException("unexpected message size");
    int magic = BigEndianDecoder.decodeInt32(buffer, 0);
    short protocolVersion = BigEndianDecoder.decodeInt16(buffer, 4);
    short codecVersion = BigEndianDecoder.decodeInt16(buffer, 6);
    return new NegotiateMessage(magic, protocolVersion, codecVersion);
  }

  private NegotiateMessageFormat() {
    // nothing to do
  }

}
