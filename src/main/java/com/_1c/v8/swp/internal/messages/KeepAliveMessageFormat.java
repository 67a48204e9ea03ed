/*
 * Converts keep-alive messages between the wire and KeepAliveMessage, which has no body:
 * formatMessage writes nothing and parseMessage builds a new message without touching the buffer.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.KeepAliveMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования сообщений, поддерживающих соединение, в/из
 * {@link KeepAliveMessage}.
 */
public class KeepAliveMessageFormat implements IServiceWireMessageFormat
{
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // The type check is the method's only effect; the buffer stays unchanged.
        if (!(msg instanceof KeepAliveMessage))
            throw new IllegalArgumentException("expected "
                    + KeepAliveMessage.class.getName());        
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // The buffer and decoder are ignored, since there is nothing to read.
        return new KeepAliveMessage();
    }
}
