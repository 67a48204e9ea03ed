/*
 * Exercises a client connection against a loopback server: binding, connecting and closing,
 * request and reply order on one endpoint, how failures are reported, and raw input the server
 * cannot parse. Most tests go through the base-class helpers. They read the server handler's
 * events queue to see what reached the server side and in which order. The last test bypasses the
 * client library and writes negotiation bytes by hand to see how the server reacts to bad frames.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;
import com._1c.v8.swp.example.EchoExample.TextFormat;
import com._1c.v8.swp.example.EchoExample.TextMessage;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class TransportTest extends LoopbackTestBase
{

    @Test
    public void connectAndClose() throws Exception
    {
        InetSocketAddress address = startServer(null, null, new Properties());
        IServiceWireConnection connection = connect(address, new Properties());
        assertEquals(address, connection.getAddress());
        // An orderly close completes its future with null and marks the close future successful,
        // not failed.
        assertTrue(result(connection.close()) == null && connection.getCloseFuture().isSuccess());
    }

    @Test
    public void bindShutdownAndConnectingWhereNoServerListens() throws Exception
    {
        InetSocketAddress address = startServer(null, null, new Properties());
        assertTrue(address.getPort() > 0);
        // A second server bound to the address the first one already holds must fail with a bind
        // exception. It is then shut down so its resources do not linger.
        IServiceWireServer second = new ServiceWireServerFactory(formatFactory, null, null)
            .createServer(executor, timer, null, null, new Properties());
        assertEquals(ServiceWireBindException.class, failure(second.bind(address)).getClass());
        second.shutdown();

        IServiceWireConnection connection = connect(address, new Properties());
        // Shutting down the server fails the live connection's close future with a connection
        // exception. A new connect to the same address then fails the same way because nothing
        // listens there.
        server.shutdown();
        assertEquals(ServiceWireConnectionException.class, failure(connection.getCloseFuture()).getClass());
        assertEquals(ServiceWireConnectionException.class, failure(connector.connect(address)).getClass());
    }

    @Test
    public void messageAndReplyOnAnEndpoint() throws Exception
    {
        IServiceWireEndpoint endpoint = open(connect(startServer(null, null, new Properties()), new Properties()));
        assertEquals(SERVICE, endpoint.getServiceId());
        assertEquals("echo: hello", send(endpoint, "hello"));
    }

    @Test
    public void repliesComeBackInOrderAndOneWayMessagesReachTheHandler() throws Exception
    {
        IServiceWireEndpoint endpoint = open(connect(startServer(null, null, new Properties()), new Properties()));
        List<IServiceWireEndpointFuture> futures = new ArrayList<IServiceWireEndpointFuture>();
        // Fifty requests go out before any reply is read, and each future must end up holding its
        // own reply. This shows that replies are matched to requests in send order.
        for (int i = 0; i < 50; i++)
            futures.add(endpoint.sendMessage(new TextMessage("m" + i)));
        // The one-way message's future completes without a reply. The "last" round trip follows it
        // on the same endpoint before events is checked for it.
        result(endpoint.sendOneWayMessage(new TextMessage("quiet one-way")));
        for (int i = 0; i < 50; i++)
            assertEquals("echo: m" + i, ((TextMessage)result(futures.get(i))).getText());
        assertEquals("echo: last", send(endpoint, "last"));
        assertTrue(events.contains("message quiet one-way"));
    }

    @Test
    public void endpointFailuresComeBackAsTheFuturesCause() throws Exception
    {
        IServiceWireConnection connection = connect(startServer(null, null, new Properties()), new Properties());
        // A service id the server has no handler for fails the open with an endpoint exception
        // whose text is checked exactly as sent.
        Throwable unknown = failure(connection.openEndpoint(new ServiceId("unknown", "1.0"),
            Collections.<String, Object>emptyMap(), TextFormat::new));
        assertEquals(ServiceWireEndpointException.class, unknown.getClass());
        assertEquals("service handler doesn`t exist", unknown.getMessage());

        IServiceWireEndpoint endpoint = open(connection);
        // The handler's own exception comes back as the cause of an endpoint exception. The
        // endpoint stays usable, as the "after" exchange below shows.
        Throwable failed = failure(endpoint.sendMessage(new TextMessage("fail")));
        assertEquals(ServiceWireEndpointException.class, failed.getClass());
        assertEquals(IllegalStateException.class, failed.getCause().getClass());
        assertEquals("handler failed", failed.getCause().getMessage());
        assertEquals("echo: after", send(endpoint, "after"));
    }

    @Test
    public void closingAnEndpointClosesTheServersHandler() throws Exception
    {
        IServiceWireEndpoint endpoint = open(connect(startServer(null, null, new Properties()), new Properties()));
        // events is polled with a timeout, so a missing event fails the test after 5 s instead of
        // hanging.
        assertEquals("open", events.poll(5, TimeUnit.SECONDS));
        IServiceWireEndpointFuture waiting = endpoint.sendMessage(new TextMessage("quiet"));
        // Closing the endpoint fails the pending "quiet" request. The server still records that
        // message before its close event, and a send on the closed endpoint fails afterwards.
        result(endpoint.close());
        assertEquals(ServiceWireEndpointException.class, failure(waiting).getClass());
        assertEquals("message quiet", events.poll(5, TimeUnit.SECONDS));
        assertEquals("close", events.poll(5, TimeUnit.SECONDS));
        assertEquals(ServiceWireEndpointException.class, failure(endpoint.sendMessage(new TextMessage("x"))).getClass());
    }

    @Test
    public void aConnectionLostWhileARequestWaitsFailsIt() throws Exception
    {
        IServiceWireConnection connection = connect(startServer(null, null, new Properties()), new Properties());
        IServiceWireEndpointFuture waiting = open(connection).sendMessage(new TextMessage("quiet"));
        assertEquals("open", events.poll(5, TimeUnit.SECONDS));
        assertEquals("message quiet", events.poll(5, TimeUnit.SECONDS));
        // Losing the connection fails the pending request with a connection exception rather than
        // an endpoint one, and the server handler still receives close.
        server.shutdown();
        assertEquals(ServiceWireConnectionException.class, failure(waiting).getClass());
        assertEquals("close", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theServerDisconnectsWhatItCannotParse() throws Exception
    {
        InetSocketAddress address = startServer(null, null, new Properties());
        IServiceWireFormat format = formatFactory.createFormat();
        IServiceWireCodec codec = format.createCodec();
        try (Socket socket = new Socket(address.getAddress(), address.getPort()))
        {
            // The read timeout bounds readAllBytes if the server never closes; on expiry the read
            // throws and the test fails.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The negotiation block is written as the library would write it, so the server
            // accepts it and reads the next bytes as a frame.
            out.write(NegotiateMessageFormat.formatMessage(
                new NegotiateMessage(format.getVersion(), format.getCodecVersion())));
            // 0x7F is a type byte the format rejects, as WireFormatTest shows for decodeType,
            // followed by a zero size.
            out.write(new byte[] { 0x7F, 0x00 });
            // Read to the end: the server closes the channel after its DISCONNECT.
            ChannelBuffer reply = ChannelBuffers.wrappedBuffer(socket.getInputStream().readAllBytes());
            assertEquals(MessageType.DISCONNECT, format.decodeType(reply, codec));
            // The left argument is evaluated first, after the type byte has been consumed but
            // before decodeSize reads the size field.
            assertEquals(reply.readableBytes() - 2, codec.decodeSize(reply));
            DisconnectMessage disconnect = (DisconnectMessage)format.parseMessage(reply, codec, MessageType.DISCONNECT);
            assertEquals("unknown message type", disconnect.getCause().getMessage());
        }
        try (Socket socket = new Socket(address.getAddress(), address.getPort()))
        {
            socket.setSoTimeout(5000);
            // Eight zero bytes sent as the very first bytes get no DISCONNECT; the first read
            // already sees the end of the stream.
            socket.getOutputStream().write(new byte[8]);
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
