/*
 * Opens client connections over Netty NIO. Each connect call builds a new ServiceWireConnection
 * from a freshly created wire format and places a frame decoder and that connection in a new
 * channel's pipeline. It then starts an asynchronous socket connect and returns the connection's
 * own connect future. Every channel it creates is kept in one group, so shutdown can close all of
 * them and wait before shutting down the channel factory.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.FailedServiceWireFuture;
import com._1c.v8.swp.IServiceWireConnector;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.SucceededServiceWireFuture;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.compression.ICompressionSupportFactory;

import java.net.SocketAddress;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Executor;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Соединитель с сервисами поверх Netty NIO.
 */
public final class ServiceWireConnector implements IServiceWireConnector
{

    private final IServiceWireFormatFactory formatFactory;
    private final ICompressionSupportFactory compressionFactory;
    private final Timer timer;
    private final Properties parameters;
    /**
     * Read once in the constructor, so every connect uses the timeout the parameters held at
     * construction; the cast narrows the value from getTimeout to the int that
     * setConnectTimeoutMillis takes.
     */
    private final int connectTimeout;
    private final NioClientSocketChannelFactory channelFactory;
    /**
     * Holds every channel created by connect, whether or not it connected, so shutdown closes it.
     */
    private final ChannelGroup channels = new DefaultChannelGroup();

    /**
     * @param executor
     *            Исполнитель, который служит и boss, и worker потокам Netty.
     */
    public ServiceWireConnector(IServiceWireFormatFactory formatFactory,
        ICompressionSupportFactory compressionFactory, Executor executor, Timer timer, Properties parameters)
    {
        this.formatFactory = formatFactory;
        this.compressionFactory = compressionFactory;
        this.timer = timer;
        this.parameters = parameters;
        this.connectTimeout = (int)ServiceWireChannelHandler.getTimeout(parameters, ProtocolConstants.CONNECT_TIMEOUT,
            ProtocolConstants.DEFAULT_CONNECT_TIMEOUT);
        // The same executor is given as both boss and worker pool.
        this.channelFactory = new NioClientSocketChannelFactory(executor, executor);
    }

    @Override
    public IServiceWireFuture connect(SocketAddress remoteAddress)
    {
        final ServiceWireConnection connection;
        try
        {
            // Each connection gets its own format; if creating it throws a codec exception, no
            // channel is made and the caller gets an already failed future.
            connection = new ServiceWireConnection(formatFactory.createFormat(), compressionFactory, timer, parameters);
        }
        catch (ServiceWireCodecException e)
        {
            return new FailedServiceWireFuture(null, e);
        }
        // The decoder sits ahead of the connection and reads its format, so the connection
        // receives whole frames.
        Channel channel = channelFactory.newChannel(Channels.pipeline(new ServiceWireFrameDecoder(connection),
            connection));
        // Added before connecting, so a shutdown while the connect is still pending also closes
        // this channel.
        channels.add(channel);
        // Must be set before connect is called to take effect for this attempt.
        channel.getConfig().setConnectTimeoutMillis(connectTimeout);
        // Only a failed socket connect is reported here, wrapped in a connection exception; on
        // success the returned future is left for the connection to complete.
        channel.connect(remoteAddress).addListener(connected -> {
            if (!connected.isSuccess())
                connection.getConnectFuture().setFailure(new ServiceWireConnectionException(connected.getCause()));
        });
        return connection.getConnectFuture();
    }

    @Override
    public IServiceWireFuture shutdown()
    {
        // Closes every channel and blocks until all are closed, before the factory is shut down.
        channels.close().awaitUninterruptibly();
        // The executor is the caller's, so the factory is shut down without releasing it.
        channelFactory.shutdown();
        // All waiting is already done above, so an already succeeded future is returned.
        return new SucceededServiceWireFuture(null);
    }

}
