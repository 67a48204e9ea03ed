package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.codec.IServiceWireCodec;

/**
 * Интерфейс фабрики форматов сообщений используемых для отправки и получения сообщений конечной точки кабеля.
 * 
 */
public interface IServiceWireEndpointFormatFactory {

	/**
	 * Each call binds a new format to the given codec, such as JSON or XML.
	 */
	IServiceWireEndpointFormat createFormat(IServiceWireCodec codec);
}
