package com._1c.v8.swp;

/**
 * Базовое исключение любых ошибок, связанных с форматом запроса.
 */
public final class ServiceWireFormatException
	extends ServiceWireException
{

	/**
	 * Указание места создания исключения.
	 * 
	 * @param msg
	 *      Текстовое описание исключения.
	 */
    public ServiceWireFormatException(String msg)
    {
        // The class is final, so format errors cannot be subclassed further.
        super(msg);
    }
    
	/**
	 * Указание места создания исключения и его причины.
	 * 
	 * @param msg
	 *      Текстовое описание исключения.
	 * 
	 * @param e
	 *      Исключение-причина.
	 */    
    public ServiceWireFormatException(String msg, Throwable e)
    {
        // Keeps the message and the cause chained on the exception.
        super(msg,e);
    }
    
	/**
	 * Место создания исключения и его причины.
	 * 
	 * @param e
	 *      Исключение-причина.
	 */    
    public ServiceWireFormatException(Throwable e)
    {
        // Passes the cause straight to ServiceWireException.
        super(e);
    }

}
