package com._1c.v8.swp;

import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.internal.netty.ServiceWireConnector;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Фабрика соединителей, работающих поверх Netty.
 */
public final class ServiceWireConnectorFactory
    implements IServiceWireConnectorFactory
{

	/**
	 * Фабрика форматов протокола.
	 */
	private final IServiceWireFormatFactory formatFactory;

	/**
	 * Фабрика средств сжатия для сообщений endpoint'ов.
	 */
	private final ICompressionSupportFactory compressionFactory;

	/**
	 * Создает фабрику соединителей.
	 * 
	 * @param formatFactory
	 *            Фабрика форматов протокола.
	 * @param compressionFactory
	 *            Фабрика средств сжатия для сообщений endpoint'ов.
	 */
	public ServiceWireConnectorFactory(IServiceWireFormatFactory formatFactory,
		ICompressionSupportFactory compressionFactory)
	{
		// Arguments are stored without checks, so a null factory shows up only when a connector
		// uses it.
		this.formatFactory = formatFactory;
		this.compressionFactory = compressionFactory;
	}

	@Override
	public IServiceWireConnector createConnector(Executor bossExecutor, Timer timer, Properties parameters)
	{
		// Each call builds a new connector. Every connector created by this factory shares the
		// same format and compression factories.
		return new ServiceWireConnector(formatFactory, compressionFactory, bossExecutor, timer, parameters);
	}

}
