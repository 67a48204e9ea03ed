/*
 * Starts a server and a connector on one test's loopback address and gives tests helpers to open
 * endpoints and exchange texts. startServer binds to a free port and returns the real address;
 * connect, open and send then block on their futures through result, which throws a failed
 * future's cause, while failure returns the cause for tests that expect one. Server and connector
 * share one cached thread pool and one daemon timer. The After method shuts down the connector,
 * then the server, then the pool and the timer.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertTrue;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.codec.BinaryCodecFactory;
import com._1c.v8.swp.compression.CompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.IServiceWireHandlerLifecycle;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireHandlerRegistryFactory;
import com._1c.v8.swp.example.EchoExample;
import com._1c.v8.swp.example.EchoExample.TextFormat;
import com._1c.v8.swp.example.EchoExample.TextMessage;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;

/**
 * A server and a connector on 127.0.0.1 with a test service: it echoes a text, throws for "fail",
 * sleeps before echoing "sleep", answers nothing to a text starting with "quiet", and records
 * what it sees in {@link #events}.
 */
public abstract class LoopbackTestBase
{

    /**
     * The only service id the registry lambda creates a handler for; any other id gets null.
     */
    protected static final ServiceId SERVICE = EchoExample.ECHO;

    /**
     * A blocking queue, since the service handler adds events on I/O or pool threads rather than
     * on the test's thread.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Netty's boss and worker threads for both server and connector run on this pool.
     */
    protected final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * A daemon timer does not keep the JVM running if a test leaves it uncancelled.
     */
    protected final Timer timer = new Timer(true);
    protected final IServiceWireFormatFactory formatFactory =
        new ServiceWireFormatFactory(new BinaryCodecFactory(), new ServiceWireThrowableResolver());
    protected IServiceWireServer server;
    protected IServiceWireConnector connector;

    private class Handler implements IServiceWireHandlerLifecycle
    {
        private final IServiceWireEndpointFormat format;

        Handler(IServiceWireEndpointFormat format)
        {
            this.format = format;
        }

        @Override
        public IServiceWireEndpointFormat getFormat()
        {
            return format;
        }

        @Override
        public IServiceWireEndpointMessage handleMessage(IServiceWireEndpointMessage message) throws Exception
        {
            // Messages are always TextMessage here, because every handler is built with a
            // TextFormat.
            String text = ((TextMessage)message).getText();
            events.add("message " + text);
            if (text.equals("fail"))
                throw new IllegalStateException("handler failed");
            if (text.equals("sleep"))
                Thread.sleep(700);
            // Returning null makes the server write no reply for this text.
            return text.startsWith("quiet") ? null : new TextMessage("echo: " + text);
        }

        @Override
        public void onOpenEndpoint()
        {
            events.add("open");
        }

        @Override
        public void onCloseEndpoint()
        {
            events.add("close");
        }
    }

    protected InetSocketAddress startServer(SaslProperties sasl, ISslContextFactory ssl, Properties parameters)
        throws Exception
    {
        server = new ServiceWireServerFactory(formatFactory,
            new ServiceWireHandlerRegistryFactory(
                (serviceId, codec) -> SERVICE.equals(serviceId) ? new Handler(new TextFormat(codec)) : null),
            new CompressionSupportFactory()).createServer(executor, timer, sasl, ssl, parameters);
        // Port 0 lets the system choose a port, and the bind future's result is the actual bound
        // address with that port.
        return (InetSocketAddress)result(server.bind(new InetSocketAddress("127.0.0.1", 0)));
    }

    protected IServiceWireConnection connect(InetSocketAddress address, Properties parameters) throws Exception
    {
        // Kept in the field so that shutdown can stop it.
        connector = new ServiceWireConnectorFactory(formatFactory, new CompressionSupportFactory())
            .createConnector(executor, timer, parameters);
        return (IServiceWireConnection)result(connector.connect(address));
    }

    protected static IServiceWireEndpoint open(IServiceWireConnection connection, Map<String, ?> params)
        throws Exception
    {
        // TextFormat::new builds the client's endpoint format from the connection's codec.
        return (IServiceWireEndpoint)result(connection.openEndpoint(SERVICE, params, TextFormat::new));
    }

    protected static IServiceWireEndpoint open(IServiceWireConnection connection) throws Exception
    {
        return open(connection, Collections.<String, Object>emptyMap());
    }

    protected static String send(IServiceWireEndpoint endpoint, String text) throws Exception
    {
        return ((TextMessage)result(endpoint.sendMessage(new TextMessage(text)))).getText();
    }

    /**
     * Waits for the future and returns its result, or throws its cause.
     */
    protected static Object result(IServiceWireFuture future) throws Exception
    {
        // The wait is bounded at 10000; a future still not done by then fails the test.
        assertTrue("future timed out", future.await(10000).isDone());
        if (future.isFailed())
        {
            Throwable cause = future.getCause();
            // Causes that are not Exceptions, such as Errors, are wrapped so the helper can
            // declare just Exception.
            throw cause instanceof Exception ? (Exception)cause : new Exception(cause);
        }
        return future.getResult();
    }

    /**
     * Returns the cause the future fails with, or throws when it succeeds.
     */
    protected static Throwable failure(IServiceWireFuture future) throws Exception
    {
        assertTrue("future timed out", future.await(10000).isDone());
        assertTrue("future did not fail", future.isFailed());
        return future.getCause();
    }

    @After
    public void shutdown()
    {
        // Null checks, because a test may never start a server or a connector.
        if (connector != null)
            connector.shutdown();
        if (server != null)
            server.shutdown();
        // The pool and timer are stopped here, after the Netty shutdowns, because they belong to
        // the test.
        executor.shutdownNow();
        timer.cancel();
    }
}
