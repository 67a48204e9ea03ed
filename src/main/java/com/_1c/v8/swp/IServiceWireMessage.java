package com._1c.v8.swp;

import com._1c.v8.swp.messages.MessageType;

/**
 * Интерфейс сообщения протокола.
 */
public interface IServiceWireMessage
{

	/**
	 * Получение типа системного сообщения.
	 * 
	 * @return Тип системного сообщения.
	 */
	public MessageType getType();

}
