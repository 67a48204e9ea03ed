/*
 * Translates between exception instances and short wire names, so an error can cross a connection
 * as a name plus a message. resolveName looks up the exact runtime class in NAME_MAP, and
 * resolveThrowable rebuilds an instance from CLASS_MAP by reflection. Both maps are built once
 * when the class loads, and NAME_MAP is derived from CLASS_MAP, so adding one pair in
 * initializeClassMap updates both directions. An exception type with no entry is sent as the
 * unknown-throwable name, which the receiving side turns into a ServiceWireUnknownThrowable.
 */
package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;

import java.lang.reflect.Constructor;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.sasl.SaslException;

public class ServiceWireThrowableResolver implements IThrowableResolver {

    private static final Logger LOGGER = Logger.getLogger(ServiceWireThrowableResolver.class.getName());

    private static final String CORE_ILLEGALARGUMENT = "core.IllegalArgument"; //$NON-NLS-1$
    private static final String CORE_ILLEGALSTATE = "core.IllegalState"; //$NON-NLS-1$
    private static final String CORE_UNSUPPORTEDOPERATION = "core.UnsupportedOperation"; //$NON-NLS-1$

    private static final String CORE_BUFFER_UNDERFLOW = "core.buffer.Underflow"; //$NON-NLS-1$
    private static final String CORE_BUFFER_OVERFLOW = "core.buffer.Overflow"; //$NON-NLS-1$

    private static final String SECURE_SASL = "secure.SASL"; //$NON-NLS-1$

    private static final String SWP_CODEC = "swp.Codec"; //$NON-NLS-1$
    private static final String SWP_FORMAT = "swp.Format"; //$NON-NLS-1$
    private static final String SWP_ACCESS = "swp.Access"; //$NON-NLS-1$
    private static final String SWP_ENDPOINT = "swp.Endpoint"; //$NON-NLS-1$
    private static final String SWP_CONNECTION = "swp.Connection"; //$NON-NLS-1$
    private static final String SWP_BIND = "swp.Bind"; //$NON-NLS-1$
    private static final String SWP_UNKNOWNTHROWABLE = "swp.UnknownThrowable"; //$NON-NLS-1$

    /**
     * Static fields initialize in textual order, so CLASS_MAP must stay declared before NAME_MAP,
     * which is built from it.
     */
    private static final Map<String, Class<?>> CLASS_MAP = initializeClassMap();
    private static final Map<Class<?>, String> NAME_MAP = initializeNameMap(CLASS_MAP);

    @Override
    public String resolveName(Throwable throwable) {
        // The lookup matches the exact runtime class, so a subclass of a mapped type, such as a
        // subclass of IllegalStateException, resolves to swp.UnknownThrowable. A null argument
        // throws NullPointerException here.
        String name = NAME_MAP.get(throwable.getClass());
        if (name != null) {
            return name;
        } else {
            return SWP_UNKNOWNTHROWABLE;
        }
    }

    @Override
    public Throwable resolveThrowable(String name, String message) {
        Throwable throwable = null;
        Class<?> clazz = CLASS_MAP.get(name);
        if (clazz != null) {
            try {
                // A null message selects the no-argument constructor, and any other message needs
                // a public constructor taking one String.
                if (Objects.isNull(message)) {
                    throwable = (Throwable)clazz.newInstance();
                } else {
                    Constructor<?> ctor = clazz.getConstructor(String.class);
                    throwable = (Throwable)ctor.newInstance(message);
                }
            } catch (Exception e) {
                // Any reflective failure is only logged, so throwable stays null and the caller
                // receives null rather than an exception.
                LOGGER.log(Level.WARNING, MessageFormat.format(
                        "Unresolved throwable: ''{0}'' with message: ''{1}''", //$NON-NLS-1$
                        name, message), e);
            }
        } else if (SWP_UNKNOWNTHROWABLE.equals(name)) {
            // The marker name itself becomes the stored class name, because only the name and the
            // message reach this method. Any other unmapped name falls through and returns null.
            throwable = new ServiceWireUnknownThrowable(name, message);
        }
        return throwable;
    }

    private static final Map<String, Class<?>> initializeClassMap() {
        Map<String, Class<?>> mappings = new HashMap<String, Class<?>>();
        mappings.put(CORE_ILLEGALARGUMENT, IllegalArgumentException.class);
        mappings.put(CORE_ILLEGALSTATE, IllegalStateException.class);
        mappings.put(CORE_UNSUPPORTEDOPERATION, UnsupportedOperationException.class);

        mappings.put(CORE_BUFFER_UNDERFLOW, BufferUnderflowException.class);
        mappings.put(CORE_BUFFER_OVERFLOW, BufferOverflowException.class);

        mappings.put(SECURE_SASL, SaslException.class);

        mappings.put(SWP_CODEC, ServiceWireCodecException.class);
        mappings.put(SWP_FORMAT, ServiceWireFormatException.class);
        mappings.put(SWP_ACCESS, ServiceWireAccessException.class);
        mappings.put(SWP_ENDPOINT, ServiceWireEndpointException.class);
        mappings.put(SWP_CONNECTION, ServiceWireConnectionException.class);
        mappings.put(SWP_BIND, ServiceWireBindException.class);
        return Collections.unmodifiableMap(mappings);
    }

    /**
     * Inverting the map is one-to-one only while each class appears once in CLASS_MAP. If two
     * names shared a class, the one visited last in HashMap order would win.
     */
    private static final Map<Class<?>, String> initializeNameMap(Map<String, Class<?>> clazzMap) {
        Map<Class<?>, String> mappings = new HashMap<Class<?>, String>();
        for (Iterator<String> i = clazzMap.keySet().iterator(); i.hasNext();) {
            String name = i.next();
            Class<?> clazz = clazzMap.get(name);
            mappings.put(clazz, name);
        }
        return Collections.unmodifiableMap(mappings);
    }
}
