/*
 * Checks the wire format without a network. roundTrip encodes a message's type and body into one
 * buffer, decodes both back with a codec from the same format, and requires the buffer to be fully
 * consumed. The tests apply it to each system message, to negotiation and version selection, and
 * to how exceptions survive encoding. With ServiceWireThrowableResolver they check class, message,
 * stack trace and cause, and which classes return as ServiceWireUnknownThrowable unless
 * DefaultThrowableResolver is used.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com._1c.v8.core.DefaultThrowableResolver;
import com._1c.v8.swp.codec.BinaryCodecFactory;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.messages.ConnectAckMessage;
import com._1c.v8.swp.messages.ConnectMessage;
import com._1c.v8.swp.messages.DisconnectMessage;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;
import com._1c.v8.swp.messages.KeepAliveMessage;
import com._1c.v8.swp.messages.MessageType;
import com._1c.v8.swp.messages.NegotiateMessage;
import com._1c.v8.swp.messages.NegotiateMessageFormat;
import com._1c.v8.swp.messages.SaslAbortMessage;
import com._1c.v8.swp.messages.SaslAuthMessage;
import com._1c.v8.swp.messages.SaslChallengeMessage;
import com._1c.v8.swp.messages.SaslFailureMessage;
import com._1c.v8.swp.messages.SaslNegotiateMessage;
import com._1c.v8.swp.messages.SaslSuccessMessage;
import com._1c.v8.swp.messages.StartTlsMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.SaslException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class WireFormatTest
{

    /**
     * Most tests pair the binary codec with ServiceWireThrowableResolver, which decides what class
     * a decoded exception may become. The last test swaps in DefaultThrowableResolver for
     * comparison.
     */
    private final IServiceWireFormatFactory factory =
        new ServiceWireFormatFactory(new BinaryCodecFactory(), new ServiceWireThrowableResolver());
    private final IServiceWireFormat format = factory.createFormat();

    @Test
    public void everySystemMessageRoundTripsWithItsFields() throws Exception
    {
        ServiceId serviceId = new ServiceId("echo", "1.0");
        EndpointId endpointId = new EndpointId(5);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("a", Integer.valueOf(1));
        params.put("b", "two");

        // The map mixes Integer and String values, so both value kinds pass through the parameter
        // encoding.
        assertEquals(params, ((ConnectMessage)roundTrip(format, new ConnectMessage(params))).getParameters());
        assertEquals(params, ((ConnectAckMessage)roundTrip(format, new ConnectAckMessage(params))).getParameters());
        // Messages without fields are still round-tripped. roundTrip's own checks on the type and
        // on full consumption of the buffer are the test here.
        roundTrip(format, new StartTlsMessage());
        // A DisconnectMessage built without a cause decodes with a null cause, not an empty
        // throwable.
        assertNull(((DisconnectMessage)roundTrip(format, new DisconnectMessage())).getCause());
        assertArrayEquals(new String[] { "PLAIN", "CRAM-MD5" },
            ((SaslNegotiateMessage)roundTrip(format, new SaslNegotiateMessage(new String[] { "PLAIN", "CRAM-MD5" })))
                .getMechanisms());
        SaslAuthMessage auth = (SaslAuthMessage)roundTrip(format, new SaslAuthMessage("CRAM-MD5", new byte[] { 1 }));
        assertEquals("CRAM-MD5", auth.getMechanism());
        assertArrayEquals(new byte[] { 1 }, auth.getInitialResponse());
        assertArrayEquals(new byte[] { 2, 3 },
            ((SaslChallengeMessage)roundTrip(format, new SaslChallengeMessage(new byte[] { 2, 3 }))).getChallenge());
        roundTrip(format, new SaslSuccessMessage());
        roundTrip(format, new SaslAbortMessage());
        roundTrip(format, new KeepAliveMessage());
        EndpointOpenMessage open = (EndpointOpenMessage)roundTrip(format, new EndpointOpenMessage(serviceId, params));
        assertEquals(serviceId, open.getServiceId());
        assertEquals(params, open.getParameters());
        EndpointOpenAckMessage ack =
            (EndpointOpenAckMessage)roundTrip(format, new EndpointOpenAckMessage(serviceId, endpointId, params));
        assertEquals(serviceId, ack.getServiceId());
        assertEquals(endpointId, ack.getEndpointId());
        assertEquals(params, ack.getParameters());
        assertEquals(endpointId,
            ((EndpointCloseMessage)roundTrip(format, new EndpointCloseMessage(endpointId))).getEndpointId());
        // A null service id and a null cause both pass through encoding and come back null, while
        // the endpoint id survives.
        EndpointFailureMessage failure =
            (EndpointFailureMessage)roundTrip(format, new EndpointFailureMessage(null, endpointId, null));
        assertNull(failure.getServiceId());
        assertEquals(endpointId, failure.getEndpointId());
        assertNull(failure.getCause());
    }

    @Test
    public void negotiationAndVersions() throws Exception
    {
        byte[] bytes = NegotiateMessageFormat.formatMessage(new NegotiateMessage(format.getVersion(), format.getCodecVersion()));
        // The negotiate block has the fixed length MESSAGE_SIZE and is encoded apart from the
        // codec framing used by roundTrip.
        assertEquals(NegotiateMessageFormat.MESSAGE_SIZE, bytes.length);
        NegotiateMessage negotiate = NegotiateMessageFormat.parseMessage(bytes);
        assertEquals(ProtocolConstants.MAGIC, negotiate.getMagic());
        // The format is rebuilt from the versions read back, as a receiving side would do. It must
        // report VERSION_1_0 and a codec with the same version as the sender's.
        IServiceWireFormat negotiated = factory.createFormat(negotiate.getProtocolVersion(), negotiate.getCodecVersion());
        assertEquals(ProtocolConstants.VERSION_1_0, negotiated.getVersion());
        assertEquals(format.getCodecVersion(), negotiated.createCodec().getVersion());

        try
        {
            // A protocol version this factory does not accept raises ServiceWireFormatException
            // with the message checked below.
            factory.createFormat((short)0x0200, format.getCodecVersion());
            fail();
        }
        catch (ServiceWireFormatException e)
        {
            assertEquals("Unsupported wire format", e.getMessage());
        }
        try
        {
            // decodeType throws IllegalArgumentException directly for this type byte.
            // TransportTest shows the server answering the same byte with a DISCONNECT.
            format.decodeType(ChannelBuffers.wrappedBuffer(new byte[] { 0x7F }), format.createCodec());
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // expected: an unknown message type
        }
    }

    @Test
    public void exceptionCrossesDisconnectWithMessageTraceAndCause() throws Exception
    {
        ServiceWireConnectionException sent =
            new ServiceWireConnectionException("outer", new IllegalStateException("inner"));

        // The exception travels inside a DisconnectMessage and is rebuilt on decode with its
        // class, message, stack frames and nested cause.
        Throwable received = ((DisconnectMessage)roundTrip(format, new DisconnectMessage(sent))).getCause();

        assertEquals(ServiceWireConnectionException.class, received.getClass());
        assertEquals("outer", received.getMessage());
        // Frames are compared one by one, so the rebuilt exception must carry the sender's trace
        // and not one captured where it was decoded.
        assertSameTrace(sent, received);
        assertEquals(IllegalStateException.class, received.getCause().getClass());
        assertEquals("inner", received.getCause().getMessage());
        assertSameTrace(sent.getCause(), received.getCause());
    }

    @Test
    public void unmappedThrowablesComeBackUnknownUnlessAResolverKnowsThem() throws Exception
    {
        // SaslException is restored as its own class. The IOException below is not, so under
        // ServiceWireThrowableResolver it arrives as ServiceWireUnknownThrowable that keeps the
        // message text.
        Throwable sasl = ((SaslFailureMessage)roundTrip(format, new SaslFailureMessage(new SaslException("denied")))).getCause();
        assertEquals(SaslException.class, sasl.getClass());
        assertEquals("denied", sasl.getMessage());

        Throwable unknown = ((EndpointFailureMessage)roundTrip(format,
            new EndpointFailureMessage(new ServiceId("s", "1"), new IOException("disk")))).getCause();
        assertEquals(ServiceWireUnknownThrowable.class, unknown.getClass());
        assertEquals("disk", unknown.getMessage());

        IServiceWireFormat resolving =
            new ServiceWireFormatFactory(new BinaryCodecFactory(), new DefaultThrowableResolver()).createFormat();
        Throwable known = ((EndpointFailureMessage)roundTrip(resolving,
            new EndpointFailureMessage(new ServiceId("s", "1"), new IOException("disk")))).getCause();
        assertEquals(IOException.class, known.getClass());
        assertEquals("disk", known.getMessage());
    }

    private static void assertSameTrace(Throwable expected, Throwable actual)
    {
        StackTraceElement[] trace = actual.getStackTrace();
        // Lengths are checked first, so index i is in range for both traces in the loop.
        assertEquals(expected.getStackTrace().length, trace.length);
        for (int i = 0; i < trace.length; i++)
        {
            StackTraceElement element = expected.getStackTrace()[i];
            // Each frame is reduced to one class.method(file:line) string, so a mismatch message
            // shows both frames in full.
            assertEquals(element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":"
                + element.getLineNumber() + ")", trace[i].getClassName() + "." + trace[i].getMethodName() + "("
                + trace[i].getFileName() + ":" + trace[i].getLineNumber() + ")");
        }
    }

    /**
     * One codec is created and used for both writing and reading, in the order type and then body.
     */
    private static IServiceWireMessage roundTrip(IServiceWireFormat format, IServiceWireMessage message) throws Exception
    {
        IServiceWireCodec codec = format.createCodec();
        ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
        format.encodeType(buffer, codec, message.getType());
        format.formatMessage(buffer, codec, message);
        // Reading starts at the buffer's reader index, still at the start, because encoding only
        // moved the writer index.
        MessageType type = format.decodeType(buffer, codec);
        assertEquals(message.getType(), type);
        IServiceWireMessage parsed = format.parseMessage(buffer, codec, type);
        assertEquals(type, parsed.getType());
        // An empty buffer catches a parser that leaves bytes unread, such as a field that is
        // written but never parsed.
        assertFalse(buffer.readable());
        return parsed;
    }
}
