/*
 * Converts connect acknowledgements between the wire and ConnectAckMessage, whose body is only its
 * parameter map. formatMessage writes the map with WireFormatUtils.formatParameters and
 * parseMessage reads it with parseParameters, so both sides must keep to the same helper pair for
 * the bytes to round-trip. No state is kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования транспортных подтверждений подсоединения в/из
 * {@link ConnectAckMessage}.
 */
public final class ConnectAckMessageFormat implements
        IServiceWireMessageFormat
{
    
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof ConnectAckMessage))
            throw new IllegalArgumentException("expected "
                    + ConnectAckMessage.class.getName());
        ConnectAckMessage message = (ConnectAckMessage)msg;
        
        WireFormatUtils.formatParameters(buffer, encoder, message.getParameters());
    }
    
    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        Map<String, ?> params = WireFormatUtils.parseParameters(buffer, decoder);
        
        // The parsed map is passed straight to the message constructor.
        return new ConnectAckMessage(params);
    }
}
