/*
 * Reads one value per call from a Netty ChannelBuffer. Callers invoke these methods in sequence on
 * the same buffer, as CodecUtils does, so the reads must follow the order and methods the encoder
 * used when writing. Data that cannot be decoded is reported as ServiceWireCodecException.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffer;

public interface IServiceWireDecoder {

    boolean decodeBoolean(ChannelBuffer buffer) throws ServiceWireCodecException;

    byte decodeByte(ChannelBuffer buffer) throws ServiceWireCodecException;

    /**
     * Each unsigned variant returns the next wider Java type (short, int or long), so the full
     * unsigned range fits without going negative.
     */
    short decodeUnsignedByte(ChannelBuffer buffer) throws ServiceWireCodecException;

    char decodeChar(ChannelBuffer buffer) throws ServiceWireCodecException;

    short decodeShort(ChannelBuffer buffer) throws ServiceWireCodecException;

    int decodeUnsignedShort(ChannelBuffer buffer) throws ServiceWireCodecException;

    int decodeInt(ChannelBuffer buffer) throws ServiceWireCodecException;

    long decodeUnsignedInt(ChannelBuffer buffer) throws ServiceWireCodecException;

    long decodeLong(ChannelBuffer buffer) throws ServiceWireCodecException;

    float decodeFloat(ChannelBuffer buffer) throws ServiceWireCodecException;

    double decodeDouble(ChannelBuffer buffer) throws ServiceWireCodecException;

    int decodeSize(ChannelBuffer buffer) throws ServiceWireCodecException;

    /**
     * Returns Integer rather than int so that an absent size can come back as null. It pairs with
     * encodeNullableSize.
     */
    Integer decodeNullableSize(ChannelBuffer buffer) throws ServiceWireCodecException;

    String decodeString(ChannelBuffer buffer) throws ServiceWireCodecException;

    UUID decodeUuid(ChannelBuffer buffer) throws ServiceWireCodecException;

    /**
     * A null result marks a null typed value in CodecUtils.decodeTypedValue.
     */
    ServiceWireType decodeType(ChannelBuffer buffer) throws ServiceWireCodecException;

    EndpointId decodeEndpointId(ChannelBuffer buffer) throws ServiceWireCodecException;

    byte[] decodeByteArray(ChannelBuffer buffer) throws ServiceWireCodecException;
}
