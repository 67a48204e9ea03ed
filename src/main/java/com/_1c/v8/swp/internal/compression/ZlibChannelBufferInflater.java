/*
 * Decompresses raw deflate data (no zlib header, as the Inflater uses nowrap) from a buffer's
 * readable bytes into a new dynamic buffer. Each call uses its own Inflater, which is ended in the
 * finally block on every path, and a DataFormatException, whether from the Inflater or raised here
 * for truncated input, is rethrown as CompressionException.
 */
package com._1c.v8.swp.internal.compression;

import com._1c.v8.swp.compression.CompressionException;
import com._1c.v8.swp.compression.IChannelBufferInflater;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Декомпрессор буферов с использованием {@link java.util.zip.Inflater}.
 */
public class ZlibChannelBufferInflater implements IChannelBufferInflater
{
    
    private static final int BUFFER_SIZE = 32 * 1024;

    @Override
    public ChannelBuffer inflateBuffer(ChannelBuffer buffer)
            throws CompressionException
    {
        if (buffer == null)
            throw new IllegalArgumentException();
        if (!buffer.readable())
            return ChannelBuffers.EMPTY_BUFFER;
        
        // Sized at first to the compressed length; the dynamic buffer grows as output is written.
        ChannelBuffer result = ChannelBuffers.dynamicBuffer(buffer.readableBytes());
        Inflater inflater = new Inflater(true);
        try
        {
            if (buffer.hasArray())
            {
                byte[] source = buffer.array();
                inflater.setInput(source, buffer.arrayOffset()
                        + buffer.readerIndex(), buffer.readableBytes());
                
                byte[] target = new byte[BUFFER_SIZE];
                while (!inflater.finished())
                {
                    int produced = inflater.inflate(target);
                    // Zero output while the Inflater wants more input or a dictionary means the
                    // data ended early; without this check the loop would never finish.
                    if (produced == 0
                            && (inflater.needsInput() || inflater.needsDictionary()))
                        throw new DataFormatException(
                                "unexpected end of compressed data");
                    result.writeBytes(target, 0, produced);
                }
            }
            else
            {
                byte[] source = new byte[BUFFER_SIZE];
                byte[] target = new byte[BUFFER_SIZE];
                
                while (buffer.readable())
                {
                    int count = Math.min(BUFFER_SIZE, buffer.readableBytes());
                    buffer.readBytes(source, 0, count);
                    inflater.setInput(source, 0, count);
                    
                    // Inflates until the current chunk is used up or the stream ends; bytes after
                    // the stream's end are still read from the buffer but yield no output.
                    while (!inflater.finished() && !inflater.needsInput())
                    {
                        int produced = inflater.inflate(target);
                        result.writeBytes(target, 0, produced);
                    }
                }
                // Input exhausted before the end of the deflate stream counts as truncated data.
                if (!inflater.finished())
                    throw new DataFormatException(
                            "unexpected end of compressed data");
            }
            return result;
        }
        catch (DataFormatException ex)
        {
            throw new CompressionException(ex);
        }
        finally
        {
            inflater.end();
        }
    }
}
