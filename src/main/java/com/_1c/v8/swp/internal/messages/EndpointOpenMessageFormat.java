/*
 * Converts endpoint open requests between the wire and EndpointOpenMessage. The body is a service
 * id followed by a parameter map, both handled by WireFormatUtils; unlike the acknowledgement
 * there is no endpoint id. parseMessage reads the two fields in the order formatMessage writes
 * them. No state is kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования запросов открытия конечной точки в/из
 * {@link EndpointOpenMessage}.
 */
public class EndpointOpenMessageFormat implements IServiceWireMessageFormat
{
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof EndpointOpenMessage))
            throw new IllegalArgumentException("expected "
                    + EndpointOpenMessage.class.getName());
        EndpointOpenMessage message = (EndpointOpenMessage)msg;

        // Service id first, then parameters; parseMessage depends on this order.
        WireFormatUtils.formatServiceId(buffer, encoder, message.getServiceId());
        WireFormatUtils.formatParameters(buffer, encoder, message.getParameters());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // Mirrors the write order in formatMessage.
        ServiceId serviceId = WireFormatUtils.parseServiceId(buffer, decoder);
        Map<String, ?> parameters = WireFormatUtils.parseParameters(buffer, decoder);

        return new EndpointOpenMessage(serviceId, parameters);
    }
}
