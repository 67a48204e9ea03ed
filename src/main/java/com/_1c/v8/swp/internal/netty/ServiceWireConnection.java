/*
 * Implements the client side of the protocol as a Netty handler. When the channel connects it
 * writes an unframed NEGOTIATE and then CONNECT, and CONNECT_ACK completes connectFuture and
 * starts keep-alives. Each request (TLS, SASL, endpoint open, endpoint message) parks a future in
 * shared state, and the server's replies complete those futures in request order: opens through
 * the pendingOpens FIFO, endpoint replies through each endpoint's waiting queue. All of this state
 * is guarded by the lock on this object, the same lock the base class holds while encoding.
 * channelClosed fails everything still outstanding and settles closeFuture.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.swp.IServiceWireConnection;
import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireFuture;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireConnectionException;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.ServiceWireFuture;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormatFactory;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpoint;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;
import com._1c.v8.swp.endpoints.ServiceWireEndpointFuture;
import com._1c.v8.swp.internal.netty.ServiceWireFrameDecoder.EndpointFrame;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Клиентское соединение с сервисом: обработчик канала Netty и {@link IServiceWireConnection} сразу.
 */
public final class ServiceWireConnection extends ServiceWireChannelHandler implements IServiceWireConnection
{

    private static final Logger LOGGER = Logger.getLogger(ServiceWireConnection.class.getName());

    /**
     * Ожидающее ответа открытие endpoint'а; ответы приходят в порядке запросов.
     */
    private static final class PendingOpen
    {
        /**
         * Used once the ack arrives, to build the endpoint's format around a fresh codec.
         */
        final IServiceWireEndpointFormatFactory formatFactory;
        /**
         * Completed with the new endpoint on ENDPOINT_OPEN_ACK, or failed on an ENDPOINT_FAILURE
         * without an endpoint id.
         */
        final ServiceWireFuture future;

        PendingOpen(IServiceWireEndpointFormatFactory formatFactory, ServiceWireFuture future)
        {
            this.formatFactory = formatFactory;
            this.future = future;
        }
    }

    /**
     * Открытый endpoint со своим сжатием и запросами, ждущими ответа по порядку.
     */
    private static final class OpenEndpoint
    {
        final IServiceWireEndpoint endpoint;
        final ICompressionSupport compression;
        /**
         * FIFO of request/reply futures only, since one-way sends never enter it; each incoming
         * message or failure for this endpoint completes the head.
         */
        final Queue<ServiceWireEndpointFuture> waiting = new LinkedList<ServiceWireEndpointFuture>();

        OpenEndpoint(IServiceWireEndpoint endpoint, ICompressionSupport compression)
        {
            this.endpoint = endpoint;
            this.compression = compression;
        }
    }

    private final ICompressionSupportFactory compressionFactory;
    private final Timer timer;
    private final Properties parameters;
    /**
     * In milliseconds; 0, the default when the parameter is absent, turns keep-alives off.
     */
    private final long keepAliveTimeout;
    /**
     * In milliseconds; 0, the default, means replies are awaited with no limit.
     */
    private final long endpointTimeout;
    /**
     * Gets this connection as its result on CONNECT_ACK, or the disconnect cause when the channel
     * closes first.
     */
    private final ServiceWireFuture connectFuture = new ServiceWireFuture(this, false);
    private final ServiceWireFuture closeFuture = new ServiceWireFuture(this, false);
    private final Queue<PendingOpen> pendingOpens = new LinkedList<PendingOpen>();
    private final Map<EndpointId, OpenEndpoint> endpoints = new HashMap<EndpointId, OpenEndpoint>();

    /**
     * Set by authenticate and read when SASL replies arrive; a second authenticate call replaces
     * both, so only one exchange is tracked at a time.
     */
    private ServiceWireFuture authFuture;
    private SaslClient saslClient;
    private ServiceWireFuture tlsFuture;
    private ISslContextFactory sslFactory;
    private TimerTask keepAliveTask;
    /**
     * Set by close so that a requested shutdown is not recorded as an error and closeFuture
     * succeeds.
     */
    private boolean closing;
    /**
     * Reported to every failed future when the channel closes. A server DISCONNECT overwrites it,
     * while a channel exception sets it only if it is still empty.
     */
    private Throwable disconnectCause;

    public ServiceWireConnection(IServiceWireFormat format, ICompressionSupportFactory compressionFactory,
        Timer timer, Properties parameters) throws ServiceWireCodecException
    {
        this.format = format;
        // This codec belongs to the connection's system messages; every endpoint gets its own
        // codec through createCodec.
        this.codec = format.createCodec();
        this.compressionFactory = compressionFactory;
        this.timer = timer;
        this.parameters = parameters;
        // Parsed with Long.parseLong, so a non-numeric setting makes the constructor throw
        // NumberFormatException.
        this.keepAliveTimeout = getTimeout(parameters, ProtocolConstants.KEEP_ALIVE_TIMEOUT, 0);
        this.endpointTimeout = getTimeout(parameters, ProtocolConstants.ENDPOINT_TIMEOUT, 0);
    }

    /**
     * Future подключения: результат - это соединение, когда пришел CONNECT_ACK.
     */
    ServiceWireFuture getConnectFuture()
    {
        return connectFuture;
    }

    @Override
    public SocketAddress getAddress()
    {
        return channel.getRemoteAddress();
    }

    @Override
    public IServiceWireFuture getCloseFuture()
    {
        return closeFuture;
    }

    @Override
    public IServiceWireCodec createCodec() throws ServiceWireCodecException
    {
        return format.createCodec();
    }

    @Override
    public IServiceWireFuture startTls(ISslContextFactory factory)
    {
        // The future is not completed by the write (succeed is false). onStartTls completes it
        // when the server answers START_TLS and the handshake ends.
        ServiceWireFuture future = new ServiceWireFuture(this, false);
        synchronized (this)
        {
            // Stored under the same lock as the send, so the reply handler always sees this future
            // and this factory.
            tlsFuture = future;
            sslFactory = factory;
            send(new StartTlsMessage(), future, false);
        }
        return future;
    }

    @Override
    public IServiceWireFuture authenticate(String[] mechs, String uri, Map<String, ?> params, CallbackHandler cbh)
    {
        ServiceWireFuture future = new ServiceWireFuture(this, false);
        try
        {
            // The SASL server name is the host part of uri, so a malformed uri fails the future
            // with URISyntaxException.
            SaslClient client = Sasl.createSaslClient(mechs, null, ProtocolConstants.NAME, new URI(uri).getHost(),
                params, cbh);
            if (client == null)
                throw new SaslException("no SASL client for " + Arrays.toString(mechs));
            // Mechanisms with an initial response evaluate an empty challenge; the others send an
            // empty array.
            byte[] response = client.hasInitialResponse() ? client.evaluateChallenge(new byte[0]) : new byte[0];
            synchronized (this)
            {
                authFuture = future;
                saslClient = client;
                // The future stays pending until SASL_SUCCESS or SASL_FAILURE arrives, or the
                // channel closes.
                send(new SaslAuthMessage(client.getMechanismName(), response), future, false);
            }
        }
        catch (SaslException | URISyntaxException e)
        {
            future.setFailure(e);
        }
        return future;
    }

    @Override
    public IServiceWireFuture openEndpoint(ServiceId serviceId, Map<String, ?> params,
        IServiceWireEndpointFormatFactory formatFactory)
    {
        ServiceWireFuture future = new ServiceWireFuture(this, false);
        synchronized (this)
        {
            // Queued under the lock that also orders writes, so queue order equals wire order and
            // each ack pairs with the oldest entry.
            pendingOpens.add(new PendingOpen(formatFactory, future));
            send(new EndpointOpenMessage(serviceId, params), future, false);
        }
        return future;
    }

    @Override
    public IServiceWireEndpointFuture closeEndpoint(IServiceWireEndpoint endpoint)
    {
        ServiceWireEndpointFuture future = new ServiceWireEndpointFuture(endpoint, false);
        OpenEndpoint open;
        synchronized (this)
        {
            // Removed before the close is sent, so replies that arrive later find no waiting
            // request and are dropped. This future succeeds once the close is written.
            open = endpoints.remove(endpoint.getId());
            send(new EndpointCloseMessage(endpoint.getId()), future, true);
        }
        if (open != null)
            fail(new ArrayList<ServiceWireFuture>(open.waiting), new ServiceWireEndpointException("endpoint closed"));
        return future;
    }

    @Override
    public IServiceWireEndpointFuture sendMessage(IServiceWireEndpoint endpoint, IServiceWireEndpointMessage message)
    {
        final ServiceWireEndpointFuture future = sendEndpointMessage(endpoint, message, false);
        // The timer starts only when a timeout is set and the send did not already fail. With
        // endpointTimeout 5000 the future fails 5 s later unless a reply comes first.
        if (endpointTimeout > 0 && !future.isDone())
        {
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The future keeps its place in the endpoint's queue, so a late answer is dropped.
                    future.setFailure(new TimeoutException("no answer in " + endpointTimeout + " ms"));
                }
            }, endpointTimeout);
        }
        return future;
    }

    @Override
    public IServiceWireEndpointFuture sendOneWayMessage(IServiceWireEndpoint endpoint,
        IServiceWireEndpointMessage message)
    {
        // A one-way future succeeds as soon as the frame is written, because no reply is expected.
        return sendEndpointMessage(endpoint, message, true);
    }

    private ServiceWireEndpointFuture sendEndpointMessage(IServiceWireEndpoint endpoint,
        IServiceWireEndpointMessage message, boolean oneWay)
    {
        ServiceWireEndpointFuture future = new ServiceWireEndpointFuture(endpoint, false);
        synchronized (this)
        {
            OpenEndpoint open = endpoints.get(endpoint.getId());
            try
            {
                if (open == null)
                    throw new ServiceWireEndpointException("endpoint is not open: " + endpoint.getId());
                // Queued before writing so the waiting order matches the write order that replies
                // follow.
                if (!oneWay)
                    open.waiting.add(future);
                // For request/reply the listener reports only write errors; success comes later
                // from onEndpointMessage.
                writeEndpointMessage(endpoint.getId(), endpoint.getFormat(), open.compression, message)
                    .addListener(complete(future, oneWay));
            }
            catch (ServiceWireException | RuntimeException e)
            {
                // Covers an endpoint that is not open as well as formatting errors, which surface
                // only on this future.
                future.setFailure(e);
            }
        }
        return future;
    }

    @Override
    public IServiceWireFuture close()
    {
        synchronized (this)
        {
            // Set before DISCONNECT goes out, so a channel error during shutdown is not recorded
            // as a cause.
            closing = true;
            try
            {
                // The CLOSE listener closes the channel once the write finishes; if the message
                // cannot be encoded, the channel is closed at once.
                write(new DisconnectMessage()).addListener(ChannelFutureListener.CLOSE);
            }
            catch (ServiceWireException e)
            {
                channel.close();
            }
        }
        return closeFuture;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        synchronized (this)
        {
            // NEGOTIATE goes out as raw bytes without a frame header and must come before CONNECT.
            // Holding the lock keeps any other frame from slipping between the two.
            channel.write(ChannelBuffers.wrappedBuffer(NegotiateMessageFormat.formatMessage(
                new NegotiateMessage(format.getVersion(), format.getCodecVersion()))));
            write(new ConnectMessage(ProtocolUtils.getConnectionParameters(parameters)));
        }
    }

    @Override
    protected void onMessage(IServiceWireMessage message) throws Exception
    {
        switch (message.getType())
        {
        case CONNECT_ACK:
            onConnected();
            break;
        case DISCONNECT:
            synchronized (this)
            {
                // Recorded before the close so that channelClosed reports the server's cause
                // instead of a generic one.
                disconnectCause = ((DisconnectMessage)message).getCause();
            }
            channel.close();
            break;
        case START_TLS:
            onStartTls();
            break;
        case SASL_CHALLENGE:
            onSaslChallenge(((SaslChallengeMessage)message).getChallenge());
            break;
        case SASL_SUCCESS:
            authFuture.setSuccess();
            break;
        case SASL_FAILURE:
            authFuture.setFailure(((SaslFailureMessage)message).getCause());
            break;
        case ENDPOINT_OPEN_ACK:
            onEndpointOpened((EndpointOpenAckMessage)message);
            break;
        case ENDPOINT_FAILURE:
            onEndpointFailure((EndpointFailureMessage)message);
            break;
        default:
            LOGGER.log(Level.WARNING, "Unexpected message dropped: {0}", message);
        }
    }

    private void onConnected()
    {
        // The task is created under the lock because channelClosed reads keepAliveTask under that
        // lock to cancel it.
        if (keepAliveTimeout > 0)
        {
            synchronized (this)
            {
                keepAliveTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            write(new KeepAliveMessage());
                        }
                        catch (ServiceWireException e)
                        {
                            LOGGER.log(Level.WARNING, "Keep-alive failed", e);
                        }
                    }
                };
            }
            // Runs first after keepAliveTimeout and then repeatedly with that delay: with 30000 it
            // fires at about 30 s, 60 s, and so on.
            timer.schedule(keepAliveTask, keepAliveTimeout, keepAliveTimeout);
        }
        connectFuture.setResult(this);
    }

    private void onStartTls()
    {
        ServiceWireFuture future;
        SslHandler sslHandler;
        synchronized (this)
        {
            future = tlsFuture;
            try
            {
                // If the context or engine cannot be created, the future fails and the pipeline is
                // left untouched.
                SSLEngine engine = sslFactory.createSslContext().createSSLEngine();
                engine.setUseClientMode(true);
                sslHandler = new SslHandler(engine);
            }
            catch (Exception e)
            {
                future.setFailure(e);
                return;
            }
            // Put first in the pipeline so every byte in and out after this point passes through
            // TLS.
            channel.getPipeline().addFirst("ssl", sslHandler);
        }
        // The handshake outcome, success included, completes the startTls future.
        sslHandler.handshake().addListener(complete(future, true));
    }

    private void onSaslChallenge(byte[] challenge) throws ServiceWireException
    {
        synchronized (this)
        {
            try
            {
                // Each challenge is answered with the client's evaluation of it; the exchange ends
                // only with SASL_SUCCESS or SASL_FAILURE.
                write(new SaslChallengeMessage(saslClient.evaluateChallenge(challenge)));
            }
            catch (SaslException e)
            {
                // A challenge the client cannot evaluate aborts the exchange on the wire and fails
                // the authenticate future.
                write(new SaslAbortMessage());
                authFuture.setFailure(e);
            }
        }
    }

    private void onEndpointOpened(EndpointOpenAckMessage ack)
    {
        PendingOpen open;
        synchronized (this)
        {
            // Acks arrive in request order, so the oldest pending open owns this one.
            open = pendingOpens.poll();
        }
        if (open == null)
        {
            LOGGER.log(Level.WARNING, "Unrequested endpoint dropped: {0}", ack);
            return;
        }
        try
        {
            // Compression comes from the parameters of the server's ack; when they name no
            // encoding it is null and messages go plain.
            ICompressionSupport compression = getCompression(compressionFactory, ack.getParameters());
            ServiceWireEndpoint endpoint = new ServiceWireEndpoint(ack.getServiceId(), this, ack.getEndpointId(),
                open.formatFactory.createFormat(createCodec()));
            synchronized (this)
            {
                // Registered before the future completes, so a caller woken by the result can send
                // on the endpoint at once.
                endpoints.put(ack.getEndpointId(), new OpenEndpoint(endpoint, compression));
            }
            open.future.setResult(endpoint);
        }
        catch (ServiceWireCodecException e)
        {
            open.future.setFailure(e);
        }
    }

    private void onEndpointFailure(EndpointFailureMessage failure)
    {
        ServiceWireFuture future;
        synchronized (this)
        {
            // A failure without an endpoint id answers the oldest open; one with an id fails the
            // oldest waiting request on that endpoint.
            if (failure.getEndpointId() == null)
            {
                PendingOpen open = pendingOpens.poll();
                future = open == null ? null : open.future;
            }
            else
            {
                OpenEndpoint open = endpoints.get(failure.getEndpointId());
                future = open == null ? null : open.waiting.poll();
            }
        }
        // When setFailure reports false, or no request was waiting, the failure is only logged.
        if (future == null || !future.setFailure(failure.getCause()))
            LOGGER.log(Level.FINE, "Failure with no waiting request dropped: {0}", failure);
    }

    @Override
    protected void onEndpointMessage(EndpointFrame frame)
    {
        OpenEndpoint open;
        ServiceWireEndpointFuture future;
        synchronized (this)
        {
            open = endpoints.get(frame.getEndpointId());
            // A reply belongs to the oldest waiting request; unknown or closed endpoints yield
            // nothing to complete.
            future = open == null ? null : open.waiting.poll();
        }
        if (future == null)
        {
            LOGGER.log(Level.FINE, "Message with no waiting request dropped, endpoint {0}", frame.getEndpointId());
            return;
        }
        try
        {
            IServiceWireEndpointMessage reply;
            synchronized (this)
            {
                // Inflation and parsing run under the connection lock, as writes do, so an
                // endpoint's format and compression are never used by two threads at once.
                reply = open.endpoint.getFormat().parseMessage(getPayload(frame, open.compression));
            }
            // When setResult reports false, the answer is logged as late and dropped.
            if (!future.setResult(reply))
                LOGGER.log(Level.FINE, "Late answer dropped, endpoint {0}", frame.getEndpointId());
        }
        catch (Exception e)
        {
            // A payload that cannot be inflated or parsed fails only the request it answered.
            future.setFailure(e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
    {
        LOGGER.log(Level.FINE, "Connection failure", e.getCause());
        synchronized (this)
        {
            // Keeps an earlier cause, such as one from DISCONNECT, and ignores errors during a
            // requested close; the channel is closed either way.
            if (disconnectCause == null && !closing)
                disconnectCause = new ServiceWireConnectionException(e.getCause());
        }
        channel.close();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        // Outstanding futures are collected under the lock and failed after it is released.
        List<ServiceWireFuture> waiting = new ArrayList<ServiceWireFuture>();
        Throwable cause;
        synchronized (this)
        {
            if (keepAliveTask != null)
                keepAliveTask.cancel();
            for (PendingOpen open : pendingOpens)
                waiting.add(open.future);
            for (OpenEndpoint open : endpoints.values())
                waiting.addAll(open.waiting);
            pendingOpens.clear();
            endpoints.clear();
            // Either of these may be null if no TLS or SASL exchange was started; fail skips
            // nulls.
            waiting.add(authFuture);
            waiting.add(tlsFuture);
            // Falls back to a generic cause when neither DISCONNECT nor a channel error supplied
            // one.
            cause = disconnectCause != null ? disconnectCause : new ServiceWireConnectionException("connection closed");
        }
        connectFuture.setFailure(cause);
        // Each outstanding request sees a connection-closed exception that wraps the underlying
        // cause.
        fail(waiting, new ServiceWireConnectionException("connection closed", cause));
        // closeFuture succeeds only when close() was called; any other shutdown fails it with the
        // cause.
        if (closing)
            closeFuture.setSuccess();
        else
            closeFuture.setFailure(cause);
    }

    /**
     * Отправляет сообщение; future завершается неудачей, если сообщение не удалось записать, и
     * успехом после записи, если succeed.
     */
    private void send(IServiceWireMessage message, ServiceWireFuture future, boolean succeed)
    {
        // Encoding errors are thrown before anything is written, so they fail the future here;
        // write errors arrive through the listener.
        try
        {
            write(message).addListener(complete(future, succeed));
        }
        catch (ServiceWireException e)
        {
            future.setFailure(e);
        }
    }

    /**
     * Переносит исход записи или рукопожатия в future: неудачу всегда, успех - если succeed.
     */
    private static ChannelFutureListener complete(final ServiceWireFuture future, final boolean succeed)
    {
        // A failed write or handshake always fails the future; success is passed on only when
        // succeed is true.
        return written -> {
            if (!written.isSuccess())
                future.setFailure(written.getCause());
            else if (succeed)
                future.setSuccess();
        };
    }

    private static void fail(List<ServiceWireFuture> futures, Throwable cause)
    {
        for (ServiceWireFuture future : futures)
        {
            // Null entries come from an authFuture or tlsFuture that was never set.
            if (future != null)
                future.setFailure(cause);
        }
    }

}
