/*
 * KEEP_ALIVE message with no fields; its text form is just the type name.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public final class KeepAliveMessage implements IServiceWireMessage {

  @Override
  public String toString() {
    return getType().toString();
  }

  @Override
  public MessageType getType() {
    return MessageType.KEEP_ALIVE;
  }

}
