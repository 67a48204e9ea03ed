/*
 * Static helpers build composite encodings on top of the encoder and decoder primitives. A string
 * array is written as a size followed by each string, and a typed value as a type tag followed by
 * the payload that tag selects. detectType maps boxed Java classes to tags, and the encode and
 * decode switches must handle the same tags in the same way so that a value round-trips. A null
 * value is written as a null tag and decodes back to null.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.endpoints.EndpointId;

import org.jboss.netty.buffer.ChannelBuffer;

public final class CodecUtils {

    /**
     * A null array throws NullPointerException before anything is written.
     */
    public static void encodeStringArray(ChannelBuffer buffer, IServiceWireEncoder encoder, String[] array) {
        encoder.encodeSize(buffer, array.length);
        for (String val : array) {
            encoder.encodeString(buffer, val);
        }
    }

    public static void encodeTypedValue(ChannelBuffer buffer, IServiceWireEncoder encoder, Object val) {
        if (val == null) {
            encoder.encodeType(buffer, null);
        } else {
            // Classes are compared exactly, so a type such as Double or Character is rejected
            // here, before any tag has been written to the buffer.
            ServiceWireType type = detectType(val.getClass());
            if (type == null) {
                throw new IllegalArgumentException("unsupported type for encoding");
            }
            encoder.encodeType(buffer, type);
            switch (type) {
            case BOOLEAN:
                encoder.encodeBoolean(buffer, ((Boolean)val).booleanValue());
                break;
            case BYTE:
                encoder.encodeByte(buffer, ((Byte)val).byteValue());
                break;
            case SHORT:
                encoder.encodeShort(buffer, ((Short)val).shortValue());
                break;
            case INT:
                encoder.encodeInt(buffer, ((Integer)val).intValue());
                break;
            case LONG:
                encoder.encodeLong(buffer, ((Long)val).longValue());
                break;
            case STRING:
                encoder.encodeString(buffer, (String)val);
                break;
            // A ServiceWireType value is written as two tags in a row: TYPE, and then the value
            // itself.
            case TYPE:
                encoder.encodeType(buffer, (ServiceWireType)val);
                break;
            case ENDPOINT_ID:
                encoder.encodeEndpointId(buffer, (EndpointId)val);
                break;
            // Reached only if detectType returns a tag that this switch does not handle.
            default:
                throw new IllegalStateException("unsupported type for encoding");
            }
        }
    }

    public static String[] decodeStringArray(ChannelBuffer buffer, IServiceWireDecoder decoder)
            throws ServiceWireCodecException {
        int length = decoder.decodeSize(buffer);
        // The check treats each element as taking at least one byte. For example, a decoded size
        // of 1,000,000 with 20 readable bytes is rejected before an array of that size is
        // allocated. A size of 0 yields an empty array.
        if (length < 0 || length > buffer.readableBytes()) {
            throw new ServiceWireCodecException("invalid array size");
        }
        String[] array = new String[length];
        for (int idx = 0; idx < length; idx++) {
            array[idx] = decoder.decodeString(buffer);
        }
        return array;
    }

    public static Object decodeTypedValue(ChannelBuffer buffer, IServiceWireDecoder decoder)
            throws ServiceWireCodecException {
        ServiceWireType type = decoder.decodeType(buffer);
        if (type == null) {
            return null;
        } else {
            switch (type) {
            case BOOLEAN:
                // Primitive results are autoboxed, so decoded values have the same classes that
                // detectType accepts on the encoding side.
                return decoder.decodeBoolean(buffer);
            case BYTE:
                return decoder.decodeByte(buffer);
            case SHORT:
                return decoder.decodeShort(buffer);
            case INT:
                return decoder.decodeInt(buffer);
            case LONG:
                return decoder.decodeLong(buffer);
            case STRING:
                return decoder.decodeString(buffer);
            case TYPE:
                return decoder.decodeType(buffer);
            case ENDPOINT_ID:
                return decoder.decodeEndpointId(buffer);
            default:
                // Covers tags the decoder can produce that are not carried as typed values.
                throw new ServiceWireCodecException("unexpected data type");
            }
        }
    }

    public static ServiceWireType detectType(Class<?> clazz) {
        if (Boolean.class == clazz) {
            return ServiceWireType.BOOLEAN;
        } else if (Byte.class == clazz) {
            return ServiceWireType.BYTE;
        } else if (Short.class == clazz) {
            return ServiceWireType.SHORT;
        } else if (Integer.class == clazz) {
            return ServiceWireType.INT;
        } else if (Long.class == clazz) {
            return ServiceWireType.LONG;
        } else if (String.class == clazz) {
            return ServiceWireType.STRING;
        } else if (ServiceWireType.class == clazz) {
            return ServiceWireType.TYPE;
        } else if (EndpointId.class == clazz) {
            return ServiceWireType.ENDPOINT_ID;
        }
        return null;
    }

    private CodecUtils() {
    }
}
