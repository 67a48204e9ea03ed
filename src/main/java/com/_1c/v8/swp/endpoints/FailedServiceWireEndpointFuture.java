package com._1c.v8.swp.endpoints;

/**
 * Результат сбоя открытия конечной точки кабеля по сервису.
 * 
 */
public class FailedServiceWireEndpointFuture extends ServiceWireEndpointFuture {

	/**
	 * Starts already failed with cause; endpoint must not be null, because its connection is read.
	 */
	public FailedServiceWireEndpointFuture(IServiceWireEndpoint endpoint, Throwable cause) {

		super(endpoint, cause);
	}
}
