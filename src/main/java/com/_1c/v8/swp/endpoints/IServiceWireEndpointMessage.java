package com._1c.v8.swp.endpoints;

/**
 * Сообщение конечной точки кабеля по сервису.
 *  
 */
public interface IServiceWireEndpointMessage {

}
