/*
 * Converts SASL failure reports between the wire and SaslFailureMessage, whose body is only its
 * cause. Both directions pass the throwable through WireFormatUtils with the resolver given at
 * construction, so the layout is the same as for disconnect notices.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования сообщений об ошибке аутентификации SASL в/из
 * {@link SaslFailureMessage}.
 */
public class SaslFailureMessageFormat implements IServiceWireMessageFormat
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
    public SaslFailureMessageFormat(IThrowableResolver throwableResolver)
    {
        this.throwableResolver = throwableResolver;
    }

    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof SaslFailureMessage))
            throw new IllegalArgumentException("expected "
                    + SaslFailureMessage.class.getName());
        SaslFailureMessage message = (SaslFailureMessage)msg;

        WireFormatUtils.formatThrowable(buffer, encoder, throwableResolver,
                message.getCause());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // The decoded throwable is passed to the message constructor.
        Throwable cause = WireFormatUtils.parseThrowable(buffer, decoder,
                throwableResolver);

        return new SaslFailureMessage(cause);
    }
}
