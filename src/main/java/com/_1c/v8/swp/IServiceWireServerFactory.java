package com._1c.v8.swp;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Интерфейс системы по созданию серверов.
 */
public interface IServiceWireServerFactory
{

	/**
	 * Позволяет создать объект сервера.
	 * 
	 * @param bossExecutor
	 * @param timer
	 * @param saslProperties
	 * @param sslFactory
	 * @param parameters
	 * 
	 * @return Объект сервера.
	 */
	public IServiceWireServer createServer(Executor bossExecutor, Timer timer,
			SaslProperties saslProperties, ISslContextFactory sslFactory,
			Properties parameters);

}
