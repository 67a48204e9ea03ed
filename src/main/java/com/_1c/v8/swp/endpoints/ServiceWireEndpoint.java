/*
 * Immutable endpoint holding a service id, endpoint id, connection and format; sending, one-way
 * sending and closing all delegate to the connection, passing this endpoint along with the call.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireConnection;

/**
 * Конечняа точка кабеля по сервису.
 * 
 */
public final class ServiceWireEndpoint implements IServiceWireEndpoint {

	private final ServiceId serviceId;
	private final IServiceWireConnection connection;
	private final EndpointId endpointId;
	private final IServiceWireEndpointFormat format;

	/**
	 * No argument is checked for null; a null connection only fails once a send or close is
	 * called.
	 */
	public ServiceWireEndpoint(ServiceId serviceId,
			IServiceWireConnection connection,
			EndpointId endpointId,
			IServiceWireEndpointFormat format) {
		this.serviceId = serviceId;
		this.connection = connection;
		this.endpointId = endpointId;
		this.format = format;
	}

	@Override
	public EndpointId getId() {
		return this.endpointId;
	}

	@Override
	public ServiceId getServiceId() {
		return this.serviceId;
	}

	@Override
	public IServiceWireConnection getConnection() {
		return this.connection;
	}

	@Override
	public IServiceWireEndpointFormat getFormat() {
		return this.format;
	}

	@Override
	public IServiceWireEndpointFuture sendMessage(IServiceWireEndpointMessage message) {
		// The future comes straight from the connection; this class keeps no per-call state.
		return connection.sendMessage(this, message);
	}

	@Override
	public IServiceWireEndpointFuture sendOneWayMessage(IServiceWireEndpointMessage message) {
		return connection.sendOneWayMessage(this, message);
	}

	@Override
	public IServiceWireEndpointFuture close() {
		return connection.closeEndpoint(this);
	}

}
