/*
 * Converts endpoint failure reports between the wire and EndpointFailureMessage. The body has
 * three fields in a fixed order, service id, endpoint id, then cause, and parseMessage reads them
 * in the same order formatMessage writes them, so reordering either side breaks the other. The
 * cause passes through WireFormatUtils with the resolver given at construction.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования сообщений о сбое конечной точки в/из
 * {@link EndpointFailureMessage}.
 */
public final class EndpointFailureMessageFormat implements
        IServiceWireMessageFormat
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
    public EndpointFailureMessageFormat(IThrowableResolver throwableResolver)
    {
        this.throwableResolver = throwableResolver;
    }

    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof EndpointFailureMessage))
            throw new IllegalArgumentException("expected "
                    + EndpointFailureMessage.class.getName());
        EndpointFailureMessage message = (EndpointFailureMessage)msg;

        // The service id goes through WireFormatUtils, while the endpoint id is written directly
        // by the encoder.
        WireFormatUtils.formatServiceId(buffer, encoder, message.getServiceId());
        encoder.encodeEndpointId(buffer, message.getEndpointId());
        WireFormatUtils.formatThrowable(buffer, encoder, throwableResolver,
                message.getCause());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // Same order as formatMessage: service id, endpoint id, cause.
        ServiceId serviceId = WireFormatUtils.parseServiceId(buffer, decoder);
        EndpointId endpointId = decoder.decodeEndpointId(buffer);
        Throwable cause = WireFormatUtils.parseThrowable(buffer, decoder, throwableResolver);

        return new EndpointFailureMessage(serviceId, endpointId, cause);
    }
}
