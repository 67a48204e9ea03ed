/*
 * A future that is created already in the SUCCEEDED state for the given connection.
 */
package com._1c.v8.swp;

public class SucceededServiceWireFuture extends ServiceWireFuture {

    public SucceededServiceWireFuture(IServiceWireConnection connection) {
        super(connection, false, ServiceWireFuture.State.SUCCEEDED);
    }
}
