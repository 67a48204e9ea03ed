/*
 * A data-free request to switch the channel to TLS; its START_TLS type is both its whole content
 * and its string form.
 */
package com._1c.v8.swp.messages;

import com._1c.v8.swp.IServiceWireMessage;

/**
 * Запрос на переключение канала на использование TLS.
 */
public final class StartTlsMessage implements IServiceWireMessage {

    @Override
    public String toString() {
        return getType().toString();
    }

    @Override
    public MessageType getType() {
        return MessageType.START_TLS;
    }

}
