/*
 * Contract that compresses a Netty channel buffer and returns the compressed buffer.
 */
package com._1c.v8.swp.compression;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Средство сжатия.
 */
public interface IChannelBufferDeflater {

	ChannelBuffer deflateBuffer(ChannelBuffer buffer);

}
