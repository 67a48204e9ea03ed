/*
 * Converts disconnect notices between the wire and DisconnectMessage, whose body is only its
 * cause. Both directions pass the throwable through WireFormatUtils together with the resolver
 * given at construction, so the same resolver serves for writing and for reading the cause.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования сообщений об отключении в/из {@link DisconnectMessage}.
 */
public class DisconnectMessageFormat implements IServiceWireMessageFormat
{
    
    /**
     * Stored without a null check and used both for writing and for parsing the cause.
     */
    private final IThrowableResolver throwableResolver;

    /**
     * Создает формат.
     * 
     * @param throwableResolver
     *            Вспомогательный объект, кодирующий/декодирующий исключения.
     */
    public DisconnectMessageFormat(IThrowableResolver throwableResolver)
    {
        this.throwableResolver = throwableResolver;
    }

    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof DisconnectMessage))
            throw new IllegalArgumentException("expected "
                    + DisconnectMessage.class.getName());
        DisconnectMessage message = (DisconnectMessage)msg;

        WireFormatUtils.formatThrowable(buffer, encoder, throwableResolver,
                message.getCause());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {        
        // The decoded throwable is passed to the message constructor.
        Throwable cause = WireFormatUtils.parseThrowable(buffer, decoder, throwableResolver);

        return new DisconnectMessage(cause);
    }
}
