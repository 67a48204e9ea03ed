package com._1c.v8.swp;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormatFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;

import java.net.SocketAddress;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

/**
 * Интерфейс асинхронного соединения с сервисом.
 */
public interface IServiceWireConnection 
{

    /** 
     * Возвращает адрес соединения.
     */
    public SocketAddress getAddress();
 
    /** 
     * Возвращает Future для асинхронного ожидания закрытия соединения и получения его причины.
     */
    public IServiceWireFuture getCloseFuture();

	/**
	 * Создает не инициализированный обработчик протокола.
	 * 
	 * @return Кодек протокола.
	 * @throws ServiceWireCodecException
	 */
	public IServiceWireCodec createCodec() throws ServiceWireCodecException;

	/**
	 * Позволяет переключить использования безопасного соединения.
	 * 
	 * @param factory
	 *      Объект для получения сертификатов.
	 * 
	 * @return Future, на котором приходит нотификация об успешном переключении на защищенное соединение или причина
	 *         неудачи.
	 */
	public IServiceWireFuture startTls(ISslContextFactory factory);

	/**
	 * Выполняет аутентификацию подключения в соответствии с указанными механизмами SASL.
	 *
	 * @param mechs
	 *			Поддерживаемые механизмы аутентификации на сервере.
	 * @param uri
	 *			URI хоста, по которому определится способ аутентификации.
	 * @param params
	 *			Дополнительные передаваемые параметры.
	 * @param cbh
	 *			Обработчик вызова обратных вызовов.
	 *  
	 * @return Future, на котором приходит нотификация об успешной аутентификации или причина неудачи.
	 */
	public IServiceWireFuture authenticate(String[] mechs, String uri, Map<String, ?> params, CallbackHandler cbh);

	/**
	 * Подключение к endpoint'у, возвращает Эндпоинт для использования в дальнейшем или причину неудачи.
	 * 
	 * @param serviceId
	 *            Определяет идентификатор endpoint'а сервиса.
	 * @param params
	 *            Определяет набор параметров для endpoint'а.
	 * @param formatFactory
	 *            Определяет фабрику формата сообщений, передаваемых по Endpoint'у.
	 * 
	 * @return Future, на котором приходит {@link IServiceWireEndpoint Endpoint} или причина, по которой не
	 *         удалось открыть endpoint.
	 */
    public IServiceWireFuture openEndpoint(ServiceId serviceId, Map<String, ?> params,
        IServiceWireEndpointFormatFactory formatFactory);

	/**
	 * Закрывает Endpoint.
	 * 
	 * @param endpoint
	 *            Закрываемый {@link IServiceWireEndpoint Endpoint}.
	 * 
	 * @return Future, на котором при успешном закрытии endpoint'а приходит нотификация или причина неудачи.
	 */
    public IServiceWireEndpointFuture closeEndpoint(
        IServiceWireEndpoint endpoint);

	/**
	 * Позволяет отправить сообщение по Endpoint'у.
	 * 
	 * @param endpoint
	 *            Endpoint, на котором отправляется сообщение.
	 * @param message
	 *            Отправляемое сообщение.
	 * 
	 * @return Future, на котором приходит нотификация об успешной отправке сообщения или причина неудачи.
	 */
    public IServiceWireEndpointFuture sendMessage(IServiceWireEndpoint endpoint, 
        IServiceWireEndpointMessage message);

	/**
	 * Позволяет отправить односторонне сообщение по Endpoint'у.
	 * 
	 * @param endpoint
	 *            Endpoint, на котором отправляется сообщение.
	 * @param message
	 *            Отправляемое сообщение.
	 * 
	 * @return Future, на котором приходит нотификация об успешной отправке сообщения или причина неудачи.
	 */
    public IServiceWireEndpointFuture sendOneWayMessage(IServiceWireEndpoint endpoint, 
        IServiceWireEndpointMessage message);

	/**
	 * Закрывает соединение.
	 * 
	 * @return Future, на котором приходит нотификация об успешном закрытии соединения или причина неудачи.
	 */
    public IServiceWireFuture close();

}
