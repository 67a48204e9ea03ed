package com._1c.v8.swp.compression;

/**
 * Фабрика Средств сжатия протокола.
 */
public interface ICompressionSupportFactory {

	/**
	 * Callers must expect null for a name with no supported compression.
	 */
	ICompressionSupport createCompression(String name);

}
