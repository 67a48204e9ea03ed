/*
 * Splits the incoming byte stream into protocol messages for a ServiceWireChannelHandler. Until
 * the handler has a format, it waits for a fixed-size NEGOTIATE block and returns it parsed. After
 * that, it reads a type and size header with the handler's format and codec, and waits until the
 * whole body has arrived before giving type and body to the handler's parseFrame. Returning null
 * tells Netty's FrameDecoder to wait for more bytes. Decoding runs under the handler's lock, the
 * same lock the server handler holds while it sets format and codec.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Выделяет из потока байтов сообщения протокола: до согласования формата - 8 байтов NEGOTIATE,
 * затем кадры из типа, размера тела и тела.
 */
public final class ServiceWireFrameDecoder extends FrameDecoder
{

    /**
     * Содержимое кадра ENDPOINT_MESSAGE, для которого нет класса сообщения.
     */
    public static final class EndpointFrame
    {
        private final EndpointId endpointId;
        private final boolean encoded;
        private final ChannelBuffer payload;

        EndpointFrame(EndpointId endpointId, boolean encoded, ChannelBuffer payload)
        {
            this.endpointId = endpointId;
            this.encoded = encoded;
            this.payload = payload;
        }

        public EndpointId getEndpointId()
        {
            return endpointId;
        }

        public boolean isEncoded()
        {
            return encoded;
        }

        public ChannelBuffer getPayload()
        {
            return payload;
        }
    }

    private final ServiceWireChannelHandler handler;

    public ServiceWireFrameDecoder(ServiceWireChannelHandler handler)
    {
        this.handler = handler;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception
    {
        // Locks the handler so that format and codec are read as a pair, never between onNegotiate
        // setting one and then the other.
        synchronized (handler)
        {
            IServiceWireFormat format = handler.getFormat();
            // A null format means negotiation has not happened yet on this connection.
            if (format == null)
            {
                // Only a server waits for NEGOTIATE; it has no reply and no frame around it.
                if (buffer.readableBytes() < NegotiateMessageFormat.MESSAGE_SIZE)
                    return null;
                byte[] negotiate = new byte[NegotiateMessageFormat.MESSAGE_SIZE];
                buffer.readBytes(negotiate);
                // Any bytes after the NEGOTIATE block stay in the buffer for the next decode call.
                return NegotiateMessageFormat.parseMessage(negotiate);
            }

            // Marks the start of the frame so that a partial header or body can be rewound and
            // read again later.
            buffer.markReaderIndex();
            MessageType type;
            int size;
            try
            {
                // Both reads consume header bytes; a header cut short shows up as an
                // IndexOutOfBoundsException from the buffer.
                type = format.decodeType(buffer, handler.getCodec());
                size = handler.getCodec().decodeSize(buffer);
            }
            catch (IndexOutOfBoundsException e)
            {
                // The header itself is not complete yet.
                buffer.resetReaderIndex();
                return null;
            }
            // A negative size is a protocol error and is thrown, not waited on.
            if (size < 0)
                throw new ServiceWireCodecException("invalid size: " + size);
            // For example, a header saying 100 with only 60 body bytes readable rewinds to the
            // mark and returns null, and the header is decoded again when more bytes arrive.
            if (buffer.readableBytes() < size)
            {
                buffer.resetReaderIndex();
                return null;
            }
            // readBytes copies the body into a new buffer and moves the reader past the frame, so
            // the next frame starts at the reader index.
            return handler.parseFrame(type, buffer.readBytes(size));
        }
    }

}
