/*
 * Error for unsupported codec versions and undecodable wire data, sent across connections as
 * swp.Codec.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.ServiceWireException;

public final class ServiceWireCodecException extends ServiceWireException {

    public ServiceWireCodecException(String msg) {
        super(msg);
    }

    public ServiceWireCodecException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
