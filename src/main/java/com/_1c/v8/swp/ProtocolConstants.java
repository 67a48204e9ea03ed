package com._1c.v8.swp;

/**
 * Определение общих протокольных констант.
 */
public final class ProtocolConstants
{
	
    /**
     * Наименование протокола.
     */
	public static final String NAME = "swp";
	
    /**
     * Версия протокола 1.0 (формата).
     */
	public static final short VERSION_1_0 = (short)0x0100;
	
    /**
     * "Магическое" число для идентификации и контроля передаваемой информации.
     */
	public static final int MAGIC = 0x1C535750;
	
    /**
     * Таймаут подключения по умолчанию.
     */
	public static final int DEFAULT_CONNECT_TIMEOUT = 2000;

    /**
     * Признак закодированного сообщения.
	 *
     * @value 1
     */
	public static final int MESSAGE_ENCODED = 1;

	/**
	 * Префикс имени параметров протокола.
	 */
	public static final String PROTOCOL_PARAMETERS_PREFIX = "nipple.swp.protocol.";
	
	/**
	 * Префикс имени параметров соединения.
	 */
	public static final String CONNECTION_PARAMETERS_PREFIX = "nipple.swp.connection.";
	
	/**
	 * Определяет список методов аутентификации, которые поддерживаются сервером.
	 * 
	 * @value "sasl.methods"
	 */
	public static final String SASL_METHODS = "sasl.methods";
	
	/**
	 * Флаг, указывающий на обязательное использование безопасного соединения.
	 * 
	 * @value "secure.required"
	 */
	public static final String SECURE_REQUIRED = "secure.required";
	
	/**
	 * Таймаут на поддерживание соединения в 'живом' состоянии.
	 * 
	 * @value "keep_alive.timeout"
	 */
	public static final String KEEP_ALIVE_TIMEOUT = "keep_alive.timeout";
	
	/**
	 * Таймаут на подключение к endpoint'у.
	 * 
	 * @value "connect.timeout"
	 */
	public static final String CONNECT_TIMEOUT = "connect.timeout";
	
	/**
	 * Таймаут на взаимодействие с endpoint'ом.
	 * 
	 * @value "endpoint.timeout"
	 */
	public static final String ENDPOINT_TIMEOUT = "endpoint.timeout";
	
	/**
	 * Используемая кодировка для данных, передаваемых по endpoint'у.
	 * 
	 * @value "endpoint.encoding"
	 */
	public static final String ENDPOINT_ENCODING = "endpoint.encoding";
	
	/**
	 * Задаёт сетевое имя сервера.
	 * 
	 * @value "server.name"
	 */
	public static final String SERVER_NAME = "server.name";
	
	/**
	 * Порт сервера.
	 * 
	 * @value "server.port"
	 */
	public static final String SERVER_PORT = "server.port";
	
	/**
	 * Строковое значение для параметра пользователя, используемого для аутентификации.
	 * 
	 * @value "sasl.username"
	 */
	public static final String SASL_USERNAME = "sasl.username";
	
	/**
	 * Строковое значение для параметра пароля пользователя, используемого для аутентификации.
	 * 
	 * @value "sasl.password"
	 */
	public static final String SASL_PASSWORD = "sasl.password";
	
	/**
	 * Определяет корректное потоковое имя протокольного параметра.
	 * 
	 * @param name
	 *            Наименование протокольного параметра.
	 * 
	 * @return Корректное потоковое имя протокольного параметра.
	 */
	public static String getProtocolParameterName(String name)
	{
		// Builds the full protocol parameter name, for example "keep_alive.timeout" becomes
		// "nipple.swp.protocol.keep_alive.timeout".
		return PROTOCOL_PARAMETERS_PREFIX + name;
	}

	/**
	 * Служебный метод для получения потоковое имя параметра соединения.
	 * 
	 * @param name
	 *            Запрашиваемы параметр.
	 * 
	 * @return Потоковое имя параметра соединения.
	 */
	public static String getConnectionParameterName(String name)
	{
		// Builds the full connection parameter name with the connection prefix; the result is not
		// recognised by ProtocolUtils.getConnectionParameterName, which only strips the protocol
		// prefix.
		return CONNECTION_PARAMETERS_PREFIX + name;
	}

    /**
     * Служебный закрываемый метод от генерации непосредственных объектов.
     */
	private ProtocolConstants()
	{
	}

}
