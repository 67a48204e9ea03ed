/*
 * ENDPOINT_OPEN message naming a service and carrying an optional parameter map, stored as a
 * read-only view or as null.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.Collections;
import java.util.Map;

public final class EndpointOpenMessage implements IServiceWireMessage {

  private final ServiceId serviceId;
  private final Map<String, ?> parameters;

  public EndpointOpenMessage(ServiceId serviceId, Map<String, ?> parameters) {
    this.serviceId = serviceId;
    this.parameters = parameters != null ? Collections.unmodifiableMap(parameters) : null;
  }

  @Override
  public String toString() {
    // serviceId must be non-null here; a null parameter map prints as "params=null".
    return getType().toString() +
      "[ service=" + serviceId.toString() +
      ", params=" + parameters +
      " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.ENDPOINT_OPEN;
  }

  public ServiceId getServiceId() {
    return serviceId;
  }

  public Map<String, ?> getParameters() {
    return parameters;
  }

}
