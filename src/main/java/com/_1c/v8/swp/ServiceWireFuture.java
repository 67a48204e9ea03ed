/*
 * Implements a one-shot operation result. State starts as INPROCESS, or a state preset by a
 * protected constructor, and moves at most once to SUCCEEDED, CANCELLED or FAILED, always under
 * this object's monitor. The completing call wakes threads blocked in the await variants with
 * notifyAll, but only when the waiters counter shows someone is waiting. It then calls completion
 * listeners outside the monitor, in registration order. While the operation is still in process,
 * setProgress forwards progress to any listeners that also implement the progress interface.
 */
package com._1c.v8.swp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Стандартная реализация {@link IServiceWireFuture}.
 */
public class ServiceWireFuture
    implements IServiceWireFuture
{

	/**
	 * Стандартный логгер в рамках класс реализации. 
	 */
    private static final Logger LOGGER = Logger.getLogger(ServiceWireFuture.class.getName());
	
	// Возможные состояния выполнения операции.
	protected static enum State
	{
		/**
		 * INPROCESS is the only non-terminal state, and every setter and cancel checks for it, so
		 * the first completing call wins and later ones return false.
		 */
		INPROCESS,
		SUCCEEDED,
		CANCELLED,
		FAILED
	};

	/**
	 * Определяет соединение, которому принадлежит данная операция.
	 */
    private final IServiceWireConnection connection;
	
	/**
	 * Доступность прерывания (cancel()-ления) операции.
	 */
    private final boolean cancellable;
	
	/**
	 * Первый {@link IServiceWireFutureListener Listener}, зарегистрированный для уведомления о завершении операции.
	 */
    private IServiceWireFutureListener firstListener;
	
	/**
	 * Список слушателей за исключением первого. 
	 * Создаётся только при повторной регистрации через {@link #addListener(IServiceWireFutureListener)},
	 * что бы не выделять память по умолчанию.
	 */
    private List<IServiceWireFutureListener> otherListeners;
	
	/**
	 * Список слушателей о прогрессе выполнения операции.
	 */
    private List<IServiceWireFutureProgressListener> progressListeners;
    
	// Состояние выполнения данной операции.
    private State state = State.INPROCESS;

	// Результат или возможная ошибка операции.
    private Object response = null;
    /**
     * Stays null unless setFailure or the failing constructor sets it; getResult and getCause
     * expose these fields only in the matching state.
     */
    private Throwable cause = null;
	
	/**
	 * Количество потоков, ожидающих завершения операции. Используется для определения необходимости
	 * вызова {@link Object#notifyAll()}.
	 */
    private int waiters = 0;
		
	// Операция без соединения, не допускающая прерывания.
	public ServiceWireFuture()
	{
        // Without a connection getConnection returns null, and because cancellable is false cancel
        // always returns false.
        this.connection = null;
        this.cancellable = false;
	}
		
	public ServiceWireFuture(
		final IServiceWireConnection connection,
        final boolean cancellable)
	{
        this.connection = connection;
        this.cancellable = cancellable;
	}
	
	/**
	 * Lets subclasses start in a chosen state; with a terminal state the setters return false and
	 * addListener notifies at once, and SUCCEEDED here leaves the result null.
	 */
	protected ServiceWireFuture(
        final IServiceWireConnection connection,
        final boolean cancellable,
		final State state)
	{
        this.connection = connection;
        this.cancellable = cancellable;
        this.state = state;
	}
	
	/**
	 * Creates a future already FAILED with the given cause and not cancellable;
	 * FailedServiceWireFuture is built on this.
	 */
	protected ServiceWireFuture(
        final IServiceWireConnection connection,
        final Throwable cause)
	{
        this.connection = connection;
        this.cancellable = false;
		this.state = State.FAILED;
        this.cause = cause;
	}
	
	/**
	 * Возвращает соединение, которому принадлежит данная операция.
	 * 
	 * @return Соединение, которому принадлежит данная операция.
	 */
    @Override
    public IServiceWireConnection getConnection()
	{
		return this.connection;
	}
	
	/**
	 * Возвращает <b>true</b> если и только если операция, к которой относится данный <b>Future</b>, закончена.
	 * 
	 * @return <b>true</b> если выполнение операции закончено.
	 */ 
	@Override
    public synchronized boolean isDone()
	{
        return this.state != State.INPROCESS;
	}

	@Override
	public synchronized boolean isCancelled()
	{
        return this.state == State.CANCELLED;
	}

	@Override
    public synchronized boolean isSuccess()
	{
        return this.state == State.SUCCEEDED;
    }

	@Override
    public synchronized boolean isFailed()
	{
        return this.state == State.FAILED;
	}

	@Override
    public synchronized Object getResult()
	{
		// isSuccess is itself synchronized; re-entering the monitor already held here is allowed
		// in Java.
		if (isSuccess())
			return this.response;
		else
			return null;
	}

	@Override
    public synchronized Throwable getCause()
	{
		if (isFailed())
			return this.cause;
		else
			return null;
	}
	
	@Override
	public boolean cancel()
	{
		// cancellable is final, so it can be read before taking the lock.
		if(!this.cancellable)
			return false;
		
		synchronized (this)
		{
            if (this.state != State.INPROCESS)
			{
				return false;
			}
			
            this.state = State.CANCELLED;
            // The waiters counter lets the call skip notifyAll when no thread is blocked in an
            // await method.
            if (this.waiters > 0)
				notifyAll();			
		}
        // Listeners run after the monitor is released; since the state is already terminal, any
        // listener added from now on is notified directly by addListener instead of being queued.
        notifyListeners();
		return true;
	}
	    
	/**
	 * Устанавливает, что завершение выполнения операции проошло успешно.
	 * 
	 * @return <b>true</b> если статус операции выполнения применен к Future.
	 */
	public boolean setSuccess()
	{
        synchronized(this)
        {
            if(this.state!=State.INPROCESS)
			{
				return false;
			}

            this.state = State.SUCCEEDED;
            if (this.waiters > 0)
				notifyAll();
		}
        notifyListeners();
		return true;
	}

	/**
	 * Устанавливает, что завершение выполнения операции проошло успешно с передачей результата операции.
     * 
	 * @return <b>true</b> если статус операции выполнения применен к Future.
	 */
	public boolean setResult(Object result)
	{
		synchronized(this)
		{
			if(this.state!=State.INPROCESS)
			{
				return false;
			}
			
            // Result and state change inside the same synchronized block, so a reader holding the
            // lock never sees SUCCEEDED without its result.
            this.response = result;
            this.state = State.SUCCEEDED;
            if (this.waiters > 0)
				notifyAll();
		}
		notifyListeners();
		return true;
	}
	
	/**
	 * Устанавливает, что завершение выполнения операции завершилось ошибкой, по причине, которая может быть указана
     * возможным исключением.
	 * 
	 * @return <b>true</b> если статус операции выполнения применен к Future.
	 */
	public boolean setFailure(Throwable cause)
	{
		synchronized(this)
		{
			if(this.state != State.INPROCESS)
			{
				return false;
			}
			
            // The cause may be null; isFailed then returns true while getCause returns null.
            this.cause = cause;
            this.state = State.FAILED;
            if (this.waiters > 0)
				notifyAll();
		}
		notifyListeners();
		return true;
	}
	
	/**
	 * Уведомление, с опциональной подтвержденной информацией о статусе операции выполнения.
	 * 
	 * @see IServiceWireFutureProgressListener#operationProgressed(IServiceWireFuture, long, long, long)
	 */
	public boolean setProgress(long amount, long current, long total)
	{    
        Collection<IServiceWireFutureProgressListener> progressListeners;
		synchronized(this)
		{
            if(this.state != State.INPROCESS)
			{
				return false;
			}
			
            // With no progress listeners the call still reports true, because the operation is
            // still in process.
            progressListeners = this.progressListeners;
			if (progressListeners == null || progressListeners.isEmpty())
				return true;

			// Copying the list lets listeners run outside the lock, where an addListener or
			// removeListener from another thread cannot disturb the iteration.
			progressListeners = new ArrayList<IServiceWireFutureProgressListener>(progressListeners);
		}
		
		for (IServiceWireFutureProgressListener l : progressListeners) 
		{
            // Each listener's exception is caught and logged in notifyProgressListener, so one
            // failing listener does not stop the rest.
            notifyProgressListener(l, amount, current, total);
		}
		return true;
	}
	
	@Override
    public void addListener(final IServiceWireFutureListener listener)
	{
        // Null is rejected up front so it can never reach the listener fields or be called during
        // notification.
        if (listener == null)
		{
            throw new NullPointerException("listener");
        }
        boolean notifyNow = false;
        synchronized (this)
		{
            // A listener added after completion is not stored; it is called once, in the caller's
            // thread, after the lock is released.
            if(this.state != State.INPROCESS)
			{
                notifyNow = true;
            }
            else
			{
                // The first listener is kept in its own field so a single registration needs no
                // list. Later ones go to otherListeners, and notification follows registration
                // order.
                if (this.firstListener == null)
				{
                    this.firstListener = listener;
                }
                else
				{
                    if (this.otherListeners == null)
					{
                        this.otherListeners = new ArrayList<IServiceWireFutureListener>(1);
                    } 
                    this.otherListeners.add(listener);
                } 
                

                // A listener implementing both interfaces is stored twice: once for completion and
                // once for progress.
                if(listener instanceof IServiceWireFutureProgressListener)
				{
                    if(this.progressListeners == null)
					{
                        this.progressListeners = new ArrayList<IServiceWireFutureProgressListener>(1);
                    }
                    this.progressListeners.add((IServiceWireFutureProgressListener)listener);
                }
            }
        }

       if (notifyNow)
       {
           notifyListener(listener);
       }
    }

	@Override
    public void removeListener(final IServiceWireFutureListener listener)
	{
        if (listener == null)
		{
            throw new NullPointerException("listener");
        }
        
        synchronized(this)
		{
            // After completion notifyListeners has already cleared the completion fields, so
            // removal then does nothing.
            if(this.state == State.INPROCESS)
			{
                if (listener == this.firstListener)
				{
                    // When the first listener is removed, the head of otherListeners is promoted,
                    // which keeps the original notification order.
                    if (this.otherListeners != null && !this.otherListeners.isEmpty())
					{
                        this.firstListener = this.otherListeners.remove(0);
                        
                       } 
                    else
					{
                        this.firstListener = null;
                    }
                } 
                else if(this.otherListeners != null)
				{
                    // List.remove(Object) removes only the first equal entry, so a listener added
                    // twice stays registered once.
                    this.otherListeners.remove(listener);
                }    
                if(listener instanceof IServiceWireFutureProgressListener && this.progressListeners != null)
				{
                    this.progressListeners.remove(listener);
                }             
            }
        }            
    }

	@Override
    public IServiceWireFuture await() throws InterruptedException
	{
        // Thread.interrupted clears the flag, so a pending interrupt is consumed and reported
        // before any waiting starts.
        if (Thread.interrupted())
		{
            throw new InterruptedException();
        }
        synchronized(this)
		{
            // The loop re-checks the state after every wakeup, so spurious wakeups do not end the
            // wait early.
            while(this.state == State.INPROCESS)
			{
                // The counter is raised around each wait and lowered in finally, so it stays
                // correct even when wait throws.
                this.waiters++;
                try
				{
                    wait();
				}
				finally
				{
                    this.waiters--;
				}
			}
		}
		return this;
	}

    @Override
    public IServiceWireFuture awaitUninterruptibly() {
        boolean interrupted = false;
        synchronized (this) {
            // An interrupt does not end the wait; it is remembered and the flag is restored after
            // the loop so the caller still sees it.
            while (state == State.INPROCESS) {
                this.waiters++;
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                finally {
                    this.waiters--;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        return this;
    }

	@Override
    public IServiceWireFuture await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
        // TimeUnit.toNanos saturates at Long.MAX_VALUE for very large timeouts instead of
        // overflowing.
        if(!awaitNanos(unit.toNanos(timeout), true))
		{
            if(LOGGER.isLoggable(Level.FINER))
			{
                LOGGER.log(Level.FINER, IServiceWireFuture.class.getSimpleName() + " await timed out!");
            }
            throw new TimeoutException(IServiceWireFuture.class.getSimpleName() + " await timed out!");
		}
        return this;
	}
	        
	@Override
    public IServiceWireFuture await(long timeoutMillis) throws InterruptedException, TimeoutException
	{
        if(!awaitNanos(TimeUnit.MILLISECONDS.toNanos(timeoutMillis), true))
		{
            if(LOGGER.isLoggable(Level.FINER))
			{
                LOGGER.log(Level.FINER, IServiceWireFuture.class.getSimpleName() + " await timed out!");
            }
            throw new TimeoutException(IServiceWireFuture.class.getSimpleName() + " await timed out!");
		}
        return this;
	}
	    
	@Override
    public IServiceWireFuture awaitUninterruptibly(long timeout, TimeUnit unit) throws TimeoutException
	{
		try
		{
            // With interruptable false, awaitNanos catches interrupts itself and only sets a flag,
            // so the catch below is reached only if that contract breaks.
            if(!awaitNanos(unit.toNanos(timeout), false))
			{
                if(LOGGER.isLoggable(Level.FINER))
				{
                    LOGGER.log(Level.FINER, IServiceWireFuture.class.getSimpleName() + " await timed out!");
                }
                throw new TimeoutException(IServiceWireFuture.class.getSimpleName() + " await timed out!");
			}
        }
		catch(InterruptedException ex)
		{
			// Non-interruptible wait never throws this
			throw new InternalError();
		}
        return this;
	}
	    
	@Override
    public IServiceWireFuture awaitUninterruptibly(long timeoutMillis) throws TimeoutException
	{
		try
		{
            if(!awaitNanos(TimeUnit.MILLISECONDS.toNanos(timeoutMillis), false))
			{
                if(LOGGER.isLoggable(Level.FINER))
				{
                    LOGGER.log(Level.FINER, IServiceWireFuture.class.getSimpleName() + " await timed out!");
                }
                throw new TimeoutException(IServiceWireFuture.class.getSimpleName() + " await timed out!");
			}
		}
        catch(InterruptedException ex)
		{
            // Non-interruptible wait never throws this
            throw new InternalError();
		}
        return this;
	}
	
	/**
	 * Информировать слушателей завершения о выполнении текущей операции.
	 */
	protected final void notifyListeners()
	{
        // Listeners are only queued when firstListener is set, because removeListener promotes
        // from otherListeners. Both fields are cleared after the calls, so each listener is
        // notified once; progressListeners is left as is.
        if(this.firstListener != null)
		{
            notifyListener(this.firstListener);
            this.firstListener = null;

            if(this.otherListeners != null)
			{
                for(IServiceWireFutureListener l : this.otherListeners)
				{
                    notifyListener(l);
				}
                this.otherListeners = null;
            }
		}		
	}
	
	/**
	 * Ожидание завершения с таймаутом.
	 * 
	 * @param timeoutNanos
	 *            таймаут в наносекундах.
	 * @param interruptable
	 *            Выброс исключения, если текущий поток был прерван.
	 * 
	 * @return <b>true</b> если завершен до окончания таймаута.
	 * 
	 * @throws InterruptedException 
	 *            Если поток прерван при прерываемом ожидании.
	 */
    private boolean awaitNanos(long timeoutNanos, boolean interruptable)
		throws InterruptedException
	{
        if(interruptable && Thread.interrupted())
		{
			throw new InterruptedException();
		}
		
        // For a non-positive timeout the loop returns before elapsed time is needed, so the clock
        // is not read. For example, timeout 0 returns the current done state without waiting.
        long startTime = timeoutNanos <= 0 ? 0: System.nanoTime();
        long waitTime = timeoutNanos; 
        boolean interrupted = false;
		
		try
		{
			synchronized (this)
			{                  
                while(true)
				{
                    if(this.state != State.INPROCESS)
					{
                        return true;
					}
                    else 
						if(waitTime<=0)
						{
							return state!=State.INPROCESS;
						}
                        	else
							{
                        		this.waiters++;
								try
								{
									try
									{
                                        // Object.wait takes milliseconds plus extra nanoseconds;
                                        // for example, 2,500,000 ns becomes wait(2, 500000).
                                        wait(waitTime / 1000000, (int)(waitTime % 1000000));
									}
									catch (InterruptedException e)
									{
                                        if(interruptable)
										{
											throw e;
                                        }
										interrupted = true;
									}
                                    
                                    if(state != State.INPROCESS)
									{
                                        return true;                                        
									}
                                    else
									{
                                        // The remaining time is measured from the original start,
                                        // so wakeups do not stretch the total wait. For example,
                                        // with a 5 ms timeout and a wakeup after 3 ms, the next
                                        // wait is about 2 ms.
                                        waitTime = timeoutNanos - (System.nanoTime() - startTime);
                                        if (waitTime <= 0)
										{
                                            return state != State.INPROCESS;
                                        }
                                    }
                                }
								finally
								{
                                    this.waiters--;
								}
                             }
				}
			}
		}
		finally
		{
            // In non-interruptible mode a swallowed interrupt is restored here on every exit path,
            // including the returns inside the loop.
            if(interrupted)
			{
				Thread.currentThread().interrupt();
            }
		}
	}
	
	/**
	 * Вызов {@link IServiceWireFutureListener#operationComplete(IServiceWireFuture)}
	 */
	private void notifyListener(IServiceWireFutureListener l)
	{
		// Throwable is caught so that a failing listener cannot stop the remaining listeners or
		// break the thread completing the operation; it is only logged at WARNING.
		try
		{
            l.operationComplete(this);
        }
		catch(Throwable t)
		{
            LOGGER.log(Level.WARNING, "An exception was thrown by " +
                IServiceWireFutureListener.class.getSimpleName() + ".", t);
		}
	}

	private void notifyProgressListener(IServiceWireFutureProgressListener l, long amount, long current, long total)
	{
		try
		{
            l.operationProgressed(this, amount, current, total);
        }
		catch(Throwable t)
		{
            LOGGER.log(Level.WARNING, "An exception was thrown by " +
                IServiceWireFutureProgressListener.class.getSimpleName() + ".", t);
		}
	}
	
}
