/*
 * Static helpers that write service ids, throwables and parameter maps to a Netty ChannelBuffer
 * through an encoder, and read them back through a decoder. Each format method has a matching
 * parse method that must read fields in exactly the order they were written, so both sides of a
 * pair change together. A missing value is marked by a leading null string or null size, which the
 * parse side checks before reading anything else. Throwables carry their cause chain as nested
 * records, and classes the resolver cannot rebuild come back as ServiceWireUnknownThrowable.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.ServiceWireUnknownThrowable;
import com._1c.v8.swp.codec.CodecUtils;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.ServiceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public final class WireFormatUtils {

    private WireFormatUtils() {
    }

    public static void formatServiceId(ChannelBuffer buffer, IServiceWireEncoder encoder, ServiceId serviceId) {
        // A null id is written as a single null string, which parseServiceId reads as a missing
        // name and returns null without reading a version.
        if (serviceId == null) {
            encoder.encodeString(buffer, null);
        } else {
            encoder.encodeString(buffer, serviceId.getName());
            encoder.encodeString(buffer, serviceId.getVersion());
        }
    }

    /**
     * Разбор и возврат идентификатора сервиса.
     * 
     * @param buffer
     *            буфер с закодированной командой
     * @param decoder
     *            декодер, который нужно использовать
     * @return идентификатор сервиса или <code>null</code>, если имя сервиса
     *         отсутствует
     */
    public static ServiceId parseServiceId(ChannelBuffer buffer, IServiceWireDecoder decoder)
            throws ServiceWireCodecException {
        String name = decoder.decodeString(buffer);
        if (name != null) {
            String version = decoder.decodeString(buffer);
            return new ServiceId(name, version);
        }
        return null;
    }

    public static void formatThrowable(ChannelBuffer buffer, IServiceWireEncoder encoder,
            IThrowableResolver throwableResolver, Throwable throwable) {
        if (throwable == null) {
            encoder.encodeString(buffer, null);
        } else {
            // универсальное кодирование исключения:
            // имя класса, сообщение, стек вызовов и рекурсивно причина

            String clazzName = throwableResolver.resolveName(throwable);
            // Failing here avoids writing a null class name, which the reader would take as the
            // end of the cause chain.
            if (clazzName == null) {
                throw new IllegalStateException("unresoved throwable name");
            }
            encoder.encodeString(buffer, clazzName);
            encoder.encodeString(buffer, throwable.getMessage());
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            // The count goes first so the reader knows how many four-field groups follow.
            encoder.encodeSize(buffer, stackTrace.length);
            for (StackTraceElement element : stackTrace) {
                encoder.encodeString(buffer, element.getClassName());
                encoder.encodeString(buffer, element.getMethodName());
                encoder.encodeString(buffer, element.getFileName());
                encoder.encodeInt(buffer, element.getLineNumber());
            }
            // The cause is written after this record, so a chain A caused by B produces A's
            // fields, then B's fields, then a null string that ends the chain.
            formatThrowable(buffer, encoder, throwableResolver, throwable.getCause());
        }
    }

    public static Throwable parseThrowable(ChannelBuffer buffer, IServiceWireDecoder decoder,
            IThrowableResolver throwableResolver) throws ServiceWireCodecException {

        String clazzName = decoder.decodeString(buffer);
        if (clazzName == null) {
            return null;
        }

        String message = decoder.decodeString(buffer);
        // Reads the count written by formatThrowable; each iteration consumes class, method, file
        // and line in that order.
        long size = decoder.decodeSize(buffer);
        List<StackTraceElement> elements = new ArrayList<StackTraceElement>();
        for (long i = 0; i < size; i++) {
            String clazz = decoder.decodeString(buffer);
            String method = decoder.decodeString(buffer);
            String fileName = decoder.decodeString(buffer);
            int line = decoder.decodeInt(buffer);
            // для итогового элемента стэк трейса возможны варианты - -2 и 0
            // первый обозначает native, второй просто нулевая линия
            elements.add(new StackTraceElement(clazz, method, fileName, line));
        }
        StackTraceElement[] trace = elements.toArray(new StackTraceElement[elements.size()]);

        // Recurses into the nested cause record, which ends at its null class name.
        Throwable cause = parseThrowable(buffer, decoder, throwableResolver);
        Throwable throwable = throwableResolver.resolveThrowable(clazzName, message);
        // When the resolver cannot build the named class, a ServiceWireUnknownThrowable keeps the
        // class name and message.
        if (throwable == null) {
            throwable = new ServiceWireUnknownThrowable(clazzName, message);
        }
        throwable.initCause(cause);
        // The decoded trace replaces the local one filled in when this throwable was constructed.
        throwable.setStackTrace(trace);
        return throwable;
    }

    /**
     * Сериализация параметров сообщения.</p>
     * Параметры могут быть любого поддерживаемого типа.
     *
     * @param buffer буфер для сериализации
     * @param encoder кодировщик
     * @param parameters параметры сообщения. Если <code>null</code>, сериализуется
     * отсутствующий (<code>null</code>) размер.
     */
    public static void formatParameters(ChannelBuffer buffer, IServiceWireEncoder encoder, Map<String, ?> parameters) {
        // A null map is written as a null size, unlike an empty map, which is written as size
        // zero.
        if (parameters == null) {
            encoder.encodeNullableSize(buffer, null);
        } else {
            encoder.encodeNullableSize(buffer, parameters.size());
            // Each entry is a key string followed by a value written by
            // CodecUtils.encodeTypedValue.
            for (String key : parameters.keySet()) {
                encoder.encodeString(buffer, key);
                CodecUtils.encodeTypedValue(buffer, encoder, parameters.get(key));
            }
        }
    }

    public static final Map<String, ?> parseParameters(ChannelBuffer buffer, IServiceWireDecoder decoder)
            throws ServiceWireCodecException {
        Integer count = decoder.decodeNullableSize(buffer);
        // Both a null count and a zero count yield an empty map, so the reader cannot tell a null
        // parameter map from an empty one.
        if (count == null) {
            return Collections.emptyMap();
        }
        // A repeated key keeps the last value read.
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (int i = 0; i < count; i++) {
            String key = decoder.decodeString(buffer);
            Object value = CodecUtils.decodeTypedValue(buffer, decoder);
            parameters.put(key, value);
        }
        return parameters;
    }

}
