package com._1c.v8.swp;

/**
 * Listener для операций, возвращающих IServiceWireFuture. Используется в комбинации с {@link IServiceWireFuture}.
 */
public interface IServiceWireFutureListener
{

	/**
	 * Вызов метода для обработки состояния завершения операции.
	 * 
	 * @param future
	 *            Объект, у которого было завершено действие. Объект передаёт само-указатель для обработки успешного или
	 *            неуспешного выполнения.
	 * 
	 * @throws Exception
	 *             в случае неудачи.
	 */
	public void operationComplete(IServiceWireFuture future) throws Exception;

}
