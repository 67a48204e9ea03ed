/*
 * Unit tests for the future classes: listener order and single notification, progress events,
 * timed waits, cancellation, and ready-made succeeded and failed futures, including endpoint
 * futures. Listeners record into the shared events list as entries like "first:true", so each test
 * checks what it expects by comparing the list's string form.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com._1c.v8.swp.endpoints.FailedServiceWireEndpointFuture;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.ServiceWireEndpoint;
import com._1c.v8.swp.endpoints.ServiceWireEndpointFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class FutureTest
{

    private final List<String> events = new ArrayList<String>();

    private IServiceWireFutureListener listener(final String name)
    {
        // Records the listener's name and whether the future succeeded, for example "last:true".
        return future -> events.add(name + ":" + future.isSuccess());
    }

    @Test
    public void listenersAreCalledOnceInOrderOnCompletion()
    {
        ServiceWireFuture future = new ServiceWireFuture();
        IServiceWireFutureListener removed = listener("removed");
        future.addListener(listener("first"));
        future.addListener(removed);
        // This listener throws; the expected list shows that "last" is still notified after it.
        future.addListener(f -> {
            throw new IllegalStateException("listener failure is logged");
        });
        future.addListener(listener("last"));
        // Removed before completion, so it must never appear in the events.
        future.removeListener(removed);

        assertTrue(future.setResult("done"));
        // A second completion is refused and does not replace the result; getCause stays null
        // below.
        assertFalse(future.setFailure(new Exception()));
        // A listener added after completion is called at once with the final state.
        future.addListener(listener("late"));

        // "removed" is absent, the throwing listener adds nothing, and "late" comes last.
        assertEquals("[first:true, last:true, late:true]", events.toString());
        assertEquals("done", future.getResult());
        assertNull(future.getCause());
    }

    @Test
    public void progressReachesProgressListenersWhileInProcess()
    {
        // One object implements both interfaces, so it receives progress calls as well as
        // completion.
        class Progress implements IServiceWireFutureListener, IServiceWireFutureProgressListener
        {
            @Override
            public void operationProgressed(IServiceWireFuture future, long tag, long current, long total)
            {
                events.add(tag + ":" + current + "/" + total);
            }

            @Override
            public void operationComplete(IServiceWireFuture future)
            {
                events.add("complete");
            }
        }
        ServiceWireFuture future = new ServiceWireFuture();
        future.addListener(new Progress());
        // Progress is accepted while the future is in process and arrives as "1:5/10".
        assertTrue(future.setProgress(1, 5, 10));
        assertTrue(future.setFailure(new IllegalStateException("x")));
        // After completion, progress is refused and never reaches the listener, so the list ends
        // with "complete".
        assertFalse(future.setProgress(1, 10, 10));
        assertEquals("[1:5/10, complete]", events.toString());
        assertEquals("x", future.getCause().getMessage());
    }

    @Test
    public void awaitTimesOutThenReturnsOnceCompletedElsewhere() throws Exception
    {
        final ServiceWireFuture future = new ServiceWireFuture();
        try
        {
            // A wait that runs out before completion throws TimeoutException instead of returning.
            future.await(20, TimeUnit.MILLISECONDS);
            fail();
        }
        catch (TimeoutException e)
        {
            // expected
        }
        try
        {
            // The uninterruptible wait also times out with TimeoutException.
            future.awaitUninterruptibly(20);
            fail();
        }
        catch (TimeoutException e)
        {
            // expected
        }
        // Completion on another thread wakes the waiting thread; await returns the future itself.
        new Thread(() -> future.setSuccess()).start();
        assertSame(future, future.await(5000));
        assertTrue(future.isSuccess());
    }

    @Test
    public void onlyACancellableFutureInProcessCancels()
    {
        // A future made with the no-argument constructor refuses to cancel.
        assertFalse(new ServiceWireFuture().cancel());
        ServiceWireFuture future = new ServiceWireFuture(null, true);
        future.addListener(listener("cancelled"));
        assertTrue(future.cancel());
        assertTrue(future.isCancelled() && future.isDone());
        assertFalse(future.cancel());
        assertFalse(future.setSuccess());
        // Cancelling notifies listeners as not successful, and only once.
        assertEquals("[cancelled:false]", events.toString());
    }

    @Test
    public void readyMadeFuturesStartFinished()
    {
        assertTrue(new SucceededServiceWireFuture(null).isSuccess());
        IServiceWireFuture failed = new FailedServiceWireFuture(null, new IllegalStateException("no"));
        // A listener added to an already failed future runs at once with success false.
        failed.addListener(listener("failed"));
        assertEquals("[failed:false]", events.toString());
        assertFalse(failed.setSuccess());
        assertEquals("no", failed.getCause().getMessage());

        ServiceWireEndpoint endpoint = new ServiceWireEndpoint(null, null, null, null);
        IServiceWireEndpointMessage message = new IServiceWireEndpointMessage()
        {
        };
        ServiceWireEndpointFuture sent = new ServiceWireEndpointFuture(endpoint, false);
        sent.setResult(message);
        // The result set on an endpoint future is what getMessage returns.
        assertSame(message, sent.getMessage());
        assertSame(endpoint, sent.getEndpoint());
        // A failed endpoint future has no message.
        assertNull(new FailedServiceWireEndpointFuture(endpoint, new Exception()).getMessage());
    }
}
