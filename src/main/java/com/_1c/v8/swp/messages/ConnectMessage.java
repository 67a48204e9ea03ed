/*
 * CONNECT message carrying a required, non-null parameter map, which toString prints and
 * getParameters exposes only as a read-only view.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

import java.util.Collections;
import java.util.Map;

public final class ConnectMessage implements IServiceWireMessage {

  private final Map<String, ?> parameters;

  public ConnectMessage(Map<String, ?> parameters) {
    if (parameters == null)
      throw new IllegalArgumentException("parameters must be specified");
    // The reference is kept, not copied, so the caller must not change the map after building the
    // message.
    this.parameters = parameters;
  }

  @Override
  public String toString() {
    return getType().toString() + "[ " + parameters.toString() + " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.CONNECT;
  }

  public Map<String, ?> getParameters() {
    return Collections.unmodifiableMap(parameters);
  }

}
