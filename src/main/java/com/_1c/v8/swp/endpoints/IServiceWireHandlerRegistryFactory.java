package com._1c.v8.swp.endpoints;

/**
 * Интерфейс фабрики для создания реестра обработчиков сообщений 
 * в соответствии с сервисным окруженнием, которое они обрабатывают.
 * 
 */
public interface IServiceWireHandlerRegistryFactory {

	/**
	 * Each call returns a new, empty registry with its own id counter.
	 */
	IServiceWireHandlerRegistry createRegistry();
}
