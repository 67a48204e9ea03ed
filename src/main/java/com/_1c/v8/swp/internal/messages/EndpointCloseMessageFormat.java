/*
 * Converts endpoint-close notices between the wire and EndpointCloseMessage, whose body is a
 * single endpoint id written and read by the codec's own encodeEndpointId and decodeEndpointId
 * rather than by WireFormatUtils. No state is kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.messages.EndpointCloseMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования сообщений о закрытии конечной точки в/из
 * {@link EndpointCloseMessage}.
 */
public class EndpointCloseMessageFormat implements IServiceWireMessageFormat
{
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof EndpointCloseMessage))
            throw new IllegalArgumentException("expected "
                    + EndpointCloseMessage.class.getName());
        EndpointCloseMessage message = (EndpointCloseMessage)msg;

        // The endpoint id is the only field of this message on the wire.
        encoder.encodeEndpointId(buffer, message.getEndpointId());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // Reads back the single field that formatMessage writes.
        EndpointId endpointId = decoder.decodeEndpointId(buffer);

        return new EndpointCloseMessage(endpointId);
    }
}
