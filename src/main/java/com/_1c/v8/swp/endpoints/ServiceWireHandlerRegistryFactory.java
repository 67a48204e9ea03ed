/*
 * Builds a new registry on each call, each with its own id counter and maps but sharing the
 * handler factory given here.
 */
package com._1c.v8.swp.endpoints;

public class ServiceWireHandlerRegistryFactory implements IServiceWireHandlerRegistryFactory {
	
	private final IServiceWireHandlerFactory handlerFactory;
	
	public ServiceWireHandlerRegistryFactory(final IServiceWireHandlerFactory handlerFactory) {
		this.handlerFactory = handlerFactory;
	}
	
	@Override
	public IServiceWireHandlerRegistry createRegistry() {
		return new ServiceWireHandlerRegistry(handlerFactory);
	}
}
