package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Сообщение об успешном завершении аутентификации при помощи протокола SASL.</p>
 */
public final class SaslSuccessMessage implements IServiceWireMessage {

    /**
     * There is no payload, so the text form is the type alone.
     */
    @Override
    public String toString() {
        return getType().toString();
    }

    @Override
    public MessageType getType() {
        return MessageType.SASL_SUCCESS;
    }

}
