/*
 * Checks that deflate support shrinks a compressible buffer and inflates it back to the same
 * bytes, for both heap and direct inputs. Corrupt input must make inflation fail with
 * CompressionException.
 */
package com._1c.v8.swp.compression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class CompressionTest
{

    private final ICompressionSupport deflate = new CompressionSupportFactory().createCompression("deflate");

    @Test
    public void deflatedBuffersInflateBackToTheInput()
    {
        // An unknown compression name gives null rather than an exception.
        assertNull(new CompressionSupportFactory().createCompression("lzma"));
        byte[] data = new byte[100000];
        // The fixed seed keeps the data identical on every run. Only sixteen distinct letters make
        // it compressible, so the size check below holds.
        Random random = new Random(1);
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(random.nextInt(16) + 'a');

        ChannelBuffer heap = ChannelBuffers.wrappedBuffer(data);
        ChannelBuffer direct = ChannelBuffers.directBuffer(data.length);
        direct.writeBytes(data);

        for (ChannelBuffer input : new ChannelBuffer[] { heap, direct })
        {
            ChannelBuffer deflated = deflate.getDeflater().deflateBuffer(input);
            assertTrue(deflated.readableBytes() < data.length);
            // Copying the deflated bytes into a direct buffer also feeds the inflater an input
            // without a backing array.
            ChannelBuffer compact = ChannelBuffers.directBuffer(deflated.readableBytes());
            compact.writeBytes(deflated);
            try
            {
                assertEquals(ChannelBuffers.wrappedBuffer(data), deflate.getInflater().inflateBuffer(compact));
            }
            catch (CompressionException e)
            {
                // The test method declares no checked exceptions, so CompressionException is
                // wrapped to fail the test.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void corruptInputFailsToInflate()
    {
        try
        {
            deflate.getInflater().inflateBuffer(ChannelBuffers.wrappedBuffer(new byte[] { (byte)0xFF, 1, 2, 3 }));
            fail();
        }
        catch (CompressionException e)
        {
            // expected
        }
    }
}
