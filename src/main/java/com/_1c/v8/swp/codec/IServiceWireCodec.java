/*
 * One object that both encodes and decodes, and reports its wire version.
 */
package com._1c.v8.swp.codec;

public interface IServiceWireCodec extends IServiceWireEncoder, IServiceWireDecoder {

    short getVersion();

}
