/*
 * Checked exception that stands in for a remote error with no local class, keeping the remote name
 * beside the message.
 */
package com._1c.v8.swp;

public final class ServiceWireUnknownThrowable extends Exception {

    private final String className;

    public ServiceWireUnknownThrowable(String className, String msg) {
        super(msg);
        this.className = className;
    }

    public ServiceWireUnknownThrowable(String className, String msg, Throwable throwable) {
        super(msg, throwable);
        this.className = className;
    }

    public String getThrowableClassName() {
        return this.className;
    }
}
