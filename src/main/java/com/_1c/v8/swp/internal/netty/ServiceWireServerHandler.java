/*
 * Serves one accepted connection. The frame decoder passes it messages, and onMessage handles the
 * system ones: NEGOTIATE sets the format and codec, CONNECT is answered with the connection
 * parameters, START_TLS adds TLS to the pipeline, SASL messages drive a SaslServer, and endpoint
 * open and close go to this connection's registry. Endpoint frames are decompressed when their
 * endpoint was opened with compression, then parsed, dispatched to the registry, and any reply is
 * written back. Endpoint opens are refused until SASL has succeeded when SASL is configured, and
 * until TLS has started when the secure setting asks for it. When the channel closes, every
 * endpoint in the registry is closed.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.core.security.ISslContextFactory;
import com._1c.v8.core.security.SaslProperties;
import com._1c.v8.swp.IServiceWireFormatFactory;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ProtocolUtils;
import com._1c.v8.swp.ServiceWireAccessException;
import com._1c.v8.swp.ServiceWireException;
import com._1c.v8.swp.ServiceWireFormatException;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistry;
import com._1c.v8.swp.internal.netty.ServiceWireFrameDecoder.EndpointFrame;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Серверная сторона одного соединения: отвечает на системные сообщения и передает сообщения
 * endpoint'ов реестру соединения. Все события соединения приходят в одном потоке ввода-вывода.
 */
public final class ServiceWireServerHandler extends ServiceWireChannelHandler
{

    private static final Logger LOGGER = Logger.getLogger(ServiceWireServerHandler.class.getName());

    private final IServiceWireFormatFactory formatFactory;
    private final IServiceWireHandlerRegistry registry;
    private final ICompressionSupportFactory compressionFactory;
    private final SaslProperties saslProperties;
    private final ISslContextFactory sslFactory;
    private final Properties parameters;
    private final ChannelGroup channels;
    /**
     * Only endpoints opened with compression have an entry here; a missing entry gives a null
     * compression, which is what uncompressed endpoints pass on.
     */
    private final Map<EndpointId, ICompressionSupport> compressions = new HashMap<EndpointId, ICompressionSupport>();

    /**
     * Non-null only while a SASL exchange is in progress; it is cleared on success, on failure, on
     * SASL_ABORT and at the start of each SASL_AUTH.
     */
    private SaslServer saslServer;
    /**
     * Once set, it stays true for the rest of the connection; nothing in this class resets it.
     */
    private boolean authenticated;
    /**
     * Set after the TLS handler is in the pipeline; onEndpointOpen checks it.
     */
    private boolean secure;

    public ServiceWireServerHandler(IServiceWireFormatFactory formatFactory, IServiceWireHandlerRegistry registry,
        ICompressionSupportFactory compressionFactory, SaslProperties saslProperties, ISslContextFactory sslFactory,
        Properties parameters, ChannelGroup channels)
    {
        this.formatFactory = formatFactory;
        this.registry = registry;
        this.compressionFactory = compressionFactory;
        this.saslProperties = saslProperties;
        this.sslFactory = sslFactory;
        this.parameters = parameters;
        this.channels = channels;
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        // Puts the accepted channel in the server's group so server shutdown closes it.
        channels.add(e.getChannel());
        super.channelOpen(ctx, e);
    }

    @Override
    protected void onMessage(IServiceWireMessage message) throws Exception
    {
        switch (message.getType())
        {
        case NEGOTIATE:
            onNegotiate((NegotiateMessage)message);
            break;
        case CONNECT:
            // The reply carries connection parameters taken from the server settings.
            write(new ConnectAckMessage(ProtocolUtils.getConnectionParameters(parameters)));
            break;
        case DISCONNECT:
            // Closing triggers channelClosed, which closes every endpoint in the registry.
            channel.close();
            break;
        // Needs no answer; receiving it is the whole point.
        case KEEP_ALIVE:
            break;
        case START_TLS:
            onStartTls();
            break;
        case SASL_AUTH:
            onSaslAuth((SaslAuthMessage)message);
            break;
        case SASL_CHALLENGE:
            // A challenge with no exchange in progress is treated as a format error, not as a SASL
            // failure.
            if (saslServer == null)
                throw new ServiceWireFormatException("unexpected message: " + message);
            evaluateResponse(((SaslChallengeMessage)message).getChallenge());
            break;
        case SASL_ABORT:
            // Ends the exchange without a reply; an earlier successful authentication still holds.
            saslServer = null;
            break;
        case ENDPOINT_OPEN:
            onEndpointOpen((EndpointOpenMessage)message);
            break;
        case ENDPOINT_CLOSE:
            EndpointId endpointId = ((EndpointCloseMessage)message).getEndpointId();
            // The compression state is dropped along with the endpoint itself.
            compressions.remove(endpointId);
            registry.closeEndpoint(endpointId);
            break;
        default:
            throw new ServiceWireFormatException("unexpected message: " + message);
        }
    }

    private void onNegotiate(NegotiateMessage negotiate)
    {
        try
        {
            if (negotiate.getMagic() != ProtocolConstants.MAGIC)
                throw new ServiceWireFormatException("wrong magic: " + negotiate);
            // Locks the same monitor the frame decoder takes, so the decoder sees either both
            // format and codec or neither.
            synchronized (this)
            {
                format = formatFactory.createFormat(negotiate.getProtocolVersion(), negotiate.getCodecVersion());
                codec = format.createCodec();
            }
        }
        catch (ServiceWireException e)
        {
            // The failure is only logged at FINE and the connection is closed with no reply.
            LOGGER.log(Level.FINE, "Negotiation failed", e);
            channel.close();
        }
    }

    private void onStartTls() throws Exception
    {
        if (sslFactory == null)
            throw new ServiceWireFormatException("TLS is not supported");
        // Each connection gets a new engine, used in server mode.
        SSLEngine engine = sslFactory.createSslContext().createSSLEngine();
        engine.setUseClientMode(false);
        // The answer leaves in plain text; everything after it goes through TLS.
        write(new StartTlsMessage());
        // addFirst puts TLS ahead of the frame decoder, so incoming bytes are decrypted before
        // being split into frames.
        channel.getPipeline().addFirst("ssl", new SslHandler(engine));
        secure = true;
    }

    private void onSaslAuth(SaslAuthMessage auth) throws ServiceWireException
    {
        // Any earlier exchange is dropped first, so a failed start leaves no exchange behind.
        saslServer = null;
        try
        {
            // When SASL is not configured, every mechanism counts as unsupported and the client
            // gets a failure reply.
            if (saslProperties == null || !Arrays.asList(saslProperties.getMechanisms()).contains(auth.getMechanism()))
                throw new SaslException("unsupported mechanism: " + auth.getMechanism());
            // Sasl.createSaslServer returns null when no installed factory supports the mechanism,
            // which the next check turns into a failure.
            saslServer = Sasl.createSaslServer(auth.getMechanism(), ProtocolConstants.NAME,
                getSetting(parameters, ProtocolConstants.SERVER_NAME), saslProperties.getProperties(),
                saslProperties.getCallbackHandler());
            if (saslServer == null)
                throw new SaslException("no SASL server for " + auth.getMechanism());
        }
        catch (SaslException e)
        {
            // Setup failures are answered with a failure message; the connection stays open and
            // the client can try another SASL_AUTH.
            write(new SaslFailureMessage(e));
            return;
        }
        // The initial response is evaluated at once, so a single-step mechanism can finish in this
        // one message.
        evaluateResponse(auth.getInitialResponse());
    }

    private void evaluateResponse(byte[] response) throws ServiceWireException
    {
        try
        {
            // If the server is not complete, the returned challenge goes back to the client, and
            // its next SASL_CHALLENGE continues with this same saslServer.
            byte[] challenge = saslServer.evaluateResponse(response);
            if (saslServer.isComplete())
            {
                saslServer = null;
                authenticated = true;
                write(new SaslSuccessMessage());
            }
            else
                write(new SaslChallengeMessage(challenge));
        }
        catch (SaslException e)
        {
            // A failed evaluation ends the exchange and leaves authenticated unchanged.
            saslServer = null;
            write(new SaslFailureMessage(e));
        }
    }

    private void onEndpointOpen(EndpointOpenMessage open) throws ServiceWireException
    {
        try
        {
            // The authentication check comes first, so an unauthenticated client on a plain
            // connection is told that authentication is required.
            if (saslProperties != null && !authenticated)
                throw new ServiceWireAccessException("authentication required");
            // Boolean.parseBoolean is false for a missing setting or any value other than "true"
            // in any case, so the TLS requirement applies only when the setting is exactly that
            // word.
            if (Boolean.parseBoolean(getSetting(parameters, ProtocolConstants.SECURE_REQUIRED)) && !secure)
                throw new ServiceWireAccessException("secure connection required");
            EndpointId endpointId = registry.openEndpoint(open.getServiceId(), codec);
            Map<String, Object> ackParameters = new HashMap<String, Object>();
            // If the requested encoding is supported, its value is echoed in the ack and the
            // compression is kept for this endpoint; otherwise the ack goes out with empty
            // parameters.
            ICompressionSupport compression = getCompression(compressionFactory, open.getParameters());
            if (compression != null)
            {
                compressions.put(endpointId, compression);
                ackParameters.put(ProtocolConstants.ENDPOINT_ENCODING,
                    open.getParameters().get(ProtocolConstants.ENDPOINT_ENCODING));
            }
            write(new EndpointOpenAckMessage(open.getServiceId(), endpointId, ackParameters));
        }
        catch (ServiceWireException | RuntimeException e)
        {
            // Any checked wire exception or runtime exception becomes a failure reply for the
            // service; the connection stays open.
            write(new EndpointFailureMessage(open.getServiceId(), e));
        }
    }

    @Override
    protected void onEndpointMessage(EndpointFrame frame) throws ServiceWireException
    {
        EndpointId endpointId = frame.getEndpointId();
        try
        {
            // Looked up per frame, so an endpoint without compression gets null here.
            ICompressionSupport compression = compressions.get(endpointId);
            IServiceWireEndpointFormat endpointFormat = registry.getServiceFormat(endpointId);
            IServiceWireEndpointMessage request;
            synchronized (this)
            {
                request = endpointFormat.parseMessage(getPayload(frame, compression));
            }
            // A null reply means nothing is written back for this request.
            IServiceWireEndpointMessage reply = registry.dispatchMessage(endpointId, request);
            if (reply != null)
                writeEndpointMessage(endpointId, endpointFormat, compression, reply);
        }
        catch (Exception e)
        {
            // Any exception, including one thrown by the service handler, is reported as a failure
            // of this endpoint only; the connection carries on.
            write(new EndpointFailureMessage(registry.getServiceId(endpointId), endpointId, e));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
    {
        LOGGER.log(Level.FINE, "Connection failure", e.getCause());
        try
        {
            // A disconnect message can only be encoded after negotiation has produced a format,
            // and only sent while connected; the channel is closed once the write finishes.
            if (getFormat() != null && channel.isConnected())
            {
                write(new DisconnectMessage(e.getCause())).addListener(ChannelFutureListener.CLOSE);
                return;
            }
        }
        catch (ServiceWireException | RuntimeException ex)
        {
            // If the disconnect message cannot be built or written, the exception is logged and
            // the channel is closed directly below.
            LOGGER.log(Level.FINE, "Disconnect not sent", ex);
        }
        channel.close();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        // Runs however the channel closed, by DISCONNECT, by an error or by the peer, so no
        // endpoint outlives its connection.
        registry.closeAll();
        super.channelClosed(ctx, e);
    }

}
