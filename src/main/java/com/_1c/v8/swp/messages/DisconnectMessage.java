/*
 * DISCONNECT message with an optional cause; the no-argument constructor and passing a null cause
 * give the same message.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

public final class DisconnectMessage implements IServiceWireMessage {

  private final Throwable cause;

  public DisconnectMessage() {
    cause = null;
  }

  public DisconnectMessage(Throwable cause)
  {
    this.cause = cause;
  }

  @Override
  public String toString() {
    // Only the cause's message text is shown, for example "DISCONNECT[ cause=timeout ]"; without a
    // cause the text is just "DISCONNECT".
    return getType().toString() + (cause != null ? "[ cause=" + cause.getMessage() + " ]" : "");
  }

  @Override
  public MessageType getType() {
    return MessageType.DISCONNECT;
  }

  /**
   * если нет возвращает null
   */
  public Throwable getCause()
  {
    return cause;
  }

}
