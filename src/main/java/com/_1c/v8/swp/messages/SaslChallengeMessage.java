/*
 * SASL_CHALLENGE message wrapping the raw challenge bytes; toString shows only the type, never the
 * bytes.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public final class SaslChallengeMessage implements IServiceWireMessage {

  private final byte[] challenge;

  public SaslChallengeMessage(byte[] challenge) {
    // The array is kept by reference, not copied, so later changes by either side are shared.
    this.challenge = challenge;
  }

  @Override
  public String toString() {
    return getType().toString();
  }

  @Override
  public MessageType getType() {
    return MessageType.SASL_CHALLENGE;
  }

  public byte[] getChallenge() {
    return challenge;
  }

}
