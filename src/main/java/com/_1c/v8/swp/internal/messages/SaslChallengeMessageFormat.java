/*
 * Converts SASL challenges between the wire and SaslChallengeMessage, whose only field is the
 * challenge bytes, written and read as one byte array by the codec. No state is kept.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.SaslChallengeMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Формат преобразования вызовов аутентификации SASL в/из
 * {@link SaslChallengeMessage}.
 */
public class SaslChallengeMessageFormat implements IServiceWireMessageFormat
{
    @Override
    public void formatMessage(ChannelBuffer buffer,
            IServiceWireEncoder encoder, IServiceWireMessage msg)
            throws ServiceWireCodecException
    {
        // Any other message type fails before a byte is written.
        if (!(msg instanceof SaslChallengeMessage))
            throw new IllegalArgumentException("expected "
                    + SaslChallengeMessage.class.getName());
        SaslChallengeMessage message = (SaslChallengeMessage)msg;

        // The challenge is the whole body of this message.
        encoder.encodeByteArray(buffer, message.getChallenge());
    }

    @Override
    public IServiceWireMessage parseMessage(ChannelBuffer buffer,
            IServiceWireDecoder decoder) throws ServiceWireCodecException
    {
        // Reads back the single byte array that formatMessage writes.
        byte[] challenge = decoder.decodeByteArray(buffer);

        return new SaslChallengeMessage(challenge);
    }
}
