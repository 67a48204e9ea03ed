/*
 * Checks three connection settings by watching raw traffic: keep-alive period, endpoint request
 * timeout and deflate encoding. CountingProxy sits between client and server, forwarding one
 * connection through two pump tasks. It counts bytes per direction in atomics that the test thread
 * reads, so assertions can be made on traffic volume without decoding frames.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com._1c.v8.swp.endpoints.IServiceWireEndpoint;
import com._1c.v8.swp.example.EchoExample.TextMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class SettingsTest extends LoopbackTestBase
{

    /**
     * Forwards one connection to the server and counts the bytes each way.
     */
    private final class CountingProxy
    {
        /**
         * Written by the pump tasks and read by the test thread, hence atomic counters.
         */
        final AtomicLong toServer = new AtomicLong();
        final AtomicLong toClient = new AtomicLong();
        /**
         * Port 0 picks a free port on the loopback address, and the backlog of 1 matches the
         * single client expected.
         */
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));

        CountingProxy(final InetSocketAddress server) throws IOException
        {
            executor.execute(() -> {
                // The listener is closed once the one client has been accepted and paired with an
                // upstream socket, so the proxy serves exactly one connection.
                try (ServerSocket closing = listener)
                {
                    Socket client = listener.accept();
                    Socket upstream = new Socket(server.getAddress(), server.getPort());
                    pump(client, upstream, toServer);
                    pump(upstream, client, toClient);
                }
                catch (IOException e)
                {
                    // the test fails on connecting
                }
            });
        }

        InetSocketAddress getAddress()
        {
            return new InetSocketAddress("127.0.0.1", listener.getLocalPort());
        }

        long total()
        {
            return toServer.get() + toClient.get();
        }

        private void pump(final Socket from, final Socket to, final AtomicLong count)
        {
            executor.execute(() -> {
                byte[] buffer = new byte[8192];
                // Closing a socket's stream closes the socket, so when either direction ends, both
                // sockets close and the opposite pump stops with an IOException.
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream())
                {
                    for (int read; (read = in.read(buffer)) > 0;)
                    {
                        count.addAndGet(read);
                        out.write(buffer, 0, read);
                    }
                }
                catch (IOException e)
                {
                    // the other side closed
                }
            });
        }
    }

    private static Properties setting(String name, String value)
    {
        Properties parameters = new Properties();
        parameters.setProperty(ProtocolConstants.getConnectionParameterName(name), value);
        return parameters;
    }

    @Test
    public void keepAliveFramesGoOutAtTheSetPeriodAndGetNoAnswer() throws Exception
    {
        CountingProxy proxy = new CountingProxy(startServer(null, null, new Properties()));
        connect(proxy.getAddress(), setting(ProtocolConstants.KEEP_ALIVE_TIMEOUT, "100"));
        // Counts are sampled after connect returns, so handshake bytes are not included. At a 100
        // ms period, one second should give about 10 frames, for example 20 new bytes divided by
        // 2; the range 6 to 11 leaves room for timer delays.
        long sent = proxy.toServer.get();
        long received = proxy.toClient.get();
        Thread.sleep(1000);
        // A KEEP_ALIVE frame is two bytes: its type and an empty size.
        long frames = (proxy.toServer.get() - sent) / 2;
        assertTrue(frames + " keep-alive frames in 1 s", frames >= 6 && frames <= 11);
        // The server sent nothing back during that second, so keep-alive frames draw no reply.
        assertEquals(received, proxy.toClient.get());
    }

    @Test
    public void aTimedOutRequestsLateAnswerIsDropped() throws Exception
    {
        IServiceWireEndpoint endpoint = open(connect(startServer(null, null, new Properties()),
            setting(ProtocolConstants.ENDPOINT_TIMEOUT, "500")));
        // The handler answers "sleep" after 700 ms, while the next request waits.
        assertEquals(TimeoutException.class, failure(endpoint.sendMessage(new TextMessage("sleep"))).getClass());
        // The late answer to "sleep" must not be taken as the answer to "next". The 500 ms
        // endpoint timeout is shorter than the handler's 700 ms delay, so the first request has
        // already failed by then.
        assertEquals("echo: next", send(endpoint, "next"));
    }

    @Test
    public void aDeflateEndpointCarriesDeflatedPayloadsBothWays() throws Exception
    {
        CountingProxy proxy = new CountingProxy(startServer(null, null, new Properties()));
        IServiceWireConnection connection = connect(proxy.getAddress(), new Properties());
        // 100000 identical characters compress far below 5000 bytes. Uncompressed, the request and
        // the echo each carry at least 100000 bytes, which the second check compares against
        // 200000.
        char[] chars = new char[100000];
        Arrays.fill(chars, 'a');
        String text = new String(chars);

        IServiceWireEndpoint deflated = open(connection,
            Collections.singletonMap(ProtocolConstants.ENDPOINT_ENCODING, "deflate"));
        long before = proxy.total();
        assertEquals("echo: " + text, send(deflated, text));
        long wire = proxy.total() - before;
        assertTrue(wire + " bytes on the wire", wire < 5000);

        // An encoding name the server does not recognize still opens an endpoint, and the payload
        // then crosses the wire uncompressed.
        IServiceWireEndpoint plain = open(connection,
            Collections.singletonMap(ProtocolConstants.ENDPOINT_ENCODING, "unknown"));
        before = proxy.total();
        assertEquals("echo: " + text, send(plain, text));
        wire = proxy.total() - before;
        assertTrue(wire + " bytes on the wire", wire > 2 * chars.length);
    }
}
