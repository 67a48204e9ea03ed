package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.IServiceWireFuture;

/**
 * Результат запроса или открытия конечной точки кабеля по сервису.
 * 
 */
public interface IServiceWireEndpointFuture extends IServiceWireFuture 
{
	/**
	 * The endpoint is set even on failure; getMessage then returns null.
	 */
	IServiceWireEndpoint getEndpoint();

	/**
	 * Получение последтвия сообщения, в случае успеха.
	 * 
	 */
	IServiceWireEndpointMessage getMessage();
}
