package com._1c.v8.swp;

import java.net.SocketAddress;

/**
 * Интерфейс сервера, принимающего соединения.
 */
public interface IServiceWireServer
{

	/**
	 * Привязывает сервер к указанному адресу.
	 * 
	 * @param socketAddress
	 *            Адрес, к которому выполняется привязка.
	 * 
	 * @return Future, на который возвращается статус привязки.
	 * @throws ServiceWireException 
	 */
	public IServiceWireFuture bind(SocketAddress socketAddress) throws ServiceWireException;

	/**
	 * Функция для отключения принимающего соединения от сокета.
	 */
	public void shutdown();

}
