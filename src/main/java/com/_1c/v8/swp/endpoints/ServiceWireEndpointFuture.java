package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.ServiceWireFuture;

/**
 * Объект для получения результата открытия конечной точки кабеля.
 * 
 * <p>
 * При успешном открытии позволяет получить конечную точку кабеля,
 * при неудачном - исключение, приведшее к ошибке открытия.
 * 
 */
public class ServiceWireEndpointFuture extends ServiceWireFuture implements IServiceWireEndpointFuture {

	private IServiceWireEndpoint endpoint;

	public ServiceWireEndpointFuture(IServiceWireEndpoint endpoint, boolean cancellable) {

		// endpoint must not be null, because its connection is read before the field is set.
		super(endpoint.getConnection(), cancellable);
		this.endpoint = endpoint;
	}

	protected ServiceWireEndpointFuture(IServiceWireEndpoint endpoint, Throwable cause) {

		super(endpoint.getConnection(), cause);
		this.endpoint = endpoint;
	}

	@Override
	public synchronized IServiceWireEndpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * Получение последтвия сообщения, в случае успеха.
	 * 
	 */
	@Override
	public IServiceWireEndpointMessage getMessage() {
		// Any result that is not a message, null included, returns null instead of causing a cast
		// error.
		Object object = getResult();
		if (object instanceof IServiceWireEndpointMessage) {
			return (IServiceWireEndpointMessage) object;
		} else {
			return null;
		}
	}
}
