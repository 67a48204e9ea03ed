package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.compression.CompressionException;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.internal.netty.ServiceWireFrameDecoder.EndpointFrame;
import com._1c.v8.swp.messages.MessageType;

import java.util.Map;
import java.util.Properties;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Общая часть клиентского соединения и серверного обработчика: запись и разбор кадров в формате
 * соединения. Кодирование и декодирование идут под блокировкой этого объекта, так что кодек
 * соединения никогда не используется двумя потоками сразу.
 */
public abstract class ServiceWireChannelHandler extends SimpleChannelUpstreamHandler
{

    /**
     * Формат соединения; у сервера появляется после NEGOTIATE.
     */
    protected IServiceWireFormat format;

    /**
     * Кодек соединения, созданный форматом.
     */
    protected IServiceWireCodec codec;

    /**
     * Volatile because channelOpen sets it on an I/O thread, while getAddress and the keep-alive
     * task read it outside any lock.
     */
    protected volatile Channel channel;

    /**
     * Возвращает настройку соединения из его параметров.
     */
    protected static String getSetting(Properties parameters, String name)
    {
        // Callers pass the short setting name; ProtocolConstants maps it to the full parameter
        // key.
        return parameters.getProperty(ProtocolConstants.getConnectionParameterName(name));
    }

    /**
     * Возвращает таймаут соединения в миллисекундах из его параметров.
     */
    protected static long getTimeout(Properties parameters, String name, long defaultValue)
    {
        String value = getSetting(parameters, name);
        // A missing value gives defaultValue, and a non-numeric one throws NumberFormatException.
        // For example, "5000" gives 5000 ms.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * Synchronized because the server sets format only after NEGOTIATE; the lock makes the later
     * value visible to other threads.
     */
    synchronized IServiceWireFormat getFormat()
    {
        return format;
    }

    synchronized IServiceWireCodec getCodec()
    {
        return codec;
    }

    /**
     * Разбирает тело кадра; вызывается декодером под блокировкой.
     */
    Object parseFrame(MessageType type, ChannelBuffer body) throws ServiceWireException
    {
        // System messages are parsed fully here. An endpoint frame keeps its body after the id and
        // flag byte, so the endpoint's own format can parse it later, after inflating it if
        // needed.
        if (type != MessageType.ENDPOINT_MESSAGE)
            return format.parseMessage(body, codec, type);
        EndpointId endpointId = codec.decodeEndpointId(body);
        // Only the MESSAGE_ENCODED bit is tested; other bits of the flag byte are ignored.
        boolean encoded = (codec.decodeByte(body) & ProtocolConstants.MESSAGE_ENCODED) != 0;
        return new EndpointFrame(endpointId, encoded, body);
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        // Stored before passing the event on, so writes issued by later handlers find the channel
        // set.
        channel = e.getChannel();
        super.channelOpen(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
    {
        Object message = e.getMessage();
        if (message instanceof EndpointFrame)
            onEndpointMessage((EndpointFrame)message);
        else
            onMessage((IServiceWireMessage)message);
    }

    /**
     * Обрабатывает системное сообщение.
     */
    protected abstract void onMessage(IServiceWireMessage message) throws Exception;

    /**
     * Обрабатывает сообщение endpoint'а.
     */
    protected abstract void onEndpointMessage(EndpointFrame frame) throws Exception;

    /**
     * Записывает системное сообщение в канал.
     */
    protected ChannelFuture write(IServiceWireMessage message) throws ServiceWireException
    {
        synchronized (this)
        {
            ChannelBuffer body = ChannelBuffers.dynamicBuffer();
            format.formatMessage(body, codec, message);
            return writeFrame(message.getType(), body);
        }
    }

    /**
     * Записывает сообщение endpoint'а в канал, сжимая его, если endpoint использует сжатие.
     */
    protected ChannelFuture writeEndpointMessage(EndpointId endpointId, IServiceWireEndpointFormat endpointFormat,
        ICompressionSupport compression, IServiceWireEndpointMessage message) throws ServiceWireException
    {
        synchronized (this)
        {
            ChannelBuffer payload = endpointFormat.formatMessage(message);
            ChannelBuffer body = ChannelBuffers.dynamicBuffer();
            codec.encodeEndpointId(body, endpointId);
            // The flag is set exactly when compression is used. getPayload relies on it to decide
            // whether to inflate.
            codec.encodeByte(body, compression != null ? ProtocolConstants.MESSAGE_ENCODED : 0);
            // The compressed bytes replace the payload; the frame size is taken from this body
            // afterwards.
            body.writeBytes(compression != null ? compression.getDeflater().deflateBuffer(payload) : payload);
            return writeFrame(MessageType.ENDPOINT_MESSAGE, body);
        }
    }

    /**
     * Возвращает средство сжатия, которое параметры endpoint'а называют в ENDPOINT_ENCODING, или
     * null, если они его не называют или фабрика его не знает.
     */
    protected static ICompressionSupport getCompression(ICompressionSupportFactory compressionFactory,
        Map<String, ?> parameters)
    {
        Object encoding = parameters.get(ProtocolConstants.ENDPOINT_ENCODING);
        return encoding == null ? null : compressionFactory.createCompression(encoding.toString());
    }

    /**
     * Возвращает полезную нагрузку сообщения endpoint'а, распакованную, если она сжата.
     */
    protected static ChannelBuffer getPayload(EndpointFrame frame, ICompressionSupport compression)
        throws CompressionException
    {
        if (!frame.isEncoded())
            return frame.getPayload();
        // An encoded frame on an endpoint without compression is rejected rather than handed raw
        // to the parser.
        if (compression == null)
            throw new CompressionException("encoded message on a plain endpoint " + frame.getEndpointId());
        return compression.getInflater().inflateBuffer(frame.getPayload());
    }

    private ChannelFuture writeFrame(MessageType type, ChannelBuffer body) throws ServiceWireException
    {
        // This is only a starting capacity. The dynamic buffer grows if the type and size take
        // more room.
        ChannelBuffer frame = ChannelBuffers.dynamicBuffer(body.readableBytes() + 6);
        // The header order is type, then body size, then body; the reader needs the size before it
        // can take the body.
        format.encodeType(frame, codec, type);
        codec.encodeSize(frame, body.readableBytes());
        frame.writeBytes(body);
        // Written under the lock, so frames leave in the order they were encoded.
        return channel.write(frame);
    }

}
