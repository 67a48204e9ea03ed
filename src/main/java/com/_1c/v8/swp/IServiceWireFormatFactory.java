package com._1c.v8.swp;

/**
 * Интерфейс фабрики форматов. Создает указанный протокол.
 */
public interface IServiceWireFormatFactory
{

	/**
	 * Получает версию протокола по умолчанию для данной фабрики протоколов.
	 * 
	 * @return Версия текущего протокола.
	 */
	public short getDefaultVersion();

	/**
	 * Создание формата протокола по умолчанию.
	 * 
	 * @return Каркас формата протокола.
	 */
	public IServiceWireFormat createFormat();

	/**
	 * Создание формата протокола указанной версии.
	 * 
	 * @param version
	 *            Определяет версию создаваемого формата протокола.
	 * @param codecVersion
	 * 
	 * @return Каркас формата протокола.
	 * 
	 * @exception ServiceWireFormatException
	 *                Исключение для возврата исключения "неподдерживаемая версия" и т.п.
	 */
	public IServiceWireFormat createFormat(short version, short codecVersion) throws ServiceWireFormatException;

}
