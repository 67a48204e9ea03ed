package com._1c.v8.swp;

/**
 * Базовое исключение любых ошибок, связанных с выполнением системных запросов.
 */
public class ServiceWireException
	extends Exception
{

	/**
	 * Указание места создания исключения.
	 * 
	 * @param msg
	 *      Текстовое описание исключения.
	 */ 	
    public ServiceWireException(String msg)
    {
        // A checked exception, so callers must declare or handle it.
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
    public ServiceWireException(String msg, Throwable e)
    {
    	// Keeps the cause available through getCause.
    	super(msg,e);
    }

	/**
	 * Место создания исключения и его причины.
	 * 
	 * @param e
	 *      Исключение-причина.
	 */
    public ServiceWireException(Throwable e)
    {
    	// Passes the cause to Exception, which takes its message from the cause.
    	super(e);
    }
    
}
