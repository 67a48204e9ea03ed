/*
 * Final subtype of ServiceWireException raised by the registry when a handler is missing, fails to
 * open, or throws while handling a message.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireException;

/**
 * Ошибка открытия конечоной точки кабеля по сервису.
 * 
 */
public final class ServiceWireEndpointException extends ServiceWireException {

	public ServiceWireEndpointException(String msg) {

		super(msg);
	}

	public ServiceWireEndpointException(String msg, Throwable throwable) {

		super(msg, throwable);
	}

	public ServiceWireEndpointException(Throwable throwable) {

		super(throwable);
	}

}
