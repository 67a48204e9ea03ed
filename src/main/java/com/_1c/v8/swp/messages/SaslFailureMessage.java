/*
 * Carries an optional throwable explaining why SASL authentication failed; toString appends the
 * cause's message only when a cause is present, and getType always reports SASL_FAILURE.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Сообщение об ошибке процесса аутентификации.</p>
 */
public final class SaslFailureMessage implements IServiceWireMessage {

    /**
     * Null when built with the no-argument constructor.
     */
    private final Throwable cause;

    public SaslFailureMessage() {
        cause = null;
    }

    public SaslFailureMessage(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return getType().toString() + (cause != null ? "[ cause=" + cause.getMessage() + " ]" : "");
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_FAILURE;
    }

    public Throwable getCause() {
        return cause;
    }

}
