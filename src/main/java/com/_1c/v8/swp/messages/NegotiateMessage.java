/*
 * Holds a negotiate message: a magic number plus a 16-bit protocol version and a 16-bit codec
 * version. WireFormatV1_0 has no format for NEGOTIATE; instead, NegotiateMessageFormat turns this
 * message into a fixed 8-byte block with no type byte.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ProtocolUtils;

public final class NegotiateMessage implements IServiceWireMessage {

  private final int magic;
  private final short protocolVersion;
  private final short codecVersion;

  public NegotiateMessage(short protocolVersion, short codecVersion) {
    // Fills in ProtocolConstants.MAGIC, so only the two versions vary.
    this.magic = ProtocolConstants.MAGIC;
    this.protocolVersion = protocolVersion;
    this.codecVersion = codecVersion;
  }

  /**
   * Keeps the magic exactly as given, so a parsed message can carry any value, which can then be
   * compared with ProtocolConstants.MAGIC.
   */
  public NegotiateMessage(int magic, short protocolVersion, short codecVersion) {
    this.magic = magic;
    this.protocolVersion = protocolVersion;
    this.codecVersion = codecVersion;
  }

  @Override
  public String toString() {
    // The magic is shown in hex without leading zeros.
    return getType().toString() + "["
      + " magic=" + Integer.toHexString(magic)
      + " protocol=" + ProtocolUtils.versionToString(protocolVersion)
      + " codec=" + ProtocolUtils.versionToString(codecVersion)
      + " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.NEGOTIATE;
  }

  public int getMagic() {
    return magic;
  }

  public short getProtocolVersion() {
    return protocolVersion;
  }

  public short getCodecVersion() {
    return codecVersion;
  }

}
