/*
 * Compresses a buffer's readable bytes into a new dynamic buffer as raw deflate data, without zlib
 * header or checksum since the Deflater uses nowrap. Each deflateBuffer call builds its own
 * Deflater from the stored level, so no stream state is shared between calls.
 */
package com._1c.v8.swp.internal.compression;

import com._1c.v8.swp.compression.IChannelBufferDeflater;

import java.util.zip.Deflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Компрессор буферов с использованием {@link java.util.zip.Deflater}.
 */
public class ZlibChannelBufferDeflater implements IChannelBufferDeflater
{
    
    /**
     * Size of the scratch arrays used for output and, for buffers without a backing array, for
     * input chunks.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    
    private final int level;

    /**
     * Создает компрессор с уровнем сжатия по умолчанию.
     */
    public ZlibChannelBufferDeflater()
    {
        this(Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Создает компрессор с указанным уровнем сжатия.
     * 
     * @param level
     *            Уровень сжатия.
     */
    public ZlibChannelBufferDeflater(int level)
    {
        this.level = level;
    }

    @Override
    public ChannelBuffer deflateBuffer(ChannelBuffer buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException();
        // An empty input gives the shared empty buffer rather than a compressed empty stream.
        if (!buffer.readable())
            return ChannelBuffers.EMPTY_BUFFER;

        Deflater compressor = new Deflater(level, true);
        ChannelBuffer result = ChannelBuffers.dynamicBuffer();

        if (buffer.hasArray())
        {
            byte[] source = buffer.array();
            // The backing array is read in place from the reader index, so this path leaves the
            // buffer's reader index unchanged.
            compressor.setInput(source, buffer.arrayOffset()
                    + buffer.readerIndex(), buffer.readableBytes());
            compressor.finish();

            byte[] target = new byte[BUFFER_SIZE];
            while (!compressor.finished())
            {
                int produced = compressor.deflate(target);
                result.writeBytes(target, 0, produced);
            }
        }
        else
        {
            byte[] source = new byte[BUFFER_SIZE];
            byte[] target = new byte[BUFFER_SIZE];

            while (buffer.readable())
            {
                // Input is copied out in chunks; for example 70,000 readable bytes go in as 32768,
                // 32768 and 4464, and finish is called only after the last of them.
                int count = Math.min(BUFFER_SIZE, buffer.readableBytes());
                buffer.readBytes(source, 0, count);
                compressor.setInput(source, 0, count);

                if (!buffer.readable())
                {
                    compressor.finish();
                }

                // До последней порции сжимаем, пока не израсходован ввод
                while (buffer.readable() ? !compressor.needsInput()
                        : !compressor.finished())
                {
                    int produced = compressor.deflate(target);
                    result.writeBytes(target, 0, produced);
                }
            }
        }
        compressor.end();
        return result;
    }
}
