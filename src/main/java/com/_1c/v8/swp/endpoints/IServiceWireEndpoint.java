/*
 * One endpoint of a service on a connection: its ids, connection and message format, plus request,
 * one-way send and close, each returning a future.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireConnection;

/**
 * Конечная точка кабеля.
 * 
 */
public interface IServiceWireEndpoint {

	EndpointId getId();

	ServiceId getServiceId();

	IServiceWireConnection getConnection();

	IServiceWireEndpointFormat getFormat();

	IServiceWireEndpointFuture sendMessage(IServiceWireEndpointMessage message);

	IServiceWireEndpointFuture sendOneWayMessage(IServiceWireEndpointMessage message);

	IServiceWireEndpointFuture close();
}
