/*
 * Serializes and parses primitives, strings, UUIDs, sizes, wire types and endpoint ids on Netty
 * ChannelBuffers. Fixed-width numbers pass big-endian through BigEndianEncoder and
 * BigEndianDecoder using the per-instance scratch array temp. Sizes use a variable-length form of
 * 7-bit groups, least significant first, with bit 7 flagging that another byte follows. Nullable
 * values (strings, nullable sizes, types, endpoint ids) all use the single byte 0x80 for null, and
 * their non-null forms keep bit 7 of the first byte clear so the decoders can tell the two apart.
 */
package com._1c.v8.swp.internal.codec;

import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.codec.ServiceWireType;
import com._1c.v8.swp.endpoints.EndpointId;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Implementation of <i>1.0 Binary Format</i> described in the Service Wire Protocol specification.
 */
public final class BinaryCodecV1_0 implements IServiceWireCodec {
    private static final String UTF8_CHARSET = "UTF-8";
    private static final Charset charset = Charset.forName(UTF8_CHARSET);
    private static final int SIZEOF_SHORT = Short.SIZE / Byte.SIZE;
    private static final int SIZEOF_INT = Integer.SIZE / Byte.SIZE;
    private static final int SIZEOF_LONG = Long.SIZE / Byte.SIZE;
    /**
     * 0x80 is the single byte that stands for null in every nullable encoding here.
     */
    private static final byte NULL_BYTE = Byte.MIN_VALUE;
    private static final byte TRUE_BYTE = 1;
    private static final byte FALSE_BYTE = 0;
    /**
     * Seven payload bits go in each size byte, while NULL_SHIFT leaves six in the first byte of a
     * nullable size because bit 7 there is kept for null.
     */
    private static final byte MAX_SHIFT = Byte.SIZE - 1;
    private static final byte NULL_SHIFT = Byte.SIZE - 2;
    private static final int BYTE_MASK = (1 << Byte.SIZE) - 1;
    /**
     * As an int this is 0xFFFFFF80; cast to byte it becomes 0x80, and against a byte already
     * masked to 0..255 it tests only bit 7.
     */
    private static final int NEXT_MASK = -1 << MAX_SHIFT;
    /**
     * 0x40 is the continuation flag in the first byte of a nullable size.
     */
    private static final int NULL_NEXT_MASK = 1 << NULL_SHIFT;
    private static final int LAST_MASK = 0;
    /**
     * 0x3F and 0x7F are the payload bits of a nullable-size first byte and of an ordinary size
     * byte.
     */
    private static final int NULL_LSB_MASK = BYTE_MASK >>> 2;
    private static final int LSB_MASK = BYTE_MASK >>> 1;
    /**
     * 256 bytes covers an 8-byte long and the longest size encoding of five bytes, and it lets
     * decodeString skip allocation for strings of up to 256 UTF-8 bytes.
     */
    private static final int TEMP_CAPACITY = 256;

    /**
     * Temporary buffer used internally. Contains enough memory for serialization of single entry.
     * <p>
     * It is used for
     * <ul>
     * <li>char, short, int, long
     * <li>size (at least 1)
     * <li>temporary store entry for decoding
     * </ul>
     * <p>
     * Concurrency: <i>each codec instance has its own buffer, so one codec must not be used by two threads at
     * once, while separate codecs may run in parallel.</i>
     */
    private final byte[] temp = new byte[TEMP_CAPACITY];

    @Override
    public short getVersion() {
        return Constants.VERSION_1_0;
    }

    @Override
    public void encodeBoolean(ChannelBuffer buffer, boolean val) {
        buffer.writeByte(val ? TRUE_BYTE : FALSE_BYTE);
    }

    @Override
    public void encodeByte(ChannelBuffer buffer, int val) {
        buffer.writeByte(val);
    }

    @Override
    public void encodeChar(ChannelBuffer buffer, int val) {
        // encodeInt16 keeps only the low 16 bits of val, so 0x1234 is written as 12 34.
        BigEndianEncoder.encodeInt16(temp, 0, val);
        buffer.writeBytes(temp, 0, SIZEOF_SHORT);
    }

    @Override
    public void encodeShort(ChannelBuffer buffer, int val) {
        BigEndianEncoder.encodeInt16(temp, 0, val);
        buffer.writeBytes(temp, 0, SIZEOF_SHORT);
    }

    @Override
    public void encodeInt(ChannelBuffer buffer, int val) {
        BigEndianEncoder.encodeInt32(temp, 0, val);
        buffer.writeBytes(temp, 0, SIZEOF_INT);
    }

    @Override
    public void encodeLong(ChannelBuffer buffer, long val) {
        BigEndianEncoder.encodeInt64(temp, 0, val);
        buffer.writeBytes(temp, 0, SIZEOF_LONG);
    }

    @Override
    public void encodeFloat(ChannelBuffer buffer, float val) {
        // Writes the IEEE 754 bit pattern as a big-endian int; floatToIntBits folds every NaN into
        // one canonical pattern.
        encodeInt(buffer, Float.floatToIntBits(val));
    }

    @Override
    public void encodeDouble(ChannelBuffer buffer, double val) {
        encodeLong(buffer, Double.doubleToLongBits(val));
    }

    @Override
    public void encodeString(ChannelBuffer buffer, String val) {
        if (val == null) {
            encodeNull(buffer);
        } else {
            // The byte count goes out first as a nullable size, then the UTF-8 bytes, so an empty
            // string is the single byte 0x00, distinct from null's 0x80.
            final byte[] bytes = val.getBytes(charset);
            encodeNullableSize(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    }

    @Override
    public void encodeUuid(ChannelBuffer buffer, UUID val) {
        encodeLong(buffer, val.getMostSignificantBits());
        encodeLong(buffer, val.getLeastSignificantBits());
    }

    @Override
    public void encodeSize(ChannelBuffer buffer, int val) {
        // Example: 300 has low seven bits 44 and quant 2, so the first byte is 0x80|44 = 0xAC,
        // then 2 with no continuation gives 0x02, for output AC 02; zero writes a single 0x00.
        int n = 0;
        int quant = val >>> MAX_SHIFT;
        temp[n++] = (byte) ((quant != 0 ? NEXT_MASK : LAST_MASK) | (val & LSB_MASK));

        // The loop reassigns val and stops once no higher bits remain; the unsigned shift caps any
        // int, negative ones included, at five bytes.
        for (val = quant; val > 0; val = quant) {
            quant = val >>> MAX_SHIFT;
            temp[n++] = (byte) ((quant != 0 ? NEXT_MASK : LAST_MASK) | (val & LSB_MASK));
        }

        buffer.writeBytes(temp, 0, n);
    }

    @Override
    public void encodeNullableSize(ChannelBuffer buffer, Integer val) {
        if (val == null) {
            encodeNull(buffer);
        } else {
            // The first byte carries six payload bits plus the 0x40 flag and keeps bit 7 clear;
            // later bytes follow the encodeSize layout. Example: 100 gives 100 & 0x3F = 36 and
            // quant 1, so 0x40|36 = 0x64, then 0x01, for output 64 01.
            int n = 0;
            int quant = val >>> NULL_SHIFT;
            temp[n++] = (byte) ((quant != 0 ? NULL_NEXT_MASK : LAST_MASK) | (val & NULL_LSB_MASK));

            for (val = quant; val > 0; val = quant) {
                quant = val >>> MAX_SHIFT;
                temp[n++] = (byte) ((quant != 0 ? NEXT_MASK : LAST_MASK) | (val & LSB_MASK));
            }

            buffer.writeBytes(temp, 0, n);
        }
    }

    @Override
    public void encodeType(ChannelBuffer buffer, ServiceWireType val) {
        if (val == null) {
            encodeNull(buffer);
        } else {
            // decodeType reads any byte with bit 7 set as null or as an error, so only raw values
            // below 0x80 read back as types.
            encodeByte(buffer, val.raw());
        }
    }

    @Override
    public void encodeEndpointId(ChannelBuffer buffer, EndpointId val) {
        encodeNullableSize(buffer, val == null ? null : val.toInteger());
    }

    @Override
    public void encodeByteArray(ChannelBuffer buffer, byte[] val) {
        // This uses the non-nullable size, so a byte array has no null form; decodeByteArray reads
        // the size back with decodeSize.
        encodeSize(buffer, val.length);
        buffer.writeBytes(val);
    }

    @Override
    public boolean decodeBoolean(ChannelBuffer buffer) throws ServiceWireCodecException {
        // Any byte other than 1 or 0 is rejected rather than being taken as true.
        final byte val = buffer.readByte();
        if (val == TRUE_BYTE) {
            return true;
        } else if (val == FALSE_BYTE) {
            return false;
        } else {
            throw new ServiceWireCodecException("boolean expected");
        }
    }

    @Override
    public byte decodeByte(ChannelBuffer buffer) throws ServiceWireCodecException {
        return buffer.readByte();
    }

    @Override
    public short decodeUnsignedByte(ChannelBuffer buffer) throws ServiceWireCodecException {
        return buffer.readUnsignedByte();
    }

    @Override
    public char decodeChar(ChannelBuffer buffer) throws ServiceWireCodecException {
        buffer.readBytes(temp, 0, SIZEOF_SHORT);
        // decodeInt16 gives a sign-extended short, and the char cast keeps its 16 bits, so FF FE
        // becomes 0xFFFE rather than -2.
        return (char) BigEndianDecoder.decodeInt16(temp, 0);
    }

    @Override
    public short decodeShort(ChannelBuffer buffer) throws ServiceWireCodecException {
        buffer.readBytes(temp, 0, SIZEOF_SHORT);
        return BigEndianDecoder.decodeInt16(temp, 0);
    }

    @Override
    public int decodeUnsignedShort(ChannelBuffer buffer) throws ServiceWireCodecException {
        // The mask drops sign extension: the bytes FF FE read as short -2 and return 65534.
        return decodeShort(buffer) & 0xFFFF;
    }

    @Override
    public int decodeInt(ChannelBuffer buffer) throws ServiceWireCodecException {
        buffer.readBytes(temp, 0, SIZEOF_INT);
        return BigEndianDecoder.decodeInt32(temp, 0);
    }

    @Override
    public long decodeUnsignedInt(ChannelBuffer buffer) throws ServiceWireCodecException {
        // Masking with a long makes FF FF FF FF yield 4294967295 instead of -1.
        return decodeInt(buffer) & 0xFFFFFFFFL;
    }

    @Override
    public long decodeLong(ChannelBuffer buffer) throws ServiceWireCodecException {
        buffer.readBytes(temp, 0, SIZEOF_LONG);
        return BigEndianDecoder.decodeInt64(temp, 0);
    }

    @Override
    public float decodeFloat(ChannelBuffer buffer) throws ServiceWireCodecException {
        return Float.intBitsToFloat(decodeInt(buffer));
    }

    @Override
    public double decodeDouble(ChannelBuffer buffer) throws ServiceWireCodecException {
        return Double.longBitsToDouble(decodeLong(buffer));
    }

    @Override
    public String decodeString(ChannelBuffer buffer) throws ServiceWireCodecException {
        final Integer length = decodeNullableSize(buffer);
        if (length == null) {
            return null;
        }
        // The length is checked against the readable bytes before any allocation, so a size larger
        // than what remains fails with ServiceWireCodecException.
        checkLength(buffer, length);

        // Strings of up to 256 bytes reuse the shared temp array; only the first length bytes are
        // decoded, so leftover content from earlier calls is ignored.
        byte[] bytes = temp;
        if (length > temp.length) {
            bytes = new byte[length];
        }
        buffer.readBytes(bytes, 0, length);

        // Charset.decode replaces malformed UTF-8 sequences with the replacement character instead
        // of throwing.
        final CharBuffer chars = charset.decode(ByteBuffer.wrap(bytes, 0, length));
        return chars.toString();
    }

    @Override
    public UUID decodeUuid(ChannelBuffer buffer) throws ServiceWireCodecException {
        // The most significant half is read first, in the same order encodeUuid writes it.
        final long msb = decodeLong(buffer);
        final long lsb = decodeLong(buffer);
        return new UUID(msb, lsb);
    }

    @Override
    public int decodeSize(ChannelBuffer buffer) throws ServiceWireCodecException {
        // Masking to 0..255 undoes sign extension, so the bit-7 test and the payload bits come
        // from an unsigned value.
        int val = buffer.readByte() & BYTE_MASK;

        // TODO: protect from infinite value (can be protected by content itself)
        int result = val & LSB_MASK;
        // Each later byte adds its seven payload bits seven places higher, the reverse of
        // encodeSize: AC 02 gives 44 + (2 << 7) = 300.
        for (int shift = MAX_SHIFT; (val & NEXT_MASK) != LAST_MASK; shift += MAX_SHIFT) {
            val = buffer.readByte() & BYTE_MASK;
            result += (val & LSB_MASK) << shift;
        }

        return result;
    }

    @Override
    public Integer decodeNullableSize(ChannelBuffer buffer) throws ServiceWireCodecException {
        int val = buffer.readByte() & BYTE_MASK;

        if ((val & NEXT_MASK) != LAST_MASK) {
            if ((val & LSB_MASK) != LAST_MASK) { // 1xxxxxxx
                throw new ServiceWireCodecException("null expected"); // bad value
            } else { // 10000000
                return null; // null
            }
        } else { // 0xxxxxxx
            int result = val & NULL_LSB_MASK; // 01xxxxxx or 00xxxxxx
            if ((val & NULL_NEXT_MASK) != LAST_MASK) { // 01xxxxxx
                // Later bytes start six places up because the first byte held six bits: 64 01
                // gives 36 + (1 << 6) = 100.
                int shift = NULL_SHIFT;
                do {
                    val = buffer.readByte() & BYTE_MASK;
                    result += (val & LSB_MASK) << shift;
                    shift += MAX_SHIFT;
                } while ((val & NEXT_MASK) != LAST_MASK); // 1xxxxxxx continues
            }

            return result;
        }
    }

    @Override
    public ServiceWireType decodeType(ChannelBuffer buffer) throws ServiceWireCodecException {
        final int val = buffer.readByte() & BYTE_MASK;
        if ((val & NEXT_MASK) != LAST_MASK) {
            if ((val & LSB_MASK) != LAST_MASK) {
                throw new ServiceWireCodecException("null expected"); // bad value
            }
            return null;
        }
        // Bit 7 is clear at this point, so the cast passes 0..127 through unchanged.
        final ServiceWireType result = ServiceWireType.fromByte((byte) val);
        if (result == null) {
            throw new ServiceWireCodecException("type expected"); // bad value
        }
        return result;
    }

    @Override
    public EndpointId decodeEndpointId(ChannelBuffer buffer) throws ServiceWireCodecException {
        // Like encodeEndpointId, null stays null and any other value is wrapped in a new
        // EndpointId.
        final Integer id = decodeNullableSize(buffer);
        return id != null ? new EndpointId(id) : null;
    }

    @Override
    public byte[] decodeByteArray(ChannelBuffer buffer) throws ServiceWireCodecException {
        final int length = decodeSize(buffer);
        checkLength(buffer, length);
        final byte[] bytes = new byte[length];
        // readBytes(byte[]) fills the whole array, so exactly length bytes are consumed.
        buffer.readBytes(bytes);
        return bytes;
    }

    private void encodeNull(ChannelBuffer buffer) {
        buffer.writeByte(NULL_BYTE);
    }

    /**
     * Rejects negative lengths and lengths beyond readableBytes, so the string and byte-array
     * decoders never allocate for or read past data that is not there.
     */
    private static void checkLength(ChannelBuffer buffer, long length) throws ServiceWireCodecException {
        if (length < 0 || length > buffer.readableBytes()) {
            throw new ServiceWireCodecException("invalid size: " + length); // bad value
        }
    }
}
