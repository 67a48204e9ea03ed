/*
 * Runs a server and a client in one process over loopback, sharing one executor, one timer, one
 * format factory and one compression factory. The server's registry factory hands out an echo
 * handler for the ECHO service. The client binds, connects, opens an endpoint with TextFormat,
 * sends each command-line word and prints each reply. Every step blocks through result, so a
 * failed future aborts the run, and the finally block shuts everything down.
 */
package com._1c.v8.swp.example;

import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.ServiceWireConnectorFactory;
import com._1c.v8.swp.ServiceWireFormatFactory;
import com._1c.v8.swp.ServiceWireServerFactory;
import com._1c.v8.swp.ServiceWireThrowableResolver;
import com._1c.v8.swp.codec.BinaryCodecFactory;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.compression.CompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointHandler;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireHandlerRegistryFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Пример: сервер на 127.0.0.1 с сервисом "echo", клиент отправляет ему каждое слово командной
 * строки и печатает ответы.
 */
public final class EchoExample
{

    /**
     * Both sides use this id: the client opens it, and the server's handler lookup compares
     * against it with equals.
     */
    public static final ServiceId ECHO = new ServiceId("echo", "1.0");

    /**
     * Текстовое сообщение endpoint'а.
     */
    public static final class TextMessage implements IServiceWireEndpointMessage
    {
        private final String text;

        public TextMessage(String text)
        {
            this.text = text;
        }

        public String getText()
        {
            return text;
        }
    }

    /**
     * Формат текстовых сообщений: одна строка в кодировке кодека.
     */
    public static final class TextFormat implements IServiceWireEndpointFormat
    {
        private final IServiceWireCodec codec;

        public TextFormat(IServiceWireCodec codec)
        {
            this.codec = codec;
        }

        /**
         * Casts to TextMessage, so any other message type fails with ClassCastException; the
         * buffer holds nothing but the one encoded string.
         */
        @Override
        public ChannelBuffer formatMessage(IServiceWireEndpointMessage message)
        {
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
            codec.encodeString(buffer, ((TextMessage)message).getText());
            return buffer;
        }

        @Override
        public IServiceWireEndpointMessage parseMessage(ChannelBuffer buffer) throws ServiceWireCodecException
        {
            // Reads exactly one string with the same codec that wrote it, so both sides must agree
            // on that codec.
            return new TextMessage(codec.decodeString(buffer));
        }
    }

    public static void main(String[] args) throws Exception
    {
        ExecutorService executor = Executors.newCachedThreadPool();
        // A daemon timer does not keep the JVM alive; it is still cancelled in the finally block.
        Timer timer = new Timer(true);
        IServiceWireFormatFactory formatFactory =
            new ServiceWireFormatFactory(new BinaryCodecFactory(), new ServiceWireThrowableResolver());
        CompressionSupportFactory compressionFactory = new CompressionSupportFactory();

        // The lambda gets the requested service id and a codec, and builds the handler's
        // TextFormat around that codec; any service other than ECHO gets null.
        ServiceWireHandlerRegistryFactory registryFactory = new ServiceWireHandlerRegistryFactory(
            (serviceId, codec) -> ECHO.equals(serviceId) ? new IServiceWireEndpointHandler()
            {
                @Override
                public IServiceWireEndpointFormat getFormat()
                {
                    return new TextFormat(codec);
                }

                @Override
                public IServiceWireEndpointMessage handleMessage(IServiceWireEndpointMessage message)
                {
                    // For the word "hi" the reply text is "echo: hi".
                    return new TextMessage("echo: " + ((TextMessage)message).getText());
                }
            } : null);
        IServiceWireServer server = new ServiceWireServerFactory(formatFactory, registryFactory, compressionFactory)
            .createServer(executor, timer, null, null, new Properties());
        IServiceWireConnector connector = new ServiceWireConnectorFactory(formatFactory, compressionFactory)
            .createConnector(executor, timer, new Properties());
        try
        {
            // Port 0 lets the operating system pick a free port; the bound address that comes back
            // is what the client connects to.
            SocketAddress address = (SocketAddress)result(server.bind(new InetSocketAddress("127.0.0.1", 0)));
            IServiceWireConnection connection = (IServiceWireConnection)result(connector.connect(address));
            IServiceWireEndpoint endpoint = (IServiceWireEndpoint)result(
                connection.openEndpoint(ECHO, Collections.<String, Object>emptyMap(), TextFormat::new));
            // Words are sent one at a time and each reply is awaited before the next, so with
            // arguments "a b" it prints "echo: a" and then "echo: b".
            for (String word : args)
                System.out.println(((TextMessage)result(endpoint.sendMessage(new TextMessage(word)))).getText());
            result(endpoint.close());
            result(connection.close());
        }
        finally
        {
            // Runs even after a failure, so no threads or timer tasks outlive the example.
            connector.shutdown();
            server.shutdown();
            executor.shutdown();
            timer.cancel();
        }
    }

    /**
     * Blocks until the future completes, then returns its result or wraps its failure cause in a
     * checked Exception.
     */
    private static Object result(IServiceWireFuture future) throws Exception
    {
        if (!future.await().isSuccess())
            throw new Exception(future.getCause());
        return future.getResult();
    }

}
