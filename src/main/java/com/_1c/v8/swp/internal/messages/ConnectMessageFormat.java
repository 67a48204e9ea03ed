/*
 * Converts connect requests between the wire and ConnectMessage, whose body is only its parameter
 * map. The layout matches the connect acknowledgement: formatMessage writes the parameters via
 * WireFormatUtils.formatParameters and parseMessage reads them back via parseParameters, so
 * changing one side needs the same change on the other. No state is kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.WireFormatUtils;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования запросов подсоединения в/из {@link ConnectMessage}.
 */
public final class ConnectMessageFormat implements IServiceWireMessageFormat
{    
    @Override
    public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder,
            IServiceWireMessage msg) throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof ConnectMessage))
            throw new IllegalArgumentException("expected "
                    + ConnectMessage.class.getName());
        ConnectMessage message = (ConnectMessage)msg;
        
        WireFormatUtils.formatParameters(buffer, encoder, message.getParameters());
    }
    
    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        Map<String, ?> params = WireFormatUtils.parseParameters(buffer, decoder);
        
        return new ConnectMessage(params);
    }
}
