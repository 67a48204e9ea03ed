package com._1c.v8.swp;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Интерфейс для представления результатов выполнения операций
 */
public interface IServiceWireFuture {

	/**
	 * Возвращает соединение, которому принадлежит данная операция
	 * 
	 * @return Соединение, которому принадлежит данная операция
	 */
	public IServiceWireConnection getConnection();

	/**
	 * Возвращает <b>true</b>, если операция завершена, то есть
	 * {@link IServiceWireFuture#isSuccess()},
	 * {@link IServiceWireFuture#isFailed()} или
	 * {@link IServiceWireFuture#isCancelled()} вернул <b>true</b>.
	 * 
	 * @return <b>true</b> Если операция завершена с успехом, прервана или неудачно.
	 */
	public boolean isDone();

	/**
	 * Возвращает <b>true</b> Если и только если операция была явно прервана пользователем.
	 * 
	 * @return <b>true</b> Если операция была явно прервана.
	 */
	public boolean isCancelled();

	/**
	 * Возвращает <b>true</b> Если и только если операция завершена успешно.
	 * 
	 * @return <b>true</b> Если операция завершена успешно.
	 */
	public boolean isSuccess();

	/**
	 * Возвращает <b>true</b> Если и только если операция завершена некорректно.
	 * 
	 * @return <b>true</b> Если операция завершена неудачно.
	 */
	public boolean isFailed();

	/**
	 * @return Результат операции. Если операция не завершена успешно (например, завершена неудачно или
	 *         {@link #cancel() прервана}), возвращает <b>null</b>.
	 */
	public Object getResult();

	/**
	 * Возвращает причину неудачи операции, если только операция завершена неудачно.
	 * 
	 * @return Исключение, которое стало причиной неудачи операции.
	 */
	public Throwable getCause();

	/**
	 * Прерывание этой операции.
	 * 
	 * @return <b>false</b> Если операция не может быть прервана, поскольку она уже завершена, успешно или другим
	 *         образом.
	 */
	public boolean cancel();

	/**
	 * Нотификация об успешном выполнении операции.
	 * 
	 * @return <b>true</b> Если операция ещё <b>не</b> была завершена.
	 */
	public boolean setSuccess();

	/**
	 * Нотификация об успешном выполнении операции с заданием результата выполнения операции.
	 * 
	 * @return <b>true</b> Если операция ещё <b>не</b> была завершена.
	 */
	public boolean setResult(Object val);
	
	/**
	 * Нотификация о неудачном завершении выполнения операции с возможностью задания причины неудачи.
	 * 
	 * @return <b>true</b> Если операция ещё <b>не</b> была завершена.
	 */
	public boolean setFailure(Throwable e);

	/**
	 * Нотификация о текущем состоянии работы.
	 * 
	 * @return <b>true</b> Если операция ещё <b>не</b> была завершена.
	 */
	public boolean setProgress(long tag, long current, long total);

	/**
	 * Добавить Listener, который будет уведомлен о завершении данной операции. Если операция уже завершена, 
	 * переданный Listener будет уведомлен немедленно. Listener'ы, зарегистрированные ранее, будут
	 * уведомлены первыми.
	 * 
	 * @param listener
	 *            Добавляемый Listener
	 */
	public void addListener(IServiceWireFutureListener listener);

	/**
	 * Удаление Listener'а. После вызова Listener не будет упомянут при уведомлении о завершении операции. 
	 * Если Listener не был добавлен или ранее удалён, метод не окажет влияния.
	 * 
	 * @param listener
	 *            Удаляемый Listener
	 */
	public void removeListener(IServiceWireFutureListener listener);

	/**
	 * Ждет, пока операция завершится.
	 * <p/>
	 * Если поток текущей операции прерван, метод выбрасывает исключение.
	 * 
	 * @throws InterruptedException
	 *             Если текущий поток прерван.
	 */
	public IServiceWireFuture await() throws InterruptedException;

	/**
	 * Вызов метода ждет, пока операция завершится.
	 * <p/>
	 * Даже если поток, в котором идет ожидание, прерван, метод не выбрасывает исключение.
	 * 
	 * @return Данный Future.
	 */
	public IServiceWireFuture awaitUninterruptibly();

	/**
	 * Ждет, пока операция завершится или явно прервётся. <p/> Если поток текущей операции прерван, будет
	 * выброшено исключение.
	 * 
	 * 
	 * @param timeout
	 *            Максимальное ожидание завершения операции
	 * @param unit
	 *            Единица измерения ожидания
	 * @return Данный Future.
	 * @throws InterruptedException
	 *             Если текущий поток прерван.
	 * @throws TimeoutException
	 *             Если операция не завершена до окончания таймаута.
	 */
	public IServiceWireFuture await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Ждет, пока операция завершится или явно прервётся. <p/> Если поток текущей операции прерван, будет
	 * выброшено исключение.
	 * 
	 * @param timeoutMillis
	 *            Максимальное время ожидания в мсек.
	 * @return Данный Future.
	 * @throws InterruptedException
	 *             Если текущий поток прерван.
	 * @throws TimeoutException
	 *             Если операция не завершена до окончания таймаута.
	 */
	public IServiceWireFuture await(long timeoutMillis) throws InterruptedException, TimeoutException;

	/**
	 * Вызов метода ожидает завершения операции или явного пользовательского прерывания. <p/> Прерывание потока,
	 * в котором идет ожидание, не приводит к исключению.
	 * 
	 * 
	 * @param timeout
	 *            Максимальное время ожидания.
	 * @param unit
	 *            Единица измерения ожидания.
	 * @return Данный Future.
	 * @throws TimeoutException
	 *             Если операция не завершена до окончания таймаута.
	 */
	public IServiceWireFuture awaitUninterruptibly(long timeout, TimeUnit unit) throws TimeoutException;

	/**
	 * Вызов метода ожидает завершения операции или явного пользовательского прерывания. <p/> Прерывание потока,
	 * в котором идет ожидание, не приводит к исключению.
	 * 
	 * @param timeoutMillis
	 *            Максимальное время ожидания в мсек.
	 * @return Данный Future.
	 * @throws TimeoutException
	 *             Если операция не завершена до окончания таймаута.
	 */
	public IServiceWireFuture awaitUninterruptibly(long timeoutMillis) throws TimeoutException;

}
