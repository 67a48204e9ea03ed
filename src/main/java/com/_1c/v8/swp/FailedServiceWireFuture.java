package com._1c.v8.swp;

/**
 * Заготовка для тривиальной реализации {@link IServiceWireFuture}, возвращающей нотификацию о неуспешном завершении.
 *
 */
public class FailedServiceWireFuture
    extends ServiceWireFuture
{

	/**
	 * Определяет готовый к использованию объект для уведомления о неуспешном завершении операции.
	 * 
	 * @param con
	 *            Соединение [{@link IServiceWireConnection ServiceWireConnection}].
	 * @param e
	 *            Причина неудачи.
	 */
	public FailedServiceWireFuture(IServiceWireConnection con, Throwable e)
    {
        // The future starts already FAILED with the given cause and cannot be cancelled, so every
        // later setSuccess, setResult or setFailure returns false and listeners added later are
        // notified at once.
        super(con, e);
    }

}
