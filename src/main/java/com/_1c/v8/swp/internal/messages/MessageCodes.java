/*
 * Holds the one-byte codes of the transport message types as constants, numbered without gaps from
 * 0x00 to 0x10.
 */
package com._1c.v8.swp.internal.messages;

/**
 * Коды транспортных сообщений.
 */
public class MessageCodes
{    
    public static final byte NEGOTIATE = 0x00;
    public static final byte CONNECT = 0x01;
    public static final byte CONNECT_ACK = 0x02;
    public static final byte START_TLS = 0x03;
    public static final byte DISCONNECT = 0x04;
    
    /**
     * The SASL codes continue right after the connection codes.
     */
    public static final byte SASL_NEGOTIATE = 0x05;
    public static final byte SASL_AUTH = 0x06;
    public static final byte SASL_CHALLENGE = 0x07;
    public static final byte SASL_SUCCESS = 0x08;
    public static final byte SASL_FAILURE = 0x09;
    public static final byte SASL_ABORT = 0x0A;
    
    public static final byte ENDPOINT_OPEN = 0x0B;
    public static final byte ENDPOINT_OPEN_ACK = 0x0C;
    public static final byte ENDPOINT_CLOSE = 0x0D;
    public static final byte ENDPOINT_MESSAGE = 0x0E;
    public static final byte ENDPOINT_FAILURE = 0x0F;
    
    public static final byte KEEP_ALIVE = 0x10;
    
    /**
     * Private, so the class serves only as a holder of constants and cannot be instantiated from
     * outside.
     */
    private MessageCodes()
    {
    }
}
