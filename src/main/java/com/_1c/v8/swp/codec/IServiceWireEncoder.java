/*
 * Writes values to a ChannelBuffer, mirroring IServiceWireDecoder method for method, but declares
 * no checked exceptions. The byte, char and short writers take an int, so callers pass int
 * expressions without casting.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffer;

public interface IServiceWireEncoder {

    void encodeBoolean(ChannelBuffer buffer, boolean value);

    void encodeByte(ChannelBuffer buffer, int value);

    void encodeChar(ChannelBuffer buffer, int value);

    void encodeShort(ChannelBuffer buffer, int value);

    void encodeInt(ChannelBuffer buffer, int value);

    void encodeLong(ChannelBuffer buffer, long value);

    void encodeFloat(ChannelBuffer buffer, float value);

    void encodeDouble(ChannelBuffer buffer, double value);

    void encodeSize(ChannelBuffer buffer, int size);

    void encodeNullableSize(ChannelBuffer buffer, Integer size);

    void encodeString(ChannelBuffer buffer, String value);

    void encodeUuid(ChannelBuffer buffer, UUID value);

    /**
     * Also accepts null, which CodecUtils writes to mark a null typed value.
     */
    void encodeType(ChannelBuffer buffer, ServiceWireType type);

    void encodeEndpointId(ChannelBuffer buffer, EndpointId endpointId);

    void encodeByteArray(ChannelBuffer buffer, byte[] value);
}
