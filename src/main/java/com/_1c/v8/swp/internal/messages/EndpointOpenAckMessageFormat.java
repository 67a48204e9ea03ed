/*
 * Converts endpoint open acknowledgements between the wire and EndpointOpenAckMessage. The body is
 * service id, endpoint id and parameter map, written by formatMessage and read by parseMessage in
 * that order; the service id and parameters go through WireFormatUtils and the endpoint id through
 * the codec directly. No state is kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования подтверждений открытия конечной точки в/из
 * {@link EndpointOpenAckMessage}.
 */
public class EndpointOpenAckMessageFormat implements IServiceWireMessageFormat
{
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof EndpointOpenAckMessage))
            throw new IllegalArgumentException("expected "
                    + EndpointOpenAckMessage.class.getName());
        EndpointOpenAckMessage message = (EndpointOpenAckMessage)msg;

        // This write order must match the reads in parseMessage.
        WireFormatUtils.formatServiceId(buffer, encoder, message.getServiceId());
        encoder.encodeEndpointId(buffer, message.getEndpointId());
        WireFormatUtils.formatParameters(buffer, encoder, message.getParameters());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // Reads service id, endpoint id, then parameters, mirroring formatMessage.
        ServiceId serviceId = WireFormatUtils.parseServiceId(buffer, decoder);
        EndpointId endpointId = decoder.decodeEndpointId(buffer);
        Map<String, ?> parameters = WireFormatUtils.parseParameters(buffer, decoder);

        return new EndpointOpenAckMessage(serviceId, endpointId, parameters);
    }
}
