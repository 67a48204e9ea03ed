/*
 * Creates codecs at the default version or at a requested one.
 */
package com._1c.v8.swp.codec;

public interface IServiceWireCodecFactory {

    short getDefaultVersion();

    IServiceWireCodec createCodec();

    IServiceWireCodec createCodec(short version) throws ServiceWireCodecException;

}
