/*
 * ENDPOINT_FAILURE message that carries a service id, an optional endpoint id and the Throwable
 * describing the failure. None of these fields is checked for null.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;

public final class EndpointFailureMessage implements IServiceWireMessage {

  private final ServiceId serviceId;
  private final EndpointId endpointId;
  private final Throwable cause;

  /**
   * Leaves the endpoint id null; getEndpointId then returns null and toString leaves it out.
   */
  public EndpointFailureMessage(ServiceId serviceId, Throwable cause) {
    this.serviceId = serviceId;
    this.endpointId = null;
    this.cause = cause;
  }

  public EndpointFailureMessage(ServiceId serviceId,
    EndpointId endpointId,
    Throwable cause)
  {
    this.serviceId = serviceId;
    this.endpointId = endpointId;
    this.cause = cause;
  }

  @Override
  public String toString() {
    // Each part appears only when it is non-null. A message with only a service prints as
    // "ENDPOINT_FAILURE[ service=... ]", and one with nothing set prints as "ENDPOINT_FAILURE[ ]".
    return getType().toString() + "["
      + (serviceId != null ? " service=" + serviceId.toString() : "")
      + (endpointId != null ? " endpoint=" + endpointId.toString() : "")
      + (cause != null ? " cause=" + cause.getMessage() : "")
      + " ]";
  }

  @Override
  public MessageType getType() {
    return MessageType.ENDPOINT_FAILURE;
  }

  public ServiceId getServiceId() {
    return serviceId;
  }

  public EndpointId getEndpointId() {
    return endpointId;
  }

  public Throwable getCause() {
    return cause;
  }

}
