package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.codec.IServiceWireCodec;

/**
 * Интерфейс фабрики обработчиков сообщений по идентификатору сервиса.
 * 
 */
public interface IServiceWireHandlerFactory {

	/**
	 * Returning null means the service is unknown, and opening an endpoint for it is refused.
	 */
	IServiceWireEndpointHandler createHandler(ServiceId id, IServiceWireCodec codec);

}
