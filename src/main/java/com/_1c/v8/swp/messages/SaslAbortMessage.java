/*
 * SASL_ABORT message with no fields; it does not override toString, so it keeps Object's default
 * text.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public final class SaslAbortMessage implements IServiceWireMessage {

  public SaslAbortMessage() {
    // nothing to do
  }

  @Override
  public MessageType getType() {
    return MessageType.SASL_ABORT;
  }

}
