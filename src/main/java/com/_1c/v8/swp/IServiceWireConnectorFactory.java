package com._1c.v8.swp;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * Интерфейс системы по созданию соединителей.
 */
public interface IServiceWireConnectorFactory
{

	/**
	 * Позволяет создать объект соединителя для клиента.
	 * 
	 * @param bossExecutor
	 * @param timer
	 * @param parameters
	 * 
	 * @return Объект соединителя.
	 */
	public IServiceWireConnector createConnector(Executor bossExecutor, Timer timer, Properties parameters);

}
