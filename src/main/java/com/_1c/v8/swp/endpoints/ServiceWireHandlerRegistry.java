/*
 * Keeps the live endpoints of one registry. Opening asks the handler factory for a handler, runs
 * its open hook if it has one, then numbers it and stores it in two maps under the same id.
 * Lookups find the service, format or handler by id, and dispatch passes the request to that
 * handler. Closing removes both entries under the lock, then runs any close hook outside it. Map
 * changes are guarded by the instance monitor, while handler callbacks run without holding it.
 */
package com._1c.v8.swp.endpoints;

import com._1c.v8.swp.codec.IServiceWireCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Реестра обработчика кабеля по сервису.
 * 
 * <p>
 * Параметр wireCodec задает тип кодека (JSON, XML, etc)
 * 
 *  
 */
public final class ServiceWireHandlerRegistry implements IServiceWireHandlerRegistry {

		private static final Logger LOGGER = Logger.getLogger(ServiceWireHandlerRegistry.class.getName());

		private final IServiceWireHandlerFactory handlerFactory;

		/**
		 * Counter for issued ids; the first endpoint gets 1, and closing never decrements it, so
		 * ids are not reused within one registry.
		 */
		private int lastEndpointId = 0;

		/**
		 * Both maps always hold the same key set, because every put, remove and clear touches both
		 * inside one synchronized block.
		 */
		private Map<EndpointId, ServiceId> serviceIds = new TreeMap<EndpointId, ServiceId>();
		private Map<EndpointId, IServiceWireEndpointHandler> serviceHandlers =
						new TreeMap<EndpointId, IServiceWireEndpointHandler>();

		public ServiceWireHandlerRegistry(IServiceWireHandlerFactory handlerFactory) {
			if (handlerFactory == null) {
				throw new IllegalArgumentException("handlerFactory");
			}
			this.handlerFactory = handlerFactory;
		}

		@Override
		public EndpointId openEndpoint(ServiceId serviceId, IServiceWireCodec wireCodec) throws ServiceWireEndpointException {

			// A null handler stops the open before any id is spent.
			IServiceWireEndpointHandler handler = handlerFactory.createHandler(serviceId, wireCodec);
			if (handler == null) {
				throw new ServiceWireEndpointException("service handler doesn`t exist");
			}

			if (handler instanceof IServiceWireHandlerLifecycle) {
				IServiceWireHandlerLifecycle lifecycleHandler = (IServiceWireHandlerLifecycle) handler;
				try {
					// The open hook runs before an id is allocated, so a failing hook leaves no
					// entry behind and nothing to close.
					lifecycleHandler.onOpenEndpoint();
				} catch (ServiceWireEndpointException e) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE,
								String.format("Endpoint service: %s - opened with error.", serviceId.toString()),
								e);
					}
					// An endpoint exception is rethrown unchanged; any other exception from the
					// hook is wrapped so callers see one exception type.
					throw e;
				} catch (Exception e) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE,
								String.format("Endpoint of service: %s - opened with error.", serviceId.toString()),
								e);
					}
					throw new ServiceWireEndpointException(e);
				}
			}

			EndpointId endpointId = null;
			synchronized (this) {
				// Pre-increment under the lock: the first open yields id 1, the next 2, and
				// concurrent opens never share an id.
				endpointId = new EndpointId(++lastEndpointId);
				serviceIds.put(endpointId, serviceId);
				serviceHandlers.put(endpointId, handler);
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE,
						String.format("Endpoint %s of service: %s - opened.",
								endpointId.toString(),
								serviceId != null ? serviceId : ""));
			}

			return endpointId;
		}

		@Override
		public void closeEndpoint(EndpointId endpointId) {
			ServiceId serviceId = null;
			IServiceWireEndpointHandler handler = null;
			synchronized (this) {
				// Both entries go in one locked step, so no lookup sees an endpoint with a service
				// but no handler.
				serviceId = serviceIds.remove(endpointId);
				handler = serviceHandlers.remove(endpointId);
			}

			// Closing an unknown or already closed id throws; closing id 3 twice fails the second
			// time.
			if (serviceId == null || handler == null) {

				throw new IllegalStateException();
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE,
						String.format("Endpoint %s of service: %s - closed.",
								endpointId.toString(),
								serviceId.toString()));
			}

			if (handler instanceof IServiceWireHandlerLifecycle) {
				IServiceWireHandlerLifecycle handlerLifecycle = (IServiceWireHandlerLifecycle) handler;
				try {
					// The close hook runs after removal and outside the lock; its exceptions are
					// logged at FINE and swallowed, so the close still completes.
					handlerLifecycle.onCloseEndpoint();
				} catch (Exception e) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE,
								String.format("Endpoint %s of service: %s - closed with error.",
										endpointId.toString(),
										serviceId.toString()),
								e);
					}
				}
			}
		}

		@Override
		public synchronized ServiceId getServiceId(EndpointId endpointId) {

			return serviceIds.get(endpointId);
		}

		@Override
		public synchronized IServiceWireEndpointFormat getServiceFormat(EndpointId endpointId) throws ServiceWireEndpointException {

			IServiceWireEndpointHandler handler = null;
			synchronized (this) {
				handler = serviceHandlers.get(endpointId);
			}
			if (handler == null) {
				throw new ServiceWireEndpointException("service handler doesn`t exist");
			}
			// The format comes from the handler built for this id at open time.
			return handler.getFormat();
		}

		@Override
		public IServiceWireEndpointMessage dispatchMessage(EndpointId endpointId, IServiceWireEndpointMessage request)
																												throws ServiceWireEndpointException {

			IServiceWireEndpointHandler handler = null;
			synchronized (this) {
				// Only the lookup is locked; the handler runs unlocked, so a slow handler does not
				// block other endpoints or a concurrent close.
				handler = serviceHandlers.get(endpointId);
			}
			if (handler == null) {
				throw new ServiceWireEndpointException("service handler doesn`t exist");
			}
			try {
				// Any handler exception, checked or unchecked, is wrapped with the message
				// "service handler error" and kept as the cause.
				return handler.handleMessage(request);
			} catch (Exception e) {
				throw new ServiceWireEndpointException("service handler error", e);
			}
		}

		@Override
		public void closeAll() {

			// Copies are taken and the live maps cleared under the lock, so new opens can proceed
			// while the old handlers are being closed.
			Map<EndpointId, ServiceId> services = new HashMap<EndpointId, ServiceId>();
			Map<EndpointId, IServiceWireEndpointHandler> handlers = new HashMap<EndpointId, IServiceWireEndpointHandler>();

			synchronized (this) {
				services.putAll(serviceIds);
				serviceIds.clear();
				handlers.putAll(serviceHandlers);
				serviceHandlers.clear();
			}

			// HashMap order applies, so endpoints are not closed in id order; a failing close hook
			// is logged and the loop moves on.
			for (EndpointId endpointId : handlers.keySet()) {
				ServiceId serviceId = services.get(endpointId);
				IServiceWireEndpointHandler handler = handlers.get(endpointId);
				if (handler instanceof IServiceWireHandlerLifecycle) {
					IServiceWireHandlerLifecycle handlerLifecycle = (IServiceWireHandlerLifecycle) handler;
					try {
						handlerLifecycle.onCloseEndpoint();
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE,
									String.format("Endpoint %s of service: %s - closed.",
											endpointId.toString(),
											serviceId.toString()));
						}
					} catch (Exception e) {
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.log(Level.FINE,
									String.format("Endpoint %s of service: %s - closed with error.",
											endpointId.toString(),
											serviceId.toString()),
									e);
						}
					}
				}
			}
		}
	}
