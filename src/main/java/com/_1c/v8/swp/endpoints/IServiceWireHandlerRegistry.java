/*
 * Opens endpoints for a service and codec, hands out their ids, and resolves an id to its service,
 * format or handled reply until it is closed singly or with all others.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.codec.IServiceWireCodec;

/**
 * Интерфейс реестра обработчика кабеля по сервису.
 * 
 */
public interface IServiceWireHandlerRegistry {

	EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec codec) throws ServiceWireEndpointException;

	void closeEndpoint(EndpointId endpointId);

	ServiceId getServiceId(EndpointId endpointId);

	IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId) throws ServiceWireEndpointException;

	IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId, IServiceWireEndpointMessage request)
			throws ServiceWireEndpointException;

	void closeAll();

}
