/*
 * Exposes one compressor and one decompressor together as a protocol's compression means.
 */
package com._1c.v8.swp.compression;

/**
 * Средство сжатия протокола.
 */
public interface ICompressionSupport {

	IChannelBufferDeflater getDeflater();

	IChannelBufferInflater getInflater();

}
