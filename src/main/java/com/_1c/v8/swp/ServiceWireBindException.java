package com._1c.v8.swp;

/**
 * Базовое исключение любых ошибок, связанных с привязкой к адресу.
 */
public class ServiceWireBindException
    extends ServiceWireException
{

	/**
	 * Указание места создания исключения.
	 * 
	 * @param msg
	 *      Текстовое описание исключения.
	 */
    public ServiceWireBindException(String msg)
    {
        // Passes the message straight to ServiceWireException.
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
    public ServiceWireBindException(String msg, Throwable e)
    {
        // Keeps the message and the cause chained on the exception.
        super(msg, e);
    }
    
	/**
	 * Место создания исключения и его причины.
	 * 
	 * @param e
	 *      Исключение-причина.
	 */    
    public ServiceWireBindException(Throwable e)
    {
        // Passes the cause straight to ServiceWireException.
        super(e);
    }
    
}
