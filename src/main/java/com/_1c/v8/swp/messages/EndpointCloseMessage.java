/*
 * ENDPOINT_CLOSE message that names one endpoint by its EndpointId.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;

public final class EndpointCloseMessage implements IServiceWireMessage {

  private final EndpointId endpointId;

  public EndpointCloseMessage(EndpointId endpointId) {
    this.endpointId = endpointId;
  }

  @Override
  public String toString() {
    // The id must be non-null, because toString calls it directly.
    return getType().toString() + "[ endpoint=" + endpointId.toString() + " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.ENDPOINT_CLOSE;
  }

  public EndpointId getEndpointId() {
    return endpointId;
  }

}
