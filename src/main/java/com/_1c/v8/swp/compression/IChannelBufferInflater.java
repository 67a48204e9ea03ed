/*
 * Contract that decompresses a Netty channel buffer, reporting failure through
 * CompressionException.
 */
package com._1c.v8.swp.compression;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Средство распаковки.
 */
public interface IChannelBufferInflater {

	ChannelBuffer inflateBuffer(ChannelBuffer buffer) throws CompressionException;

}
