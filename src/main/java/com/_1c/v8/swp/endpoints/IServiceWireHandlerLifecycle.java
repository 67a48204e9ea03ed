package com._1c.v8.swp.endpoints;

/**
 * Интерфейс обработчика кабеля по сервису.
 * 
 */
public interface IServiceWireHandlerLifecycle extends IServiceWireEndpointHandler {

	/**
	 * A failure here aborts opening, so the endpoint is never registered.
	 */
	void onOpenEndpoint() throws ServiceWireEndpointException;

	/**
	 * The registry logs and swallows exceptions thrown here.
	 */
	void onCloseEndpoint();
}
