/*
 * SASL_AUTH message carrying a mechanism name and an optional initial response.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public final class SaslAuthMessage implements IServiceWireMessage {

  private final String mechanism;
  private final byte[] initialResponse;

  public SaslAuthMessage(String mechanism, byte[] initialResponse) {
    this.mechanism = mechanism;
    this.initialResponse = initialResponse;
  }

  @Override
  public String toString() {
    // Only the mechanism is printed; the initial response bytes never appear in the text form.
    return getType().toString() + "[ mechanism=" + mechanism + " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.SASL_AUTH;
  }

  public String getMechanism() {
    return mechanism;
  }

  public byte[] getInitialResponse() {
    // Returns the stored array itself, so any change the caller makes to it affects this message.
    return initialResponse;
  }

}
