/*
 * Supplies a message format and maps each incoming message to a response, possibly throwing.
 */
package com._1c.v8.swp.endpoints;

/**
 * Интерфейс обработчика кабеля.
 * 
 */
public interface IServiceWireEndpointHandler {

	IServiceWireEndpointFormat getFormat();

	IServiceWireEndpointMessage handleMessage(IServiceWireEndpointMessage message) throws Exception;
}
