/*
 * Accepts service connections over Netty NIO. For each accepted channel, the pipeline factory
 * creates a new ServiceWireServerHandler with a fresh registry from registryFactory and puts a
 * frame decoder reading from that handler in front of it. Listening channels added by bind and
 * accepted channels added by each handler share one channel group, so shutdown closes both. bind
 * completes with the actual local address, so binding to port 0 reports the port that was chosen.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireServer;
import com._1c.v8.swp.ServiceWireBindException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistryFactory;

import java.net.SocketAddress;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Сервер поверх Netty NIO; каждое принятое соединение получает свой обработчик и свой реестр.
 */
public final class ServiceWireServer implements IServiceWireServer
{

    /**
     * Shared with every connection handler, which adds its accepted channel when it opens.
     */
    private final ChannelGroup channels = new DefaultChannelGroup();
    private final ServerBootstrap bootstrap;

    /**
     * @param executor
     *            Исполнитель, который служит и boss, и worker потокам Netty.
     */
    public ServiceWireServer(final IServiceWireFormatFactory formatFactory,
        final IServiceWireHandlerRegistryFactory registryFactory, final ICompressionSupportFactory compressionFactory,
        Executor executor, final SaslProperties saslProperties, final ISslContextFactory sslFactory,
        final Properties parameters)
    {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));
        // Called once per accepted connection, so every connection has its own handler, registry
        // and decoder.
        bootstrap.setPipelineFactory(() -> {
            ServiceWireServerHandler handler = new ServiceWireServerHandler(formatFactory,
                registryFactory.createRegistry(), compressionFactory, saslProperties, sslFactory, parameters, channels);
            return Channels.pipeline(new ServiceWireFrameDecoder(handler), handler);
        });
    }

    @Override
    public IServiceWireFuture bind(SocketAddress socketAddress)
    {
        final ServiceWireFuture future = new ServiceWireFuture();
        // Binding is asynchronous; the listener completes the returned future either way.
        bootstrap.bindAsync(socketAddress).addListener(bound -> {
            if (bound.isSuccess())
            {
                channels.add(bound.getChannel());
                // The bound channel's real local address is the result, so a requested port 0
                // comes back as the assigned port.
                future.setResult(bound.getChannel().getLocalAddress());
            }
            else
                future.setFailure(new ServiceWireBindException(bound.getCause()));
        });
        return future;
    }

    @Override
    public void shutdown()
    {
        // Closes listening and accepted channels and waits for all of them before the bootstrap is
        // shut down.
        channels.close().awaitUninterruptibly();
        // The executor is the caller's, so the factory is shut down without releasing it.
        bootstrap.shutdown();
    }

}
