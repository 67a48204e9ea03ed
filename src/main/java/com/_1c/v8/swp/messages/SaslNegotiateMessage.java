/*
 * Wraps the array of SASL mechanism names offered during negotiation, typed as SASL_NEGOTIATE;
 * toString renders it with Arrays.toString, so a null array prints as null.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

import java.util.Arrays;

/**
 * SASL negotiate message.</p> Содержит список поддерживаемых механизмов
 * аутентификации.</p>
 */
public final class SaslNegotiateMessage implements IServiceWireMessage {

    private final String[] mechanisms;

    public SaslNegotiateMessage(String[] mechanisms) {
        this.mechanisms = mechanisms;
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_NEGOTIATE;
    }

    @Override
    public String toString() {
        return getType().toString() + "[ " + Arrays.toString(mechanisms) + " ]";
    }

    /**
     * Returns the same array reference that was passed to the constructor.
     */
    public String[] getMechanisms() {
        return mechanisms;
    }

}
