package com._1c.v8.swp;

import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Интерфейс формата протокола, используемый непосредственно при записи и чтении сообщений.
 */
public interface IServiceWireMessageFormat
{

	/**
	 * Записывает сообщение.
	 * 
	 * @param buffer
	 *            Буфер для записи сообщения.
	 * @param encoder
	 *            Кодировщик сообщения ({@link IServiceWireEncoder}).
	 * @param message
	 *            Сообщение, записываемое в буфер.
	 */
	public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder,
		IServiceWireMessage message) throws ServiceWireCodecException;

	/**
	 * Прочитывает и разбирает системное сообщение из буфера.
	 * 
	 * @param buffer
	 *            Буфер, в котором находится системное сообщение.
	 * @param decoder
	 *            Декодировщик сообщения из буфера ({@link IServiceWireDecoder}). 
	 * 
	 * @return Прочитанное сообщение.
	 */
	public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireDecoder decoder)
		throws ServiceWireCodecException;

}
