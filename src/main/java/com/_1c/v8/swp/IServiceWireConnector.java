package com._1c.v8.swp;

import java.net.SocketAddress;

/**
 * Интерфейс системы по созданию клиентских соединений с удаленным сервисом.
 */
public interface IServiceWireConnector
{

	/**
	 * Устанавливает соединение с сервером по указанному адресу.
	 * 
	 * @param remoteAddress
	 *            Определяет адрес, на который производится подключение.
	 * 
	 * @return Future, на который возвращается соединение с сервером или причина, по которой не удалось установить
	 *         соединение.
	 */
	public IServiceWireFuture connect(SocketAddress remoteAddress);

	/**
	 * Завершает работу соединителя.
	 * 
	 * @return Future, на который возвращается нотификация об окончании работы соединителя.
	 */
	public IServiceWireFuture shutdown();

}
