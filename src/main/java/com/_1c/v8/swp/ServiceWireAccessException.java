package com._1c.v8.swp;

/**
 * Базовое исключение любых ошибок, связанных с недостаточностью прав на доступ.
 */
public class ServiceWireAccessException
    extends ServiceWireException
{	
	/**
	 * Указание места создания исключения.
	 * 
	 * @param msg
	 *      Текстовое описание исключения.
	 */
    public ServiceWireAccessException(String msg)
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
    public ServiceWireAccessException(String msg, Throwable e)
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
    public ServiceWireAccessException(Throwable e)
    {
        // Passes the cause straight to ServiceWireException.
        super(e);
    }
    
}
