/*
 * Converts SASL auth messages between the wire and SaslAuthMessage. The body is the mechanism name
 * as a string followed by the initial response as a byte array, both encoded and decoded by the
 * codec directly, and parseMessage reads them in the order formatMessage writes them. No state is
 * kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.SaslAuthMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования сообщений аутентификации SASL в/из
 * {@link SaslAuthMessage}.
 */
public class SaslAuthMessageFormat implements IServiceWireMessageFormat
{
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof SaslAuthMessage))
            throw new IllegalArgumentException("expected "
                    + SaslAuthMessage.class.getName());
        SaslAuthMessage message = (SaslAuthMessage)msg;

        // Mechanism first, then initial response; parseMessage depends on this order.
        encoder.encodeString(buffer, message.getMechanism());
        encoder.encodeByteArray(buffer, message.getInitialResponse());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // Read in the same order as written.
        String mechanismName = decoder.decodeString(buffer);
        byte[] initialResponse = decoder.decodeByteArray(buffer);

        return new SaslAuthMessage(mechanismName, initialResponse);
    }
}
