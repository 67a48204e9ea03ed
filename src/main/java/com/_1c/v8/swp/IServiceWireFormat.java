package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Интерфейс системы по обработке форматов.
 */
public interface IServiceWireFormat 
{

	/**
	 * Стандартная версия протокола. Это версия спецификации, которой соответствует данный формат.
	 * 
	 * @return Целочисленное представление версии формата.
	 * 
	 * @see ServiceWireFormatFactory
	 */
    public short getVersion();

	/**
	 * Стандартная версия кодеков для данного формата.
	 * 
	 * @return Целочисленное представление версии формата.
	 */
    public short getCodecVersion();

	/**
	 * Предоставляет интерфейс получения исключения от нестандартного наименования.
	 * 
	 * @return Интерфейс получения исключения.
	 */
    public IThrowableResolver getThrowableResolver();

	/**
	 * Создает кодек, который соответствует протоколу.
	 * 
	 * @see IServiceWireCodec
	 */
    public IServiceWireCodec createCodec() throws ServiceWireCodecException;

	/**
	 * Выполняет кодирование системной информации в буфер.
	 * 
	 * @param buffer
	 *      Буфер, в который записывается информация.
	 *  
	 * @param encoder
	 *      Выбранный {@link IServiceWireEncoder кодировщик}, указанный для кодека.
	 * 
	 * @param type
	 * 		Кодируемый тип данных.
	 */
    public void encodeType(ChannelBuffer buffer, IServiceWireEncoder encoder, MessageType type)
        throws ServiceWireCodecException;

	/**
	 * Выполняет декодирование системной информации из буфера.
	 * 
	 * @param buffer
	 *      Буфер, из которого считывается информация.
	 *  
	 * @param decoder
	 *      Выбранный {@link IServiceWireDecoder декодировщик}, указанный для кодека.
	 * 
	 * @return 
	 * 		Декодированный тип данных.
	 */
    public MessageType decodeType(ChannelBuffer buffer, IServiceWireDecoder decoder)
        throws ServiceWireCodecException;

	/**
	 * Выполняет кодирование сообщения в буфер.
	 * 
	 * @param buffer
	 *      Буфер, в который записывается информация.
	 *  
	 * @param encoder
	 *      Выбранный {@link IServiceWireEncoder кодировщик}, указанный в кодеке.
	 * 
	 * @param message
	 *      Контейнер {@link IServiceWireMessage сообщения}.
	 */
    public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder,
        IServiceWireMessage message) throws ServiceWireFormatException;

    /**
     * Выполняет декодирование сообщения из буфера.
     * 
	 * @param buffer
	 *      Буфер, из которого читается информация.
	 *  
	 * @param decoder
	 *      Выбранный {@link IServiceWireDecoder декодировщик}, указанный в кодеке.
	 * 
	 * @param type
	 * 		Тип декодируемого сообщения.
	 * 
	 * @return Контейнер {@link IServiceWireMessage сообщения}.
     */
    public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireDecoder decoder,
        MessageType type)
        throws ServiceWireFormatException;

}
