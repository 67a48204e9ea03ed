package com._1c.v8.swp.compression;

/**
 * Средство сжатия протокола.
 */
public final class CompressionSupport implements ICompressionSupport {

	private final IChannelBufferDeflater deflater;
	private final IChannelBufferInflater inflater;
	
	/**
	 * Создает средство сжатия протокола.
	 * 
	 * @param deflater средство сжатия
	 * 
	 * @param inflater средство распаковки
	 */
	public CompressionSupport(IChannelBufferDeflater deflater, IChannelBufferInflater inflater) {
		// Neither part is checked for null; both stay fixed after construction.
		this.deflater = deflater;
		this.inflater = inflater;
	}

	public IChannelBufferDeflater getDeflater() {
		return deflater;
	}

	public IChannelBufferInflater getInflater() {
		return inflater;
	}

}
