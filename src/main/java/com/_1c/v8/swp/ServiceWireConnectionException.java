package com._1c.v8.swp;

/**
 * Базовое исключение любых ошибок подключения. Соединение могло быть неустановлено или оборваться в процессе загрузки.
 */
public class ServiceWireConnectionException 
	extends ServiceWireException
{	
    /**
     * Passes the message straight to ServiceWireException.
     */
    public ServiceWireConnectionException(String s)
    {
        super(s);
    }

    /**
     * Keeps the message and the cause chained on the exception.
     */
    public ServiceWireConnectionException(String s, Throwable throwable)
    {
        super(s, throwable);
    }

    /**
     * Passes the cause straight to ServiceWireException.
     */
    public ServiceWireConnectionException(Throwable throwable)
    {
        super(throwable);
    }
}
