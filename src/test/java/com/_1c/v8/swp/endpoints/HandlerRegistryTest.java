/*
 * Drives the endpoint registry through opening endpoints, dispatching to them and closing them,
 * using a handler factory that serves only two service ids. Each handler logs its open and close
 * calls into a shared list, so tests can check the order of lifecycle calls. One of the ids fails
 * on open, to show how handler errors reach the caller.
 */
package com._1c.v8.swp.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com._1c.v8.swp.codec.BinaryCodecFactory;
import com._1c.v8.swp.codec.IServiceWireCodec;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HandlerRegistryTest
{

    private static final ServiceId ECHO = new ServiceId("echo", "1.0");
    private static final ServiceId BROKEN = new ServiceId("broken", "1.0");

    private final List<String> events = new ArrayList<String>();
    private final IServiceWireCodec codec = new BinaryCodecFactory().createCodec();
    /**
     * The factory returns a Handler for ECHO and BROKEN and null for any other id, which the
     * registry reports as a missing service handler.
     */
    private final IServiceWireHandlerRegistry registry =
        new ServiceWireHandlerRegistryFactory((id, codec) -> ECHO.equals(id) || BROKEN.equals(id) ? new Handler(id) : null)
            .createRegistry();

    private class Handler implements IServiceWireHandlerLifecycle
    {
        private final ServiceId id;

        Handler(ServiceId id)
        {
            this.id = id;
        }

        @Override
        public IServiceWireEndpointFormat getFormat()
        {
            return null;
        }

        @Override
        public IServiceWireEndpointMessage handleMessage(IServiceWireEndpointMessage message) throws Exception
        {
            // Throwing on null lets the test check, through the cause's message, how the registry
            // wraps handler exceptions.
            if (message == null)
                throw new IllegalArgumentException("empty");
            return message;
        }

        @Override
        public void onOpenEndpoint() throws ServiceWireEndpointException
        {
            // The event is logged before the BROKEN check, so a failed open still shows up in
            // events.
            events.add("open " + id.getName());
            if (BROKEN.equals(id))
                throw new ServiceWireEndpointException("cannot open");
        }

        @Override
        public void onCloseEndpoint()
        {
            events.add("close " + id.getName());
        }
    }

    @Test
    public void openDispatchAndCloseAnEndpoint() throws Exception
    {
        EndpointId id = registry.openEndpoint(ECHO, codec);
        assertEquals(ECHO, registry.getServiceId(id));
        IServiceWireEndpointMessage message = new IServiceWireEndpointMessage()
        {
        };
        // The handler returns its argument, so assertSame shows the registry passes the handler's
        // result through unchanged.
        assertSame(message, registry.dispatchMessage(id, message));
        registry.closeEndpoint(id);
        assertEquals("[open echo, close echo]", events.toString());
        // A closed id yields null here rather than an exception.
        assertNull(registry.getServiceId(id));
    }

    @Test
    public void failuresComeBackAsEndpointExceptions() throws Exception
    {
        try
        {
            registry.openEndpoint(new ServiceId("unknown", "1.0"), codec);
            fail();
        }
        catch (ServiceWireEndpointException e)
        {
            assertEquals("service handler doesn`t exist", e.getMessage());
        }
        try
        {
            registry.openEndpoint(BROKEN, codec);
            fail();
        }
        catch (ServiceWireEndpointException e)
        {
            assertEquals("cannot open", e.getMessage());
        }
        EndpointId id = registry.openEndpoint(ECHO, codec);
        // In a fresh registry, after the two failed opens, the first endpoint that opens is
        // expected to get id 1.
        assertEquals(new EndpointId(1), id);
        try
        {
            registry.dispatchMessage(id, null);
            fail();
        }
        catch (ServiceWireEndpointException e)
        {
            assertEquals("empty", e.getCause().getMessage());
        }
        registry.closeEndpoint(id);
        try
        {
            // Closing an id twice raises IllegalStateException, unlike the lookups in this test,
            // which raise ServiceWireEndpointException.
            registry.closeEndpoint(id);
            fail();
        }
        catch (IllegalStateException e)
        {
            // expected
        }
        try
        {
            registry.getServiceFormat(id);
            fail();
        }
        catch (ServiceWireEndpointException e)
        {
            // expected
        }
    }

    @Test
    public void closeAllClosesEveryOpenEndpoint() throws Exception
    {
        EndpointId first = registry.openEndpoint(ECHO, codec);
        registry.openEndpoint(ECHO, codec);
        registry.closeAll();
        assertEquals("[open echo, open echo, close echo, close echo]", events.toString());
        try
        {
            // The expected message shows that, after closeAll, the registry finds no handler
            // before the null message could reach one.
            registry.dispatchMessage(first, null);
            fail();
        }
        catch (ServiceWireEndpointException e)
        {
            assertEquals("service handler doesn`t exist", e.getMessage());
        }
    }
}
