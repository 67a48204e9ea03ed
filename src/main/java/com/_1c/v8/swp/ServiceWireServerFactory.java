package com._1c.v8.swp;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;
import com._1c.v8.swp.internal.netty.ServiceWireServer;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Фабрика серверов, работающих поверх Netty.
 */
public final class ServiceWireServerFactory
    implements IServiceWireServerFactory
{

	/**
	 * Фабрика форматов протокола.
	 */
	private final IServiceWireFormatFactory formatFactory;

	/**
	 * Фабрика реестров обработчиков, по реестру на каждое соединение.
	 */
	private final IServiceWireHandlerRegistryFactory registryFactory;

	/**
	 * Фабрика средств сжатия для сообщений endpoint'ов.
	 */
	private final ICompressionSupportFactory compressionFactory;

	/**
	 * Создает фабрику серверов.
	 * 
	 * @param formatFactory
	 *            Фабрика форматов протокола.
	 * @param registryFactory
	 *            Фабрика реестров обработчиков, по реестру на каждое соединение.
	 * @param compressionFactory
	 *            Фабрика средств сжатия для сообщений endpoint'ов.
	 */
	public ServiceWireServerFactory(IServiceWireFormatFactory formatFactory,
		IServiceWireHandlerRegistryFactory registryFactory, ICompressionSupportFactory compressionFactory)
	{
		// Arguments are stored unchecked and shared by every server this factory creates.
		this.formatFactory = formatFactory;
		this.registryFactory = registryFactory;
		this.compressionFactory = compressionFactory;
	}

	/**
	 * The timer parameter is accepted but never passed on. Each server gets the shared format,
	 * registry and compression factories together with the caller's executor, SASL properties, SSL
	 * factory and parameters.
	 */
	@Override
	public IServiceWireServer createServer(Executor bossExecutor, Timer timer,
		SaslProperties saslProperties, ISslContextFactory sslFactory, Properties parameters)
	{
		// The server answers what its clients send and keeps no timer of its own.
		return new ServiceWireServer(formatFactory, registryFactory, compressionFactory, bossExecutor,
			saslProperties, sslFactory, parameters);
	}

}
