package com._1c.v8.swp;

/**
 * Listener для уведомлений о ходе выполнения операции, возвращающих IServiceWireFuture.
 * Используется в комбинации с {@link IServiceWireFuture}.
 */
public interface IServiceWireFutureProgressListener
{

	/**
	 * Вызов метода для обработки уведомления о ходе выполнения операции.
	 * 
	 * @param future
	 *            Объект, сообщающий о ходе выполнения операции.
	 * 
	 * @throws Exception
	 *             в случае неудачи.
	 */
	public void operationProgressed(IServiceWireFuture future, long tag, long current, long total) throws Exception;

}
