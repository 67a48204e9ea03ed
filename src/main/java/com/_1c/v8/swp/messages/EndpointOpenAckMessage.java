/*
 * ENDPOINT_OPEN_ACK message pairing a service id with an endpoint id, plus an optional parameter
 * map.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Collections;
import java.util.Map;

public final class EndpointOpenAckMessage implements IServiceWireMessage {

  private final ServiceId serviceId;
  private final EndpointId endpointId;
  private final Map<String, ?> parameters;

  public EndpointOpenAckMessage(ServiceId serviceId,
    EndpointId endpointId,
    Map<String, ?> parameters)
  {
    this.serviceId = serviceId;
    this.endpointId = endpointId;
    // The map is wrapped once in a read-only view, and null stays null. Callers of getParameters
    // must therefore handle null, and toString then prints "params=null".
    this.parameters = parameters != null ? Collections.unmodifiableMap(parameters) : null;
  }

  @Override
  public String toString() {
    // Both ids are dereferenced here, so both must be non-null for toString to work.
    return getType().toString() +
      "[ service=" + serviceId.toString() +
      ", endpoint=" + endpointId.toString() +
      ", params=" + parameters +
      " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.ENDPOINT_OPEN_ACK;
  }

  public ServiceId getServiceId() {
    return serviceId;
  }

  public EndpointId getEndpointId() {
    return endpointId;
  }

  public Map<String, ?> getParameters() {
    return parameters;
  }

}
