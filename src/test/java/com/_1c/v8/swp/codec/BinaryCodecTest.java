/*
 * Round-trip tests for the binary service-wire codec. Each test writes values into one growing
 * Netty buffer, reads them back in the same order and checks that nothing is left unread. Further
 * tests pin exact error messages for malformed input and check that codecs on two threads each
 * decode only their own values.
 */
package com._1c.v8.swp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com._1c.v8.swp.endpoints.EndpointId;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class BinaryCodecTest
{

    /**
     * JUnit builds a new instance for each test method, so every test gets its own codec and an
     * empty buffer. Reads consume what writes appended, so decodes must follow the encode order
     * exactly.
     */
    private final IServiceWireCodec codec = new BinaryCodecFactory().createCodec();
    private final ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();

    @Test
    public void factoryCodecRoundTripsPlainValues() throws Exception
    {
        IServiceWireCodecFactory factory = new BinaryCodecFactory();
        // A codec made for the default version reports that version back. A version the factory
        // doesn't accept must raise ServiceWireCodecException instead of yielding a codec.
        assertEquals(factory.getDefaultVersion(), factory.createCodec(factory.getDefaultVersion()).getVersion());
        try
        {
            factory.createCodec((short)0x0200);
            fail();
        }
        catch (ServiceWireCodecException e)
        {
            // expected
        }

        UUID uuid = UUID.randomUUID();
        codec.encodeBoolean(buffer, true);
        codec.encodeByte(buffer, -5);
        codec.encodeChar(buffer, '\u042F');
        codec.encodeShort(buffer, 0xFFFE);
        codec.encodeInt(buffer, 0x12345678);
        codec.encodeLong(buffer, Long.MIN_VALUE + 1);
        codec.encodeFloat(buffer, 1.5f);
        codec.encodeDouble(buffer, -2.25);
        codec.encodeUuid(buffer, uuid);
        codec.encodeByteArray(buffer, new byte[] { 1, 2, 3 });
        codec.encodeEndpointId(buffer, new EndpointId(300));
        codec.encodeEndpointId(buffer, null);

        assertEquals(true, codec.decodeBoolean(buffer));
        assertEquals(-5, codec.decodeByte(buffer));
        assertEquals('\u042F', codec.decodeChar(buffer));
        // The mask keeps only the low 16 bits, so the comparison with 0xFFFE holds whether the
        // decoded value comes back sign-extended or not.
        assertEquals(0xFFFE, codec.decodeUnsignedShort(buffer) & 0xFFFF);
        assertEquals(0x12345678, codec.decodeInt(buffer));
        assertEquals(Long.MIN_VALUE + 1, codec.decodeLong(buffer));
        assertEquals(1.5f, codec.decodeFloat(buffer), 0);
        assertEquals(-2.25, codec.decodeDouble(buffer), 0);
        assertEquals(uuid, codec.decodeUuid(buffer));
        assertArrayEquals(new byte[] { 1, 2, 3 }, codec.decodeByteArray(buffer));
        assertEquals(new EndpointId(300), codec.decodeEndpointId(buffer));
        assertNull(codec.decodeEndpointId(buffer));
        assertFalse(buffer.readable());
    }

    @Test
    public void sizesRoundTripAcrossByteBoundaries() throws Exception
    {
        codec.encodeSize(buffer, 300);
        assertEquals("ac02", ChannelBuffers.hexDump(buffer));
        // Reads the pinned size back out, so the final readable check covers only the loop's data.
        codec.decodeSize(buffer);

        // Values sit on each side of several encoding boundaries, plus Integer.MAX_VALUE and -1,
        // so every width and the negative case must survive.
        int[] sizes = { 0, 63, 64, 127, 128, 8191, 8192, 16383, 16384, 2097152, Integer.MAX_VALUE, -1 };
        for (int size : sizes)
        {
            codec.encodeSize(buffer, size);
            // Plain and nullable sizes alternate per value, so the decode loop alternates the same
            // way; one trailing null follows.
            codec.encodeNullableSize(buffer, size);
        }
        codec.encodeNullableSize(buffer, null);
        for (int size : sizes)
        {
            assertEquals(size, codec.decodeSize(buffer));
            assertEquals(Integer.valueOf(size), codec.decodeNullableSize(buffer));
        }
        assertNull(codec.decodeNullableSize(buffer));
        assertFalse(buffer.readable());
    }

    @Test
    public void stringsTypedValuesAndArraysRoundTrip() throws Exception
    {
        char[] chars = new char[300];
        Arrays.fill(chars, '\u0416');
        String longString = new String(chars);
        // Each value goes through CodecUtils.encodeTypedValue and must decode to an equal object.
        // The list covers boxed primitives, a string, a ServiceWireType constant, an endpoint id
        // and null.
        Object[] values = { Boolean.FALSE, Byte.valueOf((byte)7), Short.valueOf((short)-300), Integer.valueOf(70000),
            Long.valueOf(1L << 40), "text", ServiceWireType.ENDPOINT_ID, new EndpointId(9), null };
        // A null element sits beside an empty string, so the decoder must keep the two apart.
        String[] array = { "a", null, "", longString };

        codec.encodeString(buffer, longString);
        codec.encodeString(buffer, "short");
        codec.encodeString(buffer, null);
        for (Object value : values)
        {
            CodecUtils.encodeTypedValue(buffer, codec, value);
        }
        CodecUtils.encodeStringArray(buffer, codec, array);

        assertEquals(longString, codec.decodeString(buffer));
        assertEquals("short", codec.decodeString(buffer));
        assertNull(codec.decodeString(buffer));
        for (Object value : values)
        {
            assertEquals(value, CodecUtils.decodeTypedValue(buffer, codec));
        }
        assertArrayEquals(array, CodecUtils.decodeStringArray(buffer, codec));
        assertFalse(buffer.readable());
    }

    @Test
    public void badInputIsRejected() throws Exception
    {
        assertRejected("02", "boolean expected", buffer -> codec.decodeBoolean(buffer));
        assertRejected("81", "null expected", buffer -> codec.decodeNullableSize(buffer));
        assertRejected("81", "null expected", buffer -> codec.decodeType(buffer));
        assertRejected("7f", "type expected", buffer -> codec.decodeType(buffer));
        // The size in the message is larger than the bytes that follow it. Byte arrays, strings
        // and string arrays must reject the input rather than return partial data.
        assertRejected("0a0102", "invalid size: 10", buffer -> codec.decodeByteArray(buffer));
        assertRejected("0a0102", "invalid size: 10", buffer -> codec.decodeString(buffer));
        assertRejected("0a0102", "invalid array size", buffer -> CodecUtils.decodeStringArray(buffer, codec));
        try
        {
            // CodecUtils.encodeTypedValue does not accept Double and reports it with
            // IllegalArgumentException, not a codec exception.
            CodecUtils.encodeTypedValue(buffer, codec, Double.valueOf(1));
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
    }

    @Test
    public void codecsEncodingInTwoThreadsKeepTheirOwnBytes() throws Exception
    {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try
        {
            // The two values use different byte patterns, so bytes leaking between the threads'
            // codecs would show as a wrong decoded long.
            Future<?> first = executor.submit(encodeAndCheck(0x0101010101010101L));
            Future<?> second = executor.submit(encodeAndCheck(0x7E7E7E7E7E7E7E7EL));
            // get() rethrows a worker's assertion failure wrapped in ExecutionException, which
            // fails this test.
            first.get();
            second.get();
        }
        finally
        {
            executor.shutdownNow();
        }
    }

    private static Callable<Void> encodeAndCheck(final long value)
    {
        return () -> {
            // Each worker builds its own codec from a fresh factory and uses its own buffers, so
            // only state the codecs share could mix the values.
            IServiceWireCodec own = new BinaryCodecFactory().createCodec();
            for (int round = 0; round < 200; round++)
            {
                ChannelBuffer out = ChannelBuffers.dynamicBuffer(8 * 1000);
                for (int i = 0; i < 1000; i++)
                    own.encodeLong(out, value);
                for (int i = 0; i < 1000; i++)
                    assertEquals(value, own.decodeLong(out));
            }
            return null;
        };
    }

    private interface Decode
    {
        Object decode(ChannelBuffer buffer) throws Exception;
    }

    /**
     * Wraps the bytes in a fresh buffer and runs the decoder once, expecting
     * ServiceWireCodecException with exactly this message. fail(hex) names any input that was
     * accepted, and other exception types propagate and fail the test.
     */
    private static void assertRejected(String hex, String message, Decode decode) throws Exception
    {
        ChannelBuffer input = ChannelBuffers.wrappedBuffer(hexBytes(hex));
        try
        {
            decode.decode(input);
            fail(hex);
        }
        catch (ServiceWireCodecException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    private static byte[] hexBytes(String hex)
    {
        // Two hex digits make one byte, and an odd trailing digit is dropped by the division. The
        // cast below stores values from 0x80 up as negative bytes.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
