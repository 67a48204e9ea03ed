/*
 * Maps a compression name to a fresh zlib deflater and inflater pair; the match ignores case, so
 * "Deflate" also selects it.
 */
package com._1c.v8.swp.compression;

import com._1c.v8.swp.internal.compression.ZlibChannelBufferDeflater;
import com._1c.v8.swp.internal.compression.ZlibChannelBufferInflater;

/**
 * Фабрика Средств сжатия протокола.
 */
public class CompressionSupportFactory implements ICompressionSupportFactory {

	public static final String DEFLATE = "deflate";

	public ICompressionSupport createCompression(String name) {
		if (DEFLATE.equalsIgnoreCase(name))
			return new CompressionSupport(new ZlibChannelBufferDeflater(),
					new ZlibChannelBufferInflater());

		// Any other name, null included, gives null rather than an exception.
		return null;
	}

}
