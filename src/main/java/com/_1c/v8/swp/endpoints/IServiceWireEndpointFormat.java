package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireFormatException;
import com._1c.v8.swp.codec.ServiceWireCodecException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Интерфейс формата сообщений обслуживаемых конечной точкой кабеля.
 */
public interface IServiceWireEndpointFormat {

	/**
	 * Parsing may fail at codec or format level; formatting declares no checked exceptions.
	 */
	ChannelBuffer formatMessage(IServiceWireEndpointMessage message);

	/**
	 * @param buffer целиком содержит фрейм сообщения
	 */
	IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) 
			throws ServiceWireCodecException, ServiceWireFormatException;
}
